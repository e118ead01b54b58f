/*
 * Runs doInBackground on a pooled worker thread and sends its result, exception or progress back
 * through a Handler to the thread that built the task, where onPostExecute, onError and
 * onProgressUpdate then run. execute calls onPreExecute on the calling thread before it submits
 * the work. stop sets the cancelled flag and shuts the executor down, and the flag blocks any
 * later delivery. A stopped task can be executed again, because execute replaces an executor that
 * has been shut down.
 */
package com.jalnerel.mobilecare.framework.util;

import android.os.Handler;
import android.os.Message;

import com.jalnerel.mobilecare.framework.helper.LanguageResourceLoader;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class BackgroundTask<Params, Progress, Result> {

    /**
     * Message codes for the handler; they are compile-time constants, which is what lets the
     * switch in the callback use them as case labels.
     */
    private final int errorWhat = -1;
    private final int resultWhat = 1;
    private final int progressWhat = 2;
    private ExecutorService executor = Executors.newCachedThreadPool();
    private Handler handler;
    protected boolean cancelled = false;

    /**
     * Shared by every caller of executeOnPool and separate from each task's own executor, so stop
     * has no effect on work submitted here.
     */
    private static final ExecutorService threadPool = Executors.newCachedThreadPool();

    public static void executeOnPool(Runnable mTask) {
        threadPool.execute(mTask);
    }

    /**
     * The argument is not read; this always behaves exactly like stop.
     */
    public void cancel(boolean mayInterruptIfRunning) {
        stop();
    }

    public BackgroundTask() {
        // Handler(Callback) binds to the Looper of the constructing thread, so the task must be
        // created on a thread that has one, and every callback below runs on that thread.
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                // Messages already queued before stop are dropped here instead of being delivered.
                if (cancelled) {
                    return true;
                }
                switch (message.what) {
                    case resultWhat:
                        if (message.obj != null) {
                            onPostExecute((Result) message.obj);
                        } else {
                            onPostExecute(null);
                        }
                        break;

                    case errorWhat:
                        onError((Exception) message.obj);
                        break;
                    case progressWhat:
                        onProgressUpdate((Progress[]) message.obj);
                        break;
                }
                return true;
            }
        });
    }

    protected void onError(Exception e) {
    }

    @SuppressWarnings(value = {"unchecked"})
    @SafeVarargs
    public final void execute(final Params... params) {
        cancelled = false;
        if (executor.isShutdown()) {
            executor = Executors.newCachedThreadPool();
        }
        onPreExecute();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Result result;
                try {
                    result = doInBackground(params);
                    // After stop the result is thrown away; an exception still posts an error
                    // message, but the handler drops it while cancelled is true.
                    if (cancelled) {
                        return;
                    }
                    handler.sendMessage(handler.obtainMessage(resultWhat, result));
                } catch (Exception e) {
                    handler.sendMessage(handler.obtainMessage(errorWhat, e));
                }
            }
        });
    }

    protected abstract Result doInBackground(Params... params);

    protected String getLocalizedString(String key) {
        return LanguageResourceLoader.getString(key);
    }

    protected String getFormattedString(String key, Object... args) {
        return String.format(getLocalizedString(key), args);
    }

    protected void onPostExecute(Result result) {
    }

    protected void onProgressUpdate(Progress... progress) {
    }

    protected void onPreExecute() {
    }

    @SafeVarargs
    public final void publishProgress(Progress... progress) {
        if (cancelled) {
            return;
        }
        // The varargs array is sent as it is and cast back to Progress[] in the handler.
        handler.sendMessage(handler.obtainMessage(progressWhat, progress));
    }

    public void stop() {
        cancelled = true;
        if (executor != null) {
            executor.shutdownNow();
        }
    }

}
