/*
 * Loads a native library when the class is first used and declares four static native methods
 * implemented in it.
 */
package com.jalnerel.mobilecare.framework.constant;

public class NativeApi {

	static {
        System.loadLibrary("abc");
    }
	
	public native static int isDebug();
	
	public native static String host1();
	
	public native static String host2();
	
	public native static String host3();
}
