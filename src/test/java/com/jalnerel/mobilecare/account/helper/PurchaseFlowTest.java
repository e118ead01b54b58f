package com.jalnerel.mobilecare.account.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.jalnerel.mobilecare.Await;
import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.ServerRule;
import com.jalnerel.mobilecare.account.model.PaymentInfo;
import com.jalnerel.mobilecare.framework.helper.LanguageResourceLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.atomic.AtomicReference;

import app.account.AccountConfig;
import app.account.PurchaseConfigStore;

@RunWith(RobolectricTestRunner.class)
public class PurchaseFlowTest {
    @Rule
    public ServerRule server = new ServerRule();

    @Before
    @After
    public void signedOutAndFree() {
        AccountConfig.getInstance().logout();
        AccountConfig.getInstance().setFreeProfile();
    }

    private static boolean dialogSays(String key) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null ? null : (TextView) dialog.findViewById(R.id.ii);
        return message != null && LanguageResourceLoader.getString(key).contentEquals(message.getText());
    }

    @Test
    public void aLicenceCodeIsRefusedAndTheAccountStaysFree() {
        AtomicReference<String> answer = new AtomicReference<>();
        PurchaseFlow flow = new PurchaseFlow();
        flow.setLicenseListener((granted, message) -> answer.set(granted ? "granted" : message));
        flow.checkLicenseCode("ABCD1234EFGH5678");
        Await.until("the licence answer", () -> answer.get() != null);

        assertEquals(LanguageResourceLoader.getString("license_invalid"), answer.get());
        assertTrue(AccountConfig.getInstance().isTypeZero());
    }

    @Test
    public void theFreeTrialIsGivenOncePerDevice() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new PurchaseFlow(activity).startFreeTrial();
        Await.until("the trial", () -> AccountConfig.getInstance().isTypeTwo());
        assertTrue(AccountConfig.getInstance().getExpireTime() > System.currentTimeMillis());

        AccountConfig.getInstance().setFreeProfile();
        new PurchaseFlow(activity).startFreeTrial();
        Await.until("the refusal", () -> dialogSays("free_trial_expire"));
        assertTrue(AccountConfig.getInstance().isTypeZero());
    }

    @Test
    public void aPlayOrderCountsOnlyOnceTheStoreConfirmsItsPurchase() {
        PaymentInfo order = new PaymentInfo();
        order.order_id = "GPA.0001";
        order.order_type = 1;
        order.payment_method = "0";
        order.subscription_id = "amc1_1";
        order.purchase_token = "token-1";
        order.order_amt = "USD 2.99";
        PurchaseConfigStore orders = new PurchaseConfigStore();
        orders.savePaymentInfo(order);

        new PurchaseFlow().startCommit();
        Await.until("the failed commit", () -> dialogSays("payment_commit_failed"));
        assertEquals(4, server.store().list("api/order").size());
        assertTrue(AccountConfig.getInstance().isTypeZero());
        assertEquals("GPA.0001", orders.loadPaymentInfo().order_id);

        JsonObject purchase = new JsonObject();
        purchase.addProperty("purchasetoken", "token-1");
        server.store().add("play/purchases", purchase);
        new PurchaseFlow().startCommit();
        Await.until("the accepted commit", () -> AccountConfig.getInstance().isTypeTwo());
        assertTrue(AccountConfig.getInstance().getExpireTime() > System.currentTimeMillis());
        Await.until("the order to be cleared", () -> orders.loadPaymentInfo().order_id.isEmpty());
    }
}
