/*
 * Stand-in for Google Play services' GoogleApiClient (play-services-base): a client whose
 * connection state is kept here; no Play services process backs it.
 */
package com.google.android.gms.common.api;

public class GoogleApiClient {
    private boolean connected;

    public void connect() {
        connected = true;
    }

    public void disconnect() {
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isConnecting() {
        return false;
    }
}
