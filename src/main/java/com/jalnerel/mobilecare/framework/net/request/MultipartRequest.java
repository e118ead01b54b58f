package com.jalnerel.mobilecare.framework.net.request;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.jalnerel.mobilecare.framework.net.core.ResponseCallback;
import com.jalnerel.mobilecare.framework.net.file.MultipartFile;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/**
 * Uploads files as a multipart/form-data POST answered with text. The map holds parameters added
 * to the URL.
 */
public class MultipartRequest extends Request<String> {
    private static final String BOUNDARY = "----MobileCareFormBoundary7MA4YWxkTrZu0gW";
    private final Response.Listener<String> listener;
    private final List<MultipartFile> files;

    public MultipartRequest(String url, Map<String, String> urlParams, List<MultipartFile> files,
                            Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(Method.POST, TextRequest.appendParams(url, urlParams), errorListener);
        this.listener = listener;
        this.files = files;
        setShouldCache(false);
    }

    public MultipartRequest(String url, Map<String, String> urlParams, List<MultipartFile> files,
                            ResponseCallback<String> callback) {
        this(url, urlParams, files, callback, callback);
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data; boundary=" + BOUNDARY;
    }

    @Override
    public byte[] getBody() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (MultipartFile file : files) {
            String head = "--" + BOUNDARY + "\r\n"
                    + "Content-Disposition: form-data; name=\"" + file.getFieldName()
                    + "\"; filename=\"" + file.getFileName() + "\"\r\n"
                    + "Content-Type: " + file.getContentType() + "\r\n\r\n";
            byte[] headBytes = head.getBytes(StandardCharsets.UTF_8);
            out.write(headBytes, 0, headBytes.length);
            out.write(file.getBytes(), 0, file.getBytes().length);
            out.write('\r');
            out.write('\n');
        }
        byte[] end = ("--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.UTF_8);
        out.write(end, 0, end.length);
        return out.toByteArray();
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        return Response.success(TextRequest.bodyText(response), HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(String response) {
        listener.onResponse(response);
    }
}
