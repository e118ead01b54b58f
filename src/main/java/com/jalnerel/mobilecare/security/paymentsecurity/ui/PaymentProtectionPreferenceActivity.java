/*
 * Preference screen for payment protection with two custom entries: one offers to create a
 * home-screen shortcut and the other opens UpgradeActivity for a manual payment-guard database
 * update. The database version is read in onCreate and compared again in finish, so a caller that
 * started this screen for a result gets RESULT_OK only when the version changed while the screen
 * was open.
 */
package com.jalnerel.mobilecare.security.paymentsecurity.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.text.TextUtils;
import android.widget.Button;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.activity.PaymentAppSetActivity;
import com.jalnerel.mobilecare.framework.customview.MessageDialog;
import com.jalnerel.mobilecare.framework.helper.ShortcutHelper;
import com.jalnerel.mobilecare.framework.preference.BasePreferenceActivity;
import com.jalnerel.mobilecare.security.paymentsecurity.dao.PaymentGuardPrefs;
import com.jalnerel.mobilecare.update.UpgradeActivity;

public class PaymentProtectionPreferenceActivity extends BasePreferenceActivity {

    /**
     * Database version at creation time, the baseline compared in finish.
     */
    private String savedPackageSetting;

    @Override
    public void finish() {
        String dbVersion = PaymentGuardPrefs.getInstance().getDbVersion();
        // TextUtils.equals treats two nulls as equal, so having no version both times sets no
        // result.
        if (!TextUtils.equals(savedPackageSetting, dbVersion)) {
            setResult(Activity.RESULT_OK);
        }
        super.finish();
    }

    @Override
    protected Object getTitleData() {
        return getLocalizedString("payment_protection");
    }

    @Override
    protected boolean onPreferenceClicked(Preference preference) {
        if (getString(R.string.re).equals(preference.getKey())) {
            showCreateShortcutDialog();
            return true;
        } else if(getString(R.string.Oe).equals(preference.getKey())) {
            // The extras request a manual, database-only check of the payment-guard database;
            // CLEAR_TOP closes activities above an UpgradeActivity already in the task, and the
            // zero animations make the switch instant.
            Intent intent = new Intent(this, UpgradeActivity.class);
            intent.putExtra("is_manual_check", true);
            intent.putExtra("update_type_app", false);
            intent.putExtra("update_type_db", true);
            intent.putExtra("is_payment_guard_db", true);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            overridePendingTransition(0, 0);
            return true;
        }
        return super.onPreferenceClicked(preference);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout(R.layout.T2);
        addPreferencesFromResource(R.xml.f);
        findPreferenceByKey(getString(R.string.re)).setTitle(getLocalizedString("pap_create_payment_protection_shortcut"));
        findPreferenceByKey(getString(R.string.Oe)).setTitle(getLocalizedString("virus_update_db"));
        savedPackageSetting = PaymentGuardPrefs.getInstance().getDbVersion();
    }

    public void showCreateShortcutDialog() {
        MessageDialog dialog = new MessageDialog(this);
        dialog.setCancelable(true);
        dialog.setMessageText(getLocalizedString("payment_protection_shortcut_create_tips"));
        // The button labelled "no" gets no listener; the one labelled create_str adds the
        // shortcut.
        dialog.setPositiveButton(getLocalizedString("no"), null);
        dialog.setCanceledOnTouchOutside(true);

        dialog.setNegativeButton(getLocalizedString("create_str"), new MessageDialog.OnButtonClickListener() {

            @Override
            public void onButtonClick(Button button) {
                // The shortcut opens PaymentAppSetActivity under the payment_protection title, and
                // the created flag is then stored in PaymentGuardPrefs.
                ShortcutHelper.addPaymentShortcut(PaymentProtectionPreferenceActivity.this.getLocalizedString("payment_protection"),
                        PaymentProtectionPreferenceActivity.this,
                        PaymentAppSetActivity.class,
                        R.mipmap.L4);
                PaymentGuardPrefs.getInstance().setShortcutCreated(true);
            }

        });
        dialog.show();
    }

}
