/*
 * Unchecked exception whose logAndReturn sends the tag to the shared listener's onMessage, then
 * returns this for throwing.
 */
package com.bd.android.shared;

public class NotInitializedException extends RuntimeException {
	private static final long serialVersionUID = -5676258525325950603L;

	public NotInitializedException(String msg) {
		super(msg);
	}
	
	public RuntimeException logAndReturn(String logTag) {
		SharedSettings.getInstance().getListener().onMessage(logTag);
		return this;
	}
}
