/*
 * Converts call log, contact and short message objects to and from JSON with Gson, using a fresh
 * Gson instance for each call. Serializing rejects null with IllegalArgumentException. Parsing
 * returns null for null or empty text and lets Gson's parse errors propagate.
 */
package com.jalnerel.mobilecare.slidemenu.privacy.helper;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.jalnerel.mobilecare.framework.model.ShortMessageInfo;
import com.jalnerel.mobilecare.slidemenu.pl.model.CallLogInfo;
import com.jalnerel.mobilecare.slidemenu.pl.model.Contact;

public class InfoJsonHelper {
    /**
     * The whole object is serialized by Gson's default field reflection; the contact and message
     * variants work the same way.
     */
    public static String callLogToJson(final CallLogInfo callLogInfo) throws Exception {
        if (callLogInfo == null)
            throw new IllegalArgumentException("callLogInfo == null");
        Gson gson = new Gson();
        String jsonValue = gson.toJson(callLogInfo);
        return jsonValue;
    }

    public static String contactToJson(final Contact contact) throws Exception {
        if (contact == null)
            throw new IllegalArgumentException("contact == null");
        Gson gson = new Gson();
        String jsonValue = gson.toJson(contact);
        return jsonValue;
    }

    public static String smsToJson(final ShortMessageInfo smsInfo) throws Exception {
        if (smsInfo == null)
            throw new IllegalArgumentException("smsInfo == null");
        Gson gson = new Gson();
        String jsonValue = gson.toJson(smsInfo);
        return jsonValue;
    }

    public static CallLogInfo jsonToCallLog(String jsonValue) throws Exception {
        CallLogInfo callLogInfo = null;
        // Null or empty text yields null rather than an empty object, while malformed JSON throws
        // from Gson; the other parse methods behave alike.
        if (!TextUtils.isEmpty(jsonValue)) {
            Gson gson = new Gson();
            callLogInfo = gson.fromJson(jsonValue, CallLogInfo.class);
        }
        return callLogInfo;
    }

    public static Contact jsonToContact(String jsonValue) throws Exception {
        Contact contact = null;
        if (!TextUtils.isEmpty(jsonValue)) {
            Gson gson = new Gson();
            contact = gson.fromJson(jsonValue, Contact.class);
        }
        return contact;
    }

    public static ShortMessageInfo jsonToSms(String jsonValue) throws Exception {
        ShortMessageInfo smsInfo = null;
        if (!TextUtils.isEmpty(jsonValue)) {
            Gson gson = new Gson();
            smsInfo = gson.fromJson(jsonValue, ShortMessageInfo.class);
        }
        return smsInfo;
    }
}
