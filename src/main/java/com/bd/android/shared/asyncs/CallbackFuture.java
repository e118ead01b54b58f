/*
 * A RunnableFuture that reports its outcome to a ResultCallback, optionally posted to a given
 * Looper.
 */
package com.bd.android.shared.asyncs;

import android.os.Looper;

import androidx.annotation.Nullable;

import java.util.concurrent.RunnableFuture;

public interface CallbackFuture<V> extends RunnableFuture<V> {
    void attachCallback(ResultCallback<V> callback, @Nullable Looper looper);

    void setCallback(ResultCallback<V> callback);
}
