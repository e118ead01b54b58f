/*
 * AdCallback extension for interstitials: load success, load failure with adError, and a
 * deprecated show failure carrying a message.
 */
package ads.mediation;

import androidx.annotation.NonNull;

public interface ExtendedInterstitialListener extends AdCallback {

  void onAdLoaded();

  void onAdFailed(@NonNull com.google.android.gms.ads.a_2 adError);

  @Deprecated
  void onAdFailedToShow(@NonNull String errorMessage);
}
