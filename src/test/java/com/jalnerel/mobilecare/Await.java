package com.jalnerel.mobilecare;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Waits for app work on its own threads, running the main looper meanwhile (Volley answers there). */
public final class Await {
    private Await() {
    }

    public static void until(String what, BooleanSupplier done) {
        if (!until(done)) {
            fail("timed out waiting for " + what);
        }
    }

    /**
     * Runs the main looper, moving its clock 50 ms a step for work that waits on the app's timers as
     * well, until the condition holds (at most 60 s of wall clock); the condition is asked once a
     * step, not again once it held (it may act). A screen that stops its BackgroundTask interrupts
     * the calling (main) thread; the wait goes on through that.
     */
    public static boolean until(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 60000;
        boolean held = done.getAsBoolean();
        while (!held && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.interrupted();
            }
            held = done.getAsBoolean();
        }
        shadowOf(Looper.getMainLooper()).idle();
        return held;
    }
}
