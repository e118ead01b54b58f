/*
 * Dialog that asks whether to delete an uninstalled app's leftover files. It reads the app name,
 * path list and size text from the param1 to param3 extras that AppResidualService sets, and
 * deletes each path when the clean button is pressed.
 */
package com.jalnerel.mobilecare.system.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.jalnerel.mobilecare.framework.ui.BaseDialogActivity;
import com.jalnerel.mobilecare.framework.util.FileUtils;
import com.jalnerel.mobilecare.framework.util.StringUtils;

import java.io.File;
import java.util.ArrayList;

public class AppResidualActivity extends BaseDialogActivity {
    private String appName;
    private String sizeText;
    private ArrayList<String> residualFiles;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent == null) {
            return;
        }

        appName = intent.getStringExtra("param1");
        residualFiles = intent.getStringArrayListExtra("param2");
        sizeText = intent.getStringExtra("param3");
        if (residualFiles == null || residualFiles.size() == 0) {
            finish();
        }

        // The positive button carries the cancel label and the negative one the clean label, which
        // is why onPositiveClick only closes and onNegativeClick deletes.
        showPositiveButton(getLocalString("cancel"));
        showNegativeButton(getLocalString("clean"));
        // The localized message is filled with the app name first and the size text second.
        String message = StringUtils.format(getLocalString("app_residual_clear_msg"), appName, sizeText);
        messageText.setText(message);
        showAlternatePanel();
    }

    @Override
    protected void onPositiveClick() {
        finish();
    }

    @Override
    protected void onNegativeClick() {
        // Paths are deleted and logged one by one; the dialog closes only after the loop.
        for(String path : residualFiles){
            Log.e(AppResidualActivity.class.getSimpleName(),path);
            FileUtils.deleteFile(new File(path));
        }
        finish();
    }
}
