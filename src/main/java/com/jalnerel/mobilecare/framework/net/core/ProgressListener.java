package com.jalnerel.mobilecare.framework.net.core;

/**
 * Download request progress listener
 */
public interface ProgressListener {
    /**
     * Called when a download request makes progress
     */
    void onProgress(int downloaded, int total);
}
