/*
 * Produces a device identifier that stays the same across calls by caching it in AccountConfig.
 * getDeviceId returns the cached value when it is usable. Otherwise it tries OpenUDID, the MAC
 * address, IMEI and serial number, then falls back to ANDROID_ID or a random value, and stores
 * whatever it settles on.
 */
package com.jalnerel.mobilecare.framework.helper;

import android.provider.Settings;

import com.jalnerel.mobilecare.framework.util.AppEnvironment;
import com.jalnerel.mobilecare.framework.util.DeviceUtils;
import com.jalnerel.mobilecare.framework.util.StringUtils;

import java.math.BigInteger;
import java.security.SecureRandom;

import app.account.AccountConfig;
import org.openudid.OpenUDID_manager;

public class DeviceIdHelper {

    /**
     * Rejects any value that contains five consecutive zero octets written in MAC notation.
     */
    private static boolean isZeroMac(String mac) {
        return mac.contains("00:00:00:00:00");
    }
    /**
     * Rejects any value that contains ten consecutive zeros, e.g. an all-zero IMEI
     * "000000000000000".
     */
    private static boolean isZeroId(String id) {
        return id.contains("0000000000");
    }

    private static String getAndroidIdOrRandom() {
        String androidId = Settings.Secure.getString(
                AppEnvironment.getContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        // An ANDROID_ID that is missing, equal to the listed constant or shorter than 15
        // characters is replaced by a random value.
        if (androidId == null
                || androidId.equals("9774d56d682e549c")
                || androidId.length() < 15) {
            SecureRandom random = new SecureRandom();
            // 64 random bits in hex (up to 16 digits, fewer when the leading bits are zero)
            // followed by "rnd", so a random id can be told apart from a real one.
            androidId = new BigInteger(64, random).toString(16)+ "rnd";
        }
        return androidId;
    }

    /**
     * 获取OpenUdid
     */
    private static String getOpenUdid() {
        // Any failure from the OpenUDID library gives null, which lets getDeviceId fall through to
        // the MAC address.
        try {
            OpenUDID_manager.sync(AppEnvironment.getContext());
            return OpenUDID_manager.getOpenUDID();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 获取用户设备ID，获取优先级 OpenUdid->macAddress->IMEI->Seriesnumber->ANDROID-ID
     */
    public static synchronized String getDeviceId() {
        // 先从配置里取，一般情况下，无需动态去取
        AccountConfig config = AccountConfig.getInstance();
        // The method is synchronized, so concurrent first calls cannot store different random ids;
        // the cached id is checked only for emptiness and the zero-MAC pattern.
        String id = config.getDeviceUdid();
        if (!StringUtils.isEmpty(id) && !isZeroMac(id)) {
            return id;
        }

        // 取OpenUdid
        id = getOpenUdid();

        // 取MAC地址
        if (StringUtils.isEmpty(id) || isZeroId(id)) {
            id = DeviceUtils.getMacAddress();
        }
        // 取IMEI
        if (StringUtils.isEmpty(id) || isZeroId(id)) {
            id = DeviceUtils.getImei();
        }
        // 取Serial Number
        if (StringUtils.isEmpty(id) || isZeroId(id)) {
            id = DeviceUtils.getSerialNumber();
        }
        // 取android_id，不存在则使用随机数，带rnd标志
        if (StringUtils.isEmpty(id) || isZeroId(id) || isZeroMac(id)) {
            id = getAndroidIdOrRandom();
        }
        // Once persisted, this id is returned from the config by every later call, even when it is
        // a random one.
        config.setDeviceUdid(id);
        return id;
    }
}
