package com.jalnerel.mobilecare.security;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Runs the main looper while the app's worker threads work, until a condition holds (at most
 * ~30 s). A screen that stops its BackgroundTask interrupts the calling (main) thread; the wait
 * goes on through that.
 */
public final class Wait {
    public static boolean until(BooleanSupplier done) {
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.interrupted();
            }
        }
        return done.getAsBoolean();
    }
}
