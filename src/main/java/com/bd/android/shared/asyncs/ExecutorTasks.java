package com.bd.android.shared.asyncs;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

/**
 * Static helpers that forward to the callback-aware submit methods. The returned object is the
 * executor's CallbackFuture, exposed here as a raw Future, so a caller can cast it to attach a
 * callback.
 */
public final class ExecutorTasks {

    /**
     * Submit Runnable and obtain Future that can be used to query task status and get it's result.
     *
     * @param executor Executor that will execute given Runnable
     * @param command  Runnable that will be executed
     * @return Future object
     */
    public static Future submitRunnable(CallbackExecutorService executor, Runnable command) {
        return executor.submitRunnable(command);
    }

    /**
     * Submit Runnable and obtain Future that can be used to query task status and get it's result.
     *
     * @param executor Executor that will execute given Runnable
     * @param command  Runnable that will be executed
     * @param result   Object that will be returned from the task
     * @return Future object
     */
    public static Future submitRunnableWithResult(CallbackExecutorService executor, Runnable command, Object result) {
        return executor.submitRunnableWithResult(command, result);
    }

    /**
     * Submit Callable and obtain Future that can be used to query task status and get it's result.
     *
     * @param executor Executor that will execute given Callable
     * @param command  Callable that will be executed
     * @return Future object
     */
    public static Future submitCallable(CallbackExecutorService executor, Callable command) {
        return executor.submitCallable(command);
    }
}
