package com.jalnerel.mobilecare.framework.net.core;

import com.android.volley.Response;

/**
 * Interface combo with success and error listener interfaces to provide generic responses of required type
 *
 */
public interface ResponseCallback<T> extends Response.ErrorListener, Response.Listener<T> {
}
