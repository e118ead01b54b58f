/*
 * Prefixes each tag with "AdUtils_" before writing the message to the info log.
 */
package ad.log;

import com.jalnerel.mobilecare.framework.util.LogUtils;

public class AdLogger {
    private static final String TAG = "AdUtils";

    public static void logInfo(String tag, String info) {
        LogUtils.logInfoTagged(TAG + "_" + tag, info);
    }

}
