package com.jalnerel.mobilecare.clean.scan.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.os.Environment;
import android.os.Looper;

import com.jalnerel.mobilecare.clean.Settle;
import com.jalnerel.mobilecare.clean.scan.model.ScanCategory;
import com.jalnerel.mobilecare.clean.scan.model.ScanItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import clean.store.CacheIgnoreDao;

/** External app caches: each app's cache folder is one item, unselected when the app is on the cache ignore list. */
@RunWith(RobolectricTestRunner.class)
public class CacheScanHelperTest {

    /** An installed app (with its sizes, as the package manager reports them) and its external cache. */
    private static void cache(String pkg, int bytes) throws Exception {
        PackageInfo app = new PackageInfo();
        app.packageName = pkg;
        app.applicationInfo = new ApplicationInfo();
        app.applicationInfo.packageName = pkg;
        app.applicationInfo.nonLocalizedLabel = pkg.substring(pkg.lastIndexOf('.') + 1);
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(pm).installPackage(app);
        shadowOf(pm).addPackage(app, new PackageStats(pkg));
        File file = new File(Environment.getExternalStorageDirectory(), "Android/data/" + pkg + "/cache/data.bin");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[bytes]);
    }

    @Test
    public void everyAppCacheIsFoundAndIgnoredAppsStayUnselected() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Settle.forgetCachedPackages();
        cache("com.example.news", 5000);
        cache("com.example.maps", 7000);
        new CacheIgnoreDao(RuntimeEnvironment.getApplication()).addIgnoreItem("com.example.maps", "External_cache_enum");

        FileScannersTest.Recorder recorder = new FileScannersTest.Recorder();
        new CacheScanHelper(RuntimeEnvironment.getApplication()).start(recorder);
        shadowOf(Looper.getMainLooper()).idle();

        List<ScanItem> items = recorder.found.get(ScanCategory.CATEGORY_CACHE);
        Map<String, ScanItem> byPackage = new HashMap<>();
        for (ScanItem item : items) {
            byPackage.put(item.getPkgName(), item);
        }
        assertEquals(5000, byPackage.get("com.example.news").getSize());
        assertTrue(byPackage.get("com.example.news").isNeedRepair());
        assertFalse(byPackage.get("com.example.maps").isNeedRepair());
    }
}
