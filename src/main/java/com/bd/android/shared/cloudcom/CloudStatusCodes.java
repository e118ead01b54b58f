/*
 * Defines status values stored in BdCloudCommResponse: 200 for HTTP success, and negative codes
 * for client-side failures, so they cannot collide with a real HTTP status.
 */
package com.bd.android.shared.cloudcom;

@SuppressWarnings("WeakerAccess")
public class CloudStatusCodes {
    /**
     * FileUploadHelper checks for this value before it starts the file upload step.
     */
    public static final int HTTP_OK = 200;

    // ERROR response
    public static final int ERROR_IO                    = -101;
    public static final int ERROR_UNKNOWN_HOST          = -102;
    public static final int ERROR_SOCKET_TIMEOUT        = -103;
    public static final int ERROR_CONNECT_TIMEOUT       = -104;
    public static final int ERROR_SSL_HANDSHAKE         = -105;
    public static final int ERROR_INVALID_PARAMETER     = -106;
    public static final int ERROR_JSON                  = -107;
    public static final int ERROR_OTHER_108             = -108;
    public static final int ERROR_OTHER_109             = -109;
}
