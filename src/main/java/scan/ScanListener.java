package scan;

import com.jalnerel.mobilecare.clean.scan.model.ScanCategory;
import com.jalnerel.mobilecare.clean.scan.model.ScanItem;

import java.util.List;

/**
 * What a category helper (CacheScanHelper, JunkFileScanner, ...) reports to the coordinator that
 * started or bound it (AmcScanHelper, AutoScanHelper).
 */
public interface ScanListener {

    void onStart();

    /** A helper begins scanning its category. */
    void onCategoryStart(ScanCategory category);

    void onProgress(int progress);

    /** The path, app label or text the helper is looking at. */
    void onPath(String path);

    /** A size the helper has just found (one item, or its running total). */
    void onSizeFound(long size);

    /** A helper finished scanning its category with these items and their total size. */
    void onScanCompleted(ScanCategory category, List<ScanItem> items, long totalSize);

    /** A helper finished cleaning its bound category. */
    void onCategoryEnd(ScanCategory category);

    /** A helper deleted this file while cleaning. */
    void onDeleted(String path);
}
