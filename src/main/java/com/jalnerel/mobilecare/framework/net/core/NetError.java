/*
 * Exception holding a message and an HTTP status that applyVolleyError copies from a Volley error.
 */
package com.jalnerel.mobilecare.framework.net.core;

import com.android.volley.VolleyError;

public class NetError extends Exception {
    public String message;
    public int statusCode;

    public void applyVolleyError(VolleyError error) {
        // statusCode stays at its default 0 when the error carries no network response.
        if (error.networkResponse != null) this.statusCode = error.networkResponse.statusCode;
        this.message = error.toString();
    }
}
