/*
 * Wraps Volley so subclasses can issue text, form, JSON, multipart upload and file download
 * requests, either blocking or with callbacks. Every method builds a request, gives it a retry
 * policy with zero retries and a timeout derived from timeoutMs, and adds it to one of three
 * static queues shared by all instances. Uploads and plain requests pick their queue from the URL
 * through getQueueFor and obtainQueue, while downloads always go to the file queue from
 * getFileQueue. Sync variants pass a RequestFuture as both listeners and block on get(), surfacing
 * failures as ExecutionException; async variants hand the caller's callback to the request
 * instead.
 */
package com.jalnerel.mobilecare.framework.net.core;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.RequestFuture;
import com.jalnerel.mobilecare.MobileCare;
import com.jalnerel.mobilecare.framework.net.file.ConnectionOpener;
import com.jalnerel.mobilecare.framework.net.file.FileHttpStack;
import com.jalnerel.mobilecare.framework.net.file.MultipartFile;
import com.jalnerel.mobilecare.framework.net.request.FileDownloadRequest;
import com.jalnerel.mobilecare.framework.net.request.JsonArrayRequest;
import com.jalnerel.mobilecare.framework.net.request.JsonObjectRequest;
import com.jalnerel.mobilecare.framework.net.request.MultipartRequest;
import com.jalnerel.mobilecare.framework.net.request.PostStringRequest;
import com.jalnerel.mobilecare.framework.net.request.TextRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONObject;

import javax.net.ssl.HttpsURLConnection;

/**
 * Provides wrapper methods for Volley Net functionality. Not designed to
 * be instantiated directly.
 */
public abstract class VolleyNetBase {

    /**
     * Static, so each queue is created on first use and then shared by every subclass instance for
     * the life of the process; all three cache under the same volley folder in the app cache
     * directory.
     */
    private static RequestQueue httpsQueue;
    private static RequestQueue defaultQueue;
    private static RequestQueue fileQueue;

    /**
     * Base timeout in milliseconds, read when each request is built, so changing it affects only
     * requests created afterwards; uploads and downloads use three times this value, 60000 ms at
     * the default.
     */
    public static int timeoutMs = 20000;

