package com.lantavia.scanner.server;

import android.os.Bundle;

import java.util.ArrayList;

/**
 * A scan request sent to the scan services: mode 1 app, 2 file, 3 quick, 4 storage, 5 full,
 * 6 batch, with the queue's scan flags and the targets (package names or paths) when the mode
 * has them.
 */
public class ScanRequest extends ServerMessage {
    public int scanMode;
    public int scanFlags;
    public ArrayList<String> targets;

    public ScanRequest(int mode, int scanFlags, ArrayList<String> targets) {
        this.requestId = nextRequestId();
        this.scanMode = mode;
        this.scanFlags = scanFlags;
        this.targets = targets;
    }

    public ScanRequest(Bundle bundle) {
        requestId = bundle.getInt("request_id");
        scanMode = bundle.getInt("scan_mode");
        scanFlags = bundle.getInt("scan_flags");
        targets = bundle.getStringArrayList("target");
    }

    @Override
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putInt("request_id", requestId);
        bundle.putInt("scan_mode", scanMode);
        bundle.putInt("scan_flags", scanFlags);
        bundle.putStringArrayList("target", targets);
        return bundle;
    }
}
