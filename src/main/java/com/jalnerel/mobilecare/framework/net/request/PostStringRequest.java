package com.jalnerel.mobilecare.framework.net.request;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.jalnerel.mobilecare.framework.net.core.ResponseCallback;

import java.util.Map;

/**
 * A form request answered with text: the first map is added to the URL, the second is sent as
 * form fields. The network response stays readable after the request ends.
 */
public class PostStringRequest extends Request<String> {
    private final Response.Listener<String> listener;
    private final Map<String, String> formParams;
    private volatile NetworkResponse response;

    public PostStringRequest(int method, String url, Response.Listener<String> listener,
                             Response.ErrorListener errorListener, Map<String, String> urlParams,
                             Map<String, String> formParams) {
        super(method, TextRequest.appendParams(url, urlParams), errorListener);
        this.listener = listener;
        this.formParams = formParams;
    }

    public PostStringRequest(int method, String url, ResponseCallback<String> callback,
                             Map<String, String> urlParams, Map<String, String> formParams) {
        this(method, url, callback, callback, urlParams, formParams);
    }

    @Override
    protected Map<String, String> getParams() {
        return formParams;
    }

    public NetworkResponse getResponse() {
        return response;
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        this.response = response;
        return Response.success(TextRequest.bodyText(response), HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(String response) {
        listener.onResponse(response);
    }
}
