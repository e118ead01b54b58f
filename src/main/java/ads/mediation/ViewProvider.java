/*
 * One-method interface that supplies a non-null View on request.
 */
package ads.mediation;

import android.view.View;

import androidx.annotation.NonNull;

public interface ViewProvider {
  @NonNull
  View getView();
}
