package com.jalnerel.mobilecare.security.antitheft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.SmsManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.jalnerel.mobilecare.Await;
import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.ServerRule;
import com.jalnerel.mobilecare.framework.customview.MessageDialog;
import com.jalnerel.mobilecare.security.antitheft.ui.AntiTheftCommandActivity;
import com.jalnerel.mobilecare.security.antitheft.ui.AntiTheftGetPwdFromEmailActivity;
import com.jalnerel.mobilecare.security.antitheft.ui.AntiTheftHelpActivity;
import com.jalnerel.mobilecare.slidemenu.privacy.helper.PrivacyFileCrypter;
import com.jalnerel.mobilecare.framework.service.MobileCareService;
import com.jalnerel.mobilecare.security.Wait;
import com.jalnerel.mobilecare.security.antitheft.model.AntiTheftPass;
import com.jalnerel.mobilecare.security.antitheft.ui.AntiTheftActivity;
import com.jalnerel.mobilecare.security.antitheft.ui.AntiTheftBindEmailActivity;
import com.jalnerel.mobilecare.security.antitheft.ui.AntitheftPasswordActivity;
import com.jalnerel.mobilecare.slidemenu.pl.PrivacyTestSupport;
import com.jalnerel.mobilecare.slidemenu.pl.services.TelephonyTestProvider;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

import antitheft.AntiTheftPassDao;
import antitheft.AntiTheftSettings;
import antitheft.LocationInfoDao;

@RunWith(RobolectricTestRunner.class)
public class AntiTheftTest {
    @Rule
    public ServerRule server = new ServerRule();

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void newDevice() throws Exception {
        Wait.newDevice();
        ShadowSettings.setCanDrawOverlays(true);
        AntiTheftPassDao.getInstance(app).deleteAll();
    }

    private List<View> overlays() {
        WindowManager windows = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        return ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews();
    }

