package com.jalnerel.mobilecare.security.lantavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.startup.InitializationProvider;
import android.os.Process;

import com.bd.android.shared.Hashing;
import com.jalnerel.mobilecare.Await;
import com.jalnerel.mobilecare.security.Wait;
import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.security.lantavia.ui.LantaViaIgnoreActivity;
import com.jalnerel.mobilecare.security.lantavia.ui.LantaViaMainActivity;
import com.jalnerel.mobilecare.security.lantavia.ui.LantaViaPreferenceActivity;
import com.jalnerel.mobilecare.system.dao.AppPreferences;
import com.jalnerel.mobilecare.account.ui.PaymentPremiumActivity;
import com.jalnerel.mobilecare.security.lantavia.ui.LantaViaScanActivity;
import com.jalnerel.mobilecare.security.lantavia.ui.LantaViaScanResultActivity;
import com.lantavia.scanner.server.BDFalxService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import app.account.AccountConfig;
import ignorelist.TableStore;

@RunWith(RobolectricTestRunner.class)
public class VirusScanTest {
    private Application app;

    @Before
    public void bindTheScanEngine() throws Exception {
        Wait.newDevice();
        app = RuntimeEnvironment.getApplication();
        // the system would bind the scanner's engine service; here the test hands its binder over
        BDFalxService engine = Robolectric.buildService(BDFalxService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BDFalxService.class),
                engine.onBind(new Intent(app, BDFalxService.class)));
        // a device's shared storage, with all-files access granted, so the scan screen asks nothing
        ShadowEnvironment.addExternalDir("storage");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode("android:manage_external_storage",
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
    }

