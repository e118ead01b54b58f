package com.jalnerel.mobilecare.framework.net.core;

import com.android.volley.Response;

import java.io.File;

/**
 * Single listener type for file downloads: receives the downloaded File, a Volley error, or
 * progress updates.
 */
public interface FileDownloadCallback extends Response.ErrorListener, Response.Listener<File>, ProgressListener {


}
