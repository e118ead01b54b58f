package com.jalnerel.mobilecare.framework.net.request;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.jalnerel.mobilecare.framework.net.core.FileDownloadCallback;
import com.jalnerel.mobilecare.framework.net.core.ProgressListener;
import com.jalnerel.mobilecare.framework.net.file.StreamNetworkResponse;
import com.jalnerel.mobilecare.framework.util.IoUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Downloads a URL into a file, reporting progress as it goes. With secure set, the data is first
 * written to a ".tmp" file beside the destination, which replaces it only once complete.
 */
public class FileDownloadRequest extends Request<File> {
    private final boolean secure;
    private final File destination;
    private final Response.Listener<File> listener;
    private final ProgressListener progressListener;

    public FileDownloadRequest(boolean secure, String url, File destination, Response.Listener<File> listener,
                               Response.ErrorListener errorListener, ProgressListener progressListener) {
        super(Method.GET, url, errorListener);
        this.secure = secure;
        this.destination = destination;
        this.listener = listener;
        this.progressListener = progressListener;
        setShouldCache(false);
    }

    public FileDownloadRequest(boolean secure, String url, File destination, FileDownloadCallback callback) {
        this(secure, url, destination, callback, callback, callback);
    }

    @Override
    protected Response<File> parseNetworkResponse(NetworkResponse response) {
        InputStream in;
        int total;
        if (response instanceof StreamNetworkResponse) {
            in = ((StreamNetworkResponse) response).stream;
            total = ((StreamNetworkResponse) response).contentLength;
        } else {
            in = new ByteArrayInputStream(response.data);
            total = response.data.length;
        }
        File target = secure ? new File(destination.getPath() + ".tmp") : destination;
        OutputStream out = null;
        try {
            File parent = target.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            out = new FileOutputStream(target);
            byte[] buffer = new byte[8192];
            int downloaded = 0;
            int n;
            while ((n = in.read(buffer)) != -1) {
                if (isCanceled()) {
                    return Response.error(new ParseError(new IOException("canceled")));
                }
                out.write(buffer, 0, n);
                downloaded += n;
                if (progressListener != null) {
                    progressListener.onProgress(downloaded, total);
                }
            }
            out.close();
            if (secure && !target.renameTo(destination)) {
                throw new IOException("cannot move " + target + " to " + destination);
            }
            return Response.success(destination, null);
        } catch (IOException e) {
            return Response.error(new ParseError(e));
        } finally {
            IoUtils.closeQuietly(out);
            IoUtils.closeQuietly(in);
        }
    }

    @Override
    protected void deliverResponse(File response) {
        if (listener != null) {
            listener.onResponse(response);
        }
    }
}