    private static File apk(String name, String content) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes());
        }
        return file;
    }

    /**
     * A package file that the package parser reads (a row shows only such a file): the manifest of
     * the app's own package (as Robolectric loads it) alone, so it is not the installed app's file.
     */
    private static File packageFile(String name) throws IOException {
        Properties config = new Properties();
        try (InputStream in = VirusScanTest.class.getClassLoader()
                .getResourceAsStream("com/android/tools/test_config.properties")) {
            config.load(in);
        }
        File file = new File(Environment.getExternalStorageDirectory(), name);
        try (ZipFile appPackage = new ZipFile(config.getProperty("android_resource_apk"));
             ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            out.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            appPackage.getInputStream(appPackage.getEntry("AndroidManifest.xml")).transferTo(out);
            out.closeEntry();
        }
        return file;
    }

    private void listThreat(File file, String threat) throws IOException {
        File db = new File(app.getFilesDir(), "avdb");
        db.mkdirs();
        try (FileWriter out = new FileWriter(new File(db, "threats.txt"), true)) {
            out.write(Hashing.md5File(file.getPath()) + " " + threat + "\n");
        }
    }

    private ArrayList<VirusInfo> scan(int type) {
        Intent start = new Intent(app, LantaViaScanActivity.class).putExtra(LantaViaScanActivity.SCAN_TYPE, type);
        LantaViaScanActivity scan = Robolectric.buildActivity(LantaViaScanActivity.class, start).setup().get();
        assertTrue(Await.until(() -> shadowOf(scan).peekNextStartedActivity() != null));
        Intent result = shadowOf(scan).getNextStartedActivity();
        assertEquals(LantaViaScanResultActivity.class.getName(), result.getComponent().getClassName());
        return result.getParcelableArrayListExtra(LantaViaScanResultActivity.EXTRA_RESULT);
    }

    @Test
    public void theDeepScanReportsTheApkOnTheThreatListAndNotTheOther() throws Exception {
        File infected = apk("infected.apk", "an app on the threat list");
        apk("clean.apk", "an app nobody listed");
        listThreat(infected, "Android.Trojan.Test");

        ArrayList<VirusInfo> threats = scan(1);

        assertNotNull(threats);
        assertEquals(1, threats.size());
        assertEquals("Android.Trojan.Test", threats.get(0).getThreatName());
        assertEquals(infected.getPath(), threats.get(0).getScannedPackage());
        assertEquals(false, threats.get(0).isInstalled());
    }

    private LantaViaScanResultActivity showResults(ArrayList<VirusInfo> threats) {
        // a copy, as a parcelled extra would be: the screen edits the list it gets
        Intent show = new Intent(app, LantaViaScanResultActivity.class)
                .putParcelableArrayListExtra(LantaViaScanResultActivity.EXTRA_RESULT, new ArrayList<>(threats));
        return Robolectric.buildActivity(LantaViaScanResultActivity.class, show).setup().get();
    }

    @Test
    public void anIgnoredThreatLeavesLaterResultsUntilTheIgnoreListGivesItBack() throws Exception {
        File trojan = apk("trojan.apk", "an installed app on the threat list");
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.trojan";
        installed.applicationInfo = new ApplicationInfo();
        installed.applicationInfo.packageName = installed.packageName;
        installed.applicationInfo.sourceDir = trojan.getPath();
        installed.applicationInfo.nonLocalizedLabel = "Trojan";
        shadowOf(app.getPackageManager()).installPackage(installed);
        listThreat(trojan, "Android.Trojan.Installed");

        ArrayList<VirusInfo> threats = scan(0);
        assertEquals(1, threats.size());
        assertTrue(threats.get(0).isInstalled());
        assertEquals("com.example.trojan", threats.get(0).getScannedPackage());

        LantaViaScanResultActivity result = showResults(threats);
        RecyclerView list = result.findViewById(R.id.C2);
        list.measure(0, 0);
        list.layout(0, 0, 800, 1200);
        TextView ignoreList = result.findViewById(R.id.fwui_left_word);
        TextView remove = list.getChildAt(0).findViewById(R.id.security_virus_remove_word);
        assertEquals("Ignore list", ignoreList.getText().toString());
        assertEquals("Remove", remove.getText().toString());
        // each word lies over its shown icon or button
        assertTrue(ignoreList.getWidth() > 0 && remove.getWidth() > 0);
        list.getChildAt(0).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.e5).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.L3).performClick();
        assertEquals(View.VISIBLE, result.findViewById(R.id.E2).getVisibility());
        assertEquals(1, new TableStore(app).loadRecords().size());

        // the next scan's result screen leaves it out
        LantaViaScanResultActivity again = showResults(threats);
        assertEquals(View.VISIBLE, again.findViewById(R.id.E2).getVisibility());

        // removed from the ignore list, it is back in the open result screen
        ActivityController<LantaViaIgnoreActivity> ignore = Robolectric.buildActivity(LantaViaIgnoreActivity.class).setup();
        ignore.get().findViewById(R.id.f2).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.L3).performClick();
        assertTrue(new TableStore(app).loadRecords().isEmpty());
        ignore.pause().stop().destroy();
        assertTrue(Await.until(() -> again.findViewById(R.id.B2).getVisibility() == View.VISIBLE));
    }

    private static void removeFirstRow(LantaViaScanResultActivity result) {
        RecyclerView list = result.findViewById(R.id.C2);
        list.measure(0, 0);
        list.layout(0, 0, 800, 1200);
        list.getChildAt(0).findViewById(R.id.i2).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.L3).performClick();
    }

    @Test
    public void aThreatFileIsDeletedAndAnInstalledThreatLeavesOnceUninstalled() throws Exception {
        File dropped = packageFile("dropped.apk");
        listThreat(dropped, "Android.Trojan.File");
        LantaViaScanResultActivity files = showResults(scan(1));
        removeFirstRow(files);
        assertFalse(dropped.exists());
        assertEquals(View.VISIBLE, files.findViewById(R.id.E2).getVisibility());

        File trojan = apk("installed.apk", "an installed app on the threat list");
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.installed";
        installed.applicationInfo = new ApplicationInfo();
        installed.applicationInfo.packageName = installed.packageName;
        installed.applicationInfo.sourceDir = trojan.getPath();
        shadowOf(app.getPackageManager()).installPackage(installed);
        listThreat(trojan, "Android.Trojan.Installed");
        LantaViaScanResultActivity apps = showResults(scan(0));
        removeFirstRow(apps);
        // the system's uninstall prompt; the row stays until the package is gone
        Intent uninstall = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:com.example.installed", uninstall.getDataString());
        assertEquals(View.VISIBLE, apps.findViewById(R.id.B2).getVisibility());
        shadowOf(app.getPackageManager()).removePackage("com.example.installed");
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.installed")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, apps.findViewById(R.id.E2).getVisibility());
    }

    @Test
    public void theScansAndTheirSettingsNeedAnAdvancedAccount() throws Exception {
        AccountConfig.getInstance().setAccountType(0);
        try {
            LantaViaMainActivity main = Robolectric.buildActivity(LantaViaMainActivity.class).setup().get();
            // the data collection notice, until agreed
            ShadowDialog.getLatestDialog().findViewById(R.id.L3).performClick();
            assertFalse(AppPreferences.getInstance().isAntivirusDataCollectionTip());
            // a free account gets no scan but the premium offer
            main.findViewById(R.id.o2).performClick();
            assertNull(shadowOf(main).getNextStartedActivity());
            assertTrue(Await.until(() -> shadowOf(app).peekNextStartedActivity() != null));
            assertEquals(PaymentPremiumActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

            AccountConfig.getInstance().setAccountType(1);
            main = Robolectric.buildActivity(LantaViaMainActivity.class).setup().get();
            main.findViewById(R.id.l2).performClick();
            Intent deepScan = shadowOf(main).getNextStartedActivity();
            assertEquals(LantaViaScanActivity.class.getName(), deepScan.getComponent().getClassName());
            assertEquals(1, deepScan.getIntExtra(LantaViaScanActivity.SCAN_TYPE, -1));

            TextView settingsWord = main.findViewById(R.id.fwui_left_word);
            assertEquals("Settings", settingsWord.getText().toString());
            assertTrue(settingsWord.getWidth() > 0); // it lies over the shown settings icon
            main.findViewById(R.id.lg).performClick();
            Intent settingsScreen = shadowOf(main).getNextStartedActivity();
            assertEquals(LantaViaPreferenceActivity.class.getName(), settingsScreen.getComponent().getClassName());
            // the label's box ends before the switch, so on a 320dp-wide screen it wraps there, and shows whole
            LantaViaPreferenceActivity settings = Robolectric.buildActivity(LantaViaPreferenceActivity.class, settingsScreen).setup().get();
            TextView label = settings.findViewById(R.id.v2);
            assertTrue(label.isShown());
            assertEquals(((ViewGroup.MarginLayoutParams) label.getLayoutParams()).rightMargin,
                    settings.findViewById(R.id.u2).getLeft() - label.getRight());
            assertTrue(label.getLayout().getHeight() <= label.getHeight() && label.getTop() >= 0
                    && label.getBottom() <= settings.findViewById(R.id.t2).getHeight());
        } finally {
            AccountConfig.getInstance().setAccountType(0);
        }
    }

    @Test
    public void withScanOnInstallOnANewAppOnTheThreatListIsShownAsItInstalls() throws Exception {
        // the app's start-up provider (manifest) starts WorkManager, as at process start
        Robolectric.setupContentProvider(InitializationProvider.class, app.getPackageName() + ".androidx-startup");
        AccountConfig.getInstance().setAccountType(1);
        try {
            LantaViaPreferenceActivity settings = Robolectric.buildActivity(LantaViaPreferenceActivity.class).setup().get();
            settings.findViewById(R.id.t2).performClick();
            assertTrue(ScanPreferences.getInstance().isAutoScanEnabled());

            File apk = apk("dropper.apk", "a new app on the threat list");
            listThreat(apk, "Android.Trojan.Dropper");
            PackageInfo installed = new PackageInfo();
            installed.packageName = "com.example.dropper";
            installed.applicationInfo = new ApplicationInfo();
            installed.applicationInfo.packageName = installed.packageName;
            installed.applicationInfo.sourceDir = apk.getPath();
            shadowOf(app.getPackageManager()).installPackage(installed);
            app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.dropper")));

            assertTrue(Await.until(() -> shadowOf(app).peekNextStartedActivity() != null));
            Intent shown = shadowOf(app).getNextStartedActivity();
            assertEquals(LantaViaScanResultActivity.class.getName(), shown.getComponent().getClassName());
            ArrayList<VirusInfo> threats = shown.getParcelableArrayListExtra(LantaViaScanResultActivity.EXTRA_RESULT);
            assertEquals(1, threats.size());
            assertEquals("com.example.dropper", threats.get(0).getPackageName());
            assertEquals("Android.Trojan.Dropper", threats.get(0).getThreatName());
        } finally {
            AccountConfig.getInstance().setAccountType(0);
        }
    }
}
