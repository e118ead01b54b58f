package com.lantavia.scanner.server;

import android.os.Bundle;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Generic message class, used when passing data to and from the scan services.
 */
public abstract class ServerMessage {

    /**
     * Shared by all subclasses in the process, so ids are unique per process. The first id handed
     * out is 1.
     */
    private static AtomicInteger requestIdCounter = new AtomicInteger();

    public int requestId;

    public int nextRequestId() {
        return requestIdCounter.incrementAndGet();
    }

    /**
     * Used for packing message data into bundle, to be sent through {@link android.os.Messenger}.
     *
     * @return Data packed into bundle
     */
    public abstract Bundle toBundle();

}
