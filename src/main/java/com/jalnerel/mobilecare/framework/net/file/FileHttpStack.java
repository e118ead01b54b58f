package com.jalnerel.mobilecare.framework.net.file;

import android.os.SystemClock;

import androidx.collection.ArrayMap;

import com.android.volley.Cache;
import com.android.volley.Network;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RetryPolicy;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.ByteArrayPool;
import com.android.volley.toolbox.PoolingByteArrayOutputStream;
import com.jalnerel.mobilecare.framework.util.IoUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.conn.ConnectTimeoutException;

public class FileHttpStack implements Network {

    /**
     * Responses slower than this many milliseconds are logged even when debug logging is off.
     */
    private static int slowLogThresholdMs = 3000;
    
    /**
     * 4 * 1024 = 4096 bytes, the most the default pool keeps for reuse.
     */
    private static int bufferSize = 4 * 1024;
    
    /** If Debug logging is enabled or not. */
    protected static final boolean debug = VolleyLog.DEBUG;

    /** Used to open a connection. */
    protected final ConnectionOpener connectionOpener;

    /** Pool of buffers used when reading responses. */
    protected final ByteArrayPool byteArrayPool;
    
    /**
     * Constructor.
     * @param connectionOpener Used to open a connection when a request is executed.
     */
    public FileHttpStack(ConnectionOpener connectionOpener) {
        this(connectionOpener, new ByteArrayPool(bufferSize));
    }
    
    /**
     * Constructor with a custom {@link ByteArrayPool}.
     * @param connectionOpener Used to open a connection when a request is executed.
     * @param pool Provides a buffer used during the transfer.
     */
    public FileHttpStack(ConnectionOpener connectionOpener, ByteArrayPool pool) {
        this.connectionOpener = connectionOpener;
        this.byteArrayPool = pool;
    }

    /**
     * Checks cache headers and adds If-None-Match or If-Modified-Since headers
     * <p>
     * as appropriate.
     * </p>
     */
    private void addCacheHeaders(Map<String, String> headers, Cache.Entry entry) {
        if (entry == null) {
            return;
        }

        if (entry.etag != null) {
            headers.put("If-None-Match", entry.etag);
        }

        // Only a positive value becomes an If-Modified-Since header; zero or negative adds
        // nothing.
        if (entry.lastModified > 0) {
            headers.put("If-Modified-Since", HttpDateFormatter.format(new Date(entry.lastModified)));
        }
    }
    
    /**
     * Increments retry count and allows the request to retry.  If the timeout is exhausted
     * this throws the VolleyError.
     */
    private static void logRetry(String what, Request<?> request, VolleyError error) throws VolleyError {
        RetryPolicy retryPolicy = request.getRetryPolicy();
        int oldTimeout = request.getTimeoutMs();
        try {
            // The retry policy throws once no attempts remain; rethrowing ends the loop in
            // performRequest.
            retryPolicy.retry(error);
        } catch (VolleyError e) {
            request.addMarker(String.format("%s-timeout-giveup [timeout=%s]", what, oldTimeout));
            throw e;
        }
        request.addMarker(String.format("%s-retry [timeout=%s]", what, oldTimeout));
    }
    
    /**
     * Converts a map of header lists to a single map.
     */
    protected static Map<String, String> flattenHeaders(Map<String, List<String>> map) {
        // Case-insensitive keys let lookups such as "Location" match however the server spells
        // them. Only the first value of a repeated header is kept.
        TreeMap<String, String> out = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        for (String key : map.keySet()) {
            if (key == null) {
                // Headers may contain null keys when parsing HTTP headers.
                // These is no sane value to do anything with what amounts to
                // multiple HTTP response codes.
                continue;
            }
            out.put(key, map.get(key).get(0));
        }
        return out;
    }

    /**
     * Reads the contents of an InputStream into a byte[].
     */
    private byte[] readPooledBytes(InputStream in, int size) throws IOException, ServerError {
        PoolingByteArrayOutputStream bytes =
                new PoolingByteArrayOutputStream(byteArrayPool, size);
        byte[] buffer = null;
        try {
            if (in == null) {
                throw new ServerError();
            }
            buffer = byteArrayPool.getBuf(1024);
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
            return bytes.toByteArray();
        } finally {
            // Close the InputStream and return the buffer to the pool.
            IoUtils.closeQuietly(in);
            byteArrayPool.returnBuf(buffer);
            bytes.close();
        }
    }
    
    /**
     * Logs requests that took over slowLogThresholdMs to complete, or all of them in debug mode.
     */
    private void logResponse(long requestLifetime, Request<?> request) {
        if (debug || requestLifetime > slowLogThresholdMs) {
            VolleyLog.d("HTTP response for request=<%s> [lifetime=%d], [size=%s], " + 
                "[retryCount=%s]", request,
                requestLifetime, "null", request.getRetryPolicy().getCurrentRetryCount());
        }
    }

