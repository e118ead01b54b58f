/*
 * Single-method callback that receives an application Context once it is ready.
 */
package ads.mediation;

import android.content.Context;

import androidx.annotation.NonNull;

public interface AppContextListener {
    void onContextReady(@NonNull Context applicationContext);
}