    @Test
    public void switchingProtectionOnSetsThePasswordThenOffersTheRecoveryEmail() {
        new AntiTheftSettings().setOpen(false);
        AntiTheftActivity antiTheft = Robolectric.buildActivity(AntiTheftActivity.class).setup().get();
        antiTheft.findViewById(R.id.Of).performClick();
        Intent passwordScreen = shadowOf(antiTheft).getNextStartedActivity();
        assertEquals(AntitheftPasswordActivity.class.getName(), passwordScreen.getComponent().getClassName());

        AntitheftPasswordActivity password = Robolectric.buildActivity(AntitheftPasswordActivity.class, passwordScreen).setup().get();
        View keypad = password.findViewById(R.id.Fa);
        for (int digit : new int[]{R.id.i3, R.id.n3, R.id.o3, R.id.p3}) {
            keypad.findViewById(digit).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
        // the Clear and OK words lie within their keys, which are short on this screen
        for (View word : new View[]{((ViewGroup) keypad.findViewById(R.id.y3).getParent()).getChildAt(1),
                keypad.findViewById(R.id.privacy_keypad_ok_word)}) {
            View key = (View) word.getParent();
            assertTrue(word.isShown() && word.getHeight() > 0 && word.getTop() >= 0 && word.getLeft() >= 0
                    && word.getBottom() <= key.getHeight() && word.getRight() <= key.getWidth());
        }
        PrivacyTestSupport.type(keypad, "2468");
        PrivacyTestSupport.type(keypad, "2468");

        assertEquals("2468", AntiTheftPassDao.getInstance(app).queryPass().getPass());
        assertTrue(new AntiTheftSettings().isOpen());
        assertEquals(AntiTheftBindEmailActivity.class.getName(),
                shadowOf(password).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void switchingProtectionOnGoesOnToThePasswordOnceTheOverlayIsAllowed() throws Exception {
        ComponentName overlayScreen = new ComponentName("com.android.settings", "com.android.settings.OverlaySettings");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(overlayScreen);
        IntentFilter overlayAction = new IntentFilter(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
        overlayAction.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(overlayScreen, overlayAction);
        new AntiTheftSettings().setOpen(false);
        ShadowSettings.setCanDrawOverlays(false);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        AntiTheftActivity antiTheft = Robolectric.buildActivity(AntiTheftActivity.class).setup().get();
        antiTheft.findViewById(R.id.Of).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.J3).performClick();
        Intent overlaySettings = shadowOf(antiTheft).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlaySettings.getAction());

        ShadowSettings.setCanDrawOverlays(true); // allowed there, then Back
        shadowOf(antiTheft).receiveResult(overlaySettings, Activity.RESULT_CANCELED, null);
        assertEquals(AntitheftPasswordActivity.class.getName(),
                shadowOf(antiTheft).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anAlarmSmsWithThePasswordLocksThePhoneUntilThePasswordIsEntered() {
        Robolectric.setupContentProvider(TelephonyTestProvider.class, "sms");
        AntiTheftPass pass = new AntiTheftPass();
        pass.setPass("1357");
        AntiTheftPassDao.getInstance(app).savePass(pass);
        new AntiTheftSettings().setOpen(true);
        Robolectric.buildService(MobileCareService.class).create().startCommand(0, 1);

        receiveSms("alarm#9999");
        assertTrue(overlays().isEmpty());
        receiveSms("alarm#1357");
        assertEquals(1, overlays().size());

        View lock = overlays().get(0);
        ((EditText) lock.findViewById(R.id.v5)).setText("0000");
        lock.findViewById(R.id.T3).performClick();
        assertEquals(1, overlays().size());
        ((EditText) lock.findViewById(R.id.v5)).setText("1357");
        lock.findViewById(R.id.T3).performClick();
        assertTrue(overlays().isEmpty());
        assertFalse(new AntiTheftSettings().isOpen());
    }

    private void receiveSms(String body) {
        ContentValues sms = new ContentValues();
        sms.put("address", "5550100");
        sms.put("body", body);
        sms.put("type", 1);
        sms.put("read", 0);
        sms.put("date", System.currentTimeMillis());
        app.getContentResolver().insert(Uri.parse("content://sms"), sms);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Robolectric records the messages SmsManager sends, but has no SMS service for it to ask
     * which subscription sends (SmsManager.divideMessage does): a phone with one, subscription 1,
     * handed to TelephonyManager's service cache for the time of the test.
     */
    private static AutoCloseable smsService() throws Exception {
        Class<?> isms = Class.forName("com.android.internal.telephony.ISms");
        Object service = Proxy.newProxyInstance(isms.getClassLoader(), new Class<?>[] {isms}, (proxy, method, args) -> {
            Class<?> type = method.getReturnType();
            return type == int.class ? (Object) 1 : type == boolean.class ? (Object) true : type == long.class ? (Object) 0L : null;
        });
        Field cacheOn = TelephonyManager.class.getDeclaredField("sServiceHandleCacheEnabled");
        Field cached = TelephonyManager.class.getDeclaredField("sISms");
        cacheOn.setAccessible(true);
        cached.setAccessible(true);
        boolean wasOn = cacheOn.getBoolean(null);
        Object was = cached.get(null);
        cacheOn.setBoolean(null, true);
        cached.set(null, service);
        return () -> {
            cached.set(null, was);
            cacheOn.setBoolean(null, wasOn);
        };
    }

    @Test
    public void theAlarmCommandGoesOutEncryptedAndTheScreenClosesOnceItIsSent() throws Exception {
        try (AutoCloseable phone = smsService()) {
            sendAlarmCommand();
        }
    }

    private void sendAlarmCommand() {
        Robolectric.setupContentProvider(TelephonyTestProvider.class, "sms");
        new AntiTheftSettings().setOpen(true);
        Robolectric.buildService(MobileCareService.class).create().startCommand(0, 1);
        AntiTheftActivity antiTheft = Robolectric.buildActivity(AntiTheftActivity.class).setup().get();
        antiTheft.findViewById(R.id.W5).performClick();
        Intent commandScreen = shadowOf(antiTheft).getNextStartedActivity();
        assertEquals(AntiTheftCommandActivity.class.getName(), commandScreen.getComponent().getClassName());

        AntiTheftCommandActivity command = Robolectric.buildActivity(AntiTheftCommandActivity.class, commandScreen).setup().get();
        ((EditText) command.findViewById(R.id.w0)).setText("5550123");
        ((EditText) command.findViewById(R.id.y0)).setText("1357");
        command.findViewById(R.id.u0).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.L3).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        SmsManager sms = SmsManager.getDefault();
        ShadowSmsManager.TextMultipartParams sent = shadowOf(sms).getLastSentMultipartTextMessageParams();
        assertEquals("5550123", sent.getDestinationAddress());
        String body = String.join("", sent.getParts());
        assertEquals("5550123#alarm#1357", PrivacyFileCrypter.decryptBase64String(body));

        // the system files it in the sent box
        assertFalse(command.isFinishing());
        ContentValues row = new ContentValues();
        row.put("address", "5550123");
        row.put("body", body);
        row.put("type", 2);
        row.put("read", 1);
        row.put("date", System.currentTimeMillis());
        app.getContentResolver().insert(Uri.parse("content://sms"), row);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(command.isFinishing());
    }

    @Test
    public void aSentLocateCommandIsListedUntilTheUserDeletesIt() throws Exception {
        try (AutoCloseable phone = smsService()) {
            Robolectric.setupContentProvider(TelephonyTestProvider.class, "sms");
            new AntiTheftSettings().setOpen(true);
            Robolectric.buildService(MobileCareService.class).create().startCommand(0, 1);
            AntiTheftActivity antiTheft = Robolectric.buildActivity(AntiTheftActivity.class).setup().get();
            antiTheft.findViewById(R.id.Y5).performClick();
            AntiTheftCommandActivity command = Robolectric.buildActivity(AntiTheftCommandActivity.class,
                    shadowOf(antiTheft).getNextStartedActivity()).setup().get();
            ((EditText) command.findViewById(R.id.w0)).setText("5550123");
            ((EditText) command.findViewById(R.id.y0)).setText("1357");
            command.findViewById(R.id.u0).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.L3).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            ContentValues row = new ContentValues();
            row.put("address", "5550123");
            row.put("body", String.join("", shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getParts()));
            row.put("type", 2);
            row.put("read", 1);
            row.put("date", System.currentTimeMillis());
            app.getContentResolver().insert(Uri.parse("content://sms"), row);
            shadowOf(Looper.getMainLooper()).idle();

            ListView records = command.findViewById(R.id.S9);
            assertEquals(1, records.getAdapter().getCount());
            records.getOnItemLongClickListener().onItemLongClick(records, records.getChildAt(0), 0, 0);
            ((MessageDialog) ShadowDialog.getLatestDialog()).getNegativeButton().performClick();
            assertEquals(0, records.getAdapter().getCount());
            assertNull(LocationInfoDao.getInstance(app).findByPhone("5550123"));
        }
    }

    @Test
    public void aLocateCommandWithThePasswordReportsThisPhonesLocationToTheServer() {
        Robolectric.setupContentProvider(TelephonyTestProvider.class, "sms");
        AntiTheftPass pass = new AntiTheftPass();
        pass.setPass("1357");
        AntiTheftPassDao.getInstance(app).savePass(pass);
        new AntiTheftSettings().setOpen(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = app.getSystemService(LocationManager.class);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Robolectric.buildService(MobileCareService.class).create().startCommand(0, 1);

        receiveSms(PrivacyFileCrypter.encryptToBase64String("5550123#loction#0000"));
        receiveSms(PrivacyFileCrypter.encryptToBase64String("5550123#loction#1357"));
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(48.8584);
        here.setLongitude(2.2945);
        assertTrue(Await.until(() -> {
            try {
                shadowOf(locations).simulateLocation(here);
            } catch (RejectedExecutionException fixTaken) {
                // the request got its fix and ended
            }
            return !server.store().list("antitheft/location").isEmpty();
        }));
        List<JsonObject> reported = server.store().list("antitheft/location");
        assertEquals(1, reported.size());
        assertEquals("5550123", reported.get(0).get("phone").getAsString());
        assertEquals("https://maps.google.com/maps?q=48.8584,2.2945", reported.get(0).get("location").getAsString());
    }

    @Test
    public void aForgottenPasswordIsMailedToTheBoundAddress() {
        AntiTheftPass pass = new AntiTheftPass();
        pass.setPass("1357");
        AntiTheftPassDao.getInstance(app).savePass(pass);
        AntiTheftBindEmailActivity bind = Robolectric.buildActivity(AntiTheftBindEmailActivity.class,
                AntiTheftBindEmailActivity.createIntent(app)).setup().get();
        ((EditText) bind.findViewById(R.id.w5)).setText("owner@example.com");
        bind.findViewById(R.id.W3).performClick();
        assertTrue(bind.isFinishing());
        assertEquals("owner@example.com", new AntiTheftSettings().getEmail());

        AntitheftPasswordActivity password = Robolectric.buildActivity(AntitheftPasswordActivity.class,
                new Intent(app, AntitheftPasswordActivity.class)).setup().get();
        password.findViewById(R.id.Gf).performClick();
        Intent recovery = shadowOf(password).getNextStartedActivity();
        assertEquals(AntiTheftGetPwdFromEmailActivity.class.getName(), recovery.getComponent().getClassName());

        AntiTheftGetPwdFromEmailActivity mail = Robolectric.buildActivity(AntiTheftGetPwdFromEmailActivity.class, recovery).setup().get();
        assertEquals("owner@example.com", ((TextView) mail.findViewById(R.id.db)).getText().toString());
        mail.findViewById(R.id.W3).performClick();
        assertTrue(Await.until(() -> !server.store().list("mail/outbox").isEmpty()));
        JsonObject sent = server.store().list("mail/outbox").get(0);
        assertEquals("owner@example.com", sent.get("to").getAsString());
        String resetPassword = AntiTheftPassDao.getInstance(app).queryPass().getRan_pass();
        assertTrue(sent.get("content").getAsString().contains(resetPassword));

        // the mailed password opens the password screen
        PrivacyTestSupport.type(password.findViewById(R.id.Fa), resetPassword);
        assertTrue(password.isFinishing());
    }

    @Test
    public void theHelpOpensFromTheTitleBar() {
        AntiTheftActivity antiTheft = Robolectric.buildActivity(AntiTheftActivity.class).setup().get();
        TextView helpWord = antiTheft.findViewById(R.id.fwui_center_word);
        assertEquals("Help", helpWord.getText().toString());
        assertTrue(helpWord.getWidth() > 0); // it lies over the shown help icon
        antiTheft.findViewById(R.id.ng).performClick();
        Intent help = shadowOf(antiTheft).getNextStartedActivity();
        assertEquals(AntiTheftHelpActivity.class.getName(), help.getComponent().getClassName());
        AntiTheftHelpActivity page = Robolectric.buildActivity(AntiTheftHelpActivity.class, help).setup().get();
        assertFalse(((TextView) page.findViewById(R.id.k8)).getText().toString().isEmpty());
        assertFalse(((TextView) page.findViewById(R.id.o8)).getText().toString().isEmpty());
    }
}
