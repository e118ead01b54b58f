/*
 * Declares one static main-thread hook that reports a request's progress to a ScannerCallback.
 */
package com.lantavia.scanner;

import androidx.annotation.MainThread;

public final class ScanCallbackHelper {
    @MainThread
    public static void notifyProgress(ScannerCallback cb, int progress, int requestId) {
    }
}
