package com.jalnerel.mobilecare.framework.net.request;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.jalnerel.mobilecare.framework.net.core.ResponseCallback;

import org.json.JSONException;
import org.json.JSONArray;

import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * A request answered with a JSON Array. The map holds parameters added to the URL; the body,
 * if any, is sent as JSON.
 */
public class JsonArrayRequest extends Request<JSONArray> {
    private final Response.Listener<JSONArray> listener;
    private final String body;

    public JsonArrayRequest(int method, String url, Response.Listener<JSONArray> listener,
              Response.ErrorListener errorListener, Map<String, String> urlParams, String body) {
        super(method, TextRequest.appendParams(url, urlParams), errorListener);
        this.listener = listener;
        this.body = body;
    }

    public JsonArrayRequest(int method, String url, ResponseCallback<JSONArray> callback,
              Map<String, String> urlParams, String body) {
        this(method, url, callback, callback, urlParams, body);
    }

    @Override
    public String getBodyContentType() {
        return "application/json; charset=utf-8";
    }

    @Override
    public byte[] getBody() {
        return body == null ? null : body.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    protected Response<JSONArray> parseNetworkResponse(NetworkResponse response) {
        try {
            return Response.success(new JSONArray(TextRequest.bodyText(response)),
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (JSONException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(JSONArray response) {
        listener.onResponse(response);
    }
}
