/*
 * Pairs a b_2 value with a Bundle of extras, held in two final fields that the constructor sets
 * once.
 */
package ads.mediation;

import android.os.Bundle;

import androidx.annotation.NonNull;

public class MediationExtras {
    /**
     * The key for the parameter {@link Bundle}.
     */
    @NonNull
    public static final String PARAMETER_KEY = "parameter";
    private final com.google.android.gms.ads.b_2 adSize;

    private final Bundle extrasBundle;

    public MediationExtras(@NonNull com.google.android.gms.ads.b_2 adSize, @NonNull Bundle extrasBundle) {
        this.adSize = adSize;
        // The Bundle is stored by reference, so changes made through getExtrasBundle also reach
        // the caller's Bundle.
        this.extrasBundle = extrasBundle;
    }

    @NonNull
    public com.google.android.gms.ads.b_2 getAdSize() {
        return adSize;
    }

    @NonNull
    public Bundle getExtrasBundle() {
        return extrasBundle;
    }
}
