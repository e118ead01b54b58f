/*
 * Sends file uploads through one lazily created Retrofit client whose interceptor adds client id,
 * UUID, user-agent and optional benchmark headers to every request. upload runs a blocking call
 * inside a bounded retry loop. uploadSingle and uploadWithFallback instead enqueue asynchronous
 * calls, and their RetrofitCallback either retries one server or walks a list of servers in order.
 * Both paths turn HTTP results into BdCloudCommResponse through parseResponse and thrown errors
 * into negative CloudStatusCodes through mapError, with error bodies shaped by errorJson. The
 * static retryCount is written by both paths before it is read.
 */
package com.bd.android.shared.cloudcom;

import android.util.Log;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLHandshakeException;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

import com.bd.android.shared.BDUtils;

/*
 * Uploads files through Retrofit. The base URL is a placeholder; every request passes its own URL.
 */
class CloudApiClient {
    private static final String TAG = "f";

    /**
     * Retrofit proxy built once in the constructor; buildCall creates every call from it.
     */
    private CloudApi api = null;
    /**
     * Shared client, created by getInstance on first use.
     */
    private static CloudApiClient instance;
    /**
     * Incremented once per executeWithRetry run, so the log lines of one blocking upload share a
     * query number.
     */
    private static int requestCounter;
    /**
     * Retry limit, set to 3 or 0 at the start of each blocking run and before each asynchronous
     * retry decision; it is static, so all callers share it.
     */
    private static int retryCount;

    /**
     * Sets 30-second connect, read and write timeouts and installs the header interceptor before
     * the client is built, because Retrofit receives the client as built at that moment.
     */
    private CloudApiClient() {
        OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder();
        httpClientBuilder.connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS);

        httpClientBuilder.addInterceptor(new Interceptor() {
            @Override
            public okhttp3.Response intercept(Interceptor.Chain chain) throws IOException {
                Request originalRequest = chain.request();
                // Settings are read on every request, so the headers carry CloudCommPrefs values
                // as they are at send time, not at construction.
                CloudCommPrefs ccp = CloudCommPrefs.getInstance();

                Request.Builder requestBuilder = originalRequest.newBuilder();
                requestBuilder.addHeader("X-Nimbus-ClientId", ccp.getClientId());
                requestBuilder.addHeader("X-Nimbus-UUID", ccp.getClientUuid());
                String userAgent = UrlUtils.userAgent(ccp.getContext());
                // userAgent returns null when CloudCommPrefs holds no context; in that case no
                // User-Agent header is added here.
                if (userAgent != null) {
                    requestBuilder.addHeader("User-Agent", userAgent);
                }

                // Adds x-benchmark only when debug is enabled and only if the caller has not set
                // it, so an explicit value is never duplicated.
                if (BDUtils.isDebugEnabled() && originalRequest.header("x-benchmark") == null) {
                    requestBuilder.addHeader("x-benchmark", "true");
                }

                requestBuilder.method(originalRequest.method(), originalRequest.body());

                return chain.proceed(requestBuilder.build());
            }
        });

        // Real requests never use this base URL because CloudApi takes the full URL through @Url,
        // but Retrofit still needs a valid base ending in a slash, which appendSlash ensures.
        api = new Retrofit.Builder()
                .baseUrl(UrlUtils.appendSlash("http://www.this.is.fake.base.url/"))
                .client(httpClientBuilder.build())
                .build()
                .create(CloudApi.class);

