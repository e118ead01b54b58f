/*
 * Integer result codes returned by library services; OK is 200 and every ERROR_ code is negative,
 * such as ERROR_MISSING_ID from DeviceIdentity.checkUserId.
 */
package com.bd.android.shared;

public class ServiceResults {
	public static class ResultCodes {
		public static final int ERROR_MISSING_ID = -200;
		public static final int OK = 200;
		public static final int ERROR_201 = -201;
		public static final int CODE_201 = 201;
		public static final int ERROR_202 = -202;
		public static final int CODE_202 = 202;
		public static final int ERROR_203 = -203;
		public static final int ERROR_NOT_ALLOWED = -204;
	}
}
