/*
 * Wraps one cloud reply, an HTTP status code plus its raw body text, and parses that body on
 * demand into JSON views. Each getter parses the stored string again, so nothing parsed is cached,
 * and a body that fails to parse yields null after being logged. getErrorObject is the shared
 * base. The constructor uses it to post an invalid-credentials event on the default EventBus as
 * soon as the reply is built. getErrorCode and getErrorMessage read from it, preferring a nested
 * data object.
 */
package com.bd.android.shared.cloudcom;

import android.util.Log;

import androidx.annotation.Nullable;

import events.CloudCommEvents;

import com.bd.android.shared.BDUtils;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BdCloudCommResponse {

	private int statusCode;
	private String json;
	private String TAG = "cloudcomm";

	public static final int INVALID_CREDENTIALS_CODE = 32004;

	public BdCloudCommResponse(int statusCode, String json) {
		this.statusCode = statusCode;
		this.json = json;

		// Runs on every construction, so each object built from a body whose error code is 32004
		// posts its own event.
		JSONObject error = getErrorObject();

		if (error != null) {
			int errorCode = error.optInt("code");

			if (errorCode == INVALID_CREDENTIALS_CODE) {
				EventBus.getDefault().post(new CloudCommEvents.InvalidCredentialsEvent());
				BDUtils.logError("EVENTBUS", "BDCloudCommResponse posted an Invalid Credentials event");
			}

		}
	}

	/**
	 * Returns -101 whenever no usable code exists. When error holds a data object, only its code
	 * counts: {"code":5,"data":{}} gives -101, not 5, because optInt yields 0 for the missing
	 * inner code.
	 */
	public int getErrorCode() {

		JSONObject errorObj = getErrorObject();
		if (errorObj == null)
			return -101;

		int code = errorObj.optInt("code");
		JSONObject data = errorObj.optJSONObject("data");
		if (data == null)
			return code != 0 ? code : -101;

		code = data.optInt("code");

		return code != 0 ? code : -101;
	}

	/**
	 * Uses the same lookup order as getErrorCode: a data object's message replaces the outer one.
	 * Each missing level has its own placeholder, so the text shows which level was empty.
	 */
	public String getErrorMessage() {
		String fromApi;
		JSONObject errorObj = getErrorObject();

		if (errorObj == null)
			return "error_response_null";

		fromApi = errorObj.optString("message");

		JSONObject data = errorObj.optJSONObject("data");
		if (data == null)
			return fromApi.isEmpty() ? "data+msg_response_null" : fromApi;
		fromApi = data.optString("message");

		return fromApi.isEmpty() ? "msg_response_null" : fromApi;
	}


	/**
	 * returns null for invalid json and/or null json
     */
	@Nullable
	public JSONObject getErrorObject() {

		if (json == null)
			return null;

		JSONObject res = null;

		// The error member may be a nested object or a string holding JSON. getJSONObject throws
		// for the string form, and the catch then parses that string. For {"error":"boom"} both
		// parses fail, both are logged and null is returned. If the body itself is not JSON, res
		// stays null and only the outer failure is logged.
		try {
			res = new JSONObject(json);

			if (!res.has("error"))
				return null;

			return res.getJSONObject("error");

		} catch (JSONException e) {

			if (res != null) {
				try {
					return new JSONObject(res.getString("error"));
				} catch (JSONException e1) {
					BDUtils.logError(TAG, "JSONException:" + Log.getStackTraceString(e1));
				}
			}


			BDUtils.logError(TAG, "JSONException for json: " + json + " error: " + e.toString());

		}
		return null;
	}

	public int getStatusCode() {
		return statusCode;
	}

	/**
	 *
	 * @return null if response is invalid and/or null json inside
     */
	@Nullable
	public JSONArray getJsonArray() {


		if (json == null)
			return null;

		try {
			// Succeeds only when the whole body is a top-level array; an object body throws and
			// yields null.
			return new JSONArray(json);

		} catch (JSONException e) {
			BDUtils.logError(TAG, "JSONException : " + Log.getStackTraceString(e));
		}
		return null;
	}

	/**
	 *
	 * @return null if response is invalid and/or null json inside
	 */
	@Nullable
	public JSONObject getJsonObject() {
		if (json == null)
			return null;

		try {
			return new JSONObject(json);

		} catch (JSONException e) {
			BDUtils.logError(TAG, "JSONException : " + Log.getStackTraceString(e));
		}
		return null;
	}

	public String getRawResponse() {
		return json;
	}

	/**
	 * returns null for null and/or invalid json
     */
	@Nullable
	public JSONArray getResultArray() {
		if (json == null)
			return null;

		try {
			// optJSONArray gives null when result is missing or is not an array, so null here
			// covers both that case and a parse failure.
			return new JSONObject(json).optJSONArray("result");

		} catch (JSONException e) {
			BDUtils.logError(TAG, "JSONException : " + Log.getStackTraceString(e));
		}
		return null;

	}

	/**
	 * returns null for null and/or invalid json
     */
	@Nullable
	public JSONObject getResultObject() {
		if (json == null)
			return null;

		try {
			// As with getResultArray, a missing result, a non-object result and an unparsable body
			// all give null.
			return new JSONObject(json).optJSONObject("result");

		} catch (JSONException e) {
			BDUtils.logError(TAG, "JSONException for json: " + json + " error: " + e.toString());
		}

		return null;
	}
}
