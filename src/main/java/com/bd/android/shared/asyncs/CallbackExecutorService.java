/*
 * An ExecutorService whose typed submit methods return CallbackFuture. The standard submit
 * overloads are re-declared with raw Future so implementations can return the typed tasks.
 */
package com.bd.android.shared.asyncs;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

public interface CallbackExecutorService extends ExecutorService {
    CallbackFuture<Void> submitRunnable(Runnable command);
    <T> CallbackFuture<T> submitRunnableWithResult(Runnable command, T result);
    <T> CallbackFuture<T> submitCallable(Callable<T> command);

    @Override
    Future submit(Runnable command);

    @Override
    Future submit(Runnable command, Object result);

    @Override
    Future submit(Callable command);
}
