package com.lantavia.scanner;

import c.j0_2;

/**
 * Final class of static helpers; nothing to instantiate or subclass.
 */
public final class ScanCallbackHelper {
    @j0_2
    public static void notifyProgress(ScanCallback2 cb, int progress, int requestId) {
    }
}
