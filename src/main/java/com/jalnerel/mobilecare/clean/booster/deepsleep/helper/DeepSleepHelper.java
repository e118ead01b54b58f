/*
 * Holds the numeric and list logic behind a deep-sleep screen, and its only state is the Context.
 * calculateEnergyUsage turns a standby time into a piecewise amount and scales it by a rate from
 * normalizePercent, called through safeNormalizePercent; calculateEnergyOrDefault replaces a
 * non-positive result with 576. collectAutoStartApps finds ACTION_BOOT_COMPLETED receivers in each
 * installed package and merges neighbours with the same label into one AppInfo. It keeps the
 * non-system ones present in the given scan items, marks those on the allow list and sorts them.
 * formatRemainingTime builds styled hour and minute text.
 */
package com.jalnerel.mobilecare.clean.booster.deepsleep.helper;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;

import whitelist.WhiteListManager;
import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.clean.booster.deepsleep.model.AppInfo;
import com.jalnerel.mobilecare.clean.scan.model.ScanItem;
import com.jalnerel.mobilecare.framework.helper.PackageManagerHelper;
import com.jalnerel.mobilecare.framework.helper.LanguageResourceLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Deep sleep helper
 */
public class DeepSleepHelper {

    /**
     * Used for resources, the PackageManager, and the application context handed to each
     * WhiteListManager.
     */
    private Context context;

    public DeepSleepHelper(Context context){
        this.context = context;
    }

    /**
     * Builds a new WhiteListManager on every call; an app counts as protected when the store finds
     * an entry for it.
     */
    private boolean isProtected(AppInfo info) {
        WhiteListManager allowListStore = new WhiteListManager(context.getApplicationContext());
        Object storedItem = allowListStore.find(info);
        return storedItem != null;
    }

    /**
     * 计算比例
     *
     * @param value 原始比例
     * @return 比例值
     */
    public int normalizePercent(int value, int gps) {
        // On models SCH-i909 or SCH-I535 (case-insensitive), a value of exactly 100 is returned
        // unchanged unless the manufacturer is motorola; every other value goes on to the division
        // below.
        String model = Build.MODEL;
        int result = 0;
        if (model.equalsIgnoreCase("SCH-i909") && value <= 100) {
            result = value;
        }

        if (model.equalsIgnoreCase("SCH-I535") && value <= 100) {
            result = value;
        }
        if (!model.equalsIgnoreCase("SCH-W899")
                && !model.trim().toUpperCase().contains("XT702")
                && !model.trim().toUpperCase().contains("XT907")
                && !model.trim().toUpperCase().contains("XT1058")
                && !model.trim().toUpperCase().contains("XT1080")
                && !Build.MANUFACTURER.equalsIgnoreCase("motorola")
                && result == 100) {
            return result;
        }
        // Integer division: 850 gives 85 and 57 gives 5; a negative value stays negative, e.g. -35
        // gives -3; a value of 1010 or more leaves result at 0, or at value on the two models
        // above.
        int scaled = value / 10;
        if (scaled <= 100) {
            result = scaled;
        }
        if (result <= 100) {
            return result;
        }
        if (0 == gps) {
            for (; result > 100; result = result / 10)
                ;
        }
        if (result >= 110) {
            for (; result > 100; result = result / 10)
                ;
        }
        return 100;
    }

    /**
     * 计算耗电量
     */
    public int calculateEnergyUsage(int standbyTime, int batteryPercent, int gpsStatus) {
        // Piecewise total over standby hours, continuous at each boundary: 2 gives 30, 8 gives
        // 102, 20 gives 210, and 30 or more gives 280; e.g. 5 gives 30 + 12*3 = 66. A zero or
        // negative time falls into the first branch and gives 0 or a negative amount.
        int expected = 0;
        // 第一阶段 耗电15mA/h
        if (standbyTime <= 2) {
            expected = 15 * standbyTime;
        }
        // 第二阶段 耗电12mA/h
        else if (standbyTime >= 3 && standbyTime <= 8) {
            expected = 30 + 12 * (standbyTime - 2);
        }
        // 第三阶段 耗电9mA/h
        else if (standbyTime >= 9 && standbyTime <= 20) {
            expected = 102 + 9 * (standbyTime - 8);
        }
        // 第四阶段 耗电7mA/h
        else if (standbyTime >= 21 && standbyTime <= 30) {
            expected = 210 + 7 * (standbyTime - 20);
        }
        // 第五阶段 固定为280
        else if (standbyTime > 30) {
            expected = 280;
        }

        int percent = safeNormalizePercent(batteryPercent, gpsStatus);

        Float rate = null;

        // 当电量比例 <= 5%的时候,比例为0.1
        if (percent <= 5) {
            rate = 0.1F;
        }
        // 当电量比例 >5% 并且 <=30%的时候,比例 = 电量比例 * 2.0 /100
        else if (percent > 5 && percent <= 30) {
            rate = (float) percent * 2.0F / 100.0F;
        }
        // 当电量比例 >30% 并且 <=100%的时候,比例 = 0.42857143 + 电量比例 / 100 * 0.5714286
        else if (percent > 30 && percent <= 100) {
            rate = 0.42857143F + ((float) percent / 100.0F) * (0.5714286F);
        } else {
            rate = 1F;
        }

        // The cast truncates toward zero; e.g. 66 with a normalized percent of 50 gets rate
        // 0.7143, and 66*0.7143 = 47.14 becomes 47.
        expected = (int) (expected * rate);

        return expected;
    }

