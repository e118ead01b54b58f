/*
 * Ties one request to one binding of the scan service: on connect it sends the request's bundle
 * with the manager's messenger as reply address and registers itself with the manager, and on
 * disconnect it clears the messenger and unregisters. cancel asks the service to drop the request
 * by id over the same messenger.
 */
package com.lantavia.scanner;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import androidx.annotation.NonNull;

import com.bd.android.shared.BDUtils;
import com.lantavia.scanner.server.ServerMessage;

public class ScanServiceConnection<P extends ServerMessage> implements ServiceConnection {
    public P request;
    public ScannerCallback callback;
    ScanConnectionManager manager;
    Messenger messenger;
    /**
     * True between onServiceConnected and onServiceDisconnected.
     */
    boolean bound;

    public ScanServiceConnection(@NonNull ScanConnectionManager manager, @NonNull P request, ScannerCallback callback) {
        this.manager = manager;
        this.request = request;
        this.callback = callback;
    }

    /**
     * Needs messenger, which onServiceConnected sets and onServiceDisconnected clears; a failed
     * send is only printed.
     */
    public void cancel() {
        // message code 2: cancel request
        Message msg = Message.obtain(null, 2, 0, 0);
        Bundle data = new Bundle();
        data.putInt("request_id", this.request.requestId);
        msg.setData(data);
        try {
            messenger.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        messenger = new Messenger(service);
        bound = true;
        // message code 1: new request
        Message msg = Message.obtain(null, 1, 0, 0);
        // replyTo routes the service's answers for this request to the manager's messenger.
        msg.replyTo = manager.getMessenger();
        msg.setData(request.toBundle());
        try {
            messenger.send(msg);
        } catch (RemoteException e) {
            if (BDUtils.isDebugEnabled()) {
                e.printStackTrace();
            }
        }
        // The connection is registered even when the send failed.
        manager.addConnection(ScanServiceConnection.this);
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
        bound = false;
        messenger = null;
        BDUtils.notifyMessage(Scanner.getInstance().getListener(), String.format("Service disconnected for %d", this.request.requestId));
        manager.removeConnection(ScanServiceConnection.this);
    }
}
