/*
 * A Callable worker wrapped in a FutureTask runs doInBackground on an executor. Its result and
 * progress values travel as messages to one shared InternalHandler, which calls finish or
 * onProgressUpdate on that handler's thread. mStatus moves from PENDING to RUNNING in
 * executeOnExecutor, then to FINISHED in finish(). mTaskInvoked lets done() post a result only for
 * tasks cancelled before the worker started.
 */
package com.lantavia.scanner;

import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import com.bd.android.shared.BDUtils;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs doInBackground on an executor and delivers progress and the result through one static
 * handler. Each instance can be executed only once.
 */
public abstract class ScanAsyncTask<Params, Progress, Result> {
    public enum Status {

        PENDING,

        RUNNING,

        FINISHED,
    }

    private static final String LOG_TAG = "AsyncTask";

    /**
     * The pool keeps 5 core threads, grows to at most 128, and lets extra threads end after 1 idle
     * second.
     */
    private static final int CORE_POOL_SIZE = 5;
    private static final int MAXIMUM_POOL_SIZE = 128;
    private static final int KEEP_ALIVE_SECONDS = 1;

    private static final ThreadFactory THREAD_FACTORY = new ThreadFactory() {
        private final AtomicInteger threadNumber = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, "AsyncTask #" + threadNumber.getAndIncrement());
        }
    };

    /**
     * This queue holds at most 10 waiting tasks. ThreadPoolExecutor adds threads beyond the core 5
     * only when it is full, and with 128 busy threads and a full queue it rejects further
     * submissions with RejectedExecutionException.
     */
    private static final BlockingQueue<Runnable> POOL_WORK_QUEUE =
            new LinkedBlockingQueue<Runnable>(10);

    public static final Executor THREAD_POOL_EXECUTOR
            = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE_SECONDS,
            TimeUnit.SECONDS, POOL_WORK_QUEUE, THREAD_FACTORY);

    private static final int MESSAGE_POST_RESULT = 0x1;
    private static final int MESSAGE_POST_PROGRESS = 0x2;

    private static final InternalHandler sHandler = new InternalHandler();

    /**
     * Volatile so that a setDefaultExecutor call on one thread is seen by execute() and
     * executeRunnable() on others.
     */
    private static volatile Executor sDefaultExecutor = THREAD_POOL_EXECUTOR;

    private final WorkerRunnable<Params, Result> mWorker;
    private final FutureTask<Result> mFuture;

    private volatile Status mStatus = Status.PENDING;

    /**
     * Set by the worker as it starts. It separates a task cancelled before starting from one that
     * has already posted its own result.
     */
    private final AtomicBoolean mTaskInvoked = new AtomicBoolean();

    private static class InternalHandler extends Handler {
        @SuppressWarnings({"unchecked", "RawUseOfParameterizedType"})
        @Override
        public void handleMessage(Message msg) {
            // For a result, data holds the single Result at index 0; for progress, the whole
            // values array is passed on.
            AsyncTaskResult<?> result = (AsyncTaskResult<?>) msg.obj;
            switch (msg.what) {
                case MESSAGE_POST_RESULT:
                    result.task.finish(result.data[0]);
                    break;
                case MESSAGE_POST_PROGRESS:
                    result.task.onProgressUpdate(result.data);
                    break;
            }
        }
    }

    private static abstract class WorkerRunnable<Params, Result> implements Callable<Result> {
        Params[] params;
    }

    private static class AsyncTaskResult<Data> {
        final ScanAsyncTask task;
        final Data[] data;

        AsyncTaskResult(ScanAsyncTask task, Data... data) {
            this.task = task;
            this.data = data;
        }
    }

    public ScanAsyncTask() {
        mWorker = new WorkerRunnable<Params, Result>() {
            @Override
            public Result call() throws Exception {
                // Marking the task as started before the work begins keeps done() from posting a
                // second result.
                mTaskInvoked.set(true);

                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                // The worker posts the result to the handler itself, so finish() runs even when
                // doInBackground returns null.
                return postResult(doInBackground(params));
            }
        };

        mFuture = new FutureTask<Result>(mWorker) {
            @Override
            protected void done() {
                try {
                    // done() runs only after the future has completed, so get() does not block
                    // here. It either returns the result or throws to show how the computation
                    // ended.
                    final Result result = get();

                    postResultIfNotInvoked(result);
                } catch (InterruptedException e) {
                    BDUtils.logError(LOG_TAG, Log.getStackTraceString(e));
                } catch (ExecutionException e) {
                    // An exception from doInBackground is rethrown on the thread that completed
                    // the future, with the original cause attached.
                    throw new RuntimeException("An error occured while executing doInBackground()",
                            e.getCause());
                } catch (CancellationException e) {
                    // When cancel wins before the worker starts, a null result is posted so
                    // finish() still calls onCancelled and sets FINISHED.
                    postResultIfNotInvoked(null);
                } catch (Throwable t) {
                    throw new RuntimeException("An error occured while executing " + "doInBackground()", t);
                }
            }
        };
    }

    private void finish(Result result) {
        // A task cancelled while doInBackground runs still gets here with its result, and it gets
        // onCancelled(result) instead of onPostExecute.
        if (isCancelled()) {
            onCancelled(result);
        } else {
            onPostExecute(result);
        }
        mStatus = Status.FINISHED;
    }

    /**
     * Calling any static member first initializes the class. Calling this from the main thread
     * before any task exists therefore ties sHandler to that thread's Looper.
     */
    public static void initHandler() {
        sHandler.getLooper();
    }

    public static void setDefaultExecutor(Executor exec) {
        sDefaultExecutor = exec;
    }

    private Result postResult(Result result) {
        @SuppressWarnings("unchecked")
        Message message = sHandler.obtainMessage(MESSAGE_POST_RESULT, new AsyncTaskResult<Result>(this, result));
        message.sendToTarget();
        // The result is returned so the future also holds it for get() and getWithTimeout().
        return result;
    }

    private void postResultIfNotInvoked(Result result) {
        final boolean wasTaskInvoked = mTaskInvoked.get();
        if (!wasTaskInvoked) {
            postResult(result);
        }
    }

    /**
     * Runs a plain Runnable on the current default executor, outside any task lifecycle.
     */
    public static void executeRunnable(Runnable p) {
        sDefaultExecutor.execute(p);
    }

    /**
     * Once this returns true, isCancelled() holds, publishProgress stops posting and finish()
     * calls onCancelled.
     */
    public final boolean cancel(boolean mayInterruptIfRunning) {
        return mFuture.cancel(mayInterruptIfRunning);
    }

    public final Result get() throws InterruptedException, ExecutionException {
        return mFuture.get();
    }

    public final Result getWithTimeout(long timeout, TimeUnit unit) throws InterruptedException,
            ExecutionException, TimeoutException {
        return mFuture.get(timeout, unit);
    }

    public final ScanAsyncTask<Params, Progress, Result> execute(Params... params) {
        return executeOnExecutor(sDefaultExecutor, params);
    }

    public final ScanAsyncTask<Params, Progress, Result> executeOnExecutor(Executor exec,
                                                                           Params... params) {
        // A second call on the same instance throws, whether the first run is still going or has
        // ended.
        if (mStatus != Status.PENDING) {
            switch (mStatus) {
                case RUNNING:
                    throw new IllegalStateException("Cannot execute task:" + " the task is already running.");
                case FINISHED:
                    throw new IllegalStateException("Cannot execute task:"
                            + " the task has already been executed "
                            + "(a task can be executed only once)");
                case PENDING:
                    break;
            }
        }

        mStatus = Status.RUNNING;

        // onPreExecute runs on the caller's thread before the params are stored and the future is
        // submitted.
        onPreExecute();

        // The params must be stored before submission so that call() sees them.
        mWorker.params = params;
        exec.execute(mFuture);

        return this;
    }

    protected void onProgressUpdate(Progress... values) {
    }

    protected final void publishProgress(Progress... values) {
        if (!isCancelled()) {
            // Each call becomes one message, handled later by onProgressUpdate on the handler's
            // thread.
            sHandler.obtainMessage(MESSAGE_POST_PROGRESS, new AsyncTaskResult<>(this, values)).sendToTarget();
        }
    }

    protected void onCancelled() {
    }

    @SuppressWarnings({"UnusedDeclaration"})
    protected void onCancelled(Result result) {
        onCancelled();
    }

    protected void onPostExecute(Result result) {
    }

    protected void onPreExecute() {
    }

    public final Status getStatus() {
        return mStatus;
    }

    protected abstract Result doInBackground(Params... params);

    /**
     * True as soon as cancel() succeeds, even while doInBackground is still running.
     */
    public final boolean isCancelled() {
        return mFuture.isCancelled();
    }

}
