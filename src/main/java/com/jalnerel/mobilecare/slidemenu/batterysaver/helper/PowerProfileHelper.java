/*
 * Builds a PowerProfileValue by constructing the hidden PowerProfile class with the app context.
 * It then reads the battery capacity and a fixed set of average power values by key. Any failure
 * in the class lookup, the constructor, the method lookup or a single key aborts the whole load
 * and returns null, never a partly filled object, so callers must check for null. All values are
 * read into locals before any setter runs.
 */
package com.jalnerel.mobilecare.slidemenu.batterysaver.helper;

import android.content.Context;

import com.jalnerel.mobilecare.framework.util.AppEnvironment;
import com.jalnerel.mobilecare.framework.util.LogUtils;
import com.jalnerel.mobilecare.slidemenu.batterysaver.model.PowerProfileValue;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * Reads the device power profile values through reflection.
 */
public class PowerProfileHelper {
    public static double getAveragePower(String type, int level) {
        try {
            return 0;
        } catch (Exception e) {
            return 0;
        }
    }

    public static PowerProfileValue loadPowerProfile() {
        PowerProfileValue value = new PowerProfileValue();
        try {
            Class<?> profileClz = Class.forName("com.android.internal.os.PowerProfile");
            // getConstructor finds only a public constructor taking exactly a Context.
            Constructor<?> constructor = profileClz.getConstructor(Context.class);
            Object powerObj = constructor.newInstance(AppEnvironment.getContext());
            // This one-argument getAveragePower(String) lookup is used for every key. Each result
            // is unboxed through a Double cast, so a null or non-Double result throws and sends
            // the load to the catch block.
            Method method = profileClz.getDeclaredMethod("getAveragePower", String.class);
            //모든 항목의 기본값을 구한다.
            Method battery = profileClz.getDeclaredMethod("getBatteryCapacity");
            // getBatteryCapacity is looked up separately because it takes no key.
            double capacity = (Double) battery.invoke(powerObj);

            double Wifi_On = (Double) method.invoke(powerObj, "wifi.on");
            double CPU_Idle = (Double) method.invoke(powerObj, "cpu.idle");
            double CPU_Awake = (Double) method.invoke(powerObj, "cpu.awake");
            double CPU_Active = (Double) method.invoke(powerObj, "cpu.active");
            double Wifi_Scan = (Double) method.invoke(powerObj, "wifi.scan");
            double Wifi_Active = (Double) method.invoke(powerObj, "wifi.active");
            double GPS_On = (Double) method.invoke(powerObj, "gps.on");
            double Bluetooth_On = (Double) method.invoke(powerObj, "bluetooth.on");
            double Bluetooth_Active = (Double) method.invoke(powerObj, "bluetooth.active");
            double Bluetooth_At = (Double) method.invoke(powerObj, "bluetooth.at");
            double Screen_On = (Double) method.invoke(powerObj, "screen.on");
            double Radio_On = (Double) method.invoke(powerObj, "radio.on");
            double Radio_Scanning = (Double) method.invoke(powerObj, "radio.scanning");
            double Radio_Active = (Double) method.invoke(powerObj, "radio.active");
            double Screen_full = (Double) method.invoke(powerObj, "screen.full");
            double Dsp_Audio = (Double) method.invoke(powerObj, "dsp.audio");
            double Dsp_Video = (Double) method.invoke(powerObj, "dsp.video");
            double Camera_Flashlight = (Double) method.invoke(powerObj, "camera.flashlight");
            // cpu.speeds is read with the same one-argument method and stored as a single double,
            // like the other keys.
            double CPU_Speeds = (Double) method.invoke(powerObj, "cpu.speeds");
            double Wifi_BatchedScan = (Double) method.invoke(powerObj, "wifi.batchedscan");

            // The setters run only after every read above has succeeded, so value is either fully
            // filled or discarded.
            value.setCapacity(capacity);
            value.setCpu_Idle(CPU_Idle);
            value.setCpu_Awake(CPU_Awake);
            value.setCpu_Speeds(CPU_Speeds);
            value.setCpu_Active(CPU_Active);
            value.setWifi_On(Wifi_On);
            value.setWifi_Active(Wifi_Active);
            value.setWifi_Scan(Wifi_Scan);
            value.setWifi_BatchedScan(Wifi_BatchedScan);
            value.setBluetooth_On(Bluetooth_On);
            value.setBluetooth_Active(Bluetooth_Active);
            value.setBluetooth_At(Bluetooth_At);
            value.setDsp_Audio(Dsp_Audio);
            value.setDsp_Video(Dsp_Video);
            value.setGps_On(GPS_On);
            value.setCamera_Flashlight(Camera_Flashlight);
            value.setRadio_On(Radio_On);
            value.setRadio_Active(Radio_Active);
            value.setRadio_Scanning(Radio_Scanning);
            value.setScreen_On(Screen_On);
            value.setScreen_full(Screen_full);

        } catch (Exception e) {
            LogUtils.logErrorTagged("power profile", e.toString());
            // Returning here discards value, so a failure on the last key gives the same null as a
            // failure on the first.
            return null;
        }

        return value;
    }

}
