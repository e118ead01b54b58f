package com.jalnerel.mobilecare.clean.scan.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.jalnerel.mobilecare.clean.scan.model.ResultItem;
import com.jalnerel.mobilecare.clean.scan.model.ScanCategory;
import com.jalnerel.mobilecare.clean.scan.model.ScanItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import scan.ScanCallback;

/** The coordinator's rules: size reporting, which helpers a clean binds, and the scan log. */
@RunWith(RobolectricTestRunner.class)
public class AmcScanHelperTest {

    @Before
    public void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    private static ResultItem result(ScanCategory category, File file) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[2048]);
        ScanItem item = new ScanItem();
        item.setPath(file.getAbsolutePath());
        item.setSize(file.length());
        item.setNeedRepair(true);
        ArrayList<ScanItem> items = new ArrayList<>();
        items.add(item);
        ResultItem result = new ResultItem();
        result.setCategory(category);
        result.setItems(items);
        return result;
    }

    /** Records what the coordinator reports to its screen. */
    static class CallbackRecorder implements ScanCallback {
        ArrayList<ResultItem> results;
        boolean isDeepScan;

        @Override public void onStarted() { }
        @Override public void onCategoryStart(ScanCategory category) { }
        @Override public void onScanCompleted(ScanCategory category, List<ScanItem> items, long totalSize) { }
        @Override public void onSizeFound(long totalSize) { }
        @Override public void onProgress(int progress) { }
        @Override public void onPath(String path) { }
        @Override public void onCancelled() { }
        @Override public void onPaused() { }
        @Override public void onResumed() { }
        @Override public void reportResults(ArrayList<ResultItem> results, boolean isDeepScan) {
            this.results = results;
            this.isDeepScan = isDeepScan;
        }
        @Override public void onFinished() { }
        @Override public void onCategoryEnd(ScanCategory category) { }
    }

    @Test
    public void junkChainReportsItsFourCategoriesOnce() throws Exception {
        File log = new File(Environment.getExternalStorageDirectory(), "app/debug.log");
        log.getParentFile().mkdirs();
        Files.write(log.toPath(), new byte[3000]);
        CallbackRecorder callback = new CallbackRecorder();

        new AmcScanHelper(RuntimeEnvironment.getApplication()).startScan(callback, false);

        assertTrue(callback.isDeepScan);
        List<ScanCategory> categories = new ArrayList<>();
        for (ResultItem item : callback.results) {
            categories.add(item.getCategory());
        }
        assertEquals(List.of(ScanCategory.CATEGORY_JUNK_FILES, ScanCategory.CATEGORY_BIG_FILES,
                ScanCategory.CATEGORY_DOWNLOAD_FILES, ScanCategory.CATEGORY_THUM_FILES), categories);
        assertTrue(callback.results.get(0).getSize() >= 3000);
    }

    @Test
    public void junkCleanAlsoCleansTheSelectedDeepItemsAndLogsTheirTags() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        File apk = new File(root, "old/game.apk");
        File big = new File(root, "Movies/film.mp4");
        ArrayList<ResultItem> results = new ArrayList<>();
        results.add(result(ScanCategory.CATEGORY_APK_FILES, apk));
        results.add(result(ScanCategory.CATEGORY_BIG_FILES, big));

        new AmcScanHelper(RuntimeEnvironment.getApplication()).reportResults(results, AmcScanHelper.MODE_CACHE_ONLY);

        assertFalse(apk.exists());
        assertFalse(big.exists());
        File log = new ScanLogger().findLatestLog(0);
        String text = new String(Files.readAllBytes(log.toPath()));
        assertTrue(text, text.contains(ScanLogger.JUNK_APK_TAG + ":"));
    }
}
