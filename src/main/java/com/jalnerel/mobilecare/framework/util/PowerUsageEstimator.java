/*
 * Estimates battery drain per app and per hardware component from the system's internal battery
 * statistics, which are fetched as a parcel over the battery-stats binder and read through
 * reflection helpers. When those stats are missing or yield too few entries, it falls back to
 * foreground times from UsageStatsManager. getSippers drives the flow: it resets the accumulators,
 * reloads the stats, runs calculateAppPower over every uid and then processMiscUsage for phone,
 * screen, wifi, bluetooth, idle and cell, then filters the collected BatterySipper entries and
 * sorts them by share of the total. The two passes share the instance totals and sipper lists and
 * must run in that order. The parsed stats, the binder and the power profile are static, so every
 * instance shares them.
 */
package com.jalnerel.mobilecare.framework.util;

import android.annotation.SuppressLint;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Parcel;
import android.os.SystemClock;
import android.util.SparseArray;

import com.jalnerel.mobilecare.slidemenu.batterysaver.helper.BatteryStatsImplHelper;
import com.jalnerel.mobilecare.slidemenu.batterysaver.helper.BatteryStatsReflection;
import com.jalnerel.mobilecare.slidemenu.batterysaver.helper.IBatteryStatsHelper;
import com.jalnerel.mobilecare.slidemenu.batterysaver.helper.PowerProfileHelper;
import com.jalnerel.mobilecare.slidemenu.batterysaver.model.AppInfoModule;
import com.jalnerel.mobilecare.slidemenu.batterysaver.model.BatterySipper;
import com.jalnerel.mobilecare.slidemenu.batterysaver.model.PowerProfileValue;

