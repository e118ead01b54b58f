/*
 * Runs scans through BDFalxService and, when that path fails, moves the interrupted requests onto
 * a plain ScanQueue. createQueue ties this queue to BDFalxService, with RequestMessageHandler
 * answering its messages. revertScanner marks the Scanner singleton as reverted, finishes each
 * request in the connection map, kills the given process and posts a FalxRestartTask on the
 * main-thread handler. That task waits until the process leaves the running-process list, then
 * re-issues each interrupted request on a fresh legacyScanner.
 */
package com.lantavia.scanner;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.bd.android.shared.BDUtils;
import com.lantavia.scanner.server.BDFalxService;
import com.lantavia.scanner.server.ScanRequest;
import com.lantavia.scanner.server.ScanResultMessage;

import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

class FalxScanner extends ScanQueue {

    /**
     * Wait between checks in FalxRestartTask.run while the killed process is still listed; a
     * process that lingers 2 seconds is polled about four times.
     */
    private static final int RETRY_DELAY_MS = 500;

    private static final boolean LOGGING_ENABLED = false;

    private static String LOG_TAG = "ScannerFalx";

    public static final int STATUS_READY = 1;
    public static final int STATUS_PENDING = 2;
    public static final int STATUS_RUNNING = 3;
    public static final int STATUS_DONE = 4;
    public static final int STATUS_MAX = 7;

    public static final int MSG_REQUEST = 1;
    public static final int MSG_CANCEL = 2;

    private static final int MAX_BUFFER = 4096;

    /**
     * Starts as STATUS_MAX (7) and is what getScanType reports.
     */
    int scanType = STATUS_MAX;

    /**
     * Set only by FalxRestartTask after a revert; releaseRequest forwards to it and then drops it,
     * so the next revert builds a new one.
     */
    private ScanQueue legacyScanner = null;

    /**
     * Main-looper handler, so FalxRestartTask and its delayed re-posts run on the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    FalxScanner(Context context) {
        super(context);
    }

    /**
     * Reports a cancelled scan as a one-element result list whose code is ERROR_308; with a null
     * callback nothing is reported.
     */
    private void cancelScan(ScannerCallback callback) {
        BDUtils.logDebug(LOG_TAG, "cancelling scan with FALX. callback=" + callback);
        if (callback != null) {
            ArrayList<ScanResult> results = new ArrayList<>();
            ScanResult result = new ScanResult();
            result.result = ScanCodes.ScanErrorCodes.ERROR_308;
            results.add(result);
            callback.onScanComplete(results);
        }
    }

    /**
     * Runs legacy scanner
     */
    void runLegacyScan(ArrayList<String> paths, int mode) {
        BDUtils.logDebug(LOG_TAG, "Starting legacy scanning...");
        BDUtils.notifyMessage(Scanner.getInstance().getListener(), "Starting legacy scan...");
        // A separate ScanQueue, not legacyScanner, so releaseRequest does not reach this scan.
        ScanQueue scanQueue = new ScanQueue(context);
        // Kept so each result sent back is tagged with the mode of the scan that produced it.
        final int validMode = mode;
        scanQueue.requestBatchScan(paths, new ScannerCallback() {
            @Override
            public void onAppResult(int actionType, String packageAnalyzed, int progress) {
            }

            @Override
            public void onProgress(int progress, int total) {

                ScanCallbackHelper.notifyProgress(this, progress, total);
            }

            @Override
            public void onScanComplete(final ArrayList<ScanResult> results) {
                BDUtils.logDebug(LOG_TAG, "Returned from legacy scanning...");
                // Results go back by binding BDFalxService after the scan; BIND_AUTO_CREATE starts
                // the service if it is not running, and the connection unbinds itself once the
                // results are sent.
                context.bindService(new Intent(context, BDFalxService.class), new ServiceConnection() {

                    public void onServiceConnected(ComponentName className, IBinder service) {
                        Messenger mService = new Messenger(service);

                        // One message per result; an empty list binds and unbinds without sending
                        // anything.
                        for (ScanResult result : results) {
                            ScanResultMessage response = new ScanResultMessage(validMode, result);
                            // message code 1005: scan finished response
                            Message msg = Message.obtain(null, BDFalxService.MSG_LEGACY_SCAN_RESPONSE, 0, 0);
                            msg.setData(response.toBundle());
                            try {
                                mService.send(msg);
                            } catch (RemoteException e) {
                                // A failed send is only logged and the loop goes on, so one lost
                                // message does not stop the rest.
                                BDUtils.logError(LOG_TAG, "onServiceConnected: ResponseScanFinished messenger.send() RemoteException");
                                BDUtils.logError(LOG_TAG, Log.getStackTraceString(e));
                            }
                        }
                        BDUtils.logDebug(LOG_TAG, "onServiceConnected: mContext.unbindService(this)");
                        context.unbindService(this);
                    }

                    public void onServiceDisconnected(ComponentName className) {
                        BDUtils.logDebug(LOG_TAG, "onServiceDisconnected ResponseScanFinished");
                    }
                }, Context.BIND_AUTO_CREATE);
            }
        });
    }

