/*
 * Generic load callback: onSuccess takes the loaded ad and must return a non-null object of the
 * second type parameter. Failures arrive through onAdFailed or the deprecated string-based
 * onFailure.
 */
package ads.mediation;

import androidx.annotation.NonNull;

import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public interface MediationAdLoadCallback<MediationAdT, MediationAdCallbackT> {
    @NonNull
    MediationAdCallbackT onSuccess(@NonNull MediationAdT ad);

    @Deprecated
    void onFailure(@NonNull String error);

    void onAdFailed(@NonNull com.google.android.gms.ads.a_2 adError);
}
