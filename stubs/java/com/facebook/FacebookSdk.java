/*
 * Stand-in for the Facebook SDK (facebook-login; Facebook sign-in is a service that is not rebuilt
 * here). Initialising succeeds; a login attempt reports an error through the registered callback,
 * since no Facebook app or web login can be reached.
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private static boolean initialized;

    public interface InitializeCallback {
        void onInitialized();
    }

    public static synchronized void sdkInitialize(Context context, InitializeCallback callback) {
        initialized = true;
        if (callback != null) {
            callback.onInitialized();
        }
    }

    public static synchronized boolean isInitialized() {
        return initialized;
    }
}
