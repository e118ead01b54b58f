/*
 * Sends one POST body to each configured server in turn until one answers HTTP 200, and returns
 * that reply or the last failure as a BdCloudCommResponse. query assigns a request number and
 * walks the server list. postWithRetries first asks the CircuitBreaker whether the service and
 * method are alive, and may return its stored reply without any network traffic. Otherwise it
 * opens an HTTPS connection, sends identity headers taken from CloudCommPrefs, and reads either
 * the body or a capped error text. Each outcome is reported back to the CircuitBreaker by service
 * and method name. setServers must run before query, because the server list starts null.
 */
package com.bd.android.shared.cloudcom;

import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;

import com.bd.android.shared.BDUtils;
import com.bd.android.shared.cloudguardian.CircuitBreaker;
import com.bd.android.shared.cloudguardian.IsServiceAliveResponse;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;

import kotlin.Pair;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends HTTP post queries to cloudcom and returns the server responses.
 *
 */
class CloudCommClient {

    private static final String TAG = "e";
    private static final int BUFFER_SIZE = 4096;
    private static final int MAX_ERROR_BYTES = 1024;
    /**
     * Shared by all instances; query takes its next value as an id that ties together the log
     * lines of one request.
     */
    private static int requestCounter = 0;

    /**
     * These are retry counts, not attempt counts: MAX_RETRIES gives four attempts and NO_RETRIES
     * gives one.
     */
    static final int NO_RETRIES = 0;
    static final int MAX_RETRIES = 3;

    private CopyOnWriteArrayList<String> servers;
    private int timeoutMs = 30000;
    private String clientId;
    private String clientUuid;

    /**
     * If true, block and keep retrying the connection a fixed number of times.
     * If false, do only one attempt.
     */
    private boolean retryEnabled = false;

    /**
     * CloudCommPrefs.init must have run first, because getInstance returns null until then. The
     * ids are read once here, so a later setClientId does not change the headers this client
     * sends.
     */
    CloudCommClient() {
        clientId = CloudCommPrefs.getInstance().getClientId();
        clientUuid = CloudCommPrefs.getInstance().getClientUuid();
    }

