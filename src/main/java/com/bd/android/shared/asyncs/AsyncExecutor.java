/*
 * Wraps an ExecutorService so that submitted work comes back as a CallbackFuture that a result
 * callback can be attached to. The default constructor uses a single-thread executor, so tasks run
 * one at a time in submission order. The standard submit overloads route to submitRunnable,
 * submitRunnableWithResult and submitCallable. These build the task through overridable factory
 * methods and queue it with execute. Lifecycle, invokeAll and invokeAny calls go straight to the
 * wrapped executor.
 */
package com.bd.android.shared.asyncs;

import androidx.annotation.NonNull;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class AsyncExecutor implements CallbackExecutorService {

    private final ExecutorService delegate;

    public AsyncExecutor(ExecutorService executorService) {
        delegate = executorService;
    }

    /**
     * Subclasses can override this factory and the runnable one to supply another CallbackFuture
     * type; every submit path goes through them.
     */
    protected <T> CallbackFuture<T> newCallableTask(Callable<T> callable) {
        return new CallbackFutureTask<>(callable);
    }

    public AsyncExecutor() {
        delegate = Executors.newSingleThreadExecutor();
    }

    protected <T> CallbackFuture<T> newRunnableTask(Runnable runnable, T v) {
        return new CallbackFutureTask<T>(runnable, v);
    }

    @Override
    public <T> CallbackFuture<T> submitCallable(Callable<T> task) {
        // The null check runs before wrapping, so the exception reaches the caller and nothing is
        // queued.
        if (task == null) throw new NullPointerException();
        CallbackFuture<T> ftask = newCallableTask(task);
        // The task is returned after it is queued. A callback set after it has finished still
        // fires, because CallbackFutureTask checks completion when the callback is set.
        execute(ftask);
        return ftask;
    }

    @Override
    public CallbackFuture<Void> submitRunnable(Runnable task) {
        if (task == null) throw new NullPointerException();
        // With a null result, get() yields null on success.
        CallbackFuture<Void> ftask = newRunnableTask(task, null);
        execute(ftask);
        return ftask;
    }

    @Override
    public <T> CallbackFuture<T> submitRunnableWithResult(Runnable task, T result) {
        if (task == null) throw new NullPointerException();
        CallbackFuture<T> ftask = newRunnableTask(task, result);
        execute(ftask);
        return ftask;
    }

    @Override
    public boolean awaitTermination(long timeout, @NonNull TimeUnit unit) throws InterruptedException {
        return delegate.awaitTermination(timeout, unit);
    }

    @Override
    public void execute(@NonNull Runnable runnable) {
        delegate.execute(runnable);
    }

    @Override
    @NonNull
    public <T> List<Future<T>> invokeAll(@NonNull Collection<? extends Callable<T>> tasks) throws InterruptedException {
        // These calls bypass the wrapping, so their futures do not accept callbacks.
        return delegate.invokeAll(tasks);
    }

    @Override
    @NonNull
    public <T> T invokeAny(@NonNull Collection<? extends Callable<T>> tasks) throws InterruptedException, ExecutionException {
        return delegate.invokeAny(tasks);
    }

    @Override
    public boolean isShutdown() {
        return delegate.isShutdown();
    }

    @Override
    public boolean isTerminated() {
        return delegate.isTerminated();
    }

    @Override
    public void shutdown() {
        delegate.shutdown();
    }

    @Override
    @NonNull
    public List<Runnable> shutdownNow() {
        return delegate.shutdownNow();
    }

    @Override
    public Future submit(Runnable task) {
        return submitRunnable(task);
    }

    @Override
    @NonNull
    public <T> List<Future<T>> invokeAll(@NonNull Collection<? extends Callable<T>> tasks, long timeout, @NonNull TimeUnit unit) throws InterruptedException {
        return delegate.invokeAll(tasks, timeout, unit);
    }

    @Override
    public <T> T invokeAny(@NonNull Collection<? extends Callable<T>> tasks, long timeout, @NonNull TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        return delegate.invokeAny(tasks, timeout, unit);
    }

    @Override
    public Future submit(Runnable task, Object result) {
        return submitRunnableWithResult(task, result);
    }


    @Override
    public Future submit(Callable task) {
        return submitCallable(task);
    }
}
