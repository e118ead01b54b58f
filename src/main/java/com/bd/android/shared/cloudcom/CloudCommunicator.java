package com.bd.android.shared.cloudcom;

import android.content.Context;
import android.os.AsyncTask;

import androidx.core.util.Pair;

import cloud.CloudListener;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bd.android.shared.BDUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends JSON-RPC requests and file uploads to a list of dispatch servers. Unless disabled or
 * overridden, the list is refreshed from the server config at most once per benchmark interval.
 */
public class CloudCommunicator {

    private static final String HTTPS_PREFIX = "https://";
    public static final String HEADER_CLIENT_ID = "X-Nimbus-ClientId";
    public static final String HEADER_UUID = "X-Nimbus-UUID";

    public interface ResponseCallback {
        void onResponse(BdCloudCommResponse iResponse);
    }

    static final int DEFAULT_TIMEOUT_SECONDS = 30;

    private CopyOnWriteArrayList<String> servers = new CopyOnWriteArrayList<>();

    private final CloudCommClient client;
    private final CloudCommPrefs settings;
    private boolean serversOverridden;

    private boolean enabled;

    /**
     * Uploads provided file to the dispatch servers in order until one answers with 200
     *
     * @param iCommand     Command to process server side where file will be stored
     * @param fileToSend   File to be send to server
     * @param sessionName  Retry session name
     * @return Server response as {@link BdCloudCommResponse}
     */
    private BdCloudCommResponse uploadFileToServers(String iCommand, File fileToSend, String sessionName) {
        BDUtils.logDebug("DISPATCH", "BdCloudComm requestUploadFile() call...");
        BdCloudCommResponse response = null;
        // Tries the servers in list order and stops at the first 200. Otherwise the last server's
        // response is returned, and null only when the list is empty.
        for (String server : servers) {
            BDUtils.logDebug("DISPATCH", " Dispatch server, trying - " + server);
            // get the server from list of servers
            final String requestUrl = UrlUtils.joinUrl(server, iCommand);
            response = CloudApiClient.getInstance().upload(requestUrl, fileToSend, sessionName, enabled);
            if (response.getStatusCode() == CloudStatusCodes.HTTP_OK) {
                // if it's ok --- break
                break;
            }
        }
        return response;
    }

    /**
     * Passes every server URL, in list order, to uploadWithFallback in a single call instead of
     * looping here.
     */
    private void uploadFileToAllServers(String iCommand, File fileToSend, String sessionName, ResponseCallback iCallback) {
        List<String> allServers = new ArrayList<>();
        for (String server : servers) {
            // get the server from list of servers
            final String requestUrl = UrlUtils.joinUrl(server, iCommand);
            allServers.add(requestUrl);
        }

        CloudApiClient.getInstance().uploadWithFallback(allServers, fileToSend, sessionName, iCallback, enabled);

    }