    /**
     * Logs an HTTP error.
     * @param logPrefix Text shown in the log line
     * @param url Request URL
     * @param startTime Request start time; used to calculate elapsed time
     */
    protected void logError(String logPrefix, String url, long startTime) {
        long now = SystemClock.elapsedRealtime();
        VolleyLog.v("HTTP ERROR(%s) %d ms to fetch %s", logPrefix, (now - startTime), url);
    }
    
    @Override
    public NetworkResponse performRequest(Request<?> request) throws VolleyError {
        // Measured once before the loop, so reported times include every retried attempt.
        long requestStart = SystemClock.elapsedRealtime();
        // Only accepted timeouts repeat the loop; every other path returns or throws.
        while (true) {
            HttpURLConnection connection = null;
            // Stays an empty, non-null map when the server sends no headers.
            Map<String, String> responseHeaders = Collections.emptyMap();
            try {
                // Gather headers.
                ArrayMap<String, String> headers = new ArrayMap<String, String>();
                addCacheHeaders(headers, request.getCacheEntry());
                connection = connectionOpener.openConnection(request, headers);
                int responseCode = connection.getResponseCode();

                Map<String, List<String>> headerListMap = connection.getHeaderFields();
                if(headerListMap != null && headerListMap.size() > 0)
                    responseHeaders = flattenHeaders(connection.getHeaderFields());

                // Handle cache validation.
                if (responseCode == HttpURLConnection.HTTP_NOT_MODIFIED) {

                    Cache.Entry entry = request.getCacheEntry();
                    if (entry == null) {
                        // Without a cached entry there is no body to return, so the data is null.
                        return new NetworkResponse(HttpURLConnection.HTTP_NOT_MODIFIED, null,
                                responseHeaders, true,
                                SystemClock.elapsedRealtime() - requestStart);
                    }

                    // A HTTP 304 response does not have all header fields. We
                    // have to use the header fields from the cache entry plus
                    // the new ones from the response.
                    entry.responseHeaders.putAll(responseHeaders);
                    return new NetworkResponse(HttpURLConnection.HTTP_NOT_MODIFIED, entry.data,
                            entry.responseHeaders, true,
                            SystemClock.elapsedRealtime() - requestStart);
                } else if (responseCode == HttpURLConnection.HTTP_MOVED_PERM ||
                        responseCode == HttpURLConnection.HTTP_MOVED_TEMP) {
                    // A redirect is not followed here: the status check below rejects it and the
                    // IOException handler logs it with its Location.
                }

                // Fall back to the error stream when the input stream is unavailable.
                InputStream inputStream;
                try {
                    // HttpURLConnection throws here for error statuses such as 4xx and 5xx.
                    inputStream = connection.getInputStream();
                } catch (IOException ioe) {
                    inputStream = connection.getErrorStream();
                }

                
                logResponse(SystemClock.elapsedRealtime() - requestStart, request);
                
                // Non-2xx statuses go through the shared IOException handler below, which throws
                // NetworkError.
                if (responseCode < 200 || responseCode > 299) {
                    IoUtils.closeQuietly(inputStream);
                    throw new IOException();
                }
              
              // The stream is handed over still open; the receiver must read and close it.
              return new StreamNetworkResponse(responseCode, responseHeaders, false,
                      SystemClock.elapsedRealtime() - requestStart, inputStream, connection.getContentLength());
            } catch (SocketTimeoutException e) {
                // Both timeout types extend IOException, so these handlers must stay before the
                // IOException one. Timeouts retry instead of failing.
                logRetry("socket", request, new TimeoutError());
            } catch (ConnectTimeoutException e) {
                logRetry("connection", request, new TimeoutError());
            } catch (MalformedURLException e) {
                // An unusable URL cannot succeed on retry, so it escapes as an unchecked
                // exception.
                throw new RuntimeException("Bad URL " + request.getUrl(), e);
            } catch (IOException e) {
                if (connection == null) {
                    // No connection object means opening failed before any response existed.
                    throw new NoConnectionError(e);
                }
                
                // Stays 0 if the status cannot be read, and is then logged as an unexpected code.
                int responseCode = 0;
                try {
                    responseCode = connection.getResponseCode();
                } catch (IOException responseCodeException) {
                    responseCodeException.printStackTrace();
                }
                
                if (responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == HttpURLConnection.HTTP_MOVED_TEMP) {
                    // Permanent or Temporary Redirect
                    VolleyLog.e(
                            "Request at %s has been redirected to %s",
                            request.getUrl(),
                            connection.getHeaderField("Location"));
                } else {
                    VolleyLog.e("Unexpected response code %d for %s",
                            responseCode, request.getUrl());
                }

                // Always thrown without a response, so no status or body reaches the error
                // listener.
                connection.disconnect();
                throw new NetworkError((NetworkResponse) null);
            }
        }
    }

}
