package com.jalnerel.mobilecare.slidemenu.pl.services;

import static com.jalnerel.mobilecare.Await.until;
import static com.jalnerel.mobilecare.slidemenu.pl.PrivacyTestSupport.createVault;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.CallLog;
import android.provider.Telephony;

import org.robolectric.RuntimeEnvironment;

import com.jalnerel.mobilecare.framework.service.MobileCareService;
import com.jalnerel.mobilecare.slidemenu.pl.activity.PrivacyPasswordActivity;
import com.jalnerel.mobilecare.slidemenu.pl.model.PasswordInfo;
import com.jalnerel.mobilecare.slidemenu.privacylocker.dao.PrivacyDao;

import app.account.AccountConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InterceptionServiceTest {
    private static final String PRIVATE = "5550100";
    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();

    private int count(Uri uri, String column, String value) {
        try (Cursor cursor = resolver.query(uri, null, column + "=?", new String[]{value}, null)) {
            return cursor.getCount();
        }
    }

    @Test
    public void privateNumbersCallsAndMessagesMoveIntoTheVault() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AccountConfig.getInstance().setAccountType(1);
        PasswordInfo info = createVault("1234");
        PrivacyDao.getInstance().updateContactRecord(info, PRIVATE, "Alice", null);
        Robolectric.setupContentProvider(TelephonyTestProvider.class, CallLog.AUTHORITY);
        Robolectric.setupContentProvider(TelephonyTestProvider.class, "sms");

        // the account change is heard before the app starts (its late reload would take the test's
        // new records for old ones)
        until(() -> true);
        Robolectric.buildService(MobileCareService.class).create();
        assertTrue(until(() -> CallLogInterceptionService.isCallNumberPrivate(PRIVATE) && SmsInterceptionService.isSmsNumberPrivate(PRIVATE)));
        assertFalse(CallLogInterceptionService.isCallNumberPrivate("5550199"));

        long now = System.currentTimeMillis();
        for (String number : new String[]{PRIVATE, "5550199"}) {
            ContentValues call = new ContentValues();
            call.put(CallLog.Calls.NUMBER, number);
            call.put(CallLog.Calls.TYPE, CallLog.Calls.INCOMING_TYPE);
            call.put(CallLog.Calls.DURATION, 30);
            call.put(CallLog.Calls.DATE, now);
            resolver.insert(CallLog.Calls.CONTENT_URI, call);
        }
        ContentValues sms = new ContentValues();
        sms.put("address", PRIVATE);
        sms.put("body", "see you at nine");
        sms.put("date", now);
        sms.put("type", 1);
        resolver.insert(Telephony.Sms.CONTENT_URI, sms);

        assertTrue(until(() -> count(CallLog.Calls.CONTENT_URI, CallLog.Calls.NUMBER, PRIVATE) == 0
                && count(Telephony.Sms.CONTENT_URI, "address", PRIVATE) == 0));
        assertEquals(1, count(CallLog.Calls.CONTENT_URI, CallLog.Calls.NUMBER, "5550199"));
        assertEquals(1, PrivacyDao.getInstance().queryCallRecordsByNumber(info, PRIVATE).size());
        assertEquals(1, PrivacyDao.getInstance().queryMessageRecordsByNumber(info, PRIVATE).size());
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(until(() -> shadowOf(notifications).getNotification(1016) != null));
        // the notification opens the PIN screen in its "open the contacts tab" mode
        Intent open = shadowOf(shadowOf(notifications).getNotification(1016).contentIntent).getSavedIntent();
        assertEquals(PrivacyPasswordActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(5, open.getIntExtra("param1", 0));
    }
}