import androidx.collection.ArrayMap;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PowerUsageEstimator {

    public final static int ONE = 1;
    private final static int ZERO = 0;
    /**
     * Passed as the which argument to the stats queries, so those figures cover the same span; it
     * is looked up by name through BatteryStatsReflection.getStaticInt when the instance is
     * created.
     */
    private int statsType = BatteryStatsReflection.getStaticInt(null, "STATS_SINCE_UNPLUGGED");
    /**
     * Parsed statistics object shared by all instances; loadStats replaces it and returns the
     * previous value when a load fails, and getSippers checks it for null to choose a path.
     */
    private static Object batteryStats;
    private Context context;
    private double wifiPower;
    private double bluetoothPower;
    /**
     * Wifi running time gathered from each uid in calculateAppPower; addWifiUsage subtracts it
     * from the global wifi on time so that time is not charged twice.
     */
    private long wifiTimeUsed;
    private static double power;
    /**
     * Percent threshold below which entries are dropped on both result paths; the default of 0
     * keeps every entry that passes the other tests.
     */
    private double minPercent = 0;
    /**
     * Sum of every value placed in sippers, meaning app entries for uids other than wifi and
     * bluetooth plus every addSipper entry; getSippers divides by it to get totalPercent.
     */
    private double totalPower;
    /**
     * Entries whose value is below this are dropped in getSippers before the percentage test.
     */
    private final static int MIN_SIPPER_VALUE = 5;
    /**
     * Largest single value seen so far; it starts at ONE, but getSippers sets it to 0 before each
     * pass.
     */
    public double maxPower = ONE;

    /**
     * Binder for the battery-stats service, fetched once under the class lock in loadStats and
     * reused after that.
     */
    private static Object statsService;

    /**
     * Entries for ordinary uids and for each component; getSippers filters and returns these.
     */
    private final List<BatterySipper> sippers = new ArrayList<BatterySipper>();
    /**
     * App entries for the wifi uid. mergeSippers folds only their time and byte fields into the
     * WIFI entry, because their power already reaches it through wifiPower.
     */
    private final List<BatterySipper> wifiSippers = new ArrayList<BatterySipper>();
    /**
     * Same role as wifiSippers for the bluetooth uid, merged into the BLUETOOTH entry.
     */
    private final List<BatterySipper> bluetoothSippers = new ArrayList<BatterySipper>();

    /**
     * Shared power profile; each constructor reloads it, and getBatteryCapacityText loads it when
     * no instance has done so yet.
     */
    private static PowerProfileValue powerProfile;

    /**
     * Overwrites the shared profile, so creating an instance also refreshes the profile that
     * static callers read.
     */
    public PowerUsageEstimator() {
        context = AppEnvironment.getContext();
        powerProfile = PowerProfileHelper.loadPowerProfile();
    }

    /**
     * Each reflective reader here looks up the named public method on the internal stats class by
     * name on every call and invokes it with which. It returns 0 on any exception, so a missing
     * method counts as no traffic instead of stopping the pass.
     */
    private static long readUidTcpBytesReceived(Object uid, int which) {
        try {
            Method method = ReflectUtil.getPublicMethodByClassName("com.android.internal.os.BatteryStatsImpl$Uid",
                    "getTcpBytesReceived", int.class);
            return (long) method.invoke(uid, which);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    private static long readUidTcpBytesSent(Object uid, int which) {
        try {
            Method method = ReflectUtil.getPublicMethodByClassName("com.android.internal.os.BatteryStatsImpl$Uid",
                    "getTcpBytesSent", int.class);
            return (long) method.invoke(uid, which);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Device-wide totals; estimateBytePower subtracts the mobile part from them to get the
     * non-mobile byte count.
     */
    private static long readTotalTcpBytesReceived(Object batteryStats, int which) {
        try {
            Method method = ReflectUtil.getPublicMethodByClassName("com.android.internal.os.BatteryStatsImpl",
                    "getTotalTcpBytesReceived", int.class);
            return (long) method.invoke(batteryStats, which);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    private static long readTotalTcpBytesSent(Object batteryStats, int which) {
        try {
            Method method = ReflectUtil.getPublicMethodByClassName("com.android.internal.os.BatteryStatsImpl",
                    "getTotalTcpBytesSent", int.class);
            return (long) method.invoke(batteryStats, which);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Queries from time 0 up to now and reports whether any entry came back; getAppInfoModules
     * reads usage stats only when this is true.
     */
    @SuppressLint("NewApi")
    private boolean hasUsageStats(Context context) {
        UsageStatsManager mUsageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        final long timeNow = System.currentTimeMillis();
        final List<UsageStats> statsList = mUsageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_BEST, 0,
                timeNow);
        return statsList != null && !statsList.isEmpty();
    }

    /**
     * On a failed load the earlier stats object stays in place, since loadStats then returns it
     * unchanged.
     */
    private void refreshStats() {
        batteryStats = loadStats();
    }

    // 计算各app的耗电量
    private void calculateAppPower() {
        // For every uid in the parsed stats, this sums one value from CPU time weighted by speed
        // step, partial wakelock time, mobile traffic, wifi running time and sensor use, then
        // records an entry and updates the shared totals.
        SensorManager sensorManager = (SensorManager) DeviceUtils.getSystemService(Context.SENSOR_SERVICE);
        final int which = statsType;
        // One average power per speed step of the profile; both arrays are indexed by step and
        // reused for each process.
        final int speedSteps = PowerUsageEstimator.powerProfile.getSpeedSteps();
        final double[] powerCpuNormal = new double[speedSteps];
        final long[] cpuSpeedStepTimes = new long[speedSteps];
        // 获取每个step的average power，与实际应用获取的cpu使用率相乘即可得到单个处理器消耗的电量
        for (int p = 0; p < speedSteps; p++) {
            powerCpuNormal[p] = PowerProfileHelper.getAveragePower("cpu.active", p);
        }

        // Computed once for the whole pass, so every uid's traffic is priced at the same per-byte
        // rate.
        final double mobilePowerPerByte = estimateBytePower();

        // Elapsed realtime is converted from ms to microseconds before asking for battery
        // realtime.
        final long rawRealtime = SystemClock.elapsedRealtime() * 1000;
        // Battery realtime for the stats span, used as the end time for every timer read in this
        // pass.
        final long batteryRealtime = BatteryStatsImplHelper.batteryRealtime(batteryStats, rawRealtime, which);

        // 计算cpu 电量使用的全局计算
        final SparseArray<Object> uidStats = BatteryStatsImplHelper.uidStats(batteryStats);
        final int NU = uidStats.size();
        for (int iu = 0; iu < NU; iu++) {
            // A NoSuchMethodError skips only this uid. Nothing reaches the totals or the lists
            // until the end of the try block, so no partial result for the uid is kept.
            try {
                Object uid = uidStats.valueAt(iu);
                long appCpuTimeUs = 0;
                long cpuFgTimeMs = 0;
                double power = 0;
                final Map<String, Object> processStats = BatteryStatsReflection.readProcessStats(uid);
                if (processStats.size() > 0) {
                    // 耗电最多的进程
                    double highestDrain = 0;
                    String name = null;
                    // Process CPU time
                    for (Map.Entry<String, Object> ent : processStats.entrySet()) {
                        Object ps = ent.getValue();
                        final long userMs = BatteryStatsReflection.readUserTime(ps, which);
                        final long systemMs = BatteryStatsReflection.readSystemTime(ps, which);
                        // Foreground time and user plus system time are both scaled by 10, and
                        // appCpuTimeUs later takes the larger of the two sums.
                        cpuFgTimeMs += BatteryStatsReflection.readForegroundTime(ps, which) * 10;
                        final long tmpCpuTime = (userMs + systemMs) * 10;
                        int totalMs = 0;
                        // Step times are read with only step and which, without the process, and
                        // are read again for each process; totalMs is their sum and serves as the
                        // weight denominator.
                        for (int step = 0; step < speedSteps; step++) {
                            cpuSpeedStepTimes[step] = BatteryStatsReflection.readTimeAtCpuSpeedStep(step, which);
                            totalMs += (int) cpuSpeedStepTimes[step];
                        }

                        // 计算该应用使用过程中所使用的能量:
                        // 将cpuSpeedStepTimes[step]/totalMs表示为不同step占用的比重，
                        // 然后乘以cpu时间和该step的功耗
                        if (totalMs == 0)
                            totalMs = 1;
                        // A zero total was raised to 1 above so the division is defined. Example:
                        // step times 300 and 100 give a total of 400; with tmpCpuTime 800 and step
                        // powers 100 and 200, the sum is 300/400*800*100 + 100/400*800*200 =
                        // 100000, which the division by 1000 after the loop turns into 100.
                        double cpuPower = 0.0f;

                        for (int step = 0; step < speedSteps; step++) {
                            cpuPower += ((double) cpuSpeedStepTimes[step] / totalMs * tmpCpuTime * powerCpuNormal[step]);
                        }
                        appCpuTimeUs += tmpCpuTime;
                        power += cpuPower;
                        if (name == null || name.startsWith("*")) {
                            name = ent.getKey();
                            highestDrain = cpuPower;
                        } else if (highestDrain < cpuPower && !ent.getKey().startsWith("*")) {
                            name = ent.getKey();
                            highestDrain = cpuPower;
                        }
                    }
                }
                // Example: a foreground sum of 900 and a CPU sum of 800 give 900.
                appCpuTimeUs = cpuFgTimeMs > appCpuTimeUs ? cpuFgTimeMs : appCpuTimeUs;
                // Scales the summed CPU power by 1/1000; each cost added below is divided by 1000
                // as it is added.
                power /= 1000;

                final Map<String, Object> wakelockStats = BatteryStatsReflection.readWakelockStats(uid);
                long wakeLockTimeUs = 0;
                for (Map.Entry<String, Object> wakelockEntry : wakelockStats.entrySet()) {
                    Object wakelock = wakelockEntry.getValue();
                    // Only the partial wake type is read; a wakelock with no timer for it gives
                    // null and adds nothing.
                    final int wakeType = BatteryStatsReflection.getStaticInt(null, "WAKE_TYPE_PARTIAL");
                    Object wt = BatteryStatsReflection.readWakeTime(wakelock, wakeType);
                    if (wt != null) {
                        wakeLockTimeUs += BatteryStatsReflection.readTotalTimeLocked(wt, batteryRealtime, which);
                    }
                }
                // Example: 5,000,000 of wakelock time becomes 5000 ms, and with a cpu awake value
                // of 50 it adds 5000*50/1000 = 250.
                wakeLockTimeUs /= 1000; // convert to millis

                // Add cost of holding a wake lock
                power += (wakeLockTimeUs) * PowerUsageEstimator.powerProfile.getCpu_Awake() / (1000);

                // Add cost of mobile traffic
                long tcpBytesReceived = readUidTcpBytesReceived(uid, which);
                LogUtils.logInfo("tcpBytesReceived:" + tcpBytesReceived);

                // Received and sent bytes are priced alike, at the per-byte rate for the whole
                // pass.
                final long tcpBytesSent = readUidTcpBytesSent(uid, which);
                power += (tcpBytesReceived + tcpBytesSent) * mobilePowerPerByte;

                // Add cost of wifi traffic

                if (hasWifi()) {
                    // The time is divided by 1000 and added to wifiTimeUsed even when this uid
                    // ends with zero power, so addWifiUsage sees all the wifi time attributed to
                    // apps.
                    long wifiRunningTimeMs = BatteryStatsReflection.readWifiRunningTime(uid);
                    wifiRunningTimeMs /= 1000;
                    this.wifiTimeUsed += wifiRunningTimeMs;
                    power += (wifiRunningTimeMs) * PowerUsageEstimator.powerProfile.getWifi_On() / (1000);
                }

                // Process sensor usage
                final SparseArray<Object> sensorArray = BatteryStatsReflection.readSensorStats(uid);
                final int sensorsCount = sensorArray.size();

                long sensorUsageTimeMs = 0;

                for (int sensorIndex = 0; sensorIndex < sensorsCount; sensorIndex++) {
                    final Object sensor = sensorArray.valueAt(sensorIndex);
                    if (sensor == null)
                        continue;
                    final int sensorHandle = BatteryStatsReflection.readHandle(sensor);
                    final Object sensorStatsTimer = BatteryStatsReflection.readSensorTime(sensor);
                    final long sensorTime = BatteryStatsReflection.readTotalTimeLocked(sensorStatsTimer, batteryRealtime,
                            which) / 1000;
                    double multiplier = 0;
                    // The other handle value takes the GPS branch: it is priced at the profile's
                    // gps value, and its time is stored as gpsTime, replacing any earlier value
                    // instead of adding to it. Other handles use Sensor.getPower, which the
                    // platform reports in mA, and a handle with no matching sensor is priced at 0.
                    if (sensorHandle != -10000) {
                        final Sensor s = sensorManager.getDefaultSensor(sensorHandle);
                        if (s != null) {
                            multiplier = s.getPower();
                        }
                    } else {
                        // GPS
                        multiplier = PowerUsageEstimator.powerProfile.getGps_On();
                        sensorUsageTimeMs = sensorTime;
                    }

                    // Example: 200 ms of a sensor rated 10 adds 10*200/1000 = 2.
                    power += (multiplier * sensorTime) / 1000;

                }

                double p = power;
                // A uid whose total is zero gets no entry, but the split below still runs and only
                // adds zero.
                if (p != 0) {
                    // The value is the single element of the array; only entries built here carry
                    // the CPU, wakelock, GPS and byte breakdown.
                    BatterySipper bs = new BatterySipper(context, DrainType.APP, uid, new double[] { p });
                    bs.cpuTime = appCpuTimeUs;
                    bs.gpsTime = sensorUsageTimeMs;
                    bs.cpuFgTime = cpuFgTimeMs;
                    bs.wakeLockTime = wakeLockTimeUs;
                    bs.tcpBytesReceived = tcpBytesReceived;
                    bs.tcpBytesSent = tcpBytesSent;

                    // 1010: wifi uid, 1002: bluetooth uid
                    if (BatteryStatsReflection.readUid(uid) == 1010) {
                        wifiSippers.add(bs);
                    } else if (BatteryStatsReflection.readUid(uid) == 1002) {
                        bluetoothSippers.add(bs);
                    } else {
                        sippers.add(bs);
                    }

                }

                // Power from the wifi and bluetooth uids is kept out of totalPower and maxPower
                // here. It is held in wifiPower and bluetoothPower until addWifiUsage and
                // addBluetoothUsage fold it into their own sippers. calculateAppPower therefore
                // has to run before processMiscUsage.
                if (BatteryStatsReflection.readUid(uid) == 1010) {
                    wifiPower += p;
                } else if (BatteryStatsReflection.readUid(uid) == 1002) {
                    bluetoothPower += p;
                } else {
                    if (p > maxPower)
                        maxPower = p;
                    totalPower += p;
                }
            } catch (NoSuchMethodError e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Adds one entry per component, each through addSipper, so each counts toward totalPower and
     * maxPower. The time value is battery realtime in microseconds, and each adder divides
     * readings by 1000 to get ms. Wifi and bluetooth need wifiPower, bluetoothPower, wifiTimeUsed
     * and their lists already filled by calculateAppPower.
     */
    private void processMiscUsage() {
        LogUtils.logErrorTagged("getting processMiscUsage()", "i`m getting processMiscUsage()");
        final int which = statsType;
        final long rawRealtimeUs = SystemClock.elapsedRealtime() * 1000;
        final long batteryUptime = BatteryStatsImplHelper.batteryRealtime(batteryStats, rawRealtimeUs, which);

        addPhoneUsage(batteryUptime);
        addScreenUsage(batteryUptime);
        addWifiUsage(batteryUptime);
        addBluetoothUsage(batteryUptime);
        addIdleUsage(batteryUptime);
        addCellUsage(batteryUptime);
    }

    /**
     * Counts process starts by process name across all uids of the given stats object, merging
     * equal names from different uids. A null stats object gives an empty map, and null uids,
     * process maps and entries are skipped.
     */
    public static HashMap<String, Long> countProcessStats(Object sdkBatteryStats) {
        final HashMap<String, Long> processStats_map = new HashMap<String, Long>();
        Map<String, Object> psStats;
        if (sdkBatteryStats == null) {
            return processStats_map;
        }
        LogUtils.logInfo("stats");
        final SparseArray<Object> uidStats = BatteryStatsImplHelper.uidStats(sdkBatteryStats);
        final int NU = uidStats.size();
        for (int iu = 0; iu < NU; iu++) {
            Object uid = uidStats.valueAt(iu);
            if (uid == null)
                continue;
            psStats = BatteryStatsReflection.readProcessStats(uid);
            if (psStats == null)
                continue;
            LogUtils.logInfo("processStats");
            for (Map.Entry<String, Object> ent : psStats.entrySet()) {
                if (ent == null)
                    continue;
                Long count;
                final String tmpPackage = ent.getKey();
                Object ps = ent.getValue();
                // ZERO is passed as the which argument here, not statsType. Example: a name seen
                // under two uids with counts 3 and 0 ends at 3 + 1 = 4.
                count = BatteryStatsReflection.readStarts(ps, ZERO);
                // 返回值为0时记做一次
                if (count == 0)
                    count = (long) ONE;
                Long tmp = processStats_map.get(tmpPackage);
                LogUtils.logInfo("count: " + tmp);
                if (tmp != null) {
                    processStats_map.remove(tmpPackage);
                    count += tmp;
                }
                processStats_map.put(tmpPackage, count);
            }
        }
        return processStats_map;
    }

    /**
     * Prices bluetooth on time and ping count from the profile, adds the power gathered from the
     * bluetooth uid, then folds that uid's times and bytes into the new entry. Example: 60,000 ms
     * on at 1.0 gives 60, and 40 pings at 2.0 add 0.08.
     */
    private void addBluetoothUsage(long batteryUptime) {
        final int which = statsType;
        final long btOnTimeMs = BatteryStatsImplHelper.bluetoothOnTime(batteryStats, batteryUptime, which) / 1000;
        double btPower = btOnTimeMs * powerProfile.getBluetooth_On() / (1000);
        final int btPingCount = BatteryStatsImplHelper.bluetoothPingCount(batteryStats);
        btPower += (btPingCount * powerProfile.getBluetooth_At()) / 1000;
        BatterySipper bs = addSipper(DrainType.BLUETOOTH, btOnTimeMs, btPower + bluetoothPower);
        mergeSippers(bs, bluetoothSippers, "Bluetooth");
    }

    /**
     * Creates a component entry with no uid, stores its time as usageTime and counts its value in
     * totalPower and maxPower. Every misc adder goes through here, which keeps each entry in
     * sippers counted in totalPower.
     */
    private BatterySipper addSipper(DrainType drainType, long l, double f) {
        if (f > maxPower)
            maxPower = f;
        totalPower += f;
        BatterySipper bs = new BatterySipper(context, drainType, null, new double[] { f });
        bs.usageTime = l;
        sippers.add(bs);
        return bs;
    }

    /**
     * Idle time is battery realtime minus screen-on time, both in microseconds, converted to ms.
     * Example: 3,600,000,000 minus 600,000,000 gives 3,000,000 ms, which at a cpu idle value of 2
     * gives 3,000,000*2/1000 = 6000.
     */
    private void addIdleUsage(long batteryUptime) {
        final int which = statsType;
        final long idleTimeMs = (batteryUptime - BatteryStatsImplHelper.screenOnTime(batteryStats,
                batteryUptime, which)) / 1000;
        final double idlePower = (idleTimeMs * powerProfile.getCpu_Idle()) / 1000;
        addSipper(DrainType.IDLE, idleTimeMs, idlePower);
    }

    /**
     * Phone-on time is converted to ms and priced at the radio active value, divided by 1000 like
     * the other per-ms costs.
     */
    private void addPhoneUsage(long batteryUptime) {
        final int which = statsType;
        final long phoneOnTimeMs = BatteryStatsImplHelper.phoneOnTime(batteryStats, batteryUptime, which) / 1000;
        final double phoneOnPower = powerProfile.getRadio_Active()
                * phoneOnTimeMs
                / (1000);
        addSipper(DrainType.PHONE, phoneOnTimeMs, phoneOnPower);
    }

    /**
     * Sums five signal-strength bins, each priced at the radio.on power for that bin index, plus
     * scanning time at the scanning value; the entry's usageTime is the sum of the bin times and
     * leaves scanning out.
     */
    private void addCellUsage(long batteryUptime) {
        final int which = statsType;
        double power = 0;
        long signalTimeMs = 0;
        for (int i = 0; i < 5; i++) {
            long strengthTimeMs = BatteryStatsImplHelper.phoneSignalStrengthTime(batteryStats, i, batteryUptime, which) / 1000;
            // strengthTimeMs / 1000 is integer division, so partial seconds are dropped before
            // pricing: 1999 ms counts as 1. The scanning cost below works the same way.
            power += strengthTimeMs / (1000) * PowerProfileHelper.getAveragePower("radio.on", i);
            signalTimeMs += strengthTimeMs;
        }
        long scanningTimeMs = BatteryStatsImplHelper.phoneSignalScanningTime(batteryStats, batteryUptime, which) / 1000;
        power += scanningTimeMs / 1000 * powerProfile.getRadio_Scanning();
        BatterySipper bs = addSipper(DrainType.CELL, signalTimeMs, power);
        // Bin 0's share of the signal time is kept as noCoveragePercent, and the guard avoids
        // dividing by zero. Example: 30,000 of 600,000 ms gives 5.0.
        if (signalTimeMs != 0) {
            long noCoverageTimeMs = BatteryStatsImplHelper.phoneSignalStrengthTime(batteryStats, 0, batteryUptime, which) / 1000;
            bs.noCoveragePercent = noCoverageTimeMs * 100.0 / signalTimeMs;
        }
    }

    /**
     * Adds a base screen-on cost plus a brightness cost per bin, where bin i is charged (i +
     * 0.5)/numSteps of full-screen power for its time. The total is summed over ms and divided by
     * 1000 once. Example: with 5 bins, time in bin 2 is charged at 2.5/5, half of full power.
     */
    private void addScreenUsage(long batteryUptime) {
        long screenOnTimeMs = BatteryStatsImplHelper.screenOnTime(batteryStats, batteryUptime, statsType) / 1000;
        double power = screenOnTimeMs * powerProfile.getScreen_On();
        double screenFullPower = powerProfile.getScreen_full();
        final int numSteps = BatteryStatsReflection.getStaticInt(null, "NUM_SCREEN_BRIGHTNESS_BINS");
        for (int i = 0; i < numSteps; i++) {
            long brightnessTime = BatteryStatsImplHelper.screenBrightnessTime(batteryStats, i, batteryUptime, statsType) / 1000;
            power += (i + 0.5f) * screenFullPower / numSteps * brightnessTime;
        }
        power /= 1000; // To seconds
        addSipper(DrainType.SCREEN, screenOnTimeMs, power);
    }

    /**
     * Returns early only when hasWifi is false. Power comes from the global wifi on time minus
     * wifiTimeUsed, clamped at 0 and priced at the wifi on value. Example: 100,000 ms on with
     * 30,000 ms used by apps leaves 70,000 ms.
     */
    private void addWifiUsage(long batteryUptime) {
        if (!hasWifi())
            return;
        final int which = statsType;
        final long onTimeMs = BatteryStatsImplHelper.globalWifiRunningTime(batteryStats, batteryUptime, which) / 1000;
        final long wifiOnTime = BatteryStatsImplHelper.wifiOnTime(batteryStats, batteryUptime, which) / 1000;
        long wifiRunningTimeMs = wifiOnTime - wifiTimeUsed;
        if (wifiRunningTimeMs < 0)
            wifiRunningTimeMs = 0;

        final double wifiOnPower = powerProfile.getWifi_On();
        // The global running-time term carries a factor of 0, so only the remaining on time adds
        // power; the wifi uid's power from calculateAppPower is added to the entry next.
        final double wifiPower = (onTimeMs * 0 * wifiOnPower + wifiRunningTimeMs * wifiOnPower) / (1000);
        BatterySipper bs = addSipper(DrainType.WIFI, wifiRunningTimeMs, wifiPower + this.wifiPower);
        mergeSippers(bs, wifiSippers, "WIFI");
    }

    /**
     * Adds the time and byte fields of each listed entry into the target entry. Value is left
     * alone because the caller already added the list's power through wifiPower or bluetoothPower.
     */
    private void mergeSippers(BatterySipper wiFiBs, List<BatterySipper> wifiSippers, String wifi) {
        final int N = wifiSippers.size();

        for (int i = 0; i < N; i++) {
            BatterySipper tmpBs = wifiSippers.get(i);
            wiFiBs.cpuTime += tmpBs.cpuTime;
            wiFiBs.gpsTime += tmpBs.gpsTime;
            wiFiBs.wifiRunningTime += tmpBs.wifiRunningTime;
            wiFiBs.cpuFgTime += tmpBs.cpuFgTime;
            wiFiBs.wakeLockTime += tmpBs.wakeLockTime;
            wiFiBs.tcpBytesReceived += tmpBs.tcpBytesReceived;
            wiFiBs.tcpBytesSent += tmpBs.tcpBytesSent;
        }
    }

    /**
     * Builds entries from foreground time instead of power: each value is the summed foreground
     * time, grouped by package name or, when no names are set, by process name. getAppInfoModules
     * sets names to null, so its entries are grouped by process name. A zero total is raised to 1
     * so the percent division is defined.
     */
    private List<BatterySipper> getUsageStatsSippers() {
        List<BatterySipper> result = new ArrayList<BatterySipper>();
        long totalTimeInForeground = 0;

        List<AppInfoModule> appInfoModules = getAppInfoModules();
        Map<String, BatterySipper> map = new ArrayMap<String, BatterySipper>();
        if (appInfoModules != null && !appInfoModules.isEmpty()) {
            for (AppInfoModule module : appInfoModules) {
                long timeUsed = module.getmTimeUsed();
                int uid = module.getmUid();
                String[] pkgNames = module.getmPkgNames();
                String processName = module.getmProcessName();
                if (pkgNames == null) {
                    if (map.containsKey(processName)) {
                        map.get(processName).value += timeUsed;
                    } else {
                        map.put(module.getmProcessName(), new BatterySipper(context, processName, timeUsed, uid));
                    }
                    totalTimeInForeground += timeUsed;
                    continue;
                }
                for (String pkg : pkgNames) {
                    if (map.containsKey(pkg)) {
                        map.get(pkg).value += timeUsed;
                    } else {
                        map.put(pkg, new BatterySipper(context, pkg, timeUsed, uid));
                    }
                    totalTimeInForeground += timeUsed;
                }
            }
        }
        if (totalTimeInForeground == 0) {
            totalTimeInForeground = 1;
        }
        PackageManager packageManager = context.getPackageManager();
        if (!map.isEmpty()) {
            result.addAll(map.values());
        }
        // Walks backwards so that removing index i does not shift entries still to be seen.
        // Entries under minPercent and this app's own package are removed; an entry with no
        // package name, or whose package has FLAG_SYSTEM, is tagged as system.
        for (int i = result.size() - 1; i >= 0; i--) {
            BatterySipper sipper = result.get(i);
            // Example: 120,000 ms out of a total of 600,000 gives 20.0.
            double percentOfTotal = (sipper.value * 100) / totalTimeInForeground;
            if (percentOfTotal < minPercent) {
                result.remove(i);
            } else {
                if (sipper.defaultPackageName != null) {
                    if (sipper.defaultPackageName.equals(context.getApplicationInfo().packageName)) {
                        result.remove(i);
                        continue;
                    } else {
                        try {
                            ApplicationInfo appInfo = packageManager.getApplicationInfo(sipper.defaultPackageName, 0);
                            if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                                sipper.isSystemTag = true;
                            }
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    sipper.isSystemTag = true;
                }
                sipper.totalPercent = percentOfTotal;
            }
        }
        Collections.sort(result, new Comparator<BatterySipper>() {
            @Override
            public int compare(BatterySipper lhs, BatterySipper rhs) {
                if (lhs.totalPercent < rhs.totalPercent) {
                    return 1;
                } else if (lhs.totalPercent > rhs.totalPercent) {
                    return -1;
                } else {
                    return 0;
                }
            }

        });
        return result;
    }

    private long getProcessCpuTime(int pid) {
        FileInputStream in = null;
        String content = null;
        try {
            in = new FileInputStream("/proc/" + pid + "/stat");
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (in != null) {
            try {
                byte[] re = new byte[1024];
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                int len;
                while ((len = in.read(re)) != -1) {
                    out.write(re, 0, len);
                }
                content = out.toString();
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                IoUtils.closeQuietly(in);
            }
        }
        if (content == null) {
            return ZERO;
        }
        String[] ss = content.replaceFirst("\\(.*\\)", "()").split(" ");

        if (ss.length < 17) {
            return ZERO;
        }
        return parseLongOrZero(ss[13]) + parseLongOrZero(ss[14]) + parseLongOrZero(ss[15]) + parseLongOrZero(ss[16]);
    }

    private long parseLongOrZero(String s) {
        long time = 0;
        try {
            time = Long.parseLong(s);
        } catch (NumberFormatException e) {
        }
        return time;
    }

    /**
     * Returns a per-byte traffic cost. The mobile figure divides radio active power by the
     * observed mobile byte rate, and the wifi figure divides wifi active power by a fixed 125,000
     * bytes per second. The two are averaged, weighted by mobile and non-mobile byte counts; both
     * powers are divided by 3600 first.
     */
    private double estimateBytePower() {
        // 计算平均单位流量的能耗，用wifi和基带能耗的加权平均值代替
        // 具体步骤 1. 计算单次传输带来的基带能耗 2. 计算单次传输带来的Wifi能耗
        // 3. 用两者完全接收的比例加权平均计算单次传输的平均能耗。
        final double wifiPower = powerProfile.getWifi_Active() / (3600);
        final double mobilePower = powerProfile.getRadio_Active() / (3600);
        final int which = statsType;
        // 计算总的接收和发送流量
        final long mobileByte = readMobileTcpBytesReceived(batteryStats, which)
                + readMobileTcpBytesSent(batteryStats, which);
        // TotalByte is device-wide traffic minus mobile traffic, so it counts only non-mobile
        // bytes.
        final long TotalByte = readTotalTcpBytesReceived(batteryStats, which)
                + readTotalTcpBytesSent(batteryStats, which) - mobileByte;
        // 移动数据的在线时间
        final long mobileTime = readRadioDataUptime(batteryStats, which) / 1000;
        // With mobileTime in ms, mobileByte * 8 * 1000 / mobileTime is a bit rate per second.
        // Dividing by 8 gives bytes per second, and power per second divided by that gives power
        // per byte. If there was no radio uptime or no mobile traffic, 200000 is used as the rate,
        // which is 25000 bytes per second.
        double averageMobilePowerPerByte = mobilePower / ((mobileTime != 0 && mobileByte != 0
                ? mobileByte * 8 * 1000.0 / mobileTime : 200000) / 8);
        // 均按照1M波特率计算
        double averageWifiPowerPerByte = wifiPower / 125000.0;

        // Adds the mobile bytes back to get all traffic; with none the cost is 0. Example: 1000
        // mobile bytes at rate m and 3000 other bytes at rate w give (1000m + 3000w)/4000.
        final long topByte = TotalByte + mobileByte;
        // 计算平均能耗的权重值
        if (topByte != 0) {
            return ((averageMobilePowerPerByte * mobileByte) + (averageWifiPowerPerByte * TotalByte)) / topByte;
        } else {
            return 0;
        }
    }

    /**
     * Returns true on every call, so the wifi pricing in calculateAppPower and addWifiUsage runs
     * every time.
     */
    private boolean hasWifi() {
        return true;
    }

    /**
     * Static, so it loads the shared profile itself when no instance has created one yet.
     */
    public static String getBatteryCapacityText() {

        if (powerProfile == null)
            powerProfile = PowerProfileHelper.loadPowerProfile();
        return powerProfile.getCapacity() + "mAh";
    }

    /**
     * APP marks per-uid entries; the other values mark component entries made through addSipper.
     */
    public enum DrainType {
        IDLE, CELL, PHONE, WIFI, BLUETOOTH, SCREEN, APP, KERNEL, MEDIASERVER,
    }

    /**
     * Mobile-only traffic and radio data uptime are read like the readers above; estimateBytePower
     * turns them into the observed mobile rate.
     */
    private static long readMobileTcpBytesReceived(Object batteryStats, int which) {
        try {
            Method method = ReflectUtil.getPublicMethodByClassName("com.android.internal.os.BatteryStatsImpl",
                    "getMobileTcpBytesReceived", int.class);
            return (long) method.invoke(batteryStats, which);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    private static long readMobileTcpBytesSent(Object batteryStats, int which) {
        try {
            Method method = ReflectUtil.getPublicMethodByClassName("com.android.internal.os.BatteryStatsImpl",
                    "getMobileTcpBytesSent", int.class);
            return (long) method.invoke(batteryStats, which);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    private static long readRadioDataUptime(Object batteryStats, int which) {
        try {
            Method method = ReflectUtil.getPublicMethodByClassName("com.android.internal.os.BatteryStatsImpl",
                    "getRadioDataUptime", int.class);
            return (long) method.invoke(batteryStats, which);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Turns usage-stats records from the last 20 minutes into modules that carry foreground time,
     * uid and process name. It returns an empty list when hasUsageStats finds nothing and drops
     * packages the PackageManager cannot find. getUsageStatsSippers sums modules that share a
     * process name.
     */
    private List<AppInfoModule> getAppInfoModules() {
        List<AppInfoModule> result = new ArrayList<AppInfoModule>();
        if (hasUsageStats(context)) {
            UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);

            // 设置时间段，只拿20分钟前到现在的数据
            long time = System.currentTimeMillis();
            List<UsageStats> stats = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, time
                    - (1000 * 60 * 10 * 2), time);
            if (null != stats && stats.size() > 0) {
                for (UsageStats usageStats : stats) {
                    AppInfoModule info = new AppInfoModule();

                    usageStats.getTotalTimeInForeground();
                    String pkgName = usageStats.getPackageName();
                    // Packages whose name contains this fixed fragment are skipped.
                    if (pkgName.contains("amccleaner.booster")) {
                        continue;
                    }
                    // Time used is the foreground time, not the span of the bucket.
                    long timeUsed = usageStats.getTotalTimeInForeground();
                    ApplicationInfo appInfo;

                    try {
                        appInfo = context.getPackageManager().getApplicationInfo(pkgName, 0);
                        int uid = appInfo.uid;
                        String processName = appInfo.processName;
                        info.setmTimeUsed(timeUsed);
                        info.setmUid(uid);
                        info.setmProcessName(processName);
                        info.setmPkgNames(null);

                        result.add(info);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return result;
    }

    private static Map<Integer, Object> readSensorStats(Object uid) {
        try {
            Method method = ReflectUtil.getPublicMethodByClassName("com.android.internal.os.BatteryStatsImpl$Uid", "getSensorStats");
            return (Map<Integer, Object>) method.invoke(uid);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Synchronized on the class so callers share one binder and one stats object. It fetches the
     * stats bytes over the binder, unmarshalls them into a Parcel, rewinds to position 0 before
     * parsing, then recycles the parcel. Any exception is logged, and the previously stored stats,
     * possibly null, are returned.
     */
    public static Object loadStats() {
        synchronized (PowerUsageEstimator.class) {
            if (statsService == null) {
                statsService = IBatteryStatsHelper.getBatteryStatsBinder();
            }
            try {
                System.gc();
                byte[] data = IBatteryStatsHelper.getStatisticsBytes(statsService);
                Parcel parcel = Parcel.obtain();
                parcel.unmarshall(data, 0, data.length);
                parcel.setDataPosition(0);
                batteryStats = BatteryStatsImplHelper.createBatteryStatsFromParcel(parcel);
                parcel.recycle();
            } catch (Exception e) {
                LogUtils.logErrorTagged("PowerUtils", e.toString());
            }
            return batteryStats;
        }
    }

    /**
     * Adds raw profile values, not measured drain; getRadioPowerOn and getRadioOnPower both read
     * the radio-on value, which therefore appears twice in the sum.
     */
    public double getTotalPower() {
        return getBluetoothOnPower() + getWifiOnPower() + getScreenOnPower() + getRadioPowerOn() + getRadioActivePower()
                + getRadioOnPower() + getDspVideoPower() + getDspAudioPower();
    }

    // wifi
    public double getWifiOnPower() {
        return powerProfile.getWifi_On();
    }

    // 屏幕
    public double getScreenOnPower() {
        return powerProfile.getScreen_On();
    }

    /**
     * Takes effect on the next call to getSippers, on either path.
     */
    public void setMinPercent(double minpercent) {
        minPercent = minpercent;
    }

    // 移动网络
    public double getRadioPowerOn() {
        return powerProfile.getRadio_On();
    }

    public double getRadioActivePower() {
        return powerProfile.getRadio_Active();
    }

    public double getRadioOnPower() {
        return powerProfile.getRadio_On();
    }

    public double getBluetoothOnPower() {
        return powerProfile.getBluetooth_On();
    }

    public double getDspAudioPower() {
        return powerProfile.getDsp_Audio();
    }

    public double getDspVideoPower() {
        return powerProfile.getDsp_Video();
    }

    /**
     * When no stats have been stored yet, the usage-stats path is taken at once. The battery-stats
     * path runs only after an earlier loadStats call has stored a non-null object.
     */
    public List<BatterySipper> getSippers() {
        LogUtils.logErrorTagged("TaskDeepSleepActivity_energyUsages_size", "getBatteryStats");
        if (batteryStats == null) {
            return getUsageStatsSippers();
        }

        // The accumulators are reset so repeated calls do not pile up totals from earlier passes,
        // then the stats are reloaded and the sippers computed again from them.
        maxPower = 0;
        totalPower = 0;
        wifiPower = 0;
        bluetoothPower = 0;
        wifiTimeUsed = 0;
        sippers.clear();
        wifiSippers.clear();
        bluetoothSippers.clear();
        refreshStats();
        calculateAppPower();
        processMiscUsage();

        List<BatterySipper> result = new ArrayList<BatterySipper>();

        PackageManager packageManager = context.getPackageManager();

        for (BatterySipper sipper : sippers) {

            // Values under MIN_SIPPER_VALUE are skipped before any percent is set. Every entry
            // left here was counted in totalPower by calculateAppPower or addSipper.
            if (sipper.value < MIN_SIPPER_VALUE) {
                continue;
            }
            // Example: a value of 20 against a totalPower of 200 gives 10.0.
            double percentOfTotal = (sipper.value / totalPower * 100);
            sipper.totalPercent = percentOfTotal;
            if (percentOfTotal < minPercent) {
                continue;
            }

            if (sipper.defaultPackageName != null) {
                // This app's own package and one fixed package name are left out; a failed package
                // lookup leaves the entry untagged but still listed.
                if (sipper.defaultPackageName.equals(context.getApplicationInfo().packageName)
                        || sipper.defaultPackageName.equals("amccleaner.booster")) {
                    continue;
                } else {
                    try {
                        ApplicationInfo appInfo = packageManager.getApplicationInfo(sipper.defaultPackageName, 0);
                        if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                            sipper.isSystemTag = true;
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                sipper.isSystemTag = true;
            }
            result.add(sipper);
        }
        // With one entry or none left, the power view is replaced by the foreground-time view.
        if (result.size() <= 1) {
            return getUsageStatsSippers();
        }
        // Sorted by totalPercent, largest first; equal values compare as 0, and since
        // Collections.sort is stable they keep their order.
        Collections.sort(result, new Comparator<BatterySipper>() {
            @Override
            public int compare(BatterySipper lhs, BatterySipper rhs) {
                if (lhs.totalPercent < rhs.totalPercent) {
                    return 1;
                } else if (lhs.totalPercent > rhs.totalPercent) {
                    return -1;
                } else {
                    return 0;
                }
            }
        });

        return result;
    }

}
