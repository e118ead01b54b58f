/*
 * Receives a finished task's value with a status code. Error and cancellation deliver a null
 * value.
 */
package com.bd.android.shared.asyncs;

import androidx.annotation.Nullable;

public interface ResultCallback<V> {
    class ResultCodes {
        public static final int RESULT_OK = 0;
        public static final int RESULT_ERROR = 1;
        public static final int RESULT_CANCELLED = 2;
    }
    void onResult(@Nullable V res, int status_code);
}
