package com.lantavia.scanner;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Messenger;

import androidx.annotation.NonNull;

import com.bd.android.shared.BDUtils;
import com.lantavia.scanner.server.ServerMessage;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Class that holds 'storage' collections for the requests and connections under a request
 * id.
 *
 * @param <P> message type
 */
class ScanConnectionManager<P extends ServerMessage> {
    /**
     * collection of all the requests and service connections under each request id
     */
    private ConcurrentHashMap<ScannerCallback, ScanServiceConnection> connectionsByCallback = new ConcurrentHashMap<>();
    /**
     * Holds every added connection. Only those with a non-null callback are also indexed by
     * callback.
     */
    private ConcurrentHashMap<Integer, ScanServiceConnection> connectionsById = new ConcurrentHashMap<>();
    Context context;
    Messenger messenger;
    Class serviceClass;

    public ConcurrentHashMap<Integer, ScanServiceConnection> getConnections() {
        // Returns a copy, so changes to it do not affect the manager.
        return new ConcurrentHashMap<>(connectionsById);
    }

    public ScanConnectionManager(Context context, Handler receiver, Class serviceClass) {
        this.context = context;
        // Replies from the service reach the receiver handler through this Messenger.
        this.messenger = new Messenger(receiver);
        this.serviceClass = serviceClass;
    }

    Messenger getMessenger() {
        return messenger;
    }

    void addConnection(final ScanServiceConnection connection) {
        if (connection != null) {
            ScannerCallback callback = connection.callback;
            if (callback != null) {
                connectionsByCallback.put(callback, connection);
            }
            // Reusing a request id replaces the earlier connection.
            connectionsById.put(connection.request.requestId, connection);
        }
    }

    void removeConnection(ScanServiceConnection connection) {
        if ( connection != null) {
            ScannerCallback callback = connection.callback;
            if (callback != null) {
                connectionsByCallback.remove(callback);
            }
            BDUtils.notifyMessage(Scanner.isInitialized() ? Scanner.getInstance().getListener() : null,
                    String.format("Removing request id %d from connection map", connection.request.requestId));
            connectionsById.remove(connection.request.requestId);
        }
    }

    /**
     * Unbinds from the service and removes the connection of the request
     * @param requestId id of the request who originates the connection
     */
    void finishRequest(int requestId) {
        // Unbinds only if the id is known; removeConnection accepts the null that an unknown id
        // yields.
        ScanServiceConnection connection = getConnection(requestId);
        if (connection != null) {
            context.unbindService(connection);
        }
        BDUtils.notifyMessage(Scanner.isInitialized() ? Scanner.getInstance().getListener() : null,
                String.format("Scan finished for request id %d", requestId));
        removeConnection(connection);
    }

    ScannerCallback getCallback (int requestId) {
        // An unknown id is logged as an exception and yields null.
        if (connectionsById.get(requestId) == null) {
            BDUtils.notifyError(Scanner.isInitialized() ? Scanner.getInstance().getListener() : null,
                    new Throwable("requestId not found in connection map :"+requestId));
            return null;
        }
           return connectionsById.get(requestId).callback;
    }

    ScanServiceConnection getConnection (int requestId) {
        return connectionsById.get(requestId);
    }

    /**
     * Binds to the scan service
     * @param message message that imprints connection details
     * @param callback callback used for returning info
     */
    void connect(@NonNull P message, ScannerCallback callback) {
            // This method only binds; it adds the connection to neither map.
            ScanServiceConnection connection = new ScanServiceConnection(this, message, callback);

            Intent bindIntent = new Intent(context, serviceClass);
            // BIND_AUTO_CREATE starts the service if it is not running. The binding completes
            // asynchronously.
            context.bindService(bindIntent, connection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Disconnects from a service identified by its callback
     * @param callback callback the connection was registered with
     */
    void disconnect (ScannerCallback callback) {
        // Connections added without a callback cannot be found here, and the call does nothing.
        ScanServiceConnection connection = connectionsByCallback.get(callback);

        if ( connection != null ) {
            connection.cancel();
        }
    }
}
