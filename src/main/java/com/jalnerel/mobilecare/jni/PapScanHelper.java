/*
 * Declares four native scan entry points, each taking a Context and returning an int, plus a
 * loader for the "paymentprotection" library.
 */
package com.jalnerel.mobilecare.jni;

import android.content.Context;

import com.jalnerel.mobilecare.framework.util.LogUtils;
import com.jalnerel.mobilecare.framework.util.NativeLibLoader;
import com.jalnerel.mobilecare.security.paymentsecurity.dao.PaymentGuardDao;

public class PapScanHelper {

    public static native int scan1(Context context);

    public static native int scan2(Context context);

    public static native int scan3(Context context);

    public static native int scan4(Context context);

    public static void loadPaymentProtectionLibrary() {
        // Any Throwable from loading, such as UnsatisfiedLinkError, is caught. It is logged and
        // written to the PaymentGuardDao log instead of being thrown.
        try {
            NativeLibLoader.loadLibraryFromAppContext("paymentprotection");
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            PaymentGuardDao.getInstance().writeLog(LogUtils.stackTraceToString(throwable));
        }

    }
}
