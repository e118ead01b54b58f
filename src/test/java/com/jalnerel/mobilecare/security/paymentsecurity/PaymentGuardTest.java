package com.jalnerel.mobilecare.security.paymentsecurity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.jalnerel.mobilecare.Await;
import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.ServerRule;
import com.jalnerel.mobilecare.security.Wait;
import com.jalnerel.mobilecare.framework.customview.recyclerview.FreeRockRecyclerView;
import com.jalnerel.mobilecare.framework.util.MediaHelper;
import com.jalnerel.mobilecare.security.paymentsecurity.dao.PaymentGuardDao;
import com.jalnerel.mobilecare.security.paymentsecurity.dao.PaymentGuardPrefs;
import com.jalnerel.mobilecare.security.paymentsecurity.dao.PaymentSubmitDao;
import com.jalnerel.mobilecare.security.paymentsecurity.helper.PaymentAppCache;
import com.jalnerel.mobilecare.security.paymentsecurity.ui.PaymentGuardActivity;
import com.jalnerel.mobilecare.security.paymentsecurity.ui.PaymentProtectSubmitActivity;
import com.jalnerel.mobilecare.security.paymentsecurity.ui.PaymentProtectionPreferenceActivity;
import com.jalnerel.mobilecare.activity.PaymentAppSetActivity;
import com.jalnerel.mobilecare.update.UpgradeActivity;
import org.robolectric.shadows.ShadowDialog;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PaymentGuardTest {
    @Rule
    public ServerRule server = new ServerRule();

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void newDevice() throws Exception {
        Wait.newDevice();
    }

    static PackageInfo install(String packageName, String label, String signature) {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.signatures = new Signature[]{new Signature(signature)};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
        return info;
    }

    /** Adds a row to the working copy of the bundled signature database, once it is decoded. */
    static void listPaymentApp(String packageName, String label, Signature signature) throws Exception {
        PaymentGuardDao.getInstance();
        File[] decoded = new File[1];
        assertTrue(Await.until(() -> {
            File[] files = RuntimeEnvironment.getApplication().getFilesDir().listFiles();
            for (File file : files == null ? new File[0] : files) {
                if (MediaHelper.checkTag(file.getName(), "PaymentGuard")) {
                    decoded[0] = file;
                }
            }
            return decoded[0] != null && decoded[0].length() > 0;
        }));
        SQLiteDatabase db = SQLiteDatabase.openDatabase(decoded[0].getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        ContentValues row = new ContentValues();
        row.put("pkg", packageName);
        row.put("label", label);
        row.put("sign", PaymentAppCache.signatureHash(new Signature[]{signature}));
        db.insert("app_sign", null, row);
        db.close();
    }

    @Test
    public void installedPaymentAppsAreSafeOnlyWithTheListedSignature() throws Exception {
        install("com.example.bank", "Bank", "aabbcc");
        install("com.example.wallet", "Wallet", "ddeeff");
        install("com.example.game", "Game", "112233");
        listPaymentApp("com.example.bank", "Bank", new Signature("aabbcc"));
        listPaymentApp("com.example.wallet", "Wallet", new Signature("999999"));

        List<PaymentAppCache.AppEntry> apps = PaymentAppCache.getInstance().getPaymentApps();
        assertEquals(2, apps.size());
        for (PaymentAppCache.AppEntry entry : apps) {
            assertEquals(entry.packageName.equals("com.example.bank"), entry.signed);
        }

        PaymentGuardPrefs.getInstance().setPaymentGuardOn(true);
        PaymentGuardActivity guard = Robolectric.buildActivity(PaymentGuardActivity.class).setup().get();
        FreeRockRecyclerView grid = guard.findViewById(R.id.y6);
        // the listed apps, signed first, then the "other app" entry
        assertTrue(Await.until(() -> grid.getAdapter().getItemCount() == 3));
        grid.measure(0, 0);
        grid.layout(0, 0, 800, 1200);
        assertEquals("Safe", ((TextView) grid.getChildAt(0).findViewById(R.id.Nd)).getText().toString());
        assertEquals("Fake", ((TextView) grid.getChildAt(1).findViewById(R.id.Nd)).getText().toString());
    }

    @Test
    public void onlyTheSelectedAppsAreSubmittedAndRemembered() throws Exception {
        install("com.example.pay", "Pay", "010203");
        install("com.example.notes", "Notes", "040506");
        PaymentProtectSubmitActivity submit = Robolectric.buildActivity(PaymentProtectSubmitActivity.class).setup().get();
        FreeRockRecyclerView list = submit.findViewById(R.id.Tb);
        assertTrue(Await.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() >= 2));
        list.measure(0, 0);
        list.layout(0, 0, 800, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.k8);
            if ("Pay".contentEquals(title.getText())) {
                list.getChildAt(i).findViewById(R.id.w9).performClick();
            }
        }
        submit.findViewById(R.id.W3).performClick();

        assertTrue(Await.until(submit::isFinishing));
        List<JsonObject> sent = server.store().list("payment/submitted");
        assertEquals(1, sent.size());
        assertEquals("com.example.pay", sent.get(0).get("pkgname").getAsString());
        List<PaymentSubmitDao.PaymentSubmit> stored = new PaymentSubmitDao(app).getAllSubmits();
        assertEquals(1, stored.size());
        assertEquals("com.example.pay", stored.get(0).getPackageName());
    }

    @Test
    public void theGuardSettingsPinAShortcutAndAskForADatabaseUpdate() {
        PaymentGuardActivity guard = Robolectric.buildActivity(PaymentGuardActivity.class).setup().get();
        TextView settingsWord = guard.findViewById(R.id.fwui_left_word);
        TextView refresh = guard.findViewById(R.id.fwui_center_word);
        assertEquals("Settings", settingsWord.getText().toString());
        assertEquals("Refresh", refresh.getText().toString());
        // each word lies over its shown icon
        assertTrue(settingsWord.getWidth() > 0 && refresh.getWidth() > 0);
        guard.findViewById(R.id.lg).performClick();
        Intent settingsScreen = shadowOf(guard).getNextStartedActivity();
        assertEquals(PaymentProtectionPreferenceActivity.class.getName(), settingsScreen.getComponent().getClassName());

        PaymentProtectionPreferenceActivity settings =
                Robolectric.buildActivity(PaymentProtectionPreferenceActivity.class, settingsScreen).setup().get();
        ListView rows = settings.getListView();
        rows.measure(0, 0);
        rows.layout(0, 0, 800, 1200);
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.L3).performClick();
        assertTrue(PaymentGuardPrefs.getInstance().isShortcutCreated());
        List<ShortcutInfo> pinned = app.getSystemService(ShortcutManager.class).getPinnedShortcuts();
        assertEquals(1, pinned.size());
        assertEquals(PaymentAppSetActivity.class.getName(), pinned.get(0).getIntent().getComponent().getClassName());

        rows.performItemClick(rows.getChildAt(1), 1, 1);
        Intent update = shadowOf(settings).getNextStartedActivity();
        assertEquals(UpgradeActivity.class.getName(), update.getComponent().getClassName());
        assertTrue(update.getBooleanExtra("is_payment_guard_db", false));
    }
}
