/*
 * Notification id 1014 on layout m2 whose tap opens PaymentPremiumActivity; showText posts the
 * given text through BaseNotification.setText.
 */
package com.jalnerel.mobilecare.statusbar;

import android.content.Intent;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.account.ui.PaymentPremiumActivity;
import com.jalnerel.mobilecare.framework.util.AppEnvironment;
import com.jalnerel.mobilecare.system.dao.AppPreferences;

public class PremiumNotification extends BaseNotification {

    /**
     * Empty because BaseNotification's constructor already calls the setup override below.
     */
    public PremiumNotification() {

    }

    @Override
    protected void setup() {
        setNotificationId(1014);
        setLayoutId(R.layout.m2);

        super.setup();

        // CLEAR_TOP brings an existing PaymentPremiumActivity to the top instead of stacking
        // another.
        Intent intent = new Intent(AppEnvironment.getContext(),
                PaymentPremiumActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

        builder.setContentIntent(intent);

        // Repeats the icon choice super.setup made (n3 for promo state 2, m3 otherwise), so the
        // result is the same either way.
        int state = AppPreferences.getInstance().getPromoState();
        switch (state) {
            case 0:
                builder.setSmallIcon(R.mipmap.m3);
                break;

            case 2:
                builder.setSmallIcon(R.mipmap.n3);
                break;


            default:
                builder.setSmallIcon(R.mipmap.m3);
                break;
        }
    }

    public void showText(String text) {
        super.setText(text);
    }

}
