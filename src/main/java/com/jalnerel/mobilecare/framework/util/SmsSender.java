package com.jalnerel.mobilecare.framework.util;

import android.telephony.SmsManager;

import java.util.ArrayList;

/**
 * Sends a text message.
 */
public final class SmsSender {

    private SmsSender() {
    }

    /** Sends the text to the number, in parts when it is long; false when sending fails. */
    public static boolean send(String phoneNumber, String text) {
        try {
            SmsManager manager = SmsManager.getDefault();
            ArrayList<String> parts = manager.divideMessage(text);
            manager.sendMultipartTextMessage(phoneNumber, null, parts, null, null);
            return true;
        } catch (Exception e) {
            LogUtils.logError("sms not sent: " + e);
            return false;
        }
    }
}
