/*
 * A contract for fetching an AppSetIdInfo asynchronously, returned as a Task that completes later.
 */
package appset;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;

public interface AppSetIdClient {
    @NonNull
    Task<AppSetIdInfo> getAppSetIdInfo();
}
