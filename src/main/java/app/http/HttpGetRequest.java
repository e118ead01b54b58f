/*
 * Performs a single HTTPS GET and returns an HttpResponse holding the status code and the response
 * body read as UTF-8. The query parameters are appended to the URL, and the headers added through
 * the chained addHeader calls are set on the connection. Add headers before calling execute, since
 * execute reads the header map when it builds the request.
 */
package app.http;

import com.google.firebase.crashlytics.internal.f_2;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class HttpGetRequest {
    private static final String METHOD_GET = "GET";
    private static final int READ_TIMEOUT_MS = 10000;
    private static final int BUFFER_SIZE = 8192;
    private final String url;
    private final Map<String, String> params;
    private final Map<String, String> headers;

    public HttpGetRequest(String url, Map<String, String> params) {
        this.url = url;
        this.params = params;
        headers = new HashMap<String, String>();
    }

    /**
     * Joins the entries as key=value pairs separated by &, writing null values as empty. Nothing
     * is URL-encoded, so keys and values must arrive already encoded. For example, {a=1, b=null}
     * gives a=1&b=, in the map's iteration order.
     */
    private String buildQuery(Map<String, String> map) {
        StringBuilder builder = new StringBuilder();
        Iterator iterator = map.entrySet().iterator();
        if (!iterator.hasNext()) {
            return "";
        }
        Map.Entry entry = (Map.Entry)iterator.next();
        builder.append(entry.getKey() + "=" + (entry.getValue() != null ? entry.getValue() : ""));
        while (iterator.hasNext()) {
            entry = (Map.Entry)iterator.next();
            builder.append("&" + entry.getKey() + "=" + (entry.getValue() != null ? entry.getValue() : ""));
        }
        return builder.toString();
    }

    private String appendQuery(String url, Map<String, String> map) {
        String query = buildQuery(map);
        String newUrl = "";
        if (query.isEmpty()) {
            newUrl = url;
        } else {
            if (url.contains("?")) {
                newUrl = url + (!url.endsWith("&") ? "&" + query : query);
            } else {
                newUrl = url + "?" + query;
            }
        }
        return newUrl;
    }

    /**
     * Reads 8192-char chunks until the end of the stream; the reader is never closed here, but
     * execute closes the underlying stream.
     */
    private String readStream(InputStream inputStream) throws IOException {
        Reader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
        char[] charBuffer = new char[BUFFER_SIZE];
        StringBuilder responseBuilder = new StringBuilder();
        int count = -1;
        while ((count = reader.read(charBuffer)) != -1) {
            responseBuilder.append(charBuffer, 0, count);
        }
        return responseBuilder.toString();
    }

    public HttpResponse execute() throws IOException {
        String response = null;
        InputStream inputStream = null;
        HttpsURLConnection connection = null;
        try {
            String requestUrl = appendQuery(url, params);
            f_2.f().k("GET Request URL: " + requestUrl);
            URL url = new URL(requestUrl);
            // The cast requires an https URL; a plain http URL opens a non-HTTPS connection and
            // the cast throws ClassCastException.
            connection = (HttpsURLConnection)url.openConnection();
            // The read and connect timeouts both use the same 10-second value.
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setConnectTimeout(READ_TIMEOUT_MS);
            connection.setRequestMethod(METHOD_GET);
            Iterator iterator = headers.entrySet().iterator();
            Map.Entry entry;
            while (iterator.hasNext()) {
                entry = (Map.Entry)iterator.next();
                connection.addRequestProperty((String)entry.getKey(), (String)entry.getValue());
            }

            connection.connect();
            int statusCode = connection.getResponseCode();
            // For error statuses such as 4xx or 5xx, getInputStream throws an IOException, so
            // those responses reach the caller as exceptions instead of an HttpResponse.
            inputStream = connection.getInputStream();
            if (inputStream != null) {
                response = readStream(inputStream);
            }
            return new HttpResponse(statusCode, response);
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * headers is a HashMap, so adding a repeated key replaces the earlier value. Returns this so
     * calls can be chained.
     */
    public HttpGetRequest addHeader(String key, String value) {
        headers.put(key, value);
        return this;
    }

    public HttpGetRequest addHeaderEntry(Map.Entry<String, String> entry) {
        return this.addHeader(entry.getKey(), entry.getValue());
    }
}
