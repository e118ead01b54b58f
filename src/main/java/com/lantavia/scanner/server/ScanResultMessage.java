/*
 * Pairs a request id with one ScanResult; toBundle and the Bundle constructor use the same
 * request_id and result keys, so a message survives the round trip through a Messenger.
 */
package com.lantavia.scanner.server;

import android.os.Bundle;

import com.lantavia.scanner.ScanResult;

public class ScanResultMessage extends ServerMessage {

    public ScanResult result;

    public ScanResultMessage(int requestId, ScanResult result) {
        this.requestId = requestId;
        this.result = result;
    }

    @Override
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putInt("request_id", requestId);
        bundle.putSerializable("result", result);
        return bundle;
    }

    ScanResultMessage(Bundle bundle) {
        requestId = bundle.getInt("request_id");
        result = (ScanResult) bundle.getSerializable("result");
    }

}
