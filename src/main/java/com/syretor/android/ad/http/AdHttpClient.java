package com.syretor.android.ad.http;

import com.syretor.android.ad.NetAPIInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * HTTP of the ad loader: through the app's NetAPIInterface when one is set, else plain
 * HttpURLConnection. Every call blocks; a status other than 2xx throws.
 */
public class AdHttpClient {
    private static final int TIMEOUT_MS = 20000;
    private static NetAPIInterface netApi;

    public static void setNetApi(NetAPIInterface api) {
        netApi = api;
    }

    public static String get(String url, HashMap<String, String> headers) throws Exception {
        if (netApi != null) {
            return netApi.get(url, headers);
        }
        HttpURLConnection connection = open(url, headers);
        return new String(read(connection), "UTF-8");
    }

    /**
     * Posts the args form-encoded.
     */
    public static String post(String url, HashMap<String, String> headers, HashMap<String, String> args)
            throws Exception {
        if (netApi != null) {
            return netApi.post(url, headers, args);
        }
        StringBuilder body = new StringBuilder();
        if (args != null) {
            for (Map.Entry<String, String> arg : args.entrySet()) {
                if (body.length() > 0) {
                    body.append('&');
                }
                body.append(URLEncoder.encode(arg.getKey(), "UTF-8")).append('=')
                        .append(arg.getValue() == null ? "" : URLEncoder.encode(arg.getValue(), "UTF-8"));
            }
        }
        HttpURLConnection connection = open(url, headers);
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        OutputStream out = connection.getOutputStream();
        out.write(body.toString().getBytes("UTF-8"));
        out.close();
        return new String(read(connection), "UTF-8");
    }

    public static File downloadFile(String url, HashMap<String, String> headers, File localSave) throws Exception {
        if (netApi != null) {
            return netApi.downloadFile(url, headers, localSave);
        }
        byte[] data = read(open(url, headers));
        FileOutputStream out = new FileOutputStream(localSave);
        try {
            out.write(data);
        } finally {
            out.close();
        }
        return localSave;
    }

    /**
     * The Location of a redirect answer, or the url itself when it does not redirect.
     */
    public static String getRedirectUrl(String url, String userAgent) throws Exception {
        HashMap<String, String> headers = new HashMap<>();
        if (userAgent != null) {
            headers.put("User-Agent", userAgent);
        }
        HttpURLConnection connection = open(url, headers);
        connection.setInstanceFollowRedirects(false);
        int code = connection.getResponseCode();
        String location = connection.getHeaderField("Location");
        connection.disconnect();
        return code / 100 == 3 && location != null ? location : url;
    }

    private static HttpURLConnection open(String url, HashMap<String, String> headers) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        return connection;
    }

    private static byte[] read(HttpURLConnection connection) throws Exception {
        try {
            int code = connection.getResponseCode();
            if (code / 100 != 2) {
                throw new Exception("HTTP " + code + " " + connection.getURL());
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } finally {
            connection.disconnect();
        }
    }
}
