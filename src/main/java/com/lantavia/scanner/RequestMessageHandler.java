/*
 * Handles two scan-service messages, legacy scan and revert scan. It unpacks each message's Bundle
 * and passes the values to the FalxScanner kept in the inherited queue field; every other message
 * goes to ScanMessageHandler.
 */
package com.lantavia.scanner;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;

import com.bd.android.shared.BDUtils;
import com.lantavia.scanner.server.BDFalxService;

import java.util.ArrayList;

class RequestMessageHandler extends ScanMessageHandler {
    RequestMessageHandler(Context context, FalxScanner target) {
        super(context, target);
    }

    @Override
    public void handleMessage(Message message) {
        Bundle bundle = message.getData();
        // request_id and scan_type are read for every message, and Bundle.getInt gives 0 when a
        // key is absent.
        int id = bundle.getInt("request_id");
        int payloadId = bundle.getInt("scan_type");
        switch (message.what) {
            case BDFalxService.MSG_LEGACY_SCAN: {
                BDUtils.notifyMessage(Scanner.isInitialized() ? Scanner.getInstance().getListener() : null,
                        String.format("Scan legacy message for req_id %d", id));
                // The package list under target is handed on as read, and is null if the sender
                // left it out.
                ArrayList<String> scanPackages = bundle.getStringArrayList("target");
                ((FalxScanner) queue).runLegacyScan(scanPackages, id);
            }
            break;
            case BDFalxService.MSG_REVERT_SCAN: {
                // A revert message carries a serialized Throwable, an MD5 string under
                // last_file_md5, a target list and a PID. All of them are forwarded together with
                // the request id and scan type.
                Throwable throwable = (Throwable) bundle.getSerializable("exception");
                String packageRevert = bundle.getString("last_file_md5");
                ArrayList<String> uninstalled = bundle.getStringArrayList("target");
                int pid = bundle.getInt("PID");
                BDUtils.notifyMessage(Scanner.isInitialized() ? Scanner.getInstance().getListener() : null,
                        String.format("Scan revert message for req_id %d", id));
                ((FalxScanner) queue).revertScanner(throwable, packageRevert, uninstalled, pid, id, payloadId);
            }
            break;
            default:
                // Unknown what codes fall through to the base handler.
                super.handleMessage(message);
        }
    }
}
