/*
 * Samples CPU and memory figures from the Linux /proc files. getCpuUsage keeps the previous idle
 * and total jiffy counts in fields and reports usage over the interval since its own previous
 * call, so each result depends on when that call happened. Both methods are synchronized on the
 * shared instance. getMemInfo reads the file fresh each time and keeps no state.
 */
package com.jalnerel.mobilecare.framework.helper;

import com.jalnerel.mobilecare.framework.util.LogUtils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SystemUsageReader {
    /**
     * Both counters start at zero, so the first reading covers the whole time since boot.
     */
    private long lastIdleTime = 0L;
    private long lastTotalTime = 0L;
    /**
     * The whitespace required after "cpu" matches the aggregate line but not per-core lines such
     * as "cpu0".
     */
    private final Pattern cpuPattern = Pattern.compile("cpu\\s+((\\d+ )+)");
    private final Pattern memTotalPattern = Pattern
            .compile("MemTotal:\\s+(\\d+) kB");
    private final Pattern memFreePattern = Pattern
            .compile("MemFree:\\s*(\\d+) kB");
    private final Pattern cachedPattern = Pattern
            .compile("Cached:\\s*(\\d+) kB");

    /**
     * 返回0－100或者<p>
     * -1 没有正常返回结果
     */
    public synchronized int getCpuUsage() {
        int usagePercent = -1;
        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(new FileInputStream(
                    "/proc/stat")));
            String line = null;
            Matcher m = null;
            while ((line = br.readLine()) != null) {
                m = cpuPattern.matcher(line);
                if (m.find()) {
                    break;
                }
            }
            // The fields run user, nice, system, idle and so on, so index 3 is the idle count.
            String[] times = m.group(1).split(" ");
            // 第四个字段就是空闲时间
            long idleTime = Long.parseLong(times[3]);
            long totalTime = 0;
            for (int i = 0, len = times.length; i < len; i++) {
                totalTime += Long.parseLong(times[i]);
            }
            // 空闲时间增量
            long idleTimeDistinction = idleTime - lastIdleTime;
            // 总时间增量
            long totalTimeDistinction = totalTime - lastTotalTime;

            lastIdleTime = idleTime;
            lastTotalTime = totalTime;

            if (totalTimeDistinction != 0L) {
                // Example: a previous idle of 800 and total of 1000, followed by an idle of 900
                // and total of 1200, gives (200 - 100) * 100 / 200 = 50; two calls within the same
                // tick give a zero total delta and leave -1.
                usagePercent = (int) ((totalTimeDistinction - idleTimeDistinction)
                        * 100 / totalTimeDistinction);
            }
        } catch (IOException e) {
            LogUtils.logError("Unable to retrieve '/proc/stat' info." + e);
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return usagePercent;
    }

    /**
     * 返回记录内存总数和可用内存<p>
     * [0 - 总内存, 1 - 可用内存]
     */
    public synchronized long[] getMemInfo() {
        // Both entries are in kB and start at 0, so a failed read returns zeros for whatever was
        // not yet parsed.
        long[] value = new long[2];
        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(new FileInputStream(
                    "/proc/meminfo")));
            String line = null;
            int freeMem = 0;
            line = br.readLine();
            while (line != null) {
                Matcher m = memTotalPattern.matcher(line);
                if (m.find()) {
                    value[0] = Integer.parseInt(m.group(1));
                }
                m = memFreePattern.matcher(line);
                if (m.find()) {
                    // The available figure is the sum of the MemFree and Cached matches, e.g. a
                    // MemFree of 100000 and Cached of 50000 give 150000.
                    freeMem += Integer.parseInt(m.group(1));
                }
                m = cachedPattern.matcher(line);
                if (m.find()) {
                    freeMem += Integer.parseInt(m.group(1));
                }
                line = br.readLine();
            }
            value[1] = freeMem;

        } catch (IOException exl) {
            LogUtils.logDebug("Unable to retrieve meminfo." + exl);
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return value;
    }
}
