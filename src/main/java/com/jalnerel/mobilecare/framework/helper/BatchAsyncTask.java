/*
 * Runs one background worker that drains a bounded queue of inputs, passes each to the subclass's
 * process method and hands each input and result pair back through the progress channel to
 * onItemDone. enqueue adds an item, releases a semaphore permit and starts the task only on its
 * first call. The worker loops while running, empties the queue, then blocks on the semaphore
 * until more work arrives or stopProcessing wakes it.
 */
package com.jalnerel.mobilecare.framework.helper;

import com.jalnerel.mobilecare.framework.util.BackgroundTask;

import java.util.concurrent.Semaphore;

public abstract class BatchAsyncTask<Params, Result> extends BackgroundTask<Void, BatchAsyncTask.TaskItem, Void> {
    private CircularBuffer<Params> queue;
    private boolean running = false;
    private Semaphore available = new Semaphore(1);

    public BatchAsyncTask(int capacity) {
        queue = new CircularBuffer<Params>(capacity);
    }

    public synchronized void enqueue(Params item) {
        queue.add(item);
        available.release();
        if (!running) {
            running = true;
            this.execute();
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        while (running) {
            while (queue.size() > 0) {
                try {
                    TaskItem runTask = new TaskItem();
                    runTask.input = queue.remove(0);
                    runTask.output = process((Params) runTask.input);
                    publishProgress(runTask);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            try {
                available.acquire();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public abstract Result process(Params input);

    public void stopProcessing() {
        queue.clear();
        running = false;
        // Releasing a permit wakes a worker blocked in acquire, so it rechecks running, sees false
        // and returns.
        available.release();
    }

    public abstract void onItemDone(Params input, Result output);


    @Override
    protected void onProgressUpdate(TaskItem... values) {
        // Only the first value is read, which matches the single-item publishProgress call in the
        // worker loop.
        TaskItem item = values[0];
        if (item != null) {
            onItemDone((Params) item.input, (Result) item.output);
        }
    }

    protected static class TaskItem {
        public Object input;    //input
        public Object output;    //output
    }

}
