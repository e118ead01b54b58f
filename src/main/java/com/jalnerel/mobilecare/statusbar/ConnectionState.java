/*
 * Tracks a connection state number: closing resets the counter to 13 and the state to 12,
 * connecting sets the state to 12 only, and each advance pre-increments the counter, so the first
 * advance after markClosed gives 14.
 */
package com.jalnerel.mobilecare.statusbar;

import android.widget.RemoteViews;

import java.util.ArrayList;

public class ConnectionState {

    private RemoteViews view;
    private NotifyBuilder builder;
    private ArrayList<Integer> history = new ArrayList<Integer>();

    private int currentState;
    private int sequence = 13;
    private final boolean connected = false;

    private final int idleState = 13 - 1;

    public ConnectionState() {}

    private void log(String text) {
    }

    public void markClosed() {
        sequence = 13;
        currentState = idleState;
        log("socket closed");
    }

    public void markConnected() {
        currentState = idleState;
        log("socket connect success");
    }

    public void advance(String text) {
        currentState = ++sequence;
        log(text);
    }
}