    /**
     * Posts the data to the given server, retrying when retries are enabled.
     */
    private BdCloudCommResponse postWithRetries(int requestId, String url, @Nullable String serviceName,
                                                String data, String contentType) {

        // The method name keys the circuit-breaker records, so the check below and the recorded
        // outcome both use this same value.
        String methodName = extractMethodName(data);

        if (serviceName != null) {
            // When the breaker reports the service as down and holds both a stored status and a
            // stored body, that pair is returned as the reply. If either part is missing, the
            // request still goes out.
            IsServiceAliveResponse response = CircuitBreaker.sharedInstance().evaluate(serviceName, methodName);
            if (!response.isAlive()) {
                Pair cachedResponse = response.getResponse();
                if (cachedResponse != null && cachedResponse.getSecond() != null && cachedResponse.getFirst() != null) {
                    CloudCommLogger.logToFile(Log.DEBUG, TAG, "answer for (" + requestId + "); --blocked by cloud guardian with last response-- :" +  (String) cachedResponse.getSecond());
                    return new BdCloudCommResponse((Integer) cachedResponse.getFirst(), (String) cachedResponse.getSecond());
                }
            }
        }

        url = UrlUtils.joinUrl(url, serviceName);

        BdCloudCommResponse result;
        CloudCommLogger.logToFile(Log.DEBUG, TAG, "making POST request (" + requestId + ") to: " + url + " \n with payload: " + data);

        // query the server at most "MAX_RETRIES + 1" times.
        // if something goes wrong (exception, 4xx response code, 5xx response code),
        // return as partial result what was managed to get back from the server.

        String errorMsg = "";
        // Stays -1 when no status line was ever read and is set to -102 on a host-resolution
        // failure. Its final value becomes the status of the failure reply.
        int httpErr = -1;

        // The counter is decremented at the top of each pass, so every continue still counts as an
        // attempt. With retries on, the loop makes four passes, logged as attempts 1 to 4. With
        // retries off, the single attempt is logged as #1.
        for (int retry = retryEnabled ? MAX_RETRIES : NO_RETRIES; retry >= 0; ) {
            retry--;

            CloudCommLogger.logToFile(Log.DEBUG, TAG, "attempt #" + ((retryEnabled ? MAX_RETRIES : NO_RETRIES) - retry) + " for query(" + requestId + ")");
            // A null connection means a malformed URL or a failed open; httpErr keeps whatever
            // value an earlier attempt left.
            HttpsURLConnection connection = openConnection(url);
            if (null == connection) {
                errorMsg = "UNKNOWN error while getting HTTP url connection";
                continue;
            }

            connection.setDoOutput(true);
            connection.setDoInput(true);

            // Identity headers are sent only when known; clientUuid is normally present because
            // getClientUuid creates one on first use.
            if (clientId != null)
                connection.setRequestProperty("X-Nimbus-ClientId", clientId);

            if (clientUuid != null)
                connection.setRequestProperty("X-Nimbus-UUID", clientUuid);

            connection.setRequestProperty("Content-type", contentType);

            String ua = UrlUtils.userAgent(CloudCommPrefs.getInstance().getContext());
            if (null != ua) {
                connection.setRequestProperty("User-Agent", ua);
            }

            // The limit applies separately to connecting and to each read, so one attempt can take
            // longer than timeoutMs in total.
            connection.setConnectTimeout(timeoutMs);
            connection.setReadTimeout(timeoutMs);

            if (BDUtils.isDebugEnabled()) {
                BDUtils.logDebug(TAG, "===========Request Headers============");

                Map<String, List<String>> headers = connection.getRequestProperties();

                for (String key : headers.keySet()) {
                    List<String> vals = headers.get(key);
                    BDUtils.logDebug(TAG, key + " : " + TextUtils.join(",", vals));
                }
                BDUtils.logDebug(TAG, "======================================");
            }

            try {
                // Getting the output stream opens the connection, so TLS and DNS failures surface
                // in this block.
                OutputStream stream = connection.getOutputStream();
                stream.write(data.getBytes());
                stream.close();
            } catch (SSLHandshakeException e) {
                CloudCommLogger.logToFile(Log.ERROR, TAG, e.toString());
                errorMsg = "ssl handshake exception";
                continue;
            } catch (UnknownHostException e) {
                CloudCommLogger.logToFile(Log.ERROR, TAG, e.toString());
                errorMsg = "unable to resolve host";
                // -102 marks a host-resolution failure. A later attempt that reads a status
                // overwrites it; if it is still set at the end, no breaker failure is recorded.
                httpErr = -102;
                continue;
            } catch (IOException e) {
                CloudCommLogger.logToFile(Log.ERROR, TAG, e.toString());
                errorMsg = "IO exception when writing to server";
                continue;
            }

            //  Get request status ...
            try {
                httpErr = connection.getResponseCode();
            } catch (IOException e) {
                BDUtils.logError(TAG, Log.getStackTraceString(e));
                errorMsg = "IO exception when getting HTTP response code";
                continue;
            }

            InputStream inputStream;
            byte[] buffer = new byte[BUFFER_SIZE];
            // Only exactly 200 is read as a body. Any other code, including other 2xx codes, takes
            // the error branch and leads to another attempt.
            if (httpErr == HttpsURLConnection.HTTP_OK) {
                try {
                    inputStream = new BufferedInputStream(connection.getInputStream());
                } catch (IOException e) {
                    BDUtils.logError(TAG, Log.getStackTraceString(e));
                    errorMsg = "IO exception when getting URL input stream";
                    continue;
                }

                // Read HTTP response ...
                ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                int bytesRead;

                try {
                    while ((bytesRead = inputStream.read(buffer, 0, BUFFER_SIZE)) != -1) {
                        byteStream.write(buffer, 0, bytesRead);
                    }

                    inputStream.close();
                    byteStream.close();
                    connection.disconnect();
                    String json = new String(byteStream.toByteArray(), "UTF-8");
                    CloudCommLogger.logToFile(Log.DEBUG, TAG, "server answer for (" + requestId + "): " + json);

                    // A 200 reply can still carry an error member in its JSON. Such a reply is
                    // recorded as a breaker failure with its parsed code, but it is returned at
                    // once without retrying.
                    result = new BdCloudCommResponse(httpErr, json);

                    if (serviceName != null) {
                        if (result.getErrorObject() != null) {
                            CircuitBreaker.sharedInstance().recordFailure(serviceName, methodName, org.joda.time.DateTime.now().getMillis(), json, result.getErrorCode(), null);
                        } else {
                            CircuitBreaker.sharedInstance().recordSuccess(serviceName, methodName, org.joda.time.DateTime.now().getMillis());
                        }
                    }

                    return result;

                } catch (IOException e) {
                    // A read failure after a 200 falls through to the next attempt.
                    errorMsg = "IO exception while reading server response";
                }
            } else {
                // Read error message ...
                try {
                    inputStream = new BufferedInputStream(connection.getErrorStream());
                    ByteArrayOutputStream byteStream = new ByteArrayOutputStream();

                    int totalRead = 0;
                    int bytesRead;
                    // The total is tested only after a read, so the kept text can exceed
                    // MAX_ERROR_BYTES by up to one buffer: 1000 bytes so far still lets a
                    // 4096-byte read through, keeping 5096.
                    while (((bytesRead = inputStream.read(buffer, 0, BUFFER_SIZE)) != -1)
                            && totalRead < MAX_ERROR_BYTES) {
                        totalRead += bytesRead;
                        byteStream.write(buffer, 0, bytesRead);
                    }
                    inputStream.close();
                    byteStream.close();
                    // If this was the last attempt, this trimmed text becomes the error value of
                    // the failure reply.
                    errorMsg = new String(byteStream.toByteArray(), "UTF-8").trim();
                } catch (IOException e) {
                    errorMsg = "error while reading http status line";

                }
            }
        }

        // Reached only when every attempt failed. The last errorMsg is wrapped as {"error": text},
        // so the error member is a string rather than an object.
        JSONObject errorJson = new JSONObject();
        try {
            errorJson.put("error", errorMsg);
        } catch (JSONException ignored) {
        }
        // Host-resolution failures stay out of the breaker's records. Every other exhausted
        // failure is recorded with httpErr, which may still be -1.
        if (serviceName != null && httpErr != -102) {
            CircuitBreaker.sharedInstance().recordFailure(serviceName, methodName, org.joda.time.DateTime.now().getMillis(), errorMsg, null, httpErr);
        }

        return new BdCloudCommResponse(httpErr, errorJson.toString());
    }

