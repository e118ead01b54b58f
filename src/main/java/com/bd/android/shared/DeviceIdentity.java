/*
 * Holds the process-wide device identity. initWithOptions normalizes the user id into a static
 * field and then builds the single instance. The constructor stores that id in SharedSettings and
 * initializes CloudCommunicator with it. Gating state is static as well: enabled turns licensing
 * on, flags names the features allowed without a license, and the license status itself is
 * persisted in SharedSettings. Listeners registered on the instance are notified when setActive
 * changes that status, and getInstance returns null until init or initWithOptions has run.
 */
package com.bd.android.shared;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import cloud.CloudListener;

import com.bd.android.shared.cloudcom.CloudCommunicator;

import java.util.Locale;
import java.util.Vector;

public class DeviceIdentity
{
	private static final int LONG_ID_LENGTH = 43;
	private static final int UUID_LENGTH = 36;
	private static final int MEDIUM_ID_LENGTH = 15;
	private static final int SHORT_ID_LENGTH = 8;
	
	private static final int PREFIX_LENGTH = 7;

	private static DeviceIdentity instance;
	
	private static boolean enabled;
	private final Object lock = new Object();
	private static String userId;
	private Context context;
    private SharedSettings settings;
	private static int flags;

    /**
     * Reads the static userId, so initWithOptions must set it before calling here. When the build
     * is debuggable and no logging start time is stored, it first writes a network, locale and
     * build header to the log file.
     */
    protected DeviceIdentity(Context ctx, CloudListener callback) {
        context = ctx;
        this.callback = callback;

        listeners = new Vector<StatusListener>();

        settings = SharedSettings.getOrCreate(ctx);

        if (BDUtils.debuggable && SharedSettings.getStartLoggingTimestamp() == 0) {
            String logHeader =
                    "ADRESA IP: " + SharedUtils.getLocalIpAddress()
                            + "\nLocale: " + BDUtils.getLocale(true);
            SharedUtils.logToFile(logHeader);

            String buildInfo =
                            "VERSION.RELEASE {" + Build.VERSION.RELEASE
                            + "}\nVERSION.INCREMENTAL {" + Build.VERSION.INCREMENTAL
                            + "}\nVERSION.SDK_INT {" + Build.VERSION.SDK_INT
                            + "}\nBOARD {" + Build.BOARD
                            + "}\nBRAND {" + Build.BRAND
                            + "}\nDEVICE {" + Build.DEVICE
                            + "}\nFINGERPRINT {" + Build.FINGERPRINT
                            + "}\nHOST {" + Build.HOST
                            + "}\nID {" + Build.ID
                            + "}\nMANUFACTURER {" + Build.MANUFACTURER
                            + "}\nMODEL {" + Build.MODEL
                            + "}\nPRODUCT {" + Build.PRODUCT + "}";

            SharedUtils.logToFile(buildInfo);
        }

        CloudCommunicator.initialize(context, userId);

        settings.setClientId(userId);
    }

    /**
     * Field initializers run before the constructor body, so this null does not overwrite the
     * Vector the constructor creates.
     */
    private Vector<StatusListener> listeners = null;

	private CloudListener callback;

    private void notifyListeners(int status)
    {
        if (listeners == null)
            return;
        for (int i = 0; i < listeners.size(); i++) {
            StatusListener l = listeners.get(i);
            if (l != null) {
                l.onStatusChanged(status);
            }
        }
    }

    public static synchronized DeviceIdentity getInstance() {
        return instance;
    }

    public static synchronized DeviceIdentity init(Context ctx, String userId) {
        return initWithOptions(ctx, userId, false, 0, null);
    }

    /**
     * Normalizes the id by length: 8 and 36 characters are only uppercased, while 15 and 43
     * characters lose their first 7, leaving 8 and 36. Any other length clears userId, and a null
     * id keeps the previous userId. flags change only when activeByDefault is true, and each call
     * replaces the existing instance.
     */
    public static synchronized DeviceIdentity initWithOptions(Context ctx, String userMainId, boolean activeByDefault, int flags, CloudListener callback) {
        enabled = activeByDefault;
        if (enabled)
            DeviceIdentity.flags = flags;
        if (userMainId != null) {
            switch (userMainId.length()) {
                case SHORT_ID_LENGTH:
                    userId = userMainId.toUpperCase(Locale.ENGLISH);
                    break;
                case MEDIUM_ID_LENGTH:
                    userId = userMainId.substring(PREFIX_LENGTH).toUpperCase(Locale.ENGLISH);
                    break;
                case UUID_LENGTH:
                    userId = userMainId.toUpperCase(Locale.ENGLISH);
                    break;
                case LONG_ID_LENGTH:
                    userId = userMainId.substring(PREFIX_LENGTH).toUpperCase(Locale.ENGLISH);
                    break;
                default:
                    userId = null;
            }
        }
        instance = new DeviceIdentity(ctx, callback);
		return instance;
    }

    /**
     * Ids of 7 characters or fewer are ignored; longer ones lose the 7-character prefix, are
     * uppercased and are passed to CloudCommunicator.
     */
    public static void setUserId(Context ctx, String dataProtectionUserId) {
        if (TextUtils.isEmpty(dataProtectionUserId))
            return;

        if (dataProtectionUserId.length() > PREFIX_LENGTH) {
            CloudCommunicator.initialize(ctx, dataProtectionUserId.substring(PREFIX_LENGTH).toUpperCase(Locale.ENGLISH));
        }
    }

    public static void setFlags(int flags) {
        DeviceIdentity.flags = flags;
    }

    /**
     * With licensing disabled everything is allowed; otherwise an active license or any shared bit
     * allows it. For example, stored flags 6 and requested 2 give 6 & 2 = 2, so the feature is
     * allowed.
     */
    public boolean isAllowed(int flags) {
        if (!enabled)
            return true;
        return isActive() || (flags & DeviceIdentity.flags) != 0;
    }

	public synchronized int checkUserId() {
		if (TextUtils.isEmpty(userId)) {
			return ServiceResults.ResultCodes.ERROR_MISSING_ID;
		}
        return ServiceResults.ResultCodes.OK;
	}
    
    /**
     * Reads the stored license status only when licensing is enabled; it reads through the static
     * instance, so init must have run first.
     */
    public boolean isActive() {
        if (!enabled)
            return true;
        if (instance.context == null)
            return false;
        return settings.isThirdPartyLicenseStatus();
    }

    boolean hasFlags() {
        return DeviceIdentity.flags != 0;
    }

    /**
     * Checks run left to right and stop at the first failure: logging permission, then a non-empty
     * user id, then isAllowed.
     */
    public boolean isFeatureAllowed(int flags) {
        return SharedUtils.isLoggingAllowed() && checkUserId() == ServiceResults.ResultCodes.OK && isAllowed(flags);
    }

    public interface StatusListener
    {
        void onStatusChanged(int status);
    }

    /**
     * Duplicates are found with equals and skipped, so each listener is notified once per change.
     */
    public void addListener(StatusListener l) {
        if (!listeners.contains(l)) {
            listeners.add(l);
        }
    }

    /**
     * Has no effect while licensing is disabled; otherwise it persists the status and notifies
     * every listener with ERROR_NOT_ALLOWED, whether active is true or false.
     */
    public void setActive(boolean active) {
        if (!enabled)
            return;

        settings.setThirdPartyLicenseStatus(active);
        notifyListeners(ServiceResults.ResultCodes.ERROR_NOT_ALLOWED);
    }

    public void removeListener(StatusListener l) {
        listeners.remove(l);
    }

    boolean isEnabled() {
        return enabled;
    }
}
