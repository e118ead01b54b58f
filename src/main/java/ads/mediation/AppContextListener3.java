/*
 * Same one-method contract as AppContextListener, declared as a separate type.
 */
package ads.mediation;

import android.content.Context;

import androidx.annotation.NonNull;

public interface AppContextListener3 {
    void onContextReady(@NonNull Context applicationContext);
}