    /**
     * 计算比例，出错时返回50
     */
    public int safeNormalizePercent(int batteryPercent, int gpsStatus) {
        // Any Exception from normalizePercent falls back to 50, the same as the starting value.
        int temp = 50;
        try {
            temp = normalizePercent(batteryPercent, gpsStatus);
        } catch (Exception e) {
            e.printStackTrace();
            temp = 50;
        }
        return temp;
    }

    public ArrayList<AppInfo> collectAutoStartApps(ArrayList<ScanItem> items) {
        ArrayList<AppInfo> appInfoList = new ArrayList<AppInfo>();
        appInfoList.clear();
        AppInfo appInfo = null;
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> packageInfos = null;
        // One Intent is reused with its target package changed for each installed package, so each
        // query lists only that package's BOOT_COMPLETED receivers.
        Intent intent = new Intent(Intent.ACTION_BOOT_COMPLETED);

        // Up to three attempts: a RuntimeException restarts the scan from an empty list after a
        // one-second sleep, and a full pass breaks out; if all three fail, packageInfos holds what
        // the last attempt had collected.
        for (int checkCount = 0; checkCount < 3; checkCount++) {
            try {
                packageInfos = new ArrayList<ResolveInfo>();
                List<String> packagelist = PackageManagerHelper.getInstalledPackageNames();
                List<ResolveInfo> receivers;

                if (packagelist != null) {
                    for (String pname : packagelist) {
                        intent.setPackage(pname);
                        // GET_DISABLED_COMPONENTS makes the query include disabled receivers as
                        // well.
                        receivers = pm.queryBroadcastReceivers(intent, PackageManager.GET_DISABLED_COMPONENTS);
                        if (receivers != null && !receivers.isEmpty()) {
                            packageInfos.addAll(receivers);
                        }
                    }
                }
                break;
            } catch (RuntimeException e) {
                e.printStackTrace();

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ie) {
                    ie.printStackTrace();
                }
            }
        }

        if (packageInfos != null && packageInfos.size() > 0) { // 当应用的广播接受者数目>0
            // appStr and packageReciver are seeded from the first receiver, but appInfo starts
            // null, so the first loop pass still builds a new AppInfo.
            String appStr = packageInfos.get(0).loadLabel(pm).toString(); // 第一个接收广播的名字
            String packageReciver = packageInfos.get(0).activityInfo.packageName + "/" // 包名+名字
                    + packageInfos.get(0).activityInfo.name;
            Drawable icon = null;
            for (ResolveInfo object : packageInfos) {

                // A receiver is merged only when its label equals the previous receiver's label:
                // its package/name pair is appended with ";" to the current AppInfo's string, e.g.
                // "p/A;p/B".
                if (appInfo != null && appStr.equals(object.loadLabel(pm).toString())) { // 名字相同则视为同一个应用
                    packageReciver += ";" + object.activityInfo.packageName + "/" + object.activityInfo.name;
                    appInfo.setPackageReciver(packageReciver);
                    continue;
                } else {
                    appStr = object.loadLabel(pm).toString();
                }
                appInfo = new AppInfo();
                packageReciver = object.activityInfo.packageName + "/" + object.activityInfo.name;
                icon = object.loadIcon(pm);

                String packageName = object.activityInfo.packageName;
                String acitvityName = object.activityInfo.name;
                // FLAG_SYSTEM on the owning application sets the third-party flag and decides
                // whether the entry can be kept.
                boolean isSystemApp = (object.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
                appInfo.setAppName(appStr);
                appInfo.setThridParty(!isSystemApp);
                appInfo.setAppIcon(icon);
                appInfo.setPackageName(packageName);
                appInfo.setPackageReciver(packageReciver);
                appInfo.setAcitvityName(acitvityName);
                appInfo.isWhiteList = false;

                // System apps and the two fixed packages are never added. Others are kept only
                // when a scan item has the same package name; that item supplies the size, and the
                // allow-list store is checked once for each kept app.
                if (!isSystemApp && !"com.jalnerel.mobilecare".equals(appInfo.mPackageName)
                        && !"mobilesecurity.applockfree.lite.android".equals(appInfo.mPackageName)) {
                    boolean found = false;
                    for (ScanItem item : items) {
                        if (item.getPkgName().equals(appInfo.mPackageName)) {
                            appInfo.setAppSize(item.getSize());
                            appInfo.isWhiteList = isProtected(appInfo);
                            found = true;
                            break;
                        }
                    }

                    if (found) {
                        appInfo.setEnable(true);
                        appInfoList.add(appInfo);
                    } else {
                        appInfo.setEnable(false);
                    }
                }
            }

        }

        // EnergyComparator puts apps not on the allow list first, and each group is ordered by
        // energyUsage from high to low.
        Collections.sort(appInfoList, new EnergyComparator());
        return appInfoList;
    }

