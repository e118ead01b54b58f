package com.jalnerel.mobilecare.slidemenu.appmanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.framework.customview.LoadMoreSectionAdapter;
import com.jalnerel.mobilecare.slidemenu.appmanager.ui.ApkFilesFragment;
import com.jalnerel.mobilecare.slidemenu.appmanager.ui.AppManagerActivity;
import com.jalnerel.mobilecare.slidemenu.appmanager.ui.AppUninstallFragment2;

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
    }

    @Test
    public void uninstallTabOpensTheUninstallPromptOfTheCheckedApp() throws Exception {
        PackageInfo game = new PackageInfo();
        game.packageName = "com.example.game";
        game.applicationInfo = new ApplicationInfo();
        game.applicationInfo.packageName = game.packageName;
        game.applicationInfo.sourceDir = apk("game.apk", null).getAbsolutePath();
        shadowOf(app.getPackageManager()).installPackage(game);

        AppManagerActivity activity = Robolectric.buildActivity(AppManagerActivity.class,
                new Intent(app, AppManagerActivity.class)).setup().get();
        AppUninstallFragment2 page = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof AppUninstallFragment2) {
                page = (AppUninstallFragment2) f;
            }
        }
        ListView list = page.getView().findViewById(R.id.Oi);
        int position = -1;
        for (int i = 0; i < 50 && position < 0; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            for (int p = 0; list.getAdapter() != null && p < list.getAdapter().getCount(); p++) {
                if (game.packageName.equals(((AppItem) list.getAdapter().getItem(p)).packageName)) {
                    position = p;
                }
            }
        }
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        page.getView().findViewById(R.id.H3).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

        Intent prompt = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, prompt.getAction());
        assertEquals("package:com.example.game", prompt.getDataString());
    }
}
