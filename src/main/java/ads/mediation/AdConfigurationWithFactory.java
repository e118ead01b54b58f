/*
 * Extends the base ad request configuration with one extra object of type f_2, which getAdFactory
 * returns unchanged. Every other argument goes to the AdConfiguration constructor by position.
 */
package ads.mediation;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class AdConfigurationWithFactory extends AdConfiguration {
    /**
     * Assigned once in the constructor and never replaced, so every getAdFactory call returns the
     * same reference.
     */
    private final com.google.android.gms.ads.f_2 adFactory;

    public AdConfigurationWithFactory(
            @NonNull Context context,
            @NonNull String adUnitId,
            @NonNull Bundle serverParameters,
            @NonNull Bundle mediationConfiguration,
            boolean testRequest,
            @Nullable Location location,
            int maxAdSize,
            int minAdSize,
            @NonNull String requestAgent,
            @NonNull com.google.android.gms.ads.f_2 adFactory,
            @NonNull String adCategory) {
        // Arguments reach the base constructor by position, not by name, so the base class stores
        // them in its own parameter order.
        super(context, adUnitId, serverParameters, mediationConfiguration, testRequest,
                location, maxAdSize, minAdSize, requestAgent, adCategory);
        this.adFactory = adFactory;
    }

    @NonNull
    public com.google.android.gms.ads.f_2 getAdFactory() {
        return adFactory;
    }
}
