package com.jalnerel.mobilecare.account.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.jalnerel.mobilecare.Await;
import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.ServerRule;
import com.jalnerel.mobilecare.account.model.AccountInfo;
import com.jalnerel.mobilecare.framework.helper.LanguageResourceLoader;
import com.jalnerel.mobilecare.framework.service.MobileCareService;
import com.jalnerel.mobilecare.message.EventCenter;
import com.jalnerel.mobilecare.message.MessageListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.account.AccountConfig;

@RunWith(RobolectricTestRunner.class)
public class AccountTypeHelperTest {
    private static final long DAY = 24 * 60 * 60 * 1000L;
    private static final String CHECK_ACCOUNT = "com.jalnerel.mobilecare.event.check_account";

    @Rule
    public ServerRule server = new ServerRule();

    @Before
    @After
    public void signedOutAndFree() {
        AccountConfig.getInstance().logout();
        AccountConfig.getInstance().setFreeProfile();
    }

    private static void holdTrial(long expiresIn) {
        AccountInfo trial = new AccountInfo();
        trial.type = 2;
        trial.expiretime = System.currentTimeMillis() + expiresIn;
        AccountConfig.getInstance().updateServerInfo(trial);
    }

    @Test
    public void anExpiredTrialIsCheckedWithTheServerAndEndsFree() {
        ServiceController<MobileCareService> service = Robolectric.buildService(MobileCareService.class).create().startCommand(0, 1);
        holdTrial(-2 * DAY);
        AccountTypeHelper.getInstance().checkAccount();
        Await.until("the expiry notice", () -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            TextView message = dialog == null ? null : (TextView) dialog.findViewById(R.id.ii);
            return message != null && LanguageResourceLoader.getString("trial_has_end_description").contentEquals(message.getText());
        });

        assertFalse(server.store().list("api/getprofile").isEmpty());
        assertTrue(AccountConfig.getInstance().isTypeZero());
        service.destroy();
    }

    @Test
    public void aSubscriptionNearItsEndIsReportedOnce() {
        List<String> checks = new ArrayList<>();
        MessageListener listener = intent -> checks.add(intent.getStringExtra("param1"));
        EventCenter.getInstance().addListener(CHECK_ACCOUNT, listener);
        holdTrial(2 * DAY);
        AccountTypeHelper.getInstance().checkAccount();
        AccountTypeHelper.getInstance().checkAccount();
        shadowOf(Looper.getMainLooper()).idle();
        EventCenter.getInstance().removeListener(CHECK_ACCOUNT, listener);

        // the second call finds the notice given (it may go on to the two-day status check, "3")
        assertEquals("0", checks.get(0));
        assertEquals(1, Collections.frequency(checks, "0"));
    }
}
