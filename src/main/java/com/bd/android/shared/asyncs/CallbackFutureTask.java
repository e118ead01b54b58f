package com.bd.android.shared.asyncs;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A cancellable asynchronous computation that notifies its callback once after the
 * future has completed, on the given looper if one is set.
 * <p/>
 * A {@code CallbackFutureTask} can be used to wrap a {@link Callable} or
 * {@link Runnable} object.  Because {@code CallbackFutureTask} implements
 * {@code CallbackFuture<V>}, a {@code CallbackFutureTask} can be submitted
 * to an {@link java.util.concurrent.Executor} for execution.
 * <p/>
 * <p>In addition to serving as a standalone class, this class provides
 * {@code protected} functionality that may be useful when creating
 * customized task classes.
 *
 * @param <V> The result type returned by this CallbackFutureTask's {@code get} method
 */
public class CallbackFutureTask<V> extends FutureTask<V> implements CallbackFuture<V> {
    private ResultCallback<V> callback = null;
    private Looper looper = null;
    /**
     * Ensures the callback fires at most once, whether triggered by done() or by setCallback on a
     * task that has already finished.
     */
    private final AtomicBoolean notified = new AtomicBoolean();

    /**
     * Creates a {@code CallbackFutureTask} that will, upon running, execute the
     * given {@code Callable}.
     *
     * @param callable the callable task
     * @throws NullPointerException if the callable is null
     */
    public CallbackFutureTask(Callable<V> callable) {
        super(callable);
    }

    /**
     * Creates an {@code CallbackFutureTask} that will, upon running, execute the
     * given {@code Runnable}, and arrange that {@code get} will return the
     * given result on successful completion.
     *
     * @param runnable the runnable task
     * @param result   the result to return on successful completion. If
     *                 you don't need a particular result, consider using
     *                 constructions of the form:
     *                 {@code Future<?> f = new CallbackFutureTask<Void>(runnable, null)}
     * @throws NullPointerException if the runnable is null
     */
    public CallbackFutureTask(Runnable runnable, V result) {
        super(runnable, result);
    }

    /**
     * Notify callback about Future completion
     *
     * @param callback future respond callback
     * @param future   CallbackFutureTask
     */
    private static <V> void deliverResult(ResultCallback<V> callback, RunnableFuture<V> future) {
        if (future.isCancelled()) {
            callback.onResult(null, ResultCallback.ResultCodes.RESULT_CANCELLED);
        } else {
            V result = null;

            try {
                // The task is already done here, so get() does not block. A task exception or an
                // interrupt is reported as RESULT_ERROR with a null result.
                result = future.get();
                callback.onResult(result, ResultCallback.ResultCodes.RESULT_OK);
            } catch (InterruptedException | ExecutionException e) {
                callback.onResult(result, ResultCallback.ResultCodes.RESULT_ERROR);
            }
        }
    }

    /**
     * @see CallbackFuture#attachCallback(ResultCallback, Looper)
     */
    @Override
    public void attachCallback(ResultCallback<V> callbackCallback,
                               Looper looper) {
        // The callback is set before the looper. On a task that is already done, the result is
        // delivered right away on this thread and the looper is not used.
        setCallback(callbackCallback);
        this.looper = looper;
    }

    protected RunnableFuture<V> asFuture() {
        return this;
    }

    protected void dispatch() {
        if (looper != null) {
            // The callback is captured when posted, so a later setCallback does not redirect this
            // delivery.
            new Handler(looper).post(new CallbackNotifier<>(asFuture(), callback));
        } else {
            deliverResult(callback, this);
        }
    }

    @Override
    protected void done() {
        // With no callback set, notified stays false, so a later setCallback can still deliver the
        // result.
        if (callback == null) return;
        notifyOnce();
    }

    /**
     * Dispatches the callback only the first time
     */
    protected void notifyOnce() {
        // getAndSet checks and marks in one atomic step, so a concurrent done() and setCallback()
        // cannot both dispatch.
        if (notified.getAndSet(true) == false)
            dispatch();
    }

    /**
     * @param callbackCallback Set given callback where to report Future completion.
     */
    @Override
    public void setCallback(ResultCallback<V> callbackCallback) {
        callback = callbackCallback;
        checkCompletion();
    }

    /**
     * Notifies right away if the task has already completed
     */
    protected void checkCompletion() {
        // Covers a task that finished before any callback was attached.
        if (this.isDone()) {
            notifyOnce();
        }
    }


    private static class CallbackNotifier<V> implements Runnable {
        private final RunnableFuture<V> future;
        private final ResultCallback<V> callback;

        public CallbackNotifier(RunnableFuture<V> future_, ResultCallback<V> callbackCallback_) {
            future = future_;
            callback = callbackCallback_;
        }

        @Override
        public void run() {

            deliverResult(callback, future);
        }
    }
}