        if (BDUtils.isDebugEnabled()) {
            HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
            loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.HEADERS);
            httpClientBuilder.addInterceptor(loggingInterceptor);
        }
    }

    /**
     * Creates the client on the first call and returns that same object afterwards.
     */
    public static CloudApiClient getInstance() {
        if (instance == null) {
            instance = new CloudApiClient();
        }
        return instance;
    }

    /**
     * Blocking upload: builds the call and runs it with up to three attempts when isOnline is
     * true, or one attempt otherwise.
     */
    BdCloudCommResponse upload(String uploadUrl, File file, String contentType, boolean isOnline) {
        return executeWithRetry(buildCall(uploadUrl, file, contentType), isOnline);
    }

    /**
     * Runs the call on the current thread until it succeeds or the attempt count reaches
     * retryCount. With isOnline true, retryCount is 3, so attempts 1, 2 and 3 run and the last
     * result is returned. With false, the do-while still makes exactly one attempt. A 2xx response
     * returns at once, while a non-2xx response or a thrown error is kept in res.
     */
    private BdCloudCommResponse executeWithRetry(Call<ResponseBody> call, boolean isOnline) {
        int query = requestCounter++;
        BdCloudCommResponse res = null;
        retryCount = isOnline ? 3 : 0;

        int attempt = 0;

        do {
            CloudCommLogger.logToFile(Log.DEBUG, TAG, "attempt #" + (++attempt) + " for query(" + query + ")");
            
            try {
                Response<ResponseBody> response = call.execute();
                res = parseResponse(response);
                if (response.isSuccessful()) {
                    return res;
                }
            } catch (Exception e) {
                // Exceptions become negative status codes with a JSON error body, so res is never
                // null once an attempt has run.
                res = mapError(e);
            }

            // A Retrofit Call can be executed only once, so a later attempt needs a cloned copy;
            // here the clone depends on the result carrying an error object.
            if (res.getErrorObject() != null) {
                call = call.clone();
            }
        } while (retryCount > attempt);

        return res;
    }

    /**
     * Wraps one URL in a list, so the request takes the single-server retry path of
     * RetrofitCallback.
     */
    void uploadSingle(String uploadUrl, File file, String contentType, CloudCommunicator.ResponseCallback callback, boolean isOnline) {
        List<String> servers = new ArrayList<>();
        servers.add(uploadUrl);
        uploadWithFallback(servers, file, contentType, callback, isOnline);
    }

    /**
     * Asynchronous upload that starts at servers.get(0); an empty list throws
     * IndexOutOfBoundsException there. Without a callback nothing is sent. retryOnError only
     * matters when the list holds one server.
     */
    void uploadWithFallback(List<String> servers, File file, String contentType, CloudCommunicator.ResponseCallback callback, boolean retryOnError) {
        if (callback != null) {
            enqueue(buildCall(servers.get(0), file, contentType), servers, 0, file, contentType, callback, retryOnError);
        }
    }

    /**
     * Hands the call to OkHttp's dispatcher. The callback carries the server list and the current
     * index, so it can rebuild the request for the next server.
     */
    private void enqueue(Call<ResponseBody> call, List<String> servers, int currentServer,
                         File file, String contentType, CloudCommunicator.ResponseCallback callback, boolean retryOnFailure) {
        call.enqueue(new RetrofitCallback(servers, currentServer, file, contentType, callback, retryOnFailure));
    }

    /**
     * Creates a new Call each time. The fallback path needs this, because a call for a different
     * URL cannot be cloned from the old one.
     */
    private Call<ResponseBody> buildCall(String url, File file, String contentType) {
        // A null contentType falls back to application/octet-stream.
        if (contentType == null) {
            contentType = "application/octet-stream";
        }

        // The body reads the file when it is written, so each new or cloned call sends the file
        // again.
        RequestBody rBody = RequestBody.create(MediaType.parse(contentType), file);

        return api.uploadFile(
                url,
                rBody
        );
    }

    /**
     * Checks the most specific types first. UnknownHostException, SocketTimeoutException,
     * ConnectTimeoutException and SSLHandshakeException are all IOExceptions, so moving the
     * IOException branch up would hide their codes. Runtime exceptions, InvalidParameterException
     * included, map to ERROR_INVALID_PARAMETER, and any other Throwable falls through to ERROR_IO.
     */
    private BdCloudCommResponse mapError(Throwable t) {
        if (t instanceof UnknownHostException) {
            return new BdCloudCommResponse(CloudStatusCodes.ERROR_UNKNOWN_HOST, errorJson(t));
        } else if (t instanceof SocketTimeoutException) {
            return new BdCloudCommResponse(CloudStatusCodes.ERROR_SOCKET_TIMEOUT, errorJson(t));
        } else if (t instanceof ConnectTimeoutException) {
            return new BdCloudCommResponse(CloudStatusCodes.ERROR_CONNECT_TIMEOUT, errorJson(t));
        } else if (t instanceof SSLHandshakeException) {
            return new BdCloudCommResponse(CloudStatusCodes.ERROR_SSL_HANDSHAKE, errorJson(t));
        } else if (t instanceof IOException) {
            return new BdCloudCommResponse(CloudStatusCodes.ERROR_IO, errorJson(t));
        } else if (t instanceof InvalidParameterException) {
            return new BdCloudCommResponse(CloudStatusCodes.ERROR_INVALID_PARAMETER, errorJson(t));
        } else if (t instanceof RuntimeException) {
            return new BdCloudCommResponse(CloudStatusCodes.ERROR_INVALID_PARAMETER, errorJson(t));
        } 
        
        return new BdCloudCommResponse(CloudStatusCodes.ERROR_IO, errorJson(t));
    }

    /**
     * Keeps the HTTP status code and reads either the success body or the error body as a string;
     * a body can be consumed only once, so this runs once per response. An IOException while
     * reading gives ERROR_JSON with the exception text wrapped as JSON.
     */
    private BdCloudCommResponse parseResponse(Response<ResponseBody> response) {
        BdCloudCommResponse bdResponse;
        try {
            if (response.isSuccessful()) {
                bdResponse = new BdCloudCommResponse(response.code(), response.body().string());
            } else {
                bdResponse = new BdCloudCommResponse(response.code(), response.errorBody().string());
            }
        } catch (IOException e) {
            bdResponse = new BdCloudCommResponse(CloudStatusCodes.ERROR_JSON, errorJson(e));
        }
        return bdResponse;
    }

    /**
     * Builds {"error":{"message":...}} from the throwable's toString, or from "UNKNOWN ERROR" when
     * it is null. If a put fails, the partly built object is returned, for example {}.
     */
    private String errorJson(Throwable t) {
        JSONObject json = new JSONObject();
        JSONObject error = new JSONObject();
        String msg = t == null ? "UNKNOWN ERROR" : t.toString();
        try {
            error.put("message", msg);
            json.put("error", error);
        } catch (JSONException je) {
            BDUtils.logError(TAG, "JSONException: " + Log.getStackTraceString(je));
        }
        return json.toString();
    }

    /**
     * Callback for one asynchronous request. With a single server it re-enqueues clones of the
     * same call. With several servers it moves to the next one, creating a fresh callback each
     * time, and reports the last server's outcome.
     */
    private class RetrofitCallback implements Callback<ResponseBody> {
        private CloudCommunicator.ResponseCallback callback;
        /**
         * Counts retries for this callback instance; the single-server path reuses the instance
         * for each clone, so the count carries across re-enqueues.
         */
        int attempts = 0;
        private boolean retryEnabled;
        /**
         * Index into servers of the request this callback is watching.
         */
        private int serverIndex;
        private List<String> servers;
        private File file;
        /**
         * service holds the content type passed in by enqueue; it is handed back to buildCall when
         * switching servers.
         */
        private String service;

        RetrofitCallback(List<String> servers, int serverIndex, File file, String service,
                         CloudCommunicator.ResponseCallback callback, boolean retryOnError) {
            this.callback = callback;
            this.retryEnabled = retryOnError;
            this.serverIndex = serverIndex;
            this.servers = servers;
            this.file = file;
            this.service = service;
        }

        @Override
        public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
            // Single-server trace with retry on: failures seen at attempts 0, 1 and 2 each enqueue
            // a clone, and the fourth failure sees attempts 3 and delivers mapError of that error,
            // so up to four requests go out. With retry off, the first failure is delivered.
            if (servers.size() == 1) {
                retryCount = retryEnabled ? 3 : 0;
                if (attempts < retryCount) {
                    call.clone().enqueue(this);
                } else {
                    BdCloudCommResponse res = mapError(t);
                    callback.onResponse(res);
                }
                attempts++;
            } else {
                // Several servers get no per-server retry: each failure moves to the next URL. For
                // example, with three servers, a failure on the third delivers that error.
                serverIndex++;
                if (serverIndex < servers.size()) {
                    BDUtils.logDebug("DISPATCH"," RetrofitCallback, Dispatch server, trying - " + servers.get(serverIndex));
                    
                    // Built rather than cloned, because the URL changes.
                    Call<ResponseBody> clonedCall = buildCall(servers.get(serverIndex), file, service);
                    clonedCall.enqueue(new RetrofitCallback(servers, serverIndex, file, service, callback, retryEnabled));
                } else {
                    BdCloudCommResponse res = mapError(t);
                    callback.onResponse(res);
                }
            }
        }

        @Override
        public void onResponse(@NonNull Call<ResponseBody> call, Response<ResponseBody> response) {
            // Only 2xx ends the process at once. Other HTTP codes follow the same retry and
            // fallback rules as transport failures, and when those run out the last error body is
            // parsed and delivered.
            if (response.isSuccessful()) {
                callback.onResponse(parseResponse(response));
            } else {

                if (servers.size() == 1) {
                    retryCount = retryEnabled ? 3 : 0;
                    if (attempts < retryCount) {
                        call.clone().enqueue(this);
                    } else {
                        callback.onResponse(parseResponse(response));
                    }
                    attempts++;
                } else {
                    serverIndex++;
                    if (serverIndex < servers.size()) {
                        BDUtils.logDebug("DISPATCH"," RetrofitCallback, Dispatch server, trying - " + servers.get(serverIndex));

                        Call<ResponseBody> clonedCall = buildCall(servers.get(serverIndex), file, service);
                        clonedCall.enqueue(new RetrofitCallback(servers, serverIndex, file, service, callback, retryEnabled));
                    } else {
                        callback.onResponse(parseResponse(response));
                    }
                }
            }
        }
    }

}
