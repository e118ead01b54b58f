package com.bd.android.shared;

import android.content.Context;

/**
 * Debug log of the shared SDK; prints only while BDUtils debug logging is on.
 */
public final class DebugLog {
    public static void log(Context context, String message) {
        BDUtils.logDebug(context == null ? null : context.getPackageName(), message);
    }
}
