package scan;

import com.jalnerel.mobilecare.clean.scan.model.ResultItem;
import com.jalnerel.mobilecare.clean.scan.model.ScanCategory;
import com.jalnerel.mobilecare.clean.scan.model.ScanItem;

import java.util.ArrayList;
import java.util.List;

/**
 * What a scan coordinator (AmcScanHelper, AutoScanHelper) reports to the screen or service that
 * started it.
 */
public interface ScanCallback {

    void onStarted();

    void onCategoryStart(ScanCategory category);

    void onScanCompleted(ScanCategory category, List<ScanItem> items, long totalSize);

    /** Running total of all sizes found so far. */
    void onSizeFound(long totalSize);

    void onProgress(int progress);

    void onPath(String path);

    void onCancelled();

    void onPaused();

    void onResumed();

    /** The results of a whole chain; isDeepScan is true for the junk, big, download and thumbnail chain. */
    void reportResults(ArrayList<ResultItem> results, boolean isDeepScan);

    /** Cleaning of bound results has ended. */
    void onFinished();

    void onCategoryEnd(ScanCategory category);
}
