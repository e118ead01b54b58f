/*
 * Stores the signed-in account's credentials, subscription state and account type in shared
 * preferences, through one static instance built when the class loads. Each field holds a
 * preference key, and every read or write goes through that key, either with the BasePreferences
 * helpers or with a SharedPreferences editor. saveAccountInfo writes a full login in one commit,
 * and updateServerInfo refreshes only the subscription fields. logout and clearLogin wipe the
 * session and then call setFreeProfile, which resets subscription data and drops the account type
 * to 0. Changes to the account type are broadcast through EventCenter so other parts of the app
 * can react.
 */
package app.account;

import android.content.SharedPreferences;

import com.jalnerel.mobilecare.account.model.AccountInfo;
import com.jalnerel.mobilecare.framework.dao.BasePreferences;
import com.jalnerel.mobilecare.framework.util.LogUtils;
import com.jalnerel.mobilecare.framework.util.Md5Utils;
import com.jalnerel.mobilecare.message.EventCenter;

public class AccountConfig extends BasePreferences
{
    /**
     * These hold preference key names, not values; each is fixed in the private constructor and
     * used for both reads and writes, so renaming a string orphans data already stored under the
     * old key.
     */
    private final String email;
    private final String password;
    private final String token;
    private final String key;
    private final String isLoggedInFlag;
    private final String deviceUdid;
    private final String oldContacts;
    private final String oldCallLogs;
    private final String type;
    private final String serverTime;
    private final String expireTime;
    private final String subscriptionId;
    private final String checkTag;
    private final String purchaseEmail;
    private final String purchaseDeviceId;
    private final String signinType;
    private final String trialStatus;
    private final String upgradeTag;
    private final String codeType;
    private final String backupTime;

    /**
     * Created eagerly in the static block, so getInstance never returns null and every caller
     * shares the same key set.
     */
    private static final AccountConfig instance;

    static
    {
        instance = new AccountConfig();
    }

    private AccountConfig()
    {
        email = "preferences_account_email";
        password = "preferences_account_password";
        token = "preferences_account_token";
        key = "preferences_account_key";
        isLoggedInFlag = "preferences_account_islogin";
        deviceUdid = "device_udid";
        oldContacts = "preferences_account_old_contacts";
        oldCallLogs = "preferences_account_old_calllogs";
        type = "preferences_account_type";
        serverTime = "preferences_account_servertime";
        expireTime = "preferences_account_expiretime";
        subscriptionId = "preferences_account_sub_id";
        checkTag = "preferences_account_check_tag";
        purchaseEmail = "preferences_account_purcase_email";
        purchaseDeviceId = "preferences_account_purcase_deviceid";
        signinType = "preferences_account_signin_type";
        trialStatus = "preferences_account_trial_status";
        upgradeTag = "preferences_account_upgrade_tag";
        codeType = "preferences_account_code_type";
        backupTime = "backup_time";
    }

    /**
     * Prefixes the input with a fixed salt before MD5 hashing, so the same input always gives the
     * same digest; changing the prefix makes every earlier digest stop matching.
     */
    public static String hashWithSalt(String data) {
        return Md5Utils.getMd5String("SALT_PLACEHOLDER" + data);
    }

    public static AccountConfig getInstance() {
        return instance;
    }

    public String getToken()
    {
        return readString(token);
    }

    public String getDeviceUdid()
    {
        return readString(deviceUdid);
    }

    public String getEmail()
    {
        return readString(email);
    }

