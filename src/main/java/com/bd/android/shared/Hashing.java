/*
 * Produces hex digests of strings and files through MessageDigest, plus a 31-multiplier string
 * hash. computeHash and fileDigest both left-pad the BigInteger hex to twice the digest length, so
 * leading zero bytes survive. On failure both log; computeHash then returns an empty string and
 * fileDigest returns DIGEST_ERROR.
 */
package com.bd.android.shared;

import android.util.Log;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class Hashing {
    public static final String ALGORITHM_MD5 = "MD5";
    public static final String ALGORITHM_SHA1 = "SHA1";
    private static final String TAG = "BdCloudWrapper";
    public static final String DIGEST_ERROR = "digesterror";

    /**
     * Source-retention marker on algorithm parameters; nothing checks it at run time.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Algorithm {}

    public static String md5(String str) {
        return computeHash(ALGORITHM_MD5, str, false);
    }

    /**
     * Streams the file into the digest in 4096-byte blocks; the finally block closes the stream
     * whether hashing succeeds or not.
     */
    private static String fileDigest(String algorithm, String path) {
        FileInputStream inputStream = null;
        String ret = DIGEST_ERROR;
        try {
            byte[] buffer = new byte[4096];
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            inputStream = new FileInputStream(new File(path));
            while (true) {
                int len;
                // read returns -1 at end of file, which ends the loop and produces the hex result.
                if ((len = inputStream.read(buffer)) > 0) {
                    digest.update(buffer, 0, len);
                } else {
                    ret = String.format("%0" + (digest.getDigestLength() * 2) + "x", new BigInteger(1, digest.digest()));
                    return ret;
                }
            }
        }
        catch (NoSuchAlgorithmException | IOException e) {
            BDUtils.logError(TAG, "Error file_digest in BDHashing for Alghoritm: " + algorithm + " error: " + e.toString());
            return ret;
        }
        finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    BDUtils.logError(TAG, "IOException: " + Log.getStackTraceString(e));
                }
            }
        }
    }

    public static String md5File(String file) {
        return fileDigest(ALGORITHM_MD5, file);
    }

    /**
     * Same recurrence as String.hashCode, since (hash << 5) - hash equals hash * 31: "ab" gives
     * 97, then 98 + 97 * 31 = 3105. Overflow wraps silently.
     */
    public static int javaHash(String str) {
        int hash = 0;
        for (int i = 0; i < str.length(); i++)
            hash = str.charAt(i) + ((hash << 5) - hash);
        return hash;
    }

    public static String computeHash(@NonNull @Algorithm String algorithm, @NonNull String message, boolean isCapital) {
        String hash = "";
        try {
            MessageDigest md = MessageDigest.getInstance(algorithm);
            // Encoding as UTF-8 keeps the result independent of the platform charset.
            md.update(message.getBytes("UTF-8"));
            // MD5 gives 16 bytes, so its result is 32 hex characters; SHA1 gives 40.
            int expectedLength = md.getDigestLength() * 2;
            byte[] digest = md.digest();
            String hex = String.format("%0" + expectedLength + "x", new BigInteger(1, digest));
            return isCapital ? hex.toUpperCase(Locale.ENGLISH) : hex;

        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            BDUtils.logError(TAG, "Error make_hash in BDHashing for Alghoritm: " + algorithm + " error: " + Log.getStackTraceString(e));
        }
        return hash;
    }


}
