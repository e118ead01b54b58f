/*
 * Receives the scan service's replies on the main thread and turns them into calls on the owning
 * ScanQueue and on the ScannerCallback registered for the reply's request id. Finish messages load
 * stored results and close the request, progress messages update the queue's counters before the
 * callback, single results go to uploadFile, and done messages start an upload when settings,
 * network and battery allow.
 */
package com.lantavia.scanner;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.bd.android.shared.BDUtils;
import com.lantavia.scanner.server.BDScanService;

import java.util.ArrayList;
import java.util.Locale;

class ScanMessageHandler extends Handler {
    protected ScanQueue queue;

    protected Context context;

    protected ScanSettings settings;

    ScanMessageHandler(Context context, ScanQueue queue) {
        // Bound to the main looper, so every ScannerCallback call below runs on the main thread,
        // whatever thread built this handler.
        super(Looper.getMainLooper());
        this.queue = queue;
        this.context = context;
        this.settings = ScanSettings.getInstance(context);
    }

    @Override
    public void handleMessage(Message msg) {
        Bundle data = msg.getData();
        // Every case reads request_id first; Bundle.getInt yields 0 when the key is absent.
        int reqId = data.getInt("request_id");
        switch (msg.what) {
            // scan finished
            case BDScanService.MSG_RESULTS_LIST: {
                BDUtils.notifyMessage(Scanner.isInitialized() ? Scanner.getInstance().getListener() : null, String.format(Locale.ENGLISH, "Scan finish message for req_id %d", reqId));
                // Results are read back from storage by request id, not taken from the message.
                ArrayList<ScanResult> results = ScanUtils.loadScanResults(context, reqId);
                ScannerCallback callback = queue.getQueue().getCallback(reqId);
                // onRequestFinished runs even when no callback is found; finishRequest only runs
                // after a found callback has received the results.
                queue.onRequestFinished(callback);
                if (callback != null) {
                    callback.onScanComplete(results);
                    queue.getQueue().finishRequest(reqId);
                }
                break;
            }

            // scan progress
            case BDScanService.MSG_PROGRESS: {
                final int actionType = data.getInt("action_type");
                String packageAnalyzed = data.getString("package_analyzed");
                int progress = data.getInt("progress");
                ScannerCallback callback = queue.getQueue().getCallback(reqId);
                // Once a previous scan duration is known (greater than 0), the queue's own
                // progress value replaces the one the service sent; onProgress still gets the raw
                // counts.
                if (queue.getLastScanDuration() > 0) {
                    progress = queue.getProgress(callback);
                }
                queue.fileCount = actionType;
                queue.setCurrentTag(packageAnalyzed);
                queue.setProgress(data.getInt("SCANNED_COUNT"), data.getInt("TO_SCAN_COUNT"));
                BDUtils.notifyMessage(Scanner.isInitialized() ? Scanner.getInstance().getListener() : null,
                        String.format(Locale.ENGLISH, "Scan progress message for req_id %d, actionType %d, package %s, progress %d",
                                reqId,
                                actionType, packageAnalyzed, progress));
                if (callback != null) {
                    callback.onProgress(data.getInt("SCANNED_COUNT"), data.getInt("TO_SCAN_COUNT"));
                    callback.onAppResult(actionType, packageAnalyzed, progress);
                }
                break;
            }

            // single scan result
            case BDScanService.MSG_RESULT: {
                ScanResult result = (ScanResult) data.getSerializable("result");
                // A missing or null result is skipped rather than passed to uploadFile.
                if (result != null) {
                    queue.uploadFile(result);
                }
                break;
            }

            // upload request
            case BDScanService.MSG_DONE: {
                // Upload starts only when all three hold; the setting is checked first, so the
                // network and battery checks run only with upload enabled.
                if (settings.isUploadEnabled() && ScanUtils.isOnUnmeteredNetwork(context) && ScanUtils.isBatteryAboveHalf(context)) {
                    queue.startUpload();
                }
                break;
            }
            default:
                super.handleMessage(msg);
        }
    }

}
