package com.jalnerel.mobilecare.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.preference.Preference;
import android.view.View;
import android.widget.TextView;

import com.jalnerel.mobilecare.Await;
import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.security.paymentsecurity.dao.PaymentGuardPrefs;
import com.jalnerel.mobilecare.framework.customview.MessageDialog;
import com.jalnerel.mobilecare.security.paymentsecurity.ui.PaymentProtectSubmitActivity;
import com.jalnerel.mobilecare.security.paymentsecurity.ui.PaymentProtectionPreferenceActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PaymentAppSetActivityTest {

    @Test
    public void shortcutFromThePaymentSettingsOpensThePopupThatWithoutVerifiedAppsOffersToSubmitOne() throws Exception {
        PaymentGuardPrefs.getInstance().setPaymentGuardOn(true);
        PaymentProtectionPreferenceActivity settings = Robolectric.buildActivity(PaymentProtectionPreferenceActivity.class).setup().get();
        Preference shortcutRow = settings.findPreference(settings.getString(R.string.re));
        shortcutRow.getOnPreferenceClickListener().onPreferenceClick(shortcutRow);
        ((MessageDialog) ShadowDialog.getLatestDialog()).getNegativeButton().performClick();
        List<ShortcutInfo> pinned = RuntimeEnvironment.getApplication().getSystemService(ShortcutManager.class).getPinnedShortcuts();
        assertEquals(1, pinned.size());
        Intent shortcut = pinned.get(0).getIntent();
        assertEquals(PaymentAppSetActivity.class.getName(), shortcut.getComponent().getClassName());
        PaymentAppSetActivity popup = Robolectric.buildActivity(PaymentAppSetActivity.class, shortcut).setup().get();

        TextView tip = popup.findViewById(R.id.A5);
        assertTrue(Await.until(() -> tip.getVisibility() == View.VISIBLE));
        assertTrue(tip.getText().toString().endsWith(popup.getString(R.string.click_submit)));

        popup.findViewById(R.id.T).performClick();
        Intent submit = shadowOf(popup).getNextStartedActivity();
        assertEquals(PaymentProtectSubmitActivity.class.getName(), submit.getComponent().getClassName());
    }
}
