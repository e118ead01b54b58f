package com.jalnerel.mobilecare;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.rules.ExternalResource;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import server.ReplacementServer;
import server.Store;

/**
 * Starts the replacement server (at the port of the app's settings, as AppConfig reads them) and
 * empties its store before each test.
 */
public class ServerRule extends ExternalResource {
    private ReplacementServer server;

    @Override
    protected void before() {
        server = ReplacementServer.start();
        server.store().clear();
    }

    public Store store() {
        return server.store();
    }

    /**
     * Runs app code that waits for the network (as it does on a worker thread) while the test's
     * main looper delivers the answers; returns its result.
     */
    public static <T> T offMain(Callable<T> work) throws Exception {
        FutureTask<T> task = new FutureTask<>(work);
        new Thread(task).start();
        while (!task.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return task.get();
    }
}
