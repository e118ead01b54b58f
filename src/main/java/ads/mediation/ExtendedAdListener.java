/*
 * Adds one onAdFailed callback, taking adError, to the AdCallback contract.
 */
package ads.mediation;

import androidx.annotation.NonNull;

public interface ExtendedAdListener extends AdCallback {

  void onAdFailed(@NonNull com.google.android.gms.ads.a_2 adError);
}
