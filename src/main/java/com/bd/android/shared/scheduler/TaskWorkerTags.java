/*
 * Holds one private string constant, marked @NonNls as not for localization.
 */
package com.bd.android.shared.scheduler;

import org.jetbrains.annotations.NonNls;

public final class TaskWorkerTags {
    @NonNls
    private static final String TAG = "BDTaskWorker";
}
