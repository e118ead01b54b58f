/*
 * Native-request configuration that adds one nullable zzbee object to the base settings.
 * getNativeAdMapper returns the result of passing that object to zzbee.K0.
 */
package ads.mediation;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.internal.ads.zzbee;

import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class NativeAdConfiguration extends AdConfiguration {
    /**
     * May be null; it goes to K0 exactly as stored, with no null check in this class.
     */
    @Nullable private final zzbee nativeAd;

    public NativeAdConfiguration(
            Context context,
            String adString,
            Bundle mediationConfiguration,
            Bundle serverParameters,
            boolean isTestRequest,
            @Nullable Location childDirectedTreatment,
            int taggedForChildDirectedTreatment,
            int maxAdContentRating,
            @Nullable String adCategoryExclusions,
            String creator,
            @Nullable zzbee nativeAd) {
        // Arguments are matched by position, not by name: the third Bundle becomes what
        // getParameters returns, the fourth what getExtras returns, and the base constructor drops
        // the Location.
        super(context, adString, mediationConfiguration, serverParameters, isTestRequest,
                childDirectedTreatment, taggedForChildDirectedTreatment, maxAdContentRating,
                adCategoryExclusions, creator);
        this.nativeAd = nativeAd;
    }

    @NonNull
    public com.google.android.gms.ads.nativead.c_2 getNativeAdMapper() {
        return zzbee.K0(nativeAd);
    }

}
