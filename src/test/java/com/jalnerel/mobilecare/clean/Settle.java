package com.jalnerel.mobilecare.clean;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Runs the main looper while the app's worker threads work, until a condition holds (at most ~20 s). */
public final class Settle {

    private Settle() {
    }

    public static boolean until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
        return done.getAsBoolean();
    }
}
