package com.jalnerel.mobilecare.clean;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.jalnerel.mobilecare.framework.helper.PackageManagerHelper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Runs the main looper while the app's worker threads work, until a condition holds (at most ~20 s). */
public final class Settle {

    private Settle() {
    }

    /**
     * PackageManagerHelper keeps the installed package names in a static cache for the life of the
     * process, while each Robolectric test is a new device: forget the earlier tests' packages.
     */
    public static void forgetCachedPackages() throws Exception {
        Field cache = PackageManagerHelper.class.getDeclaredField("packageNamesCache");
        cache.setAccessible(true);
        cache.set(null, null);
    }

    public static boolean until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
        return done.getAsBoolean();
    }
}
