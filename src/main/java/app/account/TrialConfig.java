/*
 * Stores the trial button and comment switches and the time the trial tip was last recorded,
 * through one eagerly built shared instance; canShowTrialTip compares that time with the clock.
 */
package app.account;

import com.jalnerel.mobilecare.framework.dao.BasePreferences;
import com.jalnerel.mobilecare.framework.util.LogUtils;

public class TrialConfig extends BasePreferences
{
    private final String trialButtonSwitch;
    private final String trialCommentSwitch;
    private final String trialTipTime;
    private final long trialPeriodMs;
    private static final TrialConfig instance;

    static
    {
        instance = new TrialConfig();
    }

    public TrialConfig()
    {
        trialButtonSwitch = "trial_button_switch";
        trialCommentSwitch = "trial_comment_switch";
        trialTipTime = "trial_tip_time";
        // 345600000 ms is 96 hours.
        trialPeriodMs = 345600000L;
    }

    public static TrialConfig getInstance() {
        return instance;
    }

    /**
     * Returns false when the stored tip time is zero or negative. Otherwise it is true only once
     * more than 96 hours have passed: a time set 97 hours ago returns true, and one set 95 hours
     * ago returns false.
     */
    public boolean canShowTrialTip()
    {
        long lastTime = readLong(trialTipTime);
        LogUtils.logDebugTagged("account GetTrialConfig", "last time " + lastTime);
        if (lastTime <= 0) {
            return false;
        }

        LogUtils.logDebugTagged("account GetTrialConfig", "current time " + System.currentTimeMillis());
        LogUtils.logDebugTagged("account GetTrialConfig", "current can show " + (System.currentTimeMillis() - lastTime > trialPeriodMs));
        return (System.currentTimeMillis() - lastTime > trialPeriodMs) ? true : false;
    }

    /**
     * A switch counts as on only when the stored int is exactly 1; any other value means off.
     */
    public boolean isButtonSwitchOn()
    {
        return readInt(trialButtonSwitch) == 1;
    }

    public boolean isCommentSwitchOn()
    {
        return readInt(trialCommentSwitch) == 1;
    }

    public void setTrialButtonSwitch(int switchState)
    {
        putInt2(trialButtonSwitch, switchState);
    }

    public void setTrialCommentSwitch(int switchState)
    {
        putInt2(trialCommentSwitch, switchState);
    }

    public void setTrialTipTime(long time)
    {
        LogUtils.logDebugTagged("account GetTrialConfig", "setTrialTipTime " + time);
        putLong2(trialTipTime, time);
    }
}
