/*
 * Callback contract with two notifications: a named ad event and the ad closing.
 */
package ads.mediation;

import androidx.annotation.NonNull;

public interface AdLifecycleListener {
  void onAdEvent(@NonNull String eventName);

  void onAdClosed();
}
