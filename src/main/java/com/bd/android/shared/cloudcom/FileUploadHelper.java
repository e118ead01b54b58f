/*
 * Registers a file with a manager service and then uploads its bytes. buildUploadMetadata
 * assembles the registration body from the file's MD5, its size, the service name and the caller's
 * metadata. uploadFileWithMetadata sends that body synchronously as an "add" request through
 * CloudCommunicator. If the reply is HTTP 200 with a non-empty uri, it uploads the file to that
 * URI and returns the upload's response instead.
 */
package com.bd.android.shared.cloudcom;

import androidx.annotation.WorkerThread;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

import com.bd.android.shared.Hashing;

public class FileUploadHelper {

    private static final String TAG = "j";

    /**
     * Path passed to sendRequest for the registration step.
     */
    private static final String MANAGER_PATH = "katastif/manager";


    /**
     * Copies userMetadata through its string form so the caller's object is left unchanged, then
     * sets content_type and file_name, overwriting any caller values under those keys.
     */
    @SuppressWarnings("ConstantConditions")
    private static JSONObject buildUploadMetadata(String service, File f, JSONObject userMetadata) throws JSONException {
        JSONObject postData = new JSONObject();
        postData.put("md5", Hashing.md5File(f.getAbsolutePath()));
        postData.put("file_size", f.length());
        postData.put("service", service);

        JSONObject metadata = userMetadata == null ? new JSONObject() : new JSONObject(userMetadata.toString());
        metadata.put("content_type", "application/octet-stream");
        metadata.put("file_name", f.getName());
        postData.put("metadata", metadata);
        return postData;
    }

    /**
     * Overload that passes a null defaultLocation.
     */
    @WorkerThread
    public static BdCloudCommResponse uploadFile(String service, File f, JSONObject usermetadata) {
        JSONObject defaultLocation = null;
        return uploadFileWithMetadata(service, f, usermetadata, defaultLocation);
    }

    /**
     * Blocks while registration and upload run on the calling thread. Returns null when
     * sendRequest does, and the registration response when its status is not 200 or no uri comes
     * back. Returns ERROR_INVALID_PARAMETER with "{}" when building the body throws JSONException.
     */
    @WorkerThread
    public static BdCloudCommResponse uploadFileWithMetadata(String service, File f, JSONObject usermetadata, JSONObject defaultLocation) {
        CloudCommunicator cc = new CloudCommunicator();
        try {
            // usermetadata becomes the metadata inside the body, while defaultLocation is passed
            // separately to sendRequest.
            JSONObject data = FileUploadHelper.buildUploadMetadata(service, f, usermetadata);
            BdCloudCommResponse response = cc.sendRequest(MANAGER_PATH, "add", data, defaultLocation);
            if (response == null) return null;
            if (response.getStatusCode() == CloudStatusCodes.HTTP_OK) {
                JSONObject json = response.getResultObject();
                if (json != null) {
                    // optString gives an empty string for a missing key, so the length check is
                    // what skips the upload step.
                    String uri = json.optString("uri");
                    if (uri != null && uri.length() > 0) {
                        response = cc.uploadFileSync(uri, f);
                    }
                }
            }
            return response;

        } catch (JSONException e) {
            return new BdCloudCommResponse(CloudStatusCodes.ERROR_INVALID_PARAMETER, "{}");
        }

    }
}
