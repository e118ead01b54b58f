/*
 * One-method interface that returns a t2_2 from getVideoController.
 */
package ads.mediation;

import com.google.android.gms.ads.internal.client.t2_2;

public interface VideoControllerProvider {
  t2_2 getVideoController();
}
