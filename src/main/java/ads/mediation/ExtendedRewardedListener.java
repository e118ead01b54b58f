/*
 * AdCallback extension for rewarded ads: load success or failure, a deprecated show failure
 * carrying a message, the reward earned as a rewardItem, and closing.
 */
package ads.mediation;

import androidx.annotation.NonNull;

public interface ExtendedRewardedListener extends AdCallback {

  void onAdLoaded();

  void onAdFailed(@NonNull com.google.android.gms.ads.a_2 adError);

  @Deprecated
  void onAdFailedToShow(@NonNull String errorMessage);

  void onUserEarnedReward(@NonNull com.google.android.gms.ads.rewarded.b_2 rewardItem);

  void onAdClosed();
}
