/*
 * Carries the settings of one ad request in final fields that the constructor assigns once and
 * only getters expose, with no setters or other logic. The two Bundles are kept by reference, so
 * contents changed through getExtras or getParameters are seen by every holder of the
 * configuration. The banner, interstitial, rewarded, native and factory configurations in this
 * package pass their arguments straight to this constructor and add at most one field of their
 * own.
 */
package ads.mediation;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * A class that contains ad request configuration.
 */
@ParametersAreNonnullByDefault
public class AdConfiguration {
    /**
     * The three constants are derived from zero, giving 0, -1 and 1, the same numbers as
     * TAG_FALSE, TAG_UNSPECIFIED and TAG_TRUE in MediationAdRequest.
     */
    public static final int VALUE_ZERO = 0;
    public static final int VALUE_MINUS_ONE = VALUE_ZERO - 1;
    public static final int VALUE_ONE = VALUE_ZERO + 1;

    /**
     * Source retention drops this marker annotation at compile time, and it declares no elements.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface AdType {
    }

    private final Context context;
    private final Bundle extras;
    private final String adUnitId;
    private final Bundle parameters;
    private final boolean testRequest;
    private final int maxAdSize;
    private final int minAdSize;
    @Nullable private final String adCategory;
    private final String requestAgent;

    /**
     * The location argument is accepted but never stored, so no getter can return it.
     */
    public AdConfiguration(
            @NonNull Context context,
            @NonNull String adUnitId,
            @NonNull Bundle serverParameters,
            @NonNull Bundle mediationConfiguration,
            boolean testRequest,
            @Nullable Location location,
            int taggedForChildDirectedTreatment,
            int tagForUnderAgeOfConsent,
            @Nullable String adCategory,
            @NonNull String requestAgent) {
        this.adUnitId = adUnitId;
        this.parameters = serverParameters;
        this.extras = mediationConfiguration;
        this.context = context;
        this.testRequest = testRequest;
        this.maxAdSize = taggedForChildDirectedTreatment;
        this.minAdSize = tagForUnderAgeOfConsent;
        this.adCategory = adCategory;
        this.requestAgent = requestAgent;
    }

    @NonNull
    public String getAdUnitId() {
        return adUnitId;
    }

    @NonNull
    public Context getContext() {
        return context;
    }

    @Nullable
    public String getAdCategory() {
        return adCategory;
    }

    @NonNull
    public Bundle getExtras() {
        return extras;
    }

    @NonNull
    public Bundle getParameters() {
        return parameters;
    }

    @NonNull
    public String getRequestAgent() {
        return requestAgent;
    }

    public boolean isTestRequest() {
        return testRequest;
    }

    public int getMaxAdSize() {
        return maxAdSize;
    }

    public int getMinAdSize() {
        return minAdSize;
    }
}
