package com.bd.android.shared.fileaccess;

import android.content.Intent;

/**
 * Callback interface for SAF access requests.
 * Notifies granted/denied results and supplies the intent for launching.
 */
public interface StorageAccessCallback {

    /**
     * Callback method delivering the result of the tree selection activity and verified that it points to the same tree as the pending file.
     */
    void onAccessGranted();

    /**
     * Callback method delivering the result of the tree selection activity: the result was negative or it was positive but pointed to an invalid tree.
     */
    void onAccessDenied();

    /**
     * Method that must launch the given storage access intent for a result using the provided request code.
     *
     * @param intent                      the storage access intent
     * @param activityRequestQode         the request code
     * @param allowMultipleSelectToUpdate whether the user is allowed to pick an arbitrary tree or can only confirm the preselected one.
     */
    void launchIntent(Intent intent, int activityRequestQode, boolean allowMultipleSelectToUpdate);
}
