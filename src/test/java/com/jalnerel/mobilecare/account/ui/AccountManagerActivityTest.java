package com.jalnerel.mobilecare.account.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.jalnerel.mobilecare.Await;
import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.ServerRule;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import app.account.AccountConfig;

@RunWith(RobolectricTestRunner.class)
public class AccountManagerActivityTest {
    @Rule
    public ServerRule server = new ServerRule();

    @Before
    @After
    public void signedOutAndFree() {
        AccountConfig.getInstance().logout();
        AccountConfig.getInstance().setFreeProfile();
    }

    private AccountManagerActivity fillForm(String password) {
        AccountManagerActivity activity = Robolectric.buildActivity(AccountManagerActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.r5)).setText("ann@example.com");
        ((EditText) activity.findViewById(R.id.v5)).setText(password);
        return activity;
    }

    @Test
    public void signingUpCreatesTheAccountOnTheServerAndSignsIn() {
        AccountManagerActivity activity = fillForm("secret1");
        TextView refresh = activity.findViewById(R.id.fwui_center_word);
        assertEquals("Refresh", refresh.getText().toString());
        assertTrue(refresh.getWidth() > 0); // it lies over the shown refresh icon
        View signUp = activity.findViewById(R.id.Q3);
        assertFalse(signUp.isEnabled());
        ((CheckBox) activity.findViewById(R.id.f4)).setChecked(true);
        signUp.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        View signInSection = activity.findViewById(R.id.g);
        Await.until("the signed-in form", () -> signInSection.findViewById(R.id.Gi).getVisibility() == View.VISIBLE);

        assertTrue(AccountConfig.getInstance().isLoggedIn());
        JsonObject account = server.store().find("accounts", "username", "ann@example.com");
        assertEquals(AccountConfig.hashWithSalt("secret1"), account.get("hash").getAsString());
        assertEquals(account.get("token").getAsString(), AccountConfig.getInstance().getToken());
        assertEquals(View.GONE, signInSection.findViewById(R.id.Hi).getVisibility());
    }

    @Test
    public void signingInWithAWrongPasswordLeavesTheUserSignedOut() throws Exception {
        JsonObject account = new JsonObject();
        account.addProperty("username", "ann@example.com");
        account.addProperty("hash", AccountConfig.hashWithSalt("secret1"));
        server.store().add("accounts", account);
        AccountManagerActivity activity = fillForm("");
        activity.findViewById(R.id.g).findViewById(R.id.ij).performClick(); // to the sign-in form
        ((EditText) activity.findViewById(R.id.v5)).setText("wrong1");
        Thread.sleep(600); // the form drops a second tap within 500 ms
        activity.findViewById(R.id.Q3).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Dialog progress = ShadowDialog.getLatestDialog();
        Await.until("the sign-in answer", () -> !progress.isShowing());

        assertEquals(1, server.store().list("api/login").size());
        assertFalse(AccountConfig.getInstance().isLoggedIn());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.g).findViewById(R.id.Hi).getVisibility());
    }
}
