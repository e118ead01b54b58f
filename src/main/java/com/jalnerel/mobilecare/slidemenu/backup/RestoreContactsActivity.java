package com.jalnerel.mobilecare.slidemenu.backup;

import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.TextView;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.framework.ui.BaseActivity;

import app.account.AccountConfig;

/**
 * Cloud backup row of the slide menu: shows when the signed-in account's contacts were last
 * backed up (the time the account profile reports). The menu lists it only once a backup exists.
 */
public class RestoreContactsActivity extends BaseActivity {

    @Override
    protected Object getTitleData() {
        return getLocalizedString("cloud_backup");
    }

    @Override
    protected void onInitData(Bundle savedInstanceState) {
        initViews(R.layout.shell_backup);
        long backupTime = AccountConfig.getInstance().getBackupTime();
        ((TextView) findViewById(R.id.Pg)).setText(DateFormat.getDateFormat(this).format(backupTime)
                + " " + DateFormat.getTimeFormat(this).format(backupTime));
    }
}
