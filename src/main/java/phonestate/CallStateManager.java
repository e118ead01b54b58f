package phonestate;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.jalnerel.mobilecare.framework.util.AppEnvironment;

/**
 * What the phone is doing besides the app: a call the blocker let ring (allowedCallRinging) and a
 * clock alarm going off (alarmActive, set by AlarmReceiver).
 */
public class CallStateManager {

    private static CallStateManager instance;

    public boolean allowedCallRinging;

    public boolean alarmActive;

    public static synchronized CallStateManager getInstance() {
        if (instance == null) {
            instance = new CallStateManager();
        }
        return instance;
    }

    /**
     * Takes the ringing state again from the telephony service (the screen came on).
     */
    public void refresh() {
        try {
            TelephonyManager tm = (TelephonyManager) AppEnvironment.getContext()
                    .getSystemService(Context.TELEPHONY_SERVICE);
            allowedCallRinging = tm != null && tm.getCallState() == TelephonyManager.CALL_STATE_RINGING;
        } catch (SecurityException e) {
            allowedCallRinging = false;
        }
    }

    /**
     * Drops the states kept so far (the charging screen went away).
     */
    public void release() {
        synchronized (CallStateManager.class) {
            instance = null;
        }
    }
}
