package com.jalnerel.mobilecare.clean.newresult.view;

/**
 * The result page that hosts a module card (NewCleanResultActivity, NewNotificationResultActivity).
 */
public interface ResultCardCallback {

    /** The card opened its module: the result page closes. */
    void closeResult();
}
