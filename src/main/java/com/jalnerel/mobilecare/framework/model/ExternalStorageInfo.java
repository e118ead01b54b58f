/*
 * Plain holder for one external storage path with its total and available sizes, printable via
 * toString.
 */
package com.jalnerel.mobilecare.framework.model;

public class ExternalStorageInfo {
	public String path;
	public long totalMemory;
	public long availMemory;

	@Override
	public String toString() {
		return "ExternalStorageInfo [path=" + path + ", totalMemory="
				+ totalMemory + ", availMemory=" + availMemory + "]";
	}

}
