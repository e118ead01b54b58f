package com.bd.android.shared.scheduler;

import marker.ConstantMarker;

/**
 * The class has a private constant only, so nothing in it is visible outside.
 */
public final class TaskWorkerTags {
    @ConstantMarker
    private static final String TAG = "BDTaskWorker";
}
