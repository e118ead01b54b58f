/*
 * Wraps cloud messaging in two ways. scheduleMessage packs a service, method, app id and payload
 * into one JSON string and hands it to TaskScheduler as a one-off task keyed by taskId, and
 * cancelMessage later cancels it by the same id. sendCloudMessage makes a direct request through a
 * new CloudCommunicator and reduces the response to one integer: ServiceResults.ResultCodes.OK on
 * success, the HTTP status on a non-OK reply, or one of the negative codes below.
 */
package com.bd.android.shared;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bd.android.shared.cloudcom.BdCloudCommResponse;
import com.bd.android.shared.cloudcom.CloudCommunicator;
import com.bd.android.shared.cloudcom.CloudStatusCodes;
import com.bd.android.shared.scheduler.TaskScheduler;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class CloudMessageHelper
{
    static final String TAG = "e";

    /**
     * Returned when the server sent a well-formed result whose status is neither "ok" nor 0.
     */
    private static final int STATUS_NOT_OK = -4401;

    public static class CloudMessageKeys
    {
        public static final String SERVICE_KEY = "service";
        public static final String METHOD_KEY = "method";
        public static final String APP_ID_KEY = "app_id";
        public static final String PAYLOAD_KEY = "payload";

        public static final String APPPIN_SERVICE = "antitheft.android.apppin";
    }

    public static void cancelMessage(Context ctx, String taskId)
    {
        TaskScheduler.getInstance(ctx).cancelOneOff(taskId);
    }

    /**
     * A JSONException while building the envelope is swallowed, so nothing is scheduled and the
     * caller is not told.
     */
    public static void scheduleMessage(Context ctx, String taskId, String service, String method, String app_id, JSONObject payload)
    {
        try
        {
            JSONObject obj = new JSONObject();
            obj.put(CloudMessageKeys.METHOD_KEY, method);
            obj.put(CloudMessageKeys.SERVICE_KEY, service);
            obj.put(CloudMessageKeys.APP_ID_KEY, app_id);
            obj.put(CloudMessageKeys.PAYLOAD_KEY, payload);

            // The envelope is passed in its string form; TimeUnit.MINUTES.toSeconds(15) passes 900
            // seconds to the scheduler.
            TaskScheduler.getInstance(ctx).scheduleOneOff(0, taskId, obj.toString(), TimeUnit.MINUTES.toSeconds(15), true);

        } catch (JSONException ignored) {}
    }

    /**
     * Sends a request to the cloud and checks the status found in its result.
     * @return 200 if the server reported success, otherwise an error code.
     */
    public static int sendCloudMessage(@NonNull String service, @NonNull String method, @NonNull JSONObject params, @NonNull JSONObject packageInfo)
    {
        CloudCommunicator cloudComm = new CloudCommunicator();

        // A null response skips every branch below and is reported as -101 at the end of the
        // method.
        BdCloudCommResponse ri = cloudComm.sendRequest(service, method, params, packageInfo);

        if ( ri != null )
        {
            if ( ri.getStatusCode() == CloudStatusCodes.HTTP_OK )
            {
                try
                {
                    JSONObject jRes = ri.getJsonObject();
                    if ( jRes != null && jRes.has("result") )
                    {
                        // The "result" key is tested on the full JSON object, but the status is
                        // read from the separate result object, so that object is null-checked
                        // again below.
                        JSONObject jResult = ri.getResultObject();
                        if ( jResult != null && jResult.has("status") )
                        {
                            // && binds tighter than ||, so the test reads (String equal to "ok")
                            // or (Integer equal to 0). Any other type or value, such as "OK", goes
                            // to STATUS_NOT_OK.
                            Object statusValue = jResult.get("status");
                            // The status can be either the string "ok" or the integer 0
                            if ( (statusValue instanceof String) && (statusValue.equals("ok")) ||
                                    (statusValue instanceof Integer) && ((Integer)statusValue == 0) )
                            {
                                BDUtils.logDebug(TAG, " return sendCloudMessage HTTP_OK");
                                return ServiceResults.ResultCodes.OK;
                            }
                            else
                            {
                                BDUtils.logDebug(TAG, " return sendCloudMessage STATUS_NOT_OK");
                                return STATUS_NOT_OK;
                            }
                        }
                        else
                        {
                            BDUtils.logError(TAG, " return sendCloudMessage E_MALFORMED_SERVER_RESPONSE");
                            // A result without a status and a response without a result both map
                            // to -108.
                            return -108;
                        }
                    }
                    else
                    {
                        BDUtils.logError(TAG, " return sendCloudMessage E_MALFORMED_SERVER_RESPONSE");
                        return -108;
                    }
                }
                catch (JSONException e)
                {
                    BDUtils.logError(TAG, " return sendCloudMessage E_UNKNOWN_COMMUNICATION_PROBLEM");
                    // Reading an absent key or a wrongly typed value raises JSONException, which
                    // is reported as -101, the same code as a null response.
                    return -101;
                }
            }
            else
            {
                BDUtils.logError(TAG, " return sendCloudMessage ri.ErrorType = " + ri.getStatusCode());
                // Non-OK HTTP codes are passed through unchanged, so callers can receive positive
                // codes as well as the negative ones.
                return ri.getStatusCode();
            }
        }
        return -101;
    }

}