    /**
     * Reverts to legacy
     *
     * @param error     The throwable that contains the causing error
     * @param lastFile  The last file on which the crash occured just before the reverting
     * @param paths     The ArrayList with paths for the files to scan
     * @param pid       The process id that should be killed
     * @param requestId The id of the request
     * @param mode      The mode of the scan
     */
    void revertScanner(Throwable error, String lastFile, ArrayList<String> paths, int pid, int requestId, int mode) {
        // revertToLegacy runs first, so the Scanner singleton is marked reverted and its stored
        // scanner type set to legacy before any request is restarted.
        BDUtils.notifyMessage(Scanner.getInstance().getListener(), "Reverting scanner...");
        Scanner.getInstance().revertToLegacy(error, lastFile);
        ConcurrentHashMap<Integer, ScanServiceConnection> scanConnections = getQueue().getConnections();
        // keySet is a view backed by scanConnections, not a copy, so the restart task sees the ids
        // the map holds when it runs.
        Set<Integer> keys = scanConnections.keySet();
        for (int key : keys) {
            requestQueue.finishRequest(key);
        }
        // The process is killed before the restart task is posted; the task then waits until the
        // pid is gone before starting legacy scans.
        android.os.Process.killProcess(pid);
        // Example: with connections for ids 7 and 9 and requestId 7, request 7 is rerun with paths
        // and request 9 with the targets of its own ScanRequest.
        FalxRestartTask restartTask = new FalxRestartTask(pid, keys, scanConnections, requestId, paths, mode, getTimers());
        handler.post(restartTask);
    }

    @Override
    public void releaseRequest(ScannerCallback callback) {
        // The parent release runs first; legacyScanner then releases the same callback and is
        // dropped, and with no revert it is null and only the parent release runs.
        super.releaseRequest(callback);
        if (legacyScanner != null) {
            legacyScanner.releaseRequest(callback);
            legacyScanner = null;
        }
    }

    @Override
    protected int getScanType() {
        return scanType;
    }

    @Override
    protected ScanConnectionManager createQueue() {
        // Connections from this queue bind BDFalxService, and replies go to a
        // RequestMessageHandler holding this queue.
        return new ScanConnectionManager<>(context, new RequestMessageHandler(context, this), BDFalxService.class);
    }

    /**
     * Restarts the interrupted requests on the legacy scanner once the killed process is gone
     */
    class FalxRestartTask implements Runnable {
        int pid;
        Set<Integer> pids;
        ConcurrentHashMap<Integer, ScanServiceConnection> connections;
        int requestId;
        int mode;
        ArrayList<String> paths;
        private ConcurrentHashMap<ScannerCallback, ProgressTimer> timers;

        FalxRestartTask(int pid, Set<Integer> pids, ConcurrentHashMap<Integer, ScanServiceConnection> connections, int requestId, ArrayList<String> paths, int mode, ConcurrentHashMap<ScannerCallback, ProgressTimer> timers) {
            this.pid = pid;
            this.pids = pids;
            this.connections = connections;
            this.requestId = requestId;
            this.paths = paths;
            this.mode = mode;
            this.timers = timers;
        }

        /**
         * Check if a process is still running in the system.
         *
         * @param pid the id of the process to check
         * @return true if not running
         */
        boolean isProcessGone(int pid) {
            // Scans the running-process list for pid; a pid absent from it counts as gone.
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

            for (ActivityManager.RunningAppProcessInfo appProcess : activityManager.getRunningAppProcesses()) {
                if (appProcess.pid == pid) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public void run() {
            if (!isProcessGone(pid)) {
                handler.postDelayed(this, RETRY_DELAY_MS);
            } else {
                legacyScanner = new ScanQueue(context);
                // Timers are restored and the semaphore reset before any request is queued on the
                // new scanner.
                legacyScanner.restoreTimers(timers);
                legacyScanner.resetSemaphore();

                for (int pre_reset : pids) {

                    ScannerCallback callback = connections.get(pre_reset).callback;
                    ArrayList<String> nPaths;
                    // The request that triggered the revert uses the paths passed to
                    // revertScanner; every other request re-reads its targets from its stored
                    // ScanRequest.
                    if (requestId == pre_reset) {
                        nPaths = paths;
                    } else {
                        nPaths = ((ScanRequest) connections.get(pre_reset).request).targets;
                    }
                    // mode 5: storage scan
                    if (nPaths == null || mode == 5) {
                        legacyScanner.requestFullScan(callback);
                    } else {
                        legacyScanner.requestBatchScan(nPaths, callback);
                    }
                }
                // Clearing the map also empties pids, which is a view of its keys.
                connections.clear();
            }
        }
    }

}