    private HttpsURLConnection openConnection(String urlStr) {
        URL url;
        try {
            url = new URL(urlStr);
        } catch (MalformedURLException e) {
            BDUtils.logError(TAG, Log.getStackTraceString(e));
            return null;
        }
        try {
            return (HttpsURLConnection) url.openConnection();
        } catch (IOException e) {
            BDUtils.logError(TAG, Log.getStackTraceString(e));
            return null;
        }
    }

    /**
     * Finds the first quoted method member made of letters, digits, hyphens or underscores. For
     * example, {"method":"get_info"} gives get_info, while a body without such a member gives an
     * empty name.
     */
    private String extractMethodName(String body) {
        if (TextUtils.isEmpty(body)) {
            return "";
        }
        Pattern p = Pattern.compile("\"method\"\\s*:\\s*\"([a-zA-Z0-9-_]*)\".*");
        Matcher m = p.matcher(body);

        if (m.find() && m.groupCount() > 0) {
            return m.group(1);
        }

        return "";
    }

    /**
     * @param serviceName the service name used to determine if the service was blocked by cloud guardian
     * @param data Data to be sent to the given URL in JSON format.
     * @return Server response.
     */
    BdCloudCommResponse query(@Nullable String serviceName, String data) {
        return query(serviceName, data, "application/json");
    }

    BdCloudCommResponse query(@Nullable String serviceName, String data, String contentType) {
        BdCloudCommResponse bdCloudCommResponse = null;
        // The id is taken once before dispatch, so every server tried for this call logs the same
        // id.
        int requestId = requestCounter++;

        BDUtils.logDebug("DISPATCH", "Request in BdCloudCommWrapper...");
        BDUtils.logDebug("DISPATCH", " Dispatched request, mServers = " + servers);
        // Servers are tried in list order, and the first 200 status stops the loop; a breaker's
        // stored 200 counts too. Otherwise the reply from the last server is returned.
        for (String server: servers)
        {
        	BDUtils.logDebug("DISPATCH", " Making request on " + server + " ...");
            bdCloudCommResponse = postWithRetries(requestId, server, serviceName, data, contentType);

            if (bdCloudCommResponse.getStatusCode() == CloudStatusCodes.HTTP_OK) {
                break;
            }
        }

        // Null only when the server list is empty, because postWithRetries returns an object on
        // every path.
        if (bdCloudCommResponse == null) {
            CloudCommunicator.notifyError(new NullPointerException("Service : " + serviceName + ", request response is null"));
        }

        return bdCloudCommResponse;
    }

    void setTimeoutMs(long timeoutMs) {
        // Narrowing keeps only the low 32 bits, so the value must fit in an int to remain the
        // intended timeout.
        this.timeoutMs = (int) timeoutMs;
    }

    /**
     * Contents are replaced in place, so the list object stays the same. A loop over it in query
     * keeps iterating its own copy-on-write snapshot.
     */
    void setServers(List<String> serversList) {
        if (this.servers == null) {
            this.servers = new CopyOnWriteArrayList<>();
        } else {
            this.servers.clear();
        }
        this.servers.addAll(serversList);
    }

    /**
     * Read when a postWithRetries loop starts, which fixes that request's attempt count.
     */
    void setRetryEnabled(boolean retryEnabled) {
        this.retryEnabled = retryEnabled;
    }
}
