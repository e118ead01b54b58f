/*
 * Defines a fetch that reports its FetchResult through a callback instead of a return value.
 */
package app.fetch;

import androidx.annotation.NonNull;
import callback.Callback;

public interface Fetcher<T> {
    void fetch(@NonNull FetchCallback<T> fetchCallback);

    public interface FetchCallback<T> {
        @Callback
        void onFetched(FetchResult<T> fetchResult);
    }
}