    /**
     * Wipes the session like logout, but keeps the token and runs even when no one is logged in.
     * The returned result covers only this editor's commit, not the writes setFreeProfile does
     * afterwards.
     */
    public boolean clearLogin() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(isLoggedInFlag, false);
        // Putting null into a SharedPreferences editor removes the key, so later readString calls
        // treat it as absent.
        editor.putString(password, null);
        editor.putString(key, null);
        editor.putString(oldContacts, null);
        editor.putString(oldCallLogs, null);
        editor.putInt(trialStatus, 0);
        editor.putLong(backupTime, 0L);
        boolean commit = editor.commit();
        setFreeProfile();
        return commit;
    }

    public boolean isCheckTag()
    {
        return readBoolean(checkTag);
    }

    /**
     * The type codes 0 to 3 are compared directly. setFreeProfile stores 0, and updateServerInfo
     * turns a server type of 1 into 3 while logged out.
     */
    public boolean isTypeZero()
    {
        return readInt(type) == 0;
    }

    public boolean isUpgradeTag() {
        return readBoolean(upgradeTag);
    }

    public boolean isTypeThree()
    {
        return readInt(type) == 3;
    }

    public boolean isTypeOne()
    {
        return readInt(type) == 1;
    }

    public boolean isLoggedIn() {
        return readBoolean(isLoggedInFlag);
    }

    public boolean isTypeTwo()
    {
        return readInt(type) == 2;
    }

    public boolean isTrialStatusTwo() {
        return readInt(trialStatus) == 2;
    }

    public boolean saveCredentials(String password, String token) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(this.password, password);
        editor.putString(this.token, token);
        return editor.commit();
    }

    /**
     * The type-change event is sent on every call, even when the stored type is unchanged, so
     * listeners can run more than once during logout or a server refresh.
     */
    public void setAccountType(int type) {
        LogUtils.logErrorTagged("account\u00a0AccountManagerConfig", "setAccountType");
        putInt2(this.type, type);
        EventCenter.getInstance().sendEvent("com.jalnerel.mobilecare.event.account_type_change");
    }

    public void setUpgradeTag(boolean upgrade) {
        putBoolean2(upgradeTag, upgrade);
    }

    public void setBackupTime(long time) {
        putLong2(backupTime, time);
    }

    public void setCheckTag(boolean check) {
        putBoolean2(checkTag, check);
    }

    /**
     * Sets server and expire times to 0 and removes the subscription id in one commit; only a
     * successful commit clears the purchase store's others-expired flag. The check tag and type
     * reset run either way, and setAccountType(0) sends the type-change event.
     */
    public boolean setFreeProfile() {
        LogUtils.logErrorTagged("account\u00a0AccountManagerConfig", "setFreeProfile");
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(serverTime, 0L);
        editor.putLong(expireTime, 0L);
        editor.putString(subscriptionId, null);
        boolean commit = editor.commit();
        if (commit) {
            new PurchaseConfigStore().setOthersExpiredTimeShow(false);
        }
        setCheckTag(false);
        setAccountType(0);
        return commit;
    }

    /**
     * Uses edit2 and putAny instead of the typed putters; both strings land in one commit whose
     * result is ignored.
     */
    public void setOldData(String contacts, String calllogs) {
        SharedPreferences.Editor editor = edit2();
        putAny(editor, oldContacts, contacts);
        putAny(editor, oldCallLogs, calllogs);
        editor.commit();
    }

    /**
     * Kept under keys separate from the login email; neither logout nor clearLogin touches them,
     * so they outlive the session.
     */
    public boolean savePurchaseEmail(String email, String deviceId) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(purchaseEmail, email);
        editor.putString(purchaseDeviceId, deviceId);
        return editor.commit();
    }

    public void setSigninType(int type) {
        putInt2(signinType, type);
    }

    public void setDeviceUdid(String udid) {
        putString2(deviceUdid, udid);
    }

    public void setEmail(String email) {
        putString2(this.email, email);
    }

    /**
     * Marks the user logged in and copies every field of info in one commit. The old contacts and
     * call-log arrays are flattened with array2String, which loadAccountInfo reverses with
     * string2Array. The change event fires only on a successful commit, but the check tag is reset
     * either way.
     */
    public boolean saveAccountInfo(AccountInfo info) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(isLoggedInFlag, true);
        editor.putString(email, info.email);
        editor.putString(password, info.password);
        editor.putInt(type, info.type);
        editor.putString(token, info.token);
        editor.putString(key, info.key);
        editor.putString(oldContacts, info.array2String(info.oldContacts));
        editor.putString(oldCallLogs, info.array2String(info.oldCallLogs));
        editor.putLong(serverTime, info.servertime);
        editor.putLong(expireTime, info.expiretime);
        editor.putString(subscriptionId, info.subscriptionid);
        editor.putInt(trialStatus, info.trialstatus);
        editor.putInt(codeType, info.codetype);
        boolean commit = editor.commit();
        if (commit) {
            EventCenter.getInstance().sendEvent("com.jalnerel.mobilecare.event.account_type_change");
        }
        setCheckTag(false);
        return commit;
    }

    /**
     * Returns false without writing when no one is logged in. Otherwise it also removes the token,
     * resets the subscription profile, and sends the contact-listener stop event only if the
     * session wipe committed.
     */
    public boolean logout() {
        if (!isLoggedIn()) {
            return false;
        }

        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(isLoggedInFlag, false);
        editor.putString(token, null);
        editor.putString(password, null);
        editor.putString(key, null);
        editor.putString(oldContacts, null);
        editor.putString(oldCallLogs, null);
        editor.putInt(trialStatus, 0);
        editor.putLong(backupTime, 0L);
        boolean commit = editor.commit();
        setFreeProfile();
        if (commit) {
            EventCenter.getInstance().sendEvent("com.jalnerel.mobilecare.event.contact_listner_stop");
        }
        return commit;
    }

    /**
     * Refreshes subscription fields without touching credentials or the logged-in flag. The type
     * is rewritten afterwards no matter what, so the change event fires even when the commit
     * failed.
     */
    public boolean updateServerInfo(AccountInfo info) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(serverTime, info.servertime);
        editor.putLong(this.expireTime, info.expiretime);
        editor.putString(subscriptionId, info.subscriptionid);
        editor.putInt(trialStatus, info.trialstatus);
        editor.putInt(codeType, info.codetype);
        boolean commit = editor.commit();
        // For example, a logged-out device that receives type 1 ends with isTypeThree true and
        // isTypeOne false.
        if (!isLoggedIn() && info.type == 1) {
            setAccountType(3);
        } else {
            setAccountType(info.type);
        }
        return commit;
    }

    /**
     * Pass needOldData true to also decode the stored contact and call-log strings; otherwise
     * those arrays keep whatever a new AccountInfo holds.
     */
    public AccountInfo loadAccountInfo(boolean needOldData) {
        AccountInfo info = new AccountInfo();
        info.email = readString(email);
        info.password = readString(password);
        info.token = readString(token);
        info.type = readInt(type);
        info.key = readString(key);
        info.servertime = readLong(serverTime);
        info.expiretime = readLong(expireTime);
        info.subscriptionid = readString(subscriptionId);
        info.trialstatus = readInt(trialStatus);
        if (needOldData) {
            info.oldContacts = info.string2Array(readString(oldContacts));
            info.oldCallLogs = info.string2Array(readString(oldCallLogs));
        }
        return info;
    }

    public int getAccountType()
    {
        return readInt(type);
    }

    /**
     * When readLong yields -1 here, the value is migrated from the separate backup_config
     * preferences before being returned.
     */
    public long getBackupTime() {
        long time = readLong(backupTime);
        if (time == -1L) {
            // move the value over from the separate "backup_config" preferences
            SharedPreferences pre = context.getSharedPreferences("backup_config", 0);
            if (pre.contains(backupTime)) {
                time = pre.getLong(backupTime, 0L);
                // The old entry is overwritten with 0 rather than removed. Migration does not
                // repeat, because putLong2 then stores the moved value here and it no longer reads
                // as -1.
                pre.edit().putLong(backupTime, 0L).apply();
                putLong2(backupTime, time);
            }
        }
        return time;
    }

    public int getCodeType() {
        return readInt(codeType);
    }

    public long getExpireTime() {
        return readLong(expireTime);
    }

    public String getPurchaseDeviceId() {
        return readString(purchaseDeviceId);
    }

    public String getPurchaseEmail() {
        return readString(purchaseEmail);
    }

    public int getSigninType() {
        return readInt(signinType);
    }

    public String getSubscriptionId()
    {
        return readString(subscriptionId);
    }
}
