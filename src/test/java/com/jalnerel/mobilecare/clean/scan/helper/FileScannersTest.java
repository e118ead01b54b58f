package com.jalnerel.mobilecare.clean.scan.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.jalnerel.mobilecare.clean.scan.model.BaseScanItem;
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
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import clean.store.ScanItemDao;
import scan.ScanListener;

/** What the file scanners of the deep-scan chain find on a file tree, and what cleaning removes. */
@RunWith(RobolectricTestRunner.class)
public class FileScannersTest {

    @Before
    public void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    private final File root = Environment.getExternalStorageDirectory();

    /** Records what a helper reports, as the coordinators do. */
    static class Recorder implements ScanListener {
        final Map<ScanCategory, List<ScanItem>> found = new HashMap<>();
        final List<String> deleted = new ArrayList<>();
        final List<ScanCategory> ended = new ArrayList<>();

        @Override public void onStart() { }
        @Override public void onCategoryStart(ScanCategory category) { }
        @Override public void onProgress(int progress) { }
        @Override public void onPath(String path) { }
        @Override public void onSizeFound(long size) { }
        @Override public void onScanCompleted(ScanCategory category, List<ScanItem> items, long totalSize) {
            found.put(category, items);
        }
        @Override public void onCategoryEnd(ScanCategory category) { ended.add(category); }
        @Override public void onDeleted(String path) { deleted.add(path); }
    }

    private File write(String path, int bytes) throws Exception {
        return write(new File(root, path), bytes);
    }

    private static File write(File file, int bytes) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[bytes]);
        }
        return file;
    }

    private File big(String path) throws Exception {
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            raf.setLength(11L * 1024 * 1024);
        }
        return file;
    }

    private static ArrayList<ResultItem> result(ScanCategory category, List<ScanItem> items) {
        ResultItem item = new ResultItem();
        item.setCategory(category);
        item.setItems(new ArrayList<>(items));
        ArrayList<ResultItem> results = new ArrayList<>();
        results.add(item);
        return results;
    }

    @Test
    public void junkScannerMergesLogTempLostAndEmptyFoldersAndCleansThem() throws Exception {
        File log = write("app/debug.log", 300);
        File temp = write("app/cache.TMP", 200);
        File lost = write("LOST.DIR/12345", 100);
        File kept = write("app/notes.txt", 50);
        File empty = new File(root, "empty");
        empty.mkdirs();

        JunkFileScanner scanner = new JunkFileScanner(RuntimeEnvironment.getApplication());
        Recorder recorder = new Recorder();
        scanner.start(recorder);

        List<ScanItem> items = recorder.found.get(ScanCategory.CATEGORY_JUNK_FILES);
        Map<String, ScanItem> byKind = new HashMap<>();
        for (ScanItem item : items) {
            byKind.put(item.getCategory(), item);
            assertTrue(item.isNeedRepair());
        }
        assertEquals(300, byKind.get("log_file_enum").getSize());
        assertEquals(200, byKind.get("temp_file_enum").getSize());
        assertEquals(100, byKind.get("lost_file_enum").getSize());
        assertTrue(byKind.get("empty_folder_enum").getPathList().contains(empty.getAbsolutePath()));

        scanner.bindResults(recorder, result(ScanCategory.CATEGORY_JUNK_FILES, items));
        assertFalse(log.exists());
        assertFalse(temp.exists());
        assertFalse(lost.exists());
        assertTrue(kept.exists());
        assertTrue(recorder.ended.contains(ScanCategory.CATEGORY_JUNK_FILES));
    }

    @Test
    public void ignoredJunkKindIsLeftOut() throws Exception {
        write("app/debug.log", 300);
        write("app/cache.tmp", 200);
        BaseScanItem ignore = new BaseScanItem();
        ignore.setPackageName("log_file_enum");
        ignore.setEnumType("junkfile_enum");
        ScanItemDao.getInstance().saveItem(ignore);
        try {
            Recorder recorder = new Recorder();
            new JunkFileScanner(RuntimeEnvironment.getApplication()).start(recorder);

            List<ScanItem> items = recorder.found.get(ScanCategory.CATEGORY_JUNK_FILES);
            assertEquals(1, items.size());
            assertEquals("temp_file_enum", items.get(0).getCategory());
        } finally {
            // the app's database outlives a Robolectric test: un-ignore as the ignore list screen does
            ScanItemDao.getInstance().removeItem(ignore);
        }
    }

    @Test
    public void bigFilesAreTenMegabytesWithAKnownExtensionOutsideDownload() throws Exception {
        File movie = big("Movies/film.mp4");
        big("Movies/raw.dat");
        big(Environment.DIRECTORY_DOWNLOADS + "/setup.zip");
        write("Movies/clip.mp4", 1000);

        Recorder recorder = new Recorder();
        new BigFileScanHelper(RuntimeEnvironment.getApplication()).start(recorder);

        List<ScanItem> items = recorder.found.get(ScanCategory.CATEGORY_BIG_FILES);
        assertEquals(1, items.size());
        assertEquals(movie.getAbsolutePath(), items.get(0).getPath());
        assertEquals(movie.length(), items.get(0).getSize());
    }

    @Test
    public void downloadsSkipPathsIgnoredAsDownloadsOrBigFiles() throws Exception {
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File kept = write(new File(downloads, "a/keep.txt"), 10);
        File ignoredDownload = write(new File(downloads, "ignored.txt"), 10);
        File ignoredBig = write(new File(downloads, "old.zip"), 10);
        for (Object[] row : new Object[][] {{ignoredDownload, "download_file"}, {ignoredBig, "big_file_enum"}}) {
            BaseScanItem ignore = new BaseScanItem();
            ignore.setPackageName(((File) row[0]).getAbsolutePath());
            ignore.setEnumType((String) row[1]);
            ScanItemDao.getInstance().saveItem(ignore);
        }

        Recorder recorder = new Recorder();
        new DownloadScanHelper().start(recorder);

        List<ScanItem> items = recorder.found.get(ScanCategory.CATEGORY_DOWNLOAD_FILES);
        assertEquals(1, items.size());
        assertEquals(kept.getAbsolutePath(), items.get(0).getPath());
    }
}
