/*
 * Base activity that listens for the app_remove event from onCreate until onDestroy. For each
 * event it passes the "param1" extra to onParam as a package name.
 */
package com.jalnerel.mobilecare.slidemenu.privacyadvisor.ui;

import android.content.Intent;
import android.os.Bundle;

import com.jalnerel.mobilecare.framework.ui.BaseActivity;

public class BasePrivacyAdvisorActivity extends BaseActivity {
    @Override
    public void onMessageReceived(Intent intent) {
        Bundle data = intent.getExtras();
        onParam(data.getString("param1"));
    }

    /**
     * Does nothing by default; subclasses override it to react to a removed package.
     */
    protected void onParam(String packageName) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerMessage("com.jalnerel.mobilecare.event.app_remove");
    }

    @Override
    protected void onDestroy() {
        unregisterMessage("com.jalnerel.mobilecare.event.app_remove");
        super.onDestroy();
    }

}
