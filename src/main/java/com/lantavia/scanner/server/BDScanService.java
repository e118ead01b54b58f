/*
 * Bound service that runs package scans on a shared thread pool for clients that send it messages.
 * RequestHandler turns MSG_START_SCAN into a PackageScanTask with its own MessengerCallback and
 * MSG_STOP_SCAN into a cancel, both keyed by request id. MessengerCallback turns scan events into
 * MSG_PROGRESS, MSG_RESULT, MSG_RESULTS_LIST and MSG_DONE messages sent to the replyTo of the
 * start message. onCreate prepares the scan cache folder before any client can bind.
 */
package com.lantavia.scanner.server;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.bd.android.shared.BDUtils;
import com.lantavia.scanner.ScannerCallback;
import com.lantavia.scanner.ScanResult;
import com.lantavia.scanner.ScanUtils;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Service that runs scan tasks.
 */
public class BDScanService extends Service {

    /**
     * Codes 1 and 2 come in from clients, and 3 to 6 go back to them; the Falx service reuses 1
     * and 2.
     */
    public static final int MSG_START_SCAN = 1;
    public static final int MSG_STOP_SCAN = 2;
    public static final int MSG_PROGRESS = 3;
    public static final int MSG_RESULTS_LIST = 4;
    public static final int MSG_RESULT = 5;
    public static final int MSG_DONE = 6;
    private static ExecutorService scanExecutor = Executors.newCachedThreadPool();
    private Messenger incomingMessenger = new Messenger(new RequestHandler());
    private ConcurrentHashMap<Integer, PackageScanTask> scansById = new ConcurrentHashMap<>();

    @Override
    public IBinder onBind(Intent intent) {
        return incomingMessenger.getBinder();
    }

    @Override
    public void onCreate() {
        // Sets up the cache folder and deletes files left there from earlier runs.
        ScanCacheFiles.init(this);
    }

    /**
     * Each instance serves one request id and one reply Messenger; a null replyTo makes every send
     * do nothing.
     */
    public static class MessengerCallback implements ScanCallback {

        int requestId;
        Messenger replyTo;
        protected Context context;
        /**
         * Last counts from onProgress, copied into each progress message; both stay zero until the
         * first update.
         */
        private int scannedCount = 0;
        private int toScanCount = 0;

        MessengerCallback(Context context, int requestId, Messenger replyTo) {
            this.context = context;
            this.requestId = requestId;
            this.replyTo = replyTo;
        }

        @Override
        public void onFinished() {
            // Carries only the request id, and send failures are printed only when debug is
            // enabled.
            Message msg = Message.obtain(null, MSG_DONE, 0, 0);
            Bundle payload = new Bundle();
            payload.putInt("request_id", requestId);
            msg.setData(payload);

            try {
                if (replyTo != null) {
                    replyTo.send(msg);
                }
            } catch (RemoteException e) {
                if (BDUtils.isDebugEnabled())
                    e.printStackTrace();
            }
        }

        @Override
        public void onAppResult(int actionType, String packageAnalyzed, int progress) {

            Message msg = Message.obtain(null, MSG_PROGRESS, 0, 0);
            Bundle payload = new Bundle();

            payload.putInt("request_id", requestId);
            payload.putInt("action_type", actionType);
            payload.putString("package_analyzed", packageAnalyzed);
            payload.putInt("progress", progress);
            // These counts come from the latest onProgress call, so that call must come first for
            // them to be current.
            payload.putInt("SCANNED_COUNT", scannedCount);
            payload.putInt("TO_SCAN_COUNT", toScanCount);

            msg.setData(payload);

            try {
                if (replyTo != null)
                    replyTo.send(msg);
            } catch (RemoteException e) {
                if (BDUtils.isDebugEnabled())
                    e.printStackTrace();
            }
        }

        @Override
        public void onProgress(int scanned, int toScan) {
            // Only stores the counts; no message goes out until the next onAppResult.
            scannedCount = scanned;
            toScanCount = toScan;
        }

        @Override
        public void onScanComplete(ArrayList<ScanResult> resultsList) {
            Message msg = Message.obtain(null, MSG_RESULTS_LIST, 0, 0);
            Bundle payload = new Bundle();
            payload.putInt("request_id", requestId);
            // The results list is not put in the bundle; it is saved through ScanUtils under this
            // request id, and the message carries only the id.
            ScanUtils.saveScanResults(context,requestId,resultsList);

            msg.setData(payload);

            try {
                if (replyTo != null)
                    replyTo.send(msg);
            } catch (RemoteException e) {
                if (BDUtils.isDebugEnabled())
                    e.printStackTrace();
            }
        }

        @Override
        public void onResult(ScanResult result) {
            // Unflagged results are dropped without a message, and flagged ones are sent as a
            // serialized ScanResult.
            if (!result.flagged) {
                return;
            }

            Message msg = Message.obtain(null, MSG_RESULT, 0, 0);
            Bundle payload = new Bundle();
            payload.putInt("request_id", requestId);
            payload.putSerializable("result", result);

            msg.setData(payload);

            try {
                if (replyTo != null)
                    replyTo.send(msg);
            } catch (RemoteException e) {
                if (BDUtils.isDebugEnabled())
                    e.printStackTrace();
            }
        }

    }

    public interface ScanCallback extends ScannerCallback {
        public void onFinished();
        public void onResult(ScanResult scanResult);
    }


    private class RequestHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {

            Bundle bundle = msg.getData();
            // Every incoming message is parsed as a ScanRequest, whatever its type.
            ScanRequest request = new ScanRequest(bundle);

            switch (msg.what) {
                case MSG_START_SCAN:
                    // Replies go to the Messenger attached to this start message.
                    MessengerCallback callback = new MessengerCallback(BDScanService.this, request.requestId, msg.replyTo);
                    PackageScanTask task = new PackageScanTask(BDScanService.this, request, callback);
                    task.executeOnExecutor(scanExecutor);
                    scansById.put(request.requestId, task);
                    break;
                case MSG_STOP_SCAN:
                    task = scansById.get(request.requestId);
                    if (task != null) {
                        task.cancel(true);
                    }
                    // The entry is removed whether or not a task was found.
                    scansById.remove(request.requestId);
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

}
