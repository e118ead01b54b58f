/*
 * A one-method callback that receives a non-null string result.
 */
package callback;

import androidx.annotation.NonNull;

public interface StringCallback {
    void onResult(@NonNull String value);
}