    public int calculateEnergyOrDefault(int standbyTime, int batteryPercent, int gpsStatus) {
        int expected = calculateEnergyUsage(standbyTime, batteryPercent, gpsStatus);
        // Zero or negative estimates, e.g. from a standby time of 0, become 576.
        boolean shouldUseDefault = expected <= 0;

        if (shouldUseDefault) {
            expected = 576;
        }

        return expected;
    }

    public SpannableString formatRemainingTime(int remainTime) {
        int numberSizeDp = 20;
        int numberColor = context.getResources().getColor(R.color.M);
        String hour = LanguageResourceLoader.getString("power_boost_hour");
        String endStr = LanguageResourceLoader.getString("power_boost_end_str");
        ForegroundColorSpan colorSpan = null;
        SpannableString spannable = null;

        int hourLabelStart = 0;
        int minuteLabelStart = 0;
        // remainTime is in minutes; e.g. 125 gives 2 hours and 5 minutes and the text "2 <hour> 5
        // <endStr>".
        int hours = remainTime / 60;
        int minutes = remainTime % 60;

        CharSequence first = "";
        boolean hasHour = false;
        if (hours > 0) {
            hasHour = true;
            first = hours + " " + hour + " ";
        }
        // Nonzero minutes, or a total of 0, append the minute count, so 0 gives "0 <endStr>".
        if ((minutes > 0) || (hours == 0 && minutes == 0)) {
            first = first + String.valueOf(minutes) + " " + endStr;
        } else if (minutes == 0) {
            // Whole hours: if endStr contains a space, an extra space and the part of endStr from
            // its first space onward are appended; otherwise "1 " is put before endStr.
            if (endStr.lastIndexOf(" ") != -1) {
                first = first + " " + endStr.substring(endStr.indexOf(" "), endStr.length());
            } else {
                first = first + "1 " + endStr;
            }
        }

        // 截断前的长度，用于计算分钟部分的起始位置
        int hourLength = hour.length();
        // Only the first character of each label is kept for the indexOf searches below, while
        // hourLength keeps the full label length so the minute span can start right after the hour
        // label.
        if (hourLength > 1) {
            hour = hour.substring(0, 1);
        }
        if (endStr.length() > 1) {
            endStr = endStr.substring(0, 1);
        }
        spannable = new SpannableString(first.toString());

        if (hasHour) {
            // indexOf finds the first occurrence of that character, so the hour-number span ends
            // where the label's first letter first appears in the text.
            hourLabelStart = spannable.toString().indexOf(hour);
        }
        minuteLabelStart = spannable.toString().indexOf(endStr);
        if (hasHour) {
            colorSpan = new ForegroundColorSpan(numberColor);
            // The hour number, from index 0 up to the hour label, gets the color here and a 20 dip
            // size below (true selects dip units).
            spannable.setSpan(colorSpan, 0, hourLabelStart, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        // minuteLabelStart is -1 if the label's first character is missing, and then no span is set.
        if (minuteLabelStart > 0 && minuteLabelStart < spannable.length()) {
            colorSpan = new ForegroundColorSpan(numberColor);
            // Starts right after the full hour label, or at 0 when there are no hours, and ends at
            // the minute label; in "2 h 5 m" this covers " 5 ".
            spannable.setSpan(colorSpan, hasHour ? hourLabelStart + hourLength : 0, minuteLabelStart, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        if (hasHour) {
            spannable.setSpan(new AbsoluteSizeSpan(numberSizeDp, true), 0, hourLabelStart, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        if (minuteLabelStart > 0) {
            spannable.setSpan(new AbsoluteSizeSpan(numberSizeDp, true), hasHour ? hourLabelStart + hourLength : 0,
                    minuteLabelStart, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        return spannable;
    }


    /**
     * True for an empty list; false if any item has isWhiteList set, though the loop still visits
     * every item.
     */
    public boolean allNotWhiteListed(ArrayList<AppInfo> items) {
        boolean allNotWhiteList = true;

        for(AppInfo lockInfo : items) {
            if(lockInfo.isWhiteList) {
                allNotWhiteList = false;
            }
        }

        return allNotWhiteList;
    }

    private class EnergyComparator implements Comparator<AppInfo> {

        @Override
        public int compare(AppInfo left, AppInfo right) {

            if (!left.isWhiteList && right.isWhiteList) {
                return -1;
            } else if (left.isWhiteList && !right.isWhiteList) {
                return 1;
            } else {
                // right minus left, so a larger energyUsage sorts first, and equal values compare
                // as 0.
                double diff = right.energyUsage - left.energyUsage;
                if (diff < 0) {
                    return -1;
                } else if (diff > 0) {
                    return 1;
                } else {
                    return 0;
                }
            }
        }
    }
}
