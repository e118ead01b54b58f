package com.jalnerel.mobilecare.slidemenu.appmanager;

import static com.jalnerel.mobilecare.Words.assertOn;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.framework.customview.LoadMoreSectionAdapter;
import com.jalnerel.mobilecare.framework.service.MobileCareService;
import com.jalnerel.mobilecare.root.helper.RootEnvironment;
import com.jalnerel.mobilecare.slidemenu.appmanager.ui.ApkFilesFragment;
import com.jalnerel.mobilecare.slidemenu.appmanager.ui.AppListFragment;
import com.jalnerel.mobilecare.slidemenu.appmanager.ui.AppManagerActivity;
import com.jalnerel.mobilecare.slidemenu.appmanager.ui.AppUninstallFragment;
import com.jalnerel.mobilecare.slidemenu.appmanager.ui.UserAppUninstallFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import appmodel.AppItem;

@RunWith(RobolectricTestRunner.class)
public class AppManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private MobileCareService service;

    private File apk(String name, String archivePackage) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[]{'P', 'K', 3, 4});
        out.close();
        if (archivePackage != null) {
            PackageInfo info = new PackageInfo();
            info.packageName = archivePackage;
            info.versionName = "1.0";
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = archivePackage;
            shadowOf(app.getPackageManager()).setPackageArchiveInfo(file.getAbsolutePath(), info);
        }
        return file;
    }

    @Test
    public void apkFilesTabSortsFilesIntoInstalledNotInstalledAndDamaged() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.installed";
        installed.applicationInfo = new ApplicationInfo();
        installed.applicationInfo.packageName = installed.packageName;
        shadowOf(app.getPackageManager()).installPackage(installed);
        apk("old.apk", "com.example.installed");
        apk("new.apk", "com.example.fresh");
        apk("broken.apk", null);

        AppManagerActivity activity = Robolectric.buildActivity(AppManagerActivity.class,
                new Intent(app, AppManagerActivity.class)).setup().get();
        // the user swipes to the APK files tab
        ((ViewPager) activity.findViewById(R.id.Da)).setCurrentItem(1);
        ApkFilesFragment page = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof ApkFilesFragment) {
                page = (ApkFilesFragment) f;
            }
        }
        ListView list = page.getView().findViewById(R.id.Oi);
        LoadMoreSectionAdapter sections = null;
        for (int i = 0; i < 50 && (sections == null || sections.getCount() < 3); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            sections = (LoadMoreSectionAdapter) list.getAdapter();
        }

        assertArrayEquals(new Object[]{
                app.getString(R.string.apk_file_isinstall),
                app.getString(R.string.apk_file_noinstall),
                app.getString(R.string.apk_file_damage)}, sections.getSections());
        assertEquals(1, sections.getPositionForSection(1));
        assertEquals(2, sections.getPositionForSection(2));
        assertEquals(3, sections.getCount());
        // the select-all icon beside Delete says "All" over its circle
        assertOn("All", page.getView(), R.id.tools_apk_select_all_word, R.id.N3);
    }

    /** Installs an app; the system then announces it (MobileCareService's ApkReceiver hears it). */
    private void installApp(String packageName, String label, int flags) throws IOException {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = flags;
        info.applicationInfo.sourceDir = apk(label + ".apk", null).getAbsolutePath();
        shadowOf(app.getPackageManager()).installPackage(info);
        if (service == null) {
            service = Robolectric.buildService(MobileCareService.class).create().get();
        }
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + packageName)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The list of the app manager's tab that shows the given page. */
    private ListView tabList(AppManagerActivity activity, Class<? extends Fragment> type, int listId) {
        View page = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                page = f.getView();
            }
        }
        return page.findViewById(listId);
    }

    /** Waits until the list shows the package; returns its position. */
    private int waitForRow(ListView list, String packageName) throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            for (int p = 0; list.getAdapter() != null && p < list.getAdapter().getCount(); p++) {
                if (packageName.equals(((AppItem) list.getAdapter().getItem(p)).packageName)) {
                    return p;
                }
            }
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return -1;
    }

    @Test
    public void searchFiltersTheAppList() throws Exception {
        installApp("com.example.game", "Game", 0);
        installApp("com.example.notes", "Notes", 0);
        AppManagerActivity activity = Robolectric.buildActivity(AppManagerActivity.class,
                new Intent(app, AppManagerActivity.class)).setup().get();
        ListView list = tabList(activity, UserAppUninstallFragment.class, R.id.Oi);
        waitForRow(list, "com.example.game");
        waitForRow(list, "com.example.notes");

        // the title bar's sort icon carries its word
        TextView sort = activity.findViewById(R.id.fwui_right_word);
        assertEquals("Sort", sort.getText().toString());
        assertTrue(sort.getWidth() > 0);

        ((EditText) activity.findViewById(R.id.Wc).findViewById(R.id.q5)).setText("gam");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, list.getAdapter().getCount());
        assertEquals("com.example.game", ((AppItem) list.getAdapter().getItem(0)).packageName);
    }

    @Test
    public void uninstallTabOpensTheUninstallPromptOfTheCheckedApp() throws Exception {
        installApp("com.example.game", "Game", 0);
        AppManagerActivity activity = Robolectric.buildActivity(AppManagerActivity.class,
                new Intent(app, AppManagerActivity.class)).setup().get();
        ListView list = tabList(activity, UserAppUninstallFragment.class, R.id.Oi);
        int position = waitForRow(list, "com.example.game");
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        ((View) list.getParent().getParent()).findViewById(R.id.H3).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

        Intent prompt = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, prompt.getAction());
        assertEquals("package:com.example.game", prompt.getDataString());
    }

    /** Without root a tap opens the app's details; with root (the machine's su) it checks the app for removal. */
    @Test
    public void preinstalledTabOpensTheDetailsWithoutRootOrChecksTheAppWithRoot() throws Exception {
        boolean root = RootEnvironment.ensureRootAccess();
        installApp("com.example.gallery", "Gallery", ApplicationInfo.FLAG_SYSTEM);
        AppManagerActivity activity = Robolectric.buildActivity(AppManagerActivity.class,
                new Intent(app, AppManagerActivity.class)).setup().get();
        ((ViewPager) activity.findViewById(R.id.Da)).setCurrentItem(2);
        ListView list = tabList(activity, AppUninstallFragment.class, R.id.Ta);
        int position = waitForRow(list, "com.example.gallery");
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);

        if (root) {
            assertTrue(((AppItem) list.getAdapter().getItem(position)).checked);
            assertTrue(((View) list.getParent().getParent()).findViewById(R.id.H3).isEnabled());
            return;
        }
        Intent details = shadowOf(app).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:com.example.gallery", details.getDataString());
    }

    @Test
    public void moveTabWithAnSdCardListsMovableAppsAndOpensTheirDetails() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.addExternalDir("sdcard1");
        installApp("com.example.maps", "Maps", ApplicationInfo.FLAG_EXTERNAL_STORAGE);
        AppManagerActivity activity = Robolectric.buildActivity(AppManagerActivity.class,
                new Intent(app, AppManagerActivity.class)).setup().get();
        ((ViewPager) activity.findViewById(R.id.Da)).setCurrentItem(3);
        ListView list = tabList(activity, AppListFragment.class, R.id.Oi);
        int position = waitForRow(list, "com.example.maps");
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);

        Intent details = shadowOf(app).getNextStartedActivity();
        assertEquals("package:com.example.maps", details.getDataString());
    }
}
