/*
 * Bound service that holds a BDAVSDK engine for its lifetime and talks to its client only through
 * Messenger messages. FalxHandler turns MSG_START_SCAN into a FalxScanTask kept by request id,
 * MSG_STOP_SCAN into a cancel, and MSG_LEGACY_SCAN_RESPONSE into a result handed to the waiting
 * task. Tasks report through FalxScanCallback, which inherits the parent service's reporting
 * messages and adds MSG_LEGACY_SCAN and MSG_REVERT_SCAN, all sent to the client whose start
 * message arrived last. setLogger must be called before the service is created for the engine to
 * receive that logger.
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
import android.util.Log;

import androidx.annotation.NonNull;

import cloud.CloudListener;

import com.bd.android.shared.BDUtils;
import com.lantavia.antimalware.falx.BDAVException;
import com.lantavia.antimalware.falx.BDAVSDK;
import com.lantavia.scanner.ScanAsyncTask;
import com.lantavia.scanner.ScanResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BDFalxService extends Service {

    public static final int MSG_REVERT_SCAN = 1003;
    public static final int MSG_LEGACY_SCAN = 1004;
    public static final int MSG_LEGACY_SCAN_RESPONSE = 1005;
    /**
     * Static, so every instance shares this cached pool, which adds threads as tasks need them.
     */
    private static ExecutorService scanExecutor = Executors.newCachedThreadPool();
    private static CloudListener mLogger;
    /**
     * Overwritten by each MSG_START_SCAN, so callbacks built afterwards reply to the most recent
     * starting client.
     */
    Messenger replyTo;
    /**
     * The handler is created while the service is being built, so messages are handled one at a
     * time on the main thread.
     */
    Messenger incomingMessenger = new Messenger(new FalxHandler());
    private BDAVSDK sdk;
    /**
     * Maps request id to task; stop and legacy-response messages look tasks up here.
     */
    private ConcurrentHashMap<Integer, FalxScanTask> scansById = new ConcurrentHashMap<>();

    public static CloudListener getLogger() {
        return mLogger;
    }

    /**
     * Hands the given scan result to the corresponding scanning task.
     */
    private void deliverLegacyResponse(int requestId, @NonNull ScanResult result) {
        // Responses for ids with no registered task are dropped.
        FalxScanTask task = scansById.get(requestId);
        if (task != null) {
            task.enqueueLegacyResult(result);
        }
    }

    public static class FalxScanCallback extends BDScanService.MessengerCallback implements BDFalxService.FalxCallback {

        FalxScanCallback(Context context, int requestId, Messenger replyTo) {
            super(context, requestId, replyTo);
        }

        @Override
        public void legacyScan(ArrayList<String> targets) {
            // The handler expects the answer as MSG_LEGACY_SCAN_RESPONSE carrying this same
            // request id, which deliverLegacyResponse routes back to the task.
            Message msg = Message.obtain(null, BDFalxService.MSG_LEGACY_SCAN, 0, 0);
            Bundle payload = new Bundle();
            payload.putInt("request_id", requestId);
            payload.putStringArrayList("target", targets);
            msg.setData(payload);

            try {
                replyTo.send(msg);
            } catch (RemoteException ex) {
                BDUtils.logError("ScannerFalx", "legacyScan: RemoteException" + Log.getStackTraceString(ex));
            }
        }

        @Override
        public void revertScanner(Throwable ex, String lastFileMd5, ArrayList<String> targets,
                                  int scanType) {
            // Packs the failure, the last file hash, the targets and the scan type, and adds this
            // process's id under PID.
            Message msg = Message.obtain(null, BDFalxService.MSG_REVERT_SCAN, 0, 0);
            Bundle payload = new Bundle();
            payload.putInt("request_id", requestId);
            payload.putSerializable("exception", ex);
            payload.putString("last_file_md5", lastFileMd5);
            payload.putStringArrayList("target", targets);
            payload.putInt("scan_type", scanType);
            payload.putInt("PID", android.os.Process.myPid());
            msg.setData(payload);

            try {
                replyTo.send(msg);
            } catch (RemoteException ex1) {
                BDUtils.logError("ScannerFalx", "revertScanner: RemoteException" + Log.getStackTraceString(ex1));
            }
        }

    }

    public interface FalxCallback extends BDScanService.ScanCallback {
        void revertScanner(Throwable ex, String lastFileMd5, ArrayList<String> targets, int scanType);

        void legacyScan(ArrayList<String> targets);
    }

    public static void setLogger(CloudListener logger) {
        mLogger = logger;
    }

    private void startScan(ScanRequest request) {

        // The callback captures replyTo now, so the handler must set that field before calling
        // this method.
        FalxScanCallback callback = new FalxScanCallback(this, request.requestId, replyTo);
        ScanAsyncTask<String, Object, HashMap<String, ScanResult>> task = new FalxScanTask(this, request, callback);

        // Modes 1 and 2 pass only the first target, so targets must not be empty; modes 3 to 5
        // pass none; mode 6 passes the whole list as varargs, so [a, b] becomes two arguments.
        switch (request.scanMode) {
            // single target
            case 1:
            case 2:
                task.executeOnExecutor(scanExecutor, request.targets.get(0));
                break;

            // no explicit target
            case 3:
            case 4:
            case 5:
                task.executeOnExecutor(scanExecutor);
                break;

            // explicit list of targets
            case 6:
                task.executeOnExecutor(scanExecutor, request.targets.toArray(new String[request.targets.size()]));
                break;
        }

        // The cast holds because the task was built as a FalxScanTask above.
        scansById.put(request.requestId, (FalxScanTask) task);
    }


    private void stopScan(int requestId) {
        FalxScanTask task = scansById.get(requestId);
        // Unknown ids are ignored.
        if (task != null) {
            task.cancel(true);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {

        BDUtils.logDebug("ScannerFalx", "onBind done");
        return incomingMessenger.getBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The engine receives the logger that is set at this moment.
        sdk = new BDAVSDK(this, mLogger);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (sdk != null) {
            try {
                sdk.destroy();
            } catch (BDAVException e) {
            }
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning false means onRebind is not called when clients bind again.
        return false;
    }

    class FalxHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {

            Bundle bundle = msg.getData();

            switch (msg.what) {
                case BDScanService.MSG_START_SCAN:
                    // Stored before startScan, which builds its callback from this field.
                    replyTo = msg.replyTo;
                    ScanRequest request = new ScanRequest(bundle);
                    BDUtils.notifyMessage(BDFalxService.mLogger,
                            String.format(Locale.ENGLISH, "BDFalxService MSG_START_SCAN for %d", request.requestId));
                    startScan(request);
                    break;

                case BDScanService.MSG_STOP_SCAN:
                    // Only the request id from the parsed bundle is used for stopping.
                    request = new ScanRequest(bundle);
                    BDUtils.notifyMessage(BDFalxService.mLogger,
                            String.format(Locale.ENGLISH, "BDFalxService MSG_STOP_SCAN for %d", request.requestId));
                    stopScan(request.requestId);
                    break;

                case MSG_LEGACY_SCAN_RESPONSE:
                    // Rebuilds the request id and the serialized ScanResult from the bundle before
                    // routing them.
                    ScanResultMessage resultMessage = new ScanResultMessage(bundle);
                    BDUtils.notifyMessage(BDFalxService.mLogger,
                            String.format(Locale.ENGLISH, "BDFalxService MSG_LEGACY_SCAN_RESPONSE for %d", resultMessage.requestId));
                    deliverLegacyResponse(resultMessage.requestId, resultMessage.result);
                    break;

                default:
                    super.handleMessage(msg);
            }
        }
    }

}
