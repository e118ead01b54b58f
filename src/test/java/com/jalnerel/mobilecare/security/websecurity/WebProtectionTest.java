package com.jalnerel.mobilecare.security.websecurity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;

import com.jalnerel.mobilecare.Await;
import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.framework.service.MobileCareService;
import com.jalnerel.mobilecare.security.Wait;
import com.jalnerel.mobilecare.security.antiphishing.AntiPhishingActivity;
import com.jalnerel.mobilecare.security.main.SecurityConfigDao;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import app.account.AccountConfig;

@RunWith(RobolectricTestRunner.class)
public class WebProtectionTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void newDevice() throws Exception {
        Wait.newDevice();
    }

    @Test
    public void antiPhishingNeedsAnAdvancedAccountToGoOnAndAConfirmationToGoOff() {
        SecurityConfigDao config = SecurityConfigDao.getInstance();
        config.setPhishingProtectionEnabled(false);
        AccountConfig.getInstance().setAccountType(0);
        AntiPhishingActivity screen = Robolectric.buildActivity(AntiPhishingActivity.class).setup().get();
        screen.findViewById(R.id.Qf).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(config.isPhishingProtectionEnabled());

        AccountConfig.getInstance().setAccountType(1);
        screen = Robolectric.buildActivity(AntiPhishingActivity.class).setup().get();
        screen.findViewById(R.id.Qf).performClick();
        assertTrue(config.isPhishingProtectionEnabled());

        screen.findViewById(R.id.Qf).performClick();
        assertTrue(config.isPhishingProtectionEnabled());
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.J3).performClick();
        assertFalse(config.isPhishingProtectionEnabled());
        AccountConfig.getInstance().setAccountType(0);
    }

    @Test
    public void surfingGuardGoesOffOnlyAfterTheConfirmation() {
        SecurityConfigDao config = SecurityConfigDao.getInstance();
        config.setSmsProtectionEnabled(true);
        SurfingProtectionActivity screen = Robolectric.buildActivity(SurfingProtectionActivity.class).setup().get();
        screen.findViewById(R.id.Qf).performClick();
        assertTrue(config.isSmsProtectionEnabled());
        ShadowDialog.getLatestDialog().findViewById(R.id.J3).performClick();
        assertFalse(config.isSmsProtectionEnabled());

        screen.findViewById(R.id.Qf).performClick();
        assertTrue(config.isSmsProtectionEnabled());
    }

    /** Chrome's history/bookmark provider of an old device: rows the browser writes as pages are visited. */
    public static class ChromeHistory extends ContentProvider {
        static final List<Object[]> rows = new ArrayList<>();

        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(BrowserBookmarkMonitor.BOOKMARK_PROJECTION);
            for (Object[] row : rows) {
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            int before = rows.size();
            rows.removeIf(row -> row[1].equals(args[0]));
            return before - rows.size();
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }

        static void visit(int id, String url) {
            rows.add(new Object[] {id, url, 1, System.currentTimeMillis(), 0, "page " + id, null, null, null, 1});
        }
    }

    private static AtomicBoolean protectionStarted(MobileCareService service) throws Exception {
        Field components = MobileCareService.class.getDeclaredField("services");
        components.setAccessible(true);
        for (Object component : (List<?>) components.get(service)) {
            if (component instanceof BrowserProtectService) {
                Field started = BrowserProtectService.class.getDeclaredField("started");
                started.setAccessible(true);
                return (AtomicBoolean) started.get(component);
            }
        }
        throw new AssertionError("MobileCareService runs no BrowserProtectService");
    }

    @Test
    public void aVisitedUrlOnTheThreatListIsBlockedWithAWarning() throws Exception {
        PackageInfo chrome = new PackageInfo();
        chrome.packageName = "com.android.chrome";
        chrome.applicationInfo = new ApplicationInfo();
        chrome.applicationInfo.packageName = chrome.packageName;
        chrome.applicationInfo.nonLocalizedLabel = "Chrome";
        shadowOf(app.getPackageManager()).installPackage(chrome);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(
                new ComponentName("com.android.chrome", "com.google.android.apps.chrome.Main"));
        ChromeHistory.rows.clear();
        ChromeHistory.visit(1, "https://news.example.org/");
        Robolectric.setupContentProvider(ChromeHistory.class, "com.android.chrome.browser");
        ThreatUrlDao.getInstance().addUrl("http://phish.example.com/login", 3);
        SecurityConfigDao config = SecurityConfigDao.getInstance();
        config.setSmsProtectionEnabled(true);
        int blockedBefore = config.getMaliciousUrlProtectNumber();

        MobileCareService service = Robolectric.buildService(MobileCareService.class).create().startCommand(0, 1).get();
        // the protection starts on a worker thread: visits before it has started are not checked
        AtomicBoolean started = protectionStarted(service);
        assertTrue(Await.until(started::get));
        Uri history = BrowserBookmarkMonitor.CHROME_BOOKMARKS_URI;

        // two pages visited: one not listed, one on the threat list
        ChromeHistory.visit(2, "https://shop.example.net/");
        ChromeHistory.visit(3, "http://phish.example.com/login");
        app.getContentResolver().notifyChange(history, null);
        assertTrue(Await.until(() -> config.getMaliciousUrlProtectNumber() == blockedBefore + 1));
        Dialog warning = ShadowDialog.getLatestDialog();
        assertNotNull(warning);
        assertTrue(warning.isShowing());
        // only the listed visit is taken out of the browser's history
        assertEquals(2, ChromeHistory.rows.size());
        assertEquals(blockedBefore + 1, config.getMaliciousUrlProtectNumber());
    }
}
