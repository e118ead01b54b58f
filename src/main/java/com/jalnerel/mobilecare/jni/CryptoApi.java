/*
 * Holds static JNI bindings to the "cryptoapi" native library. loadLibraries loads "common" first
 * and must run before any native call. Each method takes arrays with explicit lengths, and rc4
 * changes its data array in place.
 */
package com.jalnerel.mobilecare.jni;

import com.jalnerel.mobilecare.framework.util.NativeLibLoader;

public class CryptoApi {

    public static void loadLibraries() {
        NativeLibLoader.loadLibraryFromAppContext("common");
        NativeLibLoader.loadLibraryFromAppContext("cryptoapi");
    }

    public static native int fnv1_32(byte[] data, int length);

    public static native void rc4(byte[] data, int length, byte[] key, int keyLength);

    public static native void rc4_2(byte[] data, int length);

    public static native int zip(byte[] src, int srcSize, byte[] dest, int destSize);

    public static native int unzip(byte[] src, int srcSize, byte[] dest, int destSize);

}
