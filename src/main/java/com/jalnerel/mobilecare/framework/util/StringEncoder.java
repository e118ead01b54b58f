package com.jalnerel.mobilecare.framework.util;

import java.io.UnsupportedEncodingException;

/**
 * Bytes to text in a given character set.
 */
public final class StringEncoder {

    private StringEncoder() {
    }

    /** The bytes read in the charset; in the platform's charset when that one is unknown. */
    public static String bytesToString(byte[] bytes, String charset) {
        try {
            return new String(bytes, charset);
        } catch (UnsupportedEncodingException e) {
            return new String(bytes);
        }
    }
}