    /**
     * Returns the HTTPS or default queue, creating and starting it on first call. A cacheSize
     * above -1 caps the disk cache in bytes, while -1, which getQueueFor always passes, keeps
     * DiskBasedCache's default size; once a queue exists, cacheSize is ignored.
     */
    private RequestQueue obtainQueue(int cacheSize, boolean isHttps) {
        // setup cache folder
        File cacheDir = new File(MobileCare.getInstance().getCacheDir(), "volley");
        if (isHttps) {
            try {
                // A fresh stack and network are built on every HTTPS call, but only those built
                // when httpsQueue is first created are kept by the queue.
                HurlStack stack = new HurlStack(null, HttpsURLConnection.getDefaultSSLSocketFactory());
                BasicNetwork network = new BasicNetwork(stack);
                if (httpsQueue == null) {
                    if (cacheSize > -1) {
                        httpsQueue = new RequestQueue(new DiskBasedCache(cacheDir, cacheSize), network);
                    } else {
                        httpsQueue = new RequestQueue(new DiskBasedCache(cacheDir), network);
                    }
                    httpsQueue.start();
                }
                return httpsQueue;
            } catch (Exception e) {
                // If setting up the HTTPS queue throws, control falls through and the request is
                // served by the default queue instead.
                e.printStackTrace();
            }
        }
        // Plain HurlStack with default connection settings; also reached when the HTTPS branch
        // failed.
        HurlStack stack = new HurlStack();
        BasicNetwork network = new BasicNetwork(stack);
        if (defaultQueue == null) {
            if (cacheSize > -1) {
                defaultQueue = new RequestQueue(new DiskBasedCache(cacheDir, cacheSize), network);
            } else {
                defaultQueue = new RequestQueue(new DiskBasedCache(cacheDir), network);
            }
            // A failure to start is only printed; the queue is still stored and returned.
            try {
                defaultQueue.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return defaultQueue;
    }

    /**
     * Pairs the response body with the raw Volley NetworkResponse so callers of fetchString can
     * also read the status code and headers. Being an inner class, each instance is tied to a
     * VolleyNetBase instance.
     */
    public class NetResult {
        private NetworkResponse networkResponse;
        private String body;

        public NetworkResponse getNetworkResponse() {
            return networkResponse;
        }

        public String getBody() {
            return body;
        }

        public void setNetworkResponse(NetworkResponse networkResponse) {
            this.networkResponse = networkResponse;
        }

        public void setBody(String body) {
            this.body = body;
        }
    }

    /**
     * Reusable method to abstract the generating and enqueuing of download requests
     */
    protected FileDownloadRequest enqueueDownload(boolean secure, String url, File destination, FileDownloadCallback callback) {
        // The secure flag goes to the request itself; the queue is not chosen from the URL but is
        // always the file queue, and the queued request is returned so the caller can use Volley's
        // Request API on it, such as cancel().
        FileDownloadRequest request = new FileDownloadRequest(secure, url, destination, callback);
        // Zero retries means a single attempt with a 60000 ms timeout at the default timeoutMs, so
        // the 1f backoff multiplier never applies.
        request.setRetryPolicy(new DefaultRetryPolicy(timeoutMs * 3, 0, 1f));
        getFileQueue().add(request);
        return request;
    }

    /**
     * Reusable method to abstract the generating and enqueuing of download requests
     */
    protected File downloadFileSync(boolean secure, String url, File destination, ProgressListener progressListener) throws ExecutionException, InterruptedException {
        // The future serves as both the success and the error listener, and get() blocks the
        // calling thread until Volley delivers; since these queues deliver on the main thread,
        // calling this from the main thread would never return.
        RequestFuture<File> future = RequestFuture.newFuture();
        Request<File> request = new FileDownloadRequest(secure, url, destination, future, future, progressListener);
        request.setRetryPolicy(new DefaultRetryPolicy(timeoutMs * 3, 0, 1f));
        getFileQueue().add(request);
        // A failed download surfaces here as an ExecutionException whose cause is the VolleyError.
        return future.get();
    }

    /**
     * Allows synchronous uploading of a single file. Blocking thread.
     */
    protected String uploadFileSync(String url, Map<String, String> headers, MultipartFile file) throws ExecutionException, InterruptedException {
        List<MultipartFile> files = new ArrayList<>();
        files.add(file);
        // Wraps the file in a one-element list so single and multi-file uploads share one code
        // path.
        return uploadFilesSync(url, headers, files);
    }

    /**
     * Allows synchronous uploading of multiple files. Blocking thread.
     */
    protected String uploadFilesSync(String url, Map<String, String> headers, List<MultipartFile> files) throws ExecutionException, InterruptedException {
        RequestFuture<String> future = RequestFuture.newFuture();
        Request<String> upload = new MultipartRequest(url, headers, files, future, future);
        upload.setRetryPolicy(new DefaultRetryPolicy(timeoutMs * 3, 0, 1f));
        // Unlike downloads, uploads pick the HTTPS or default queue from the URL.
        getQueueFor(url).add(upload);
        return future.get();
    }

    /**
     * Allows asynchronous uploading of a single file. Does not block thread.
     */
    protected MultipartRequest uploadFileAsync(String url, Map<String, String> headers, MultipartFile file, ResponseCallback<String> callback) {
        List<MultipartFile> files = new ArrayList<>();
        files.add(file);
        return uploadFilesAsync(url, headers, files, callback);
    }

    /**
     * Allows asynchronous uploading of multiple files. Does not block thread.
     */
    protected MultipartRequest uploadFilesAsync(String url, Map<String, String> headers, List<MultipartFile> files, ResponseCallback<String> callback) {
        MultipartRequest upload = new MultipartRequest(url, headers, files, callback);
        upload.setRetryPolicy(new DefaultRetryPolicy(timeoutMs * 3, 0, 1f));
        getQueueFor(url).add(upload);
        return upload;
    }

    /**
     * Returns the download queue, creating it with a fixed disk cache on first call. The opener
     * and stack are rebuilt on every call, but only the pair built when fileQueue is first created
     * is kept.
     */
    protected RequestQueue getFileQueue() {
        // setup cache folder
        File cacheDir = new File(MobileCare.getInstance().getCacheDir(), "volley");
        com.jalnerel.mobilecare.framework.net.file.ConnectionOpener opener = null;
        try {
            // If constructing the opener throws, the error is printed and the stack is built with
            // a null opener.
            opener = new com.jalnerel.mobilecare.framework.net.file.ConnectionOpener();
        } catch (Exception e) {
            e.printStackTrace();
        }
        FileHttpStack stack = new FileHttpStack(opener);
        if (fileQueue == null) {
            // 50*1024*1024 is 52,428,800 bytes of cache; the FileHttpStack is passed where the
            // queue expects its network.
            fileQueue = new RequestQueue(new DiskBasedCache(cacheDir, 50*1024*1024), stack);
            // Only an OutOfMemoryError from start() is caught; the queue is stored before
            // starting, so it is returned and reused even if it did not start.
            try {
                fileQueue.start();
            } catch (OutOfMemoryError err) {
                err.printStackTrace();
            }
        }
        return fileQueue;
    }

    protected RequestQueue getQueueFor(String url) {
        return obtainQueue(-1, url.contains("https"));
    }

    public NetResult fetchString(String url) throws ExecutionException, InterruptedException, AuthFailureError {
        RequestFuture<String> future = RequestFuture.newFuture();
        // Method 0 is Volley's GET; null headers and null params are passed to PostStringRequest.
        PostStringRequest request = new PostStringRequest(0, url, future, future, null, null);
        // Plain timeoutMs with zero retries, so the 2f backoff multiplier has no effect.
        request.setRetryPolicy(new DefaultRetryPolicy(timeoutMs, 0, 2f));
        getQueueFor(url).add(request);
        NetResult result = new NetResult();
        result.setBody(future.get());
        // The response is read from the request only after future.get() has returned, that is,
        // once the request has delivered its result.
        result.setNetworkResponse(request.getResponse());
        return result;
    }

    /**
     * Blocking; method is a Volley Request.Method value, and headers and body are handed to
     * JsonArrayRequest. Failures arrive as ExecutionException.
     */
    protected JSONArray getJsonArray(int method, String url, Map<String, String> headers, String body) throws ExecutionException, InterruptedException {
        RequestFuture<JSONArray> future = RequestFuture.newFuture();
        Request<JSONArray> request = new JsonArrayRequest(method, url, future, future, headers, body);
        request.setRetryPolicy(new DefaultRetryPolicy(timeoutMs, 0, 2f));
        getQueueFor(url).add(request);
        return future.get();
    }


    /**
     * Nothing is returned, so results and errors reach only the callback, on Volley's delivery
     * thread.
     */
    protected void getJsonArrayAsync(int method, String url, Map<String, String> headers, String body, ResponseCallback<JSONArray> callback) {
        Request<JSONArray> getRequest = new JsonArrayRequest(method, url, callback, headers, body);
        getRequest.setRetryPolicy(new DefaultRetryPolicy(timeoutMs, 0, 2f));
        getQueueFor(url).add(getRequest);
    }

    /**
     * Same blocking pattern as getJsonArray, but the response is parsed by JsonObjectRequest.
     */
    protected JSONObject getJsonObject(int method, String url, Map<String, String> headers, String body) throws ExecutionException, InterruptedException {
        RequestFuture<JSONObject> future = RequestFuture.newFuture();
        Request<JSONObject> request = new JsonObjectRequest(method, url, future, future, headers, body);
        request.setRetryPolicy(new DefaultRetryPolicy(timeoutMs, 0, 2f));
        getQueueFor(url).add(request);
        return future.get();
    }

    protected void getJsonObjectAsync(int method, String url, Map<String, String> headers, String body, ResponseCallback<JSONObject> callback) {
        Request<JSONObject> getRequest = new JsonObjectRequest(method, url, callback, headers, body);
        getRequest.setRetryPolicy(new DefaultRetryPolicy(timeoutMs, 0, 2f));
        getQueueFor(url).add(getRequest);
    }

    /**
     * Blocking; the body text comes back from TextRequest, and any failure is raised by
     * future.get() as ExecutionException.
     */
    protected String getString(int method, String url, Map<String, String> headers, String body) throws ExecutionException, InterruptedException {
        RequestFuture<String> future = RequestFuture.newFuture();
        Request<String> request = new TextRequest(method, url, future, future, headers, body);
        request.setRetryPolicy(new DefaultRetryPolicy(timeoutMs, 0, 2f));
        getQueueFor(url).add(request);
        return future.get();
    }

    protected void getStringAsync(int method, String url, Map<String, String> headers, String body, ResponseCallback<String> callback) {
        Request<String> getRequest = new TextRequest(method, url, callback, headers, body);
        getRequest.setRetryPolicy(new DefaultRetryPolicy(timeoutMs, 0, 2f));
        getQueueFor(url).add(getRequest);
    }

    /**
     * Sends params as form fields through PostStringRequest and blocks until the response body or
     * an ExecutionException arrives.
     */
    protected String postForm(int method, String url, Map<String, String> headers, Map<String, String> params) throws ExecutionException, InterruptedException {
        RequestFuture<String> future = RequestFuture.newFuture();
        Request<String> request = new PostStringRequest(method, url, future, future, headers, params);
        request.setRetryPolicy(new DefaultRetryPolicy(timeoutMs, 0, 2f));
        getQueueFor(url).add(request);
        return future.get();
    }

    /**
     * Same as postForm but with a caller-supplied timeout in place of timeoutMs; with zero
     * retries, timeoutMS bounds the single attempt.
     */
    protected String postFormWithTimeout(int method, String url, Map<String, String> headers, Map<String, String> params, int timeoutMS) throws ExecutionException, InterruptedException {
        RequestFuture<String> future = RequestFuture.newFuture();
        Request<String> request = new PostStringRequest(method, url, future, future, headers, params);
        request.setRetryPolicy(new DefaultRetryPolicy(timeoutMS, 0, 1f));
        getQueueFor(url).add(request);
        return future.get();
    }

    /**
     * Asynchronous form post; the response body or error goes to callback and the queued request
     * is not returned.
     */
    protected void postFormAsync(int method, String url, Map<String, String> headers, Map<String, String> params, ResponseCallback<String> callback) {
        Request<String> postRequest = new PostStringRequest(method, url, callback, headers, params);
        postRequest.setRetryPolicy(new DefaultRetryPolicy(timeoutMs, 0, 2f));
        getQueueFor(url).add(postRequest);
    }
}
