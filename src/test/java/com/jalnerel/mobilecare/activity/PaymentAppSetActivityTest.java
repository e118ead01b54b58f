package com.jalnerel.mobilecare.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.clean.Settle;
import com.jalnerel.mobilecare.security.paymentsecurity.dao.PaymentGuardPrefs;
import com.jalnerel.mobilecare.security.paymentsecurity.ui.PaymentProtectSubmitActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PaymentAppSetActivityTest {

    @Test
    public void withoutVerifiedPaymentAppsThePopupOffersToSubmitOne() throws Exception {
        PaymentGuardPrefs.getInstance().setPaymentGuardOn(true);
        Intent shortcut = new Intent(RuntimeEnvironment.getApplication(), PaymentAppSetActivity.class);
        PaymentAppSetActivity popup = Robolectric.buildActivity(PaymentAppSetActivity.class, shortcut).setup().get();

        TextView tip = popup.findViewById(R.id.A5);
        assertTrue(Settle.until(() -> tip.getVisibility() == View.VISIBLE));
        assertTrue(tip.getText().toString().endsWith(popup.getString(R.string.click_submit)));

        popup.findViewById(R.id.T).performClick();
        Intent submit = shadowOf(popup).getNextStartedActivity();
        assertEquals(PaymentProtectSubmitActivity.class.getName(), submit.getComponent().getClassName());
    }
}
