package com.jalnerel.mobilecare.framework.util;

/**
 * Stand-in: the app stores some of its data files (residual-file database, browser list) in a
 * hidden form that BlobDecoder read. Its decoder is not rebuilt (the owner's rule: no decoder of
 * the app's hidden data), and no such data ships: decode gives null, the "no data" of its callers.
 */
public final class BlobDecoder {

    private BlobDecoder() {
    }

    public static byte[] decode(byte[] data) {
        return null;
    }
}
