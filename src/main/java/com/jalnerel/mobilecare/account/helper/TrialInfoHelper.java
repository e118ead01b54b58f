/*
 * Downloads the trial settings as JSON. It stores the button and comment switch values in
 * TrialConfig and sets free-trial visibility in GcmSettings. A single shared instance is created
 * lazily with double-checked locking.
 */
package com.jalnerel.mobilecare.account.helper;

import android.text.TextUtils;
import android.view.View;

import com.jalnerel.mobilecare.framework.util.LogUtils;
import com.jalnerel.mobilecare.gcm.GcmSettings;

import app.account.TrialConfig;

import app.config2.AppConfig;

import net.valnelor.JsonRequestHelper;

import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public class TrialInfoHelper {
    private static TrialInfoHelper instance;
    private TrialConfig trialSettings;
    private GcmSettings buttonView;

    private TrialInfoHelper() {
        this.trialSettings = new TrialConfig();
        this.buttonView = new GcmSettings();
    }

    public static TrialInfoHelper getInstance() {
        if (instance == null) {
            synchronized (TrialInfoHelper.class) {
                if (instance == null) {
                    instance = new TrialInfoHelper();
                }
            }
        }
        return instance;
    }

    /**
     * Both keys must be present, because getString throws JSONException before either value is
     * stored. For example, button_switch "1" shows the free-trial entry and "0" hides it; any
     * value ending in 1, such as "11", also shows it.
     */
    private void applyTrialInfo(String data) {
        try {
            JSONObject jsonObject = new JSONObject(data);
            String buttonSwitch = jsonObject.getString("button_switch");
            String commentSwitch = jsonObject.getString("comment_switch");
            LogUtils.logInfo("get trial: " + buttonSwitch + "," + commentSwitch);
            trialSettings.setTrialButtonSwitch(Integer.valueOf(buttonSwitch));
            trialSettings.setTrialCommentSwitch(Integer.valueOf(commentSwitch));
            if (buttonSwitch.endsWith("1")) {
                buttonView.setFreeTrial(View.VISIBLE);
            } else {
                buttonView.setFreeTrial(View.GONE);
            }
        } catch (JSONException e) {
            LogUtils.logError("json exception: " + LogUtils.stackTraceToString(e));
        }
    }

    /**
     * An empty or null response leaves the settings untouched. The extra parse makes malformed
     * JSON throw here, where it is caught, before applyTrialInfo runs. Network or wait failures
     * are only printed.
     */
    public void downloadTrialInfo() {
        LogUtils.logInfo("downloadTrialInfo");
        try {
            String data = JsonRequestHelper.getInstance().getString(AppConfig.getTrialUrl());
            if (!TextUtils.isEmpty(data)) {
                LogUtils.logInfo("get trial: " + data);
                new JSONObject(data);
                applyTrialInfo(data);
            }
        } catch (ExecutionException | InterruptedException | JSONException e) {
            e.printStackTrace();
        }
    }
}