    static String normalizeServerUrl(String url) {
        if (url == null || url.isEmpty()) {
            return "https://cloud.service.example";
        }
        if (!url.startsWith("http")) {
            url = HTTPS_PREFIX + url;
        }
        if (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }

    /**
     * Returns JSONObject based on provided arguments for property names and values
     * NOTE: an empty JSONObject is returned if an odd number of arguments is provided.
     * @param args JSON object as list of property names and values
     */
    private static JSONObject buildJsonObject(@NonNull Object... args) {
        final JSONObject obj = new JSONObject();

        // An odd count would leave a name without a value, so nothing is built at all.
        if (args.length % 2 != 0) {
            return new JSONObject();
        }
        try {
            for (int i = 0; i < args.length; i += 2) {
                // A JSONException stops the loop but keeps the pairs already put. A null value
                // leaves that key out, and a name that is not a String throws ClassCastException
                // out of the method.
                obj.put((String) args[i], args[i + 1]);
            }
        } catch (JSONException ignored) {
        }

        return obj;
    }

    public static String getClientId() {
        return UrlUtils.userAgent(CloudCommPrefs.getInstance().getContext());
    }
    public static String getUuid() { return CloudCommPrefs.getInstance().getClientId(); }
    public static String getSecondaryUuid() { return CloudCommPrefs.getInstance().getClientUuid(); }

    /**
     * Builds {"id":1,"jsonrpc":"2.0","method":command,"params":{...}}. "params" merges params with
     * connect_source and is left out when both are null or empty. A non-empty connectSource
     * replaces any connect_source key in params.
     */
    private JSONObject buildRequest(@NonNull String command, @Nullable JSONObject params, @Nullable JSONObject connectSource) {
        JSONObject json = new JSONObject();
        JSONObject jsonObjSplit = new JSONObject();

        try {
            json.put("id", 1);
            json.put("jsonrpc", "2.0");
            json.put("method", command);
        } catch (JSONException ignored) {
        }

        try {
            if (params != null && params.length() > 0) {
                for (Iterator<String> iter = params.keys(); iter.hasNext(); ) {
                    String key = iter.next();
                    jsonObjSplit.put(key, params.get(key));
                }
            }
        } catch (JSONException ignored) {
        }

        try {
            if (connectSource != null && connectSource.length() > 0) {
                jsonObjSplit.put("connect_source", connectSource);
            }
        } catch (JSONException ignored) {
        }

        if (jsonObjSplit.length() > 0) {
            try {
                json.put("params", jsonObjSplit);
            } catch (JSONException ignored) {
            }
        }
        return json;
    }

    private JSONObject buildBatchItem(JSONObject connectSource, String method, int id, Object... args) {

        List<Object> objects = new ArrayList<>();
        // connect_source goes first, so a connect_source pair in args overrides it. Args must
        // alternate name and value, or params becomes an empty object.
        objects.add("connect_source");
        objects.add(connectSource);
        objects.addAll(Arrays.asList(args));

        final JSONObject argsObj = CloudCommunicator.buildJsonObject(objects.toArray());

        return CloudCommunicator.buildJsonObject(
                "jsonrpc", "2.0",
                "id", id,
                "method", method,
                "params", argsObj
        );
    }

    /**
     * Initialize CloudCommunicator
     *
     * @param context Context
     * @param appId   Application id
     */
    public static void initialize(Context context, String appId) {
        com.bd.android.shared.cloudguardian.CircuitBreaker.initialize();
        final CloudCommPrefs settings = CloudCommPrefs.init(context);
        settings.setClientId(appId);
    }

    /**
     * Initialize CloudCommunicator with a listener
     *
     * @param context Context
     * @param appId   Application id
     * @param listener    listener notified of errors and messages
     */
    public static void initializeWithListener(Context context, String appId, CloudListener listener) {
        initialize(context, appId);
        // The listener is static: the last call wins, and it serves every CloudCommunicator
        // instance.
        CloudCommunicator.listener = listener;
    }

    private static CloudListener listener;

    public CloudCommunicator() {
        // settings must be assigned before loadServers, which reads the stored dispatch list from
        // it.
        settings = CloudCommPrefs.getInstance();
        serversOverridden = false;
        loadServers();
        this.client = new CloudCommClient();
        client.setServers(servers);
        // Must run after the client exists, since it also switches on client retries.
        setEnabled(true);
    }

    private void loadServers() {
        List<String> serverList = settings.getDispatchList();
        if (serverList == null) {
            servers = new CopyOnWriteArrayList<>();
        } else {
            servers = new CopyOnWriteArrayList<>(serverList);
        }
        // Falls back to the normalized app id, so the list is never empty after construction.
        if (servers.size() == 0) {
            servers.add(normalizeServerUrl(CloudCommPrefs.getInstance().getAppId()));
        }
    }


    static void notifyError(Throwable e) {
        // The static field is read once into a local, so a concurrent change between the null
        // check and the call cannot cause a NullPointerException.
        CloudListener current = listener;
        if (current != null)  {
            current.onError(e);
        }
    }

    static void notifyMessage(String message) {
        CloudListener current = listener;
        if (current != null)  {
            current.onMessage(message);
        }
    }

    /**
     * Each pair is a method name plus alternating name/value arguments. Ids count from 1 in list
     * order, so three items get ids 1, 2 and 3.
     */
    public BdCloudCommResponse sendBatch(@Nullable String command,
                                         @NonNull JSONObject connectionSource,
                                         @NonNull List<Pair<String, Object[]>> batch) {
        refreshServers();

        final JSONArray jsonArray = new JSONArray();
        int id = 1;
        for (Pair<String, Object[]> item : batch) {
            final JSONObject jsonRpc = buildBatchItem(connectionSource, item.first, id++, item.second);
            jsonArray.put(jsonRpc);
        }

        return client.query(command, jsonArray.toString());
    }

    /**
     * Overrides the dispatch server list with a single server
     *
     * @param server new server address to use
     */
    public void setServer(String server) {

        // if same as default
        if (CloudCommPrefs.getInstance().getAppId().equals(server)) {
            return;
        }

        // Passing the raw app id does nothing and keeps refreshing active. Any other value pins
        // the list to that single server and stops refreshServers from replacing it.
        serversOverridden = true;

        servers.clear();
        servers.add(server);
        client.setServers(servers);
    }

    /**
     * Method sets timeout used by server on every POST operation
     *
     * @param timeout Timeout in seconds.
     */
    public void setBenchmarkInterval(int timeout) {
        // Values outside 3 to 60 seconds fall back to 30. For example, 90 becomes 30000 ms and 10
        // becomes 10000 ms.
        if (timeout < 3 || timeout > 60) {
            timeout = DEFAULT_TIMEOUT_SECONDS;
        }
        client.setTimeoutMs(timeout * 1000);
    }

    /**
     * Enables or disables retries and the server list refresh
     *
     * @param enabled true to enable them
     */
    public void setEnabled(boolean enabled) {
        // enabled also gates refreshServers and is passed to every CloudApiClient upload.
        this.enabled = enabled;
        client.setRetryEnabled(enabled);
    }


    protected void refreshServers() {
        if (!enabled || serversOverridden) {
            return;
        }

        long lastRefresh = settings.getLastRefreshTime();
        // abs lets a clock set backwards still count as elapsed time. diff is in seconds and is
        // compared to the stored interval, so 7200 allows at most one refresh every two hours.
        long diff = (Math.abs(org.joda.time.DateTimeUtils.currentTimeMillis() - lastRefresh)) / 1000;

        if (diff < settings.getBenchmarkInterval()) {
            return; // skip. too soon
        }

        BDUtils.logDebug("DISPATCH", "Servers set in BdCloudCommWrapper...");
        String command = "bdnc/config";
        JSONObject json = new JSONObject();
        String data = json.toString();

        // The config request body is an empty JSON object.
        BdCloudCommResponse cloudCommResponse = client.query(command, data);

        if (cloudCommResponse != null && cloudCommResponse.getStatusCode() == CloudStatusCodes.HTTP_OK) {
            JSONObject params = cloudCommResponse.getJsonObject();
            if (params == null) {
                return;
            }
            try {
                // A missing key throws JSONException, so nothing after it runs and the refresh
                // time is not stamped, and the next request retries. A benchmarkInterval stored
                // before that failure is kept.
                int serversCount = params.getInt("benchmarkInterval");
                BDUtils.logDebug("DISPATCH", " benchmarkInterval = " + serversCount);
                settings.setBenchmarkInterval(serversCount);

                JSONArray allServers = params.getJSONArray("servers");
                if (allServers != null) {
                    BDUtils.logDebug("DISPATCH", "Loading backup server list... ");

                    if (servers == null) {
                        servers = new CopyOnWriteArrayList<>();
                    } else {
                        servers.clear();
                    }
                    // The normalized app id always comes first; only the backup servers after it
                    // are shuffled.
                    String normalizedAppId = normalizeServerUrl(CloudCommPrefs.getInstance().getAppId());
                    if (!servers.contains(normalizedAppId)) {
                        // we leave main server as first...
                        servers.add(normalizedAppId);
                    }

                    List<String> backupServers = new LinkedList<>();
                    for (int i = 0; i < allServers.length(); i++) {
                        String server = allServers.getString(i);
                        server = normalizeServerUrl(server);

                        if (!backupServers.contains(server)) {
                            backupServers.add(server);
                            BDUtils.logDebug("DISPATCH", " server = " + server);
                        }
                    }
                    // Backups get a random order that stays fixed until the next refresh.
                    Collections.shuffle(backupServers);

                    servers.addAll(backupServers);
                    client.setServers(servers);
                    // Persisted, so a later constructor starts from this list through loadServers.
                    settings.setDispatchList(servers);
                }

                // Only a fully parsed response stamps the refresh time.
                settings.setLastRefreshTime(org.joda.time.DateTimeUtils.currentTimeMillis());
            } catch (JSONException e) {
                BDUtils.logError("DISPATCH", " jsonException = " + e);
            }

        }
    }

    /**
     * Uploads a file synchronously to the dispatch servers.
     *
     * @param command  the name of the server-side command to execute
     * @param fileToSend the file to upload
     * @return Server response as a {@link BdCloudCommResponse} object.
     */
    public BdCloudCommResponse uploadFile(String command, File fileToSend) {

        refreshServers();
        return uploadFileToServers(command, fileToSend, null);
    }

    public BdCloudCommResponse uploadFileWithName(String command, File fileToSend, String sessionName) {

        refreshServers();
        return uploadFileToServers(command, fileToSend, sessionName);
    }


    /**
     * Sends a JSON-RPC request synchronously.
     *
     * @param command        the name of the server-side command to execute
     * @param action         the JSON-RPC method
     * @param queryHashTable the request parameters
     * @param connectSource  the connect source added to the parameters
     * @return Server response as a {@link BdCloudCommResponse} object.
     */
    public BdCloudCommResponse sendRequest(@NonNull String command,
                                           @NonNull String action,
                                           @Nullable JSONObject queryHashTable,
                                           @Nullable JSONObject connectSource) {

        // reload servers list
        refreshServers();

        JSONObject json = buildRequest(action, queryHashTable, connectSource);

        return client.query(command, json.toString());
    }

    public BdCloudCommResponse sendJsonArray(@Nullable String command,
                                             @NonNull JSONArray jsonArray,
                                             @NonNull String utf8) {
        // reload servers list
        refreshServers();
        return client.query(command, jsonArray.toString(), utf8);
    }

    /**
     * Sends the JSON object as it is.
     *
     * @param command Command
     * @param json JSON data
     * @return CloudComm response
     */
    public BdCloudCommResponse sendJson(@Nullable String command,
                                        @NonNull JSONObject json) {
        // reload servers list
        refreshServers();
        return client.query(command, json.toString());
    }

    /**
     * Uploads a file asynchronously to the dispatch servers.
     *
     * @param iCommand  the name of the server-side command to execute
     * @param fileToSend the file to upload
     * @param iCallback Callback to be called after data receiving from server
     */
    public void uploadFileAsync(String iCommand, File fileToSend, final ResponseCallback iCallback) {

        refreshServers();
        // Unlike uploadFile, every server URL is handed over at once and the result arrives
        // through the callback.
        uploadFileToAllServers(iCommand, fileToSend, null, iCallback);
    }

    public void uploadFileAsyncWithName(String iCommand, File fileToSend, String sessionName, final ResponseCallback iCallback) {

        refreshServers();
        uploadFileToAllServers(iCommand, fileToSend, sessionName, iCallback);
    }

    /**
     * Sends a request asynchronously.
     *
     * @param command   the name of the server-side command to execute
     * @param iRequest  the request body
     * @param iCallback Callback to be called after data receiving from server
     */
    public void sendRequestAsync(@Nullable String command, @NonNull String iRequest,
                               @Nullable ResponseCallback iCallback) {
        // The server refresh runs on the background thread inside the task, not on the calling
        // thread.
        new BackgroundRequestTask(command, iRequest, iCallback).execute((Void) null, null);
    }

    public void sendRequestAsyncWithParams(@NonNull String command, @NonNull String rpcMethod,  @Nullable JSONObject params,
                                           @Nullable JSONObject connectSource, @Nullable ResponseCallback iCallback) {
        final JSONObject jsonRpc = buildRequest(rpcMethod, params, connectSource);
        new BackgroundRequestTask(command, jsonRpc.toString(), iCallback).execute((Void) null, null);
    }

    /**
     * Uploads a file to server synchronously
     * @param iCommand  selected command
     * @param fileToSend File to upload
     * @return Server response
     */
    public BdCloudCommResponse uploadFileSync(String iCommand, File fileToSend) {
        // Unlike uploadFile, iCommand reaches CloudApiClient unchanged: there is no refresh and no
        // server prefix.
        return CloudApiClient.getInstance().upload(iCommand, fileToSend, null, enabled);
    }

    /**
     * Uploads a file to server synchronously
     * @param iCommand  selected command
     * @param fileToSend File to upload
     * @param   sessionName Retry session name
     * @return Server response
     */
    public BdCloudCommResponse uploadFileSyncWithName(String iCommand, File fileToSend, String sessionName) {
        return CloudApiClient.getInstance().upload(iCommand, fileToSend, sessionName, enabled);
    }

    /**
     * Asynchronously uploads a file
     * @param iCommand  selected command
     * @param fileToSend File to upload
     * @param iCallback Callback called with the server response
     */
    public void uploadFileInBackground(String iCommand, File fileToSend, final ResponseCallback iCallback) {
        // A single target with no server list, no fallback and no refresh.
        CloudApiClient.getInstance().uploadSingle(iCommand, fileToSend, null, iCallback, enabled);
    }

    /**
     * Asynchronously uploads a file
     * @param iCommand  selected command
     * @param fileToSend File to upload
     * @param   sessionName Retry session name
     * @param iCallback Callback called with the server response
     */
    public void uploadFileInBackgroundWithName(String iCommand, File fileToSend, String sessionName, final ResponseCallback iCallback) {
        CloudApiClient.getInstance().uploadSingle(iCommand, fileToSend, sessionName, iCallback, enabled);
    }



    /**
     * Runs refreshServers and query off the main thread, then delivers the response on the main
     * thread. The response may be null, and a null callback simply drops it.
     */
    private class BackgroundRequestTask extends AsyncTask<Void, Void, BdCloudCommResponse> {
        private String command;
        private String action;
        private ResponseCallback callback;

        public BackgroundRequestTask(String command, String action, ResponseCallback callback) {
            this.command = command;
            this.action = action;
            this.callback = callback;
        }

        //do in background on new thread
        @SuppressWarnings("deprecation")
        @Override
        protected BdCloudCommResponse doInBackground(Void... params) {
            refreshServers();
            return client.query(command, action);
        }

        //this runs on the UI thread again
        @Override
        protected void onPostExecute(BdCloudCommResponse response) {
            if (callback != null) {
                callback.onResponse(response);
            }
        }
    }
}
