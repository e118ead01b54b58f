/*
 * A Volley response whose body stays an open stream rather than a byte array, so the consumer
 * reads it incrementally.
 */
package com.jalnerel.mobilecare.framework.net.file;

import com.android.volley.NetworkResponse;

import java.io.InputStream;
import java.util.Map;

/**
 * A network response that carries its body as an open stream.
 */
public class StreamNetworkResponse extends NetworkResponse {
    public InputStream stream;

    public int contentLength;

    public StreamNetworkResponse(int statusCode, Map<String, String> headers,
                                 boolean notModified, long networkTimeMs, InputStream stream, int contentLength) {
        // The data is null, so the body can only be reached through stream, which the consumer
        // must read and close.
        super(statusCode, null, headers, notModified, networkTimeMs);

        this.stream = stream;
        this.contentLength = contentLength;
    }

}
