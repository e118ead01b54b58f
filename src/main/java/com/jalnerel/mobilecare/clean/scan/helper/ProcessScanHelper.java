/*
 * Collects running apps as memory-sized scan items for the process-clean category, kills the ones
 * marked repairable, and schedules a repeating auto-kill broadcast. A scan starts from
 * collectScanItems, or from start after prepare. Both load hide records and task_enum entries into
 * fields, then read either usage statistics (API 26+ with usage access) or running services. Each
 * candidate package goes through shouldSkipApp and then createScanItem, which filters again by
 * task_enum and hide records, measures memory, reports progress to the listener and adds to
 * totalSize. Same-package hits are merged and results sorted by memory; bindResults and
 * killSelected kill only the items whose needRepair flag is set.
 */
package com.jalnerel.mobilecare.clean.scan.helper;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Debug;
import android.text.TextUtils;

import app.taskkill.TaskConfigPrefs;
import app.taskkill.TaskHideDao;
import clean.store.ScanItemDao;
import com.jalnerel.mobilecare.clean.booster.taskkill.dao.TaskHideItem;
import com.jalnerel.mobilecare.clean.booster.taskkill.helper.TaskKillHelper;
import com.jalnerel.mobilecare.clean.booster.taskkill.receiver.AutoKillReceiver;
import com.jalnerel.mobilecare.clean.scan.model.BaseScanItem;
import com.jalnerel.mobilecare.clean.scan.model.ResultItem;
import com.jalnerel.mobilecare.clean.scan.model.ScanCategory;
import com.jalnerel.mobilecare.clean.scan.model.ScanItem;
import com.jalnerel.mobilecare.framework.helper.LanguageResourceLoader;
import com.jalnerel.mobilecare.framework.util.AppEnvironment;
import com.jalnerel.mobilecare.framework.util.DeviceUtils;
import com.jalnerel.mobilecare.framework.util.LogUtils;
import com.jalnerel.mobilecare.framework.util.PackageUtils;
import com.jalnerel.mobilecare.framework.util.ProcessKillLog;
import com.jalnerel.mobilecare.statusbar.CleanResultNotice;
import com.jalnerel.mobilecare.weeklyreport.WeeklyReportManager;
import scan.ScanListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

/**
 * Scan helper for the process category; it reads and writes state it does not declare (context,
 * listener, progress, totalSize, cancelled, scanItems, configManager), which comes from the base
 * class and is set up by prepare.
 */
public class ProcessScanHelper extends ScanHelper{

    /**
     * Snapshot of stored hide records, reloaded by prepare and collectScanItems; records deleted
     * through taskHideStore in isHiddenTask stay in this list until the next reload.
     */
    private List<TaskHideItem> hideItems;

    /**
     * Lazily built set of package names treated as protected; packages in it get needRepair false,
     * so they are listed but never killed.
     */
    private HashSet<String> socialAppPackages;

    /**
     * Store for hide records; created in prepare or collectScanItems, and again in bindResults if
     * still null there.
     */
    private TaskHideDao taskHideStore;

    /**
     * task_enum entries from ScanItemDao; any package listed here is dropped by createScanItem
     * before its memory is measured.
     */
    private List<BaseScanItem> taskEnumItems;

    /**
     * Lazily built list of name fragments used by isSystemAppProtected.
     */
    private HashSet<String> systemPackages;


    /**
     * Copied from the argument of scanProcesses and read by shouldSkipApp in every scan loop;
     * false until the first scanProcesses call.
     */
    private boolean skipSystemApps;

    public ProcessScanHelper(Context context) {
        // Every scan reads this inherited context, and the category is fixed to the process
        // category.
        this.context = context;
        category = ScanCategory.CATEGORY_PROCESS;
    }

    /**
     * 清理完成后，需要设置自动清理
     */
    public static void scheduleAutoKill(Context context) {
        // No flags by default; from Android 12 (API 31) a PendingIntent must declare its
        // mutability, so FLAG_MUTABLE is set there.
        int flag = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flag = PendingIntent.FLAG_MUTABLE;
        }
        Intent broadcastIntent = new Intent(context, AutoKillReceiver.class);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Request code 0 with the same explicit intent yields an equal PendingIntent on each call,
        // which is what lets the cancel below remove an alarm set earlier.
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, broadcastIntent, flag);
        // 先将已有的闹钟取消
        if (alarmManager != null) {
            alarmManager.cancel(sender);
        }

        // An interval of 0 ends the method right after the cancel, so that setting turns auto-kill
        // off.
        int delaySeconds = getAutoKillInterval();
        if (delaySeconds > 0) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            calendar.add(Calendar.SECOND, delaySeconds);

            // Example: tip count 3 gives 3600 seconds, so the first broadcast comes an hour from
            // now and repeats every 3,600,000 ms; the largest case, 14400 s, is 14,400,000 ms,
            // well inside int range.
            int delayMillis = delaySeconds * 1000;

            if (alarmManager != null) {
                // RTC uses wall-clock time and does not wake the device, so an alarm that falls
                // due while asleep is delivered at the next wake.
                alarmManager.setRepeating(AlarmManager.RTC, calendar.getTimeInMillis(), delayMillis, sender);
            }
        }
    }

    /**
     * Maps the stored tip-count setting to seconds: 2 gives 1800 (30 min), 3 gives 3600 (1 h), 4
     * gives 14400 (4 h), 5 gives 600 (10 min); any other value gives 0, meaning no alarm.
     */
    private static int getAutoKillInterval () {
        int interval = TaskConfigPrefs.getInstance().getTipCount();
        switch (interval) {
            case 2:
                return 1800;
            case 3:
                return 3600;
            case 4:
                return 14400;
            case 5:
                return 600;
            default:
                return 0;
        }
    }

    private HashSet<String> getSocialAppPackages() {
        // Built once and cached; an empty set is rebuilt. Besides messaging and media apps the set
        // holds core platform packages such as system UI, phone, contacts and settings, so none of
        // these can be marked repairable.
        if (socialAppPackages != null  && socialAppPackages.size() > 0) {
            return socialAppPackages;
        }
        socialAppPackages = new HashSet<>();
        socialAppPackages.add("com.facebook.katana");
        socialAppPackages.add("com.facebook.orca");
        socialAppPackages.add("com.google.android.apps.plus");
        socialAppPackages.add("com.whatsapp");
        socialAppPackages.add("com.tencent.mm");
        socialAppPackages.add("com.tencent.mobileqq");
        socialAppPackages.add("com.tencent.qq.kddi");
        socialAppPackages.add("com.skype.raider");
        socialAppPackages.add("com.netflix.mediaclient");
        socialAppPackages.add("jp.naver.line.android");
        socialAppPackages.add("com.pandora.android");
        socialAppPackages.add("com.instagram.android");
        socialAppPackages.add("kik.android");
        socialAppPackages.add("com.sgiggle.production");
        socialAppPackages.add("com.twitter.android");
        socialAppPackages.add("com.viber.voip");
        socialAppPackages.add("com.snapchat.android");
        socialAppPackages.add("com.kakao.talk");
        socialAppPackages.add("com.bbm");
        socialAppPackages.add("com.imo.android.imoim");
        socialAppPackages.add("com.yahoo.mobile.client.android.im");
        socialAppPackages.add("org.telegram.messenger");
        socialAppPackages.add("com.badoo.mobile");
        socialAppPackages.add("com.pinterest");
        socialAppPackages.add("com.kakao.story");
        socialAppPackages.add("com.glidetalk.glideapp");
        socialAppPackages.add("com.textmeinc.textme");
        socialAppPackages.add("com.google.android.apps.googlevoice");
        socialAppPackages.add("com.icq.mobile.client");
        socialAppPackages.add("ru.mail");
        socialAppPackages.add("kr.co.tictocplus");
        socialAppPackages.add("com.rounds.android");
        socialAppPackages.add("com.oovoo");
        socialAppPackages.add("co.vine.android");
        socialAppPackages.add("com.pof.android");
        socialAppPackages.add("com.pinger.textfree");
        socialAppPackages.add("com.tumblr");
        socialAppPackages.add("com.gogii.textplus");
        socialAppPackages.add("com.myyearbook.m");
        socialAppPackages.add("com.magicjack");
        socialAppPackages.add("com.zoosk.zoosk");
        socialAppPackages.add("com.skout.android");
        socialAppPackages.add("com.taggedapp");
        socialAppPackages.add("com.askfm");
        socialAppPackages.add("com.weheartit");
        socialAppPackages.add("com.fsp.android.friendlocator");
        socialAppPackages.add("com.unearby.sayhi");
        socialAppPackages.add("com.minus.android");
        socialAppPackages.add("net.lovoo.android");
        socialAppPackages.add("com.waplog.social");
        socialAppPackages.add("com.beetalk");
        socialAppPackages.add("com.futurebits.instamessage.free");
        socialAppPackages.add("ru.ok.android");
        socialAppPackages.add("com.loudtalks");
        socialAppPackages.add("com.kakao.group");
        socialAppPackages.add("com.nhn.android.navercafe");
        socialAppPackages.add("com.cashslide");
        socialAppPackages.add("com.nhn.android.blog");
        socialAppPackages.add("com.btb.minihompy");
        socialAppPackages.add("com.huawei.android.launcher");
        socialAppPackages.add("com.android.systemui");
        socialAppPackages.add("com.android.phone");
        socialAppPackages.add("com.android.contacts");
        socialAppPackages.add("com.android.bluetooth");
        socialAppPackages.add("com.android.incallui");
        socialAppPackages.add("com.android.providers.telephony");
        socialAppPackages.add("com.android.server.telecom");
        socialAppPackages.add("com.android.providers.applications");
        socialAppPackages.add("com.android.providers.drm");
        socialAppPackages.add("com.android.defcontainer");
        socialAppPackages.add("com.android.vending");
        socialAppPackages.add("com.android.settings");
        socialAppPackages.add("com.android.gallery3d");
        socialAppPackages.add("com.mediatek.voicecommand");
        socialAppPackages.add("com.android.mms");
        socialAppPackages.add("com.mediatek.bluetooth");
        socialAppPackages.add("com.google.android.googlequicksearchbox");
        return socialAppPackages;
    }

    /**
     * Source that walks getRunningAppProcesses, uses the loop index as the progress position, and
     * returns null when cancelled mid-scan.
     */
    private ArrayList<ScanItem> scanRunningProcesses(ActivityManager am) {
        ArrayList<ScanItem> scanItemList = new ArrayList<>();
        List<ActivityManager.RunningAppProcessInfo> runningProcess = am
                .getRunningAppProcesses();
        if(runningProcess != null) {
            LogUtils.logInfoTagged("scan process", "1 不为空");
            for (int i = 0; i < runningProcess.size(); i++) {
                if (cancelled) {
                    return null;
                }
                ActivityManager.RunningAppProcessInfo bean = runningProcess
                        .get(i);
                // A process hosting several packages is attributed to the first package in its
                // list only.
                ApplicationInfo ai = PackageUtils.findApplicationInfo(bean.pkgList[0]);
                if (shouldSkipApp(ai, skipSystemApps)) {
                    continue;
                }
                ScanItem item = createScanItem(ai, am, bean.pid, i, runningProcess.size(), false, false, true);
                if(item != null) {
                    // A second process of an already listed package only adds its memory to the
                    // existing item.
                    if(mergeDuplicateItem(scanItemList, item)) {
                        continue;
                    }
                    scanItemList.add(item);
                }
            }
        }
        return scanItemList;
    }

    /**
     * Groups running services by package, then builds one item per package, measuring only the
     * process of the first service. Returns null when cancelled, which scanProcesses turns into an
     * empty list.
     */
    private ArrayList<ScanItem> scanRunningServices(PackageManager pm,
                                                    ActivityManager am,final boolean isBooster,final boolean isMaxSize){
        LogUtils.logError("getProcessByService isBooster " + isBooster);
        ArrayList<ScanItem> scanItems = new ArrayList<>();
        // Keyed by package name; each value holds that package's running services in the order
        // returned.
        Hashtable<String, List<ActivityManager.RunningServiceInfo>> servicesByPackage = new Hashtable<>();
       List<ActivityManager.RunningServiceInfo> services = am
                .getRunningServices(Integer.MAX_VALUE);
        if(services != null) {
            for (ActivityManager.RunningServiceInfo service : services) {
                if (cancelled) {
                    return null;
                }
                String packageName = service.service.getPackageName();
                if (servicesByPackage.get(packageName) == null) {
                    List<ActivityManager.RunningServiceInfo> pidArr = new ArrayList<>();
                    pidArr.add(service);
                    servicesByPackage.put(packageName, pidArr);
                } else {
                    servicesByPackage.get(packageName).add(service);
                }
            }
        }

        int itemCount = 0;
        // The total counts every package, including those later skipped. Example: 10 packages with
        // 4 skipped, so the last call reports at most progress + 100 * 5 / 10 = progress + 50.
        int totalCount = servicesByPackage.keySet().size();
        for (String pkgName : servicesByPackage.keySet()) {
            if (cancelled) {
                return null;
            }
            List<ActivityManager.RunningServiceInfo> bean = servicesByPackage.get(pkgName);
            if(bean == null){
                continue;
            }
            try {
                ApplicationInfo ai = pm.getApplicationInfo(pkgName, 0);

                if (shouldSkipApp(ai, skipSystemApps)) {
                    continue;
                }
                // itemCount advances for each package that reaches createScanItem, whether or not
                // an item comes back.
                ScanItem scanItem = createScanItem(ai, am, bean.get(0).pid, itemCount, totalCount, isMaxSize, isBooster, true);
                if(scanItem != null) {
                    if (mergeDuplicateItem(scanItems, scanItem)) {
                        continue;
                    }
                    scanItems.add(scanItem);
                }
                itemCount++;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        servicesByPackage.clear();
        return scanItems;
    }

    /**
     * Records skipSystemApps for shouldSkipApp, scans running services and sorts the result
     * largest first; cancellation yields an empty list, never null.
     */
    private ArrayList<ScanItem> scanProcesses(boolean isBooster, boolean skipSystemApps, boolean isReturnImage) {
        this.skipSystemApps = skipSystemApps;
        PackageManager pm = context.getPackageManager();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        ArrayList<ScanItem> scanItems = scanRunningServices(pm, am, isBooster, isReturnImage);
        if (scanItems == null) {
            return new ArrayList<>();
        }
        sortByMemory(scanItems);

        if(scanItems != null && scanItems.size() == 0){
            LogUtils.logErrorTagged("scan process","no precess found in this condition");
        }
        return scanItems;
    }


    /**
     * Reads daily usage buckets for the last five hours (1000 * 60 * 60 * 5 = 18,000,000 ms) and
     * builds one item per package. pid 0 is passed, so nothing is measured and each size stays 0;
     * this path runs only on API 26+, where createScanItem keeps such items.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    private ArrayList<ScanItem> scanUsageStats(boolean isBooster, boolean isReturnImage, boolean needRepair) {
        UsageStatsManager usageStats = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);

        final ArrayList<ScanItem> list = new ArrayList<>();
        long time = System.currentTimeMillis();
        List<UsageStats> statList = (usageStats != null) ? usageStats.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, time - 1000 * 60 * 60 * 5, time) : null;
        if (statList != null && statList.size() > 0) {
            PackageManager pm = context.getPackageManager();
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // queryUsageStats can return several buckets for one package, so the map keeps only
            // the first item per package; i counts kept items and sets their progress position.
            final HashMap<String, ScanItem> itemsByPackage = new HashMap<>();
            int i = 0;
            for (UsageStats stat : statList) {
                String statName = stat.getPackageName();

                try {
                    ApplicationInfo ai = pm.getApplicationInfo(statName, 0);
                    if (ai == null) {
                        continue;
                    }
                    // This method has no skipSystemApps parameter, so the field left by the last
                    // scanProcesses call decides the filter.
                    if (shouldSkipApp(ai, skipSystemApps)) {
                        continue;
                    }
                    ScanItem bean = createScanItem(ai, am, 0, i, statList.size(), isReturnImage, isBooster, needRepair);
                    if (bean == null) {
                        continue;
                    }
                    if(itemsByPackage.get(bean.getPkgName()) == null) {
                        itemsByPackage.put(bean.getPkgName(), bean);
                        list.add(bean);
                        i++;
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
            itemsByPackage.clear();
        }
        return list;
    }

    /**
     * Returns null for packages in task_enum, for packages hidden after a recent kill (checked
     * only when needRepair is true), and below API 26 for any package whose memory is not
     * positive. Otherwise fills the item, sends progress, label and size to the listener and adds
     * the size to totalSize.
     */
    private ScanItem createScanItem(ApplicationInfo ai, ActivityManager am,
                                    int pid, int itemCount, int totalCount, boolean isReturnImage, boolean isBooster, boolean needRepair) {
              if(taskEnumItems != null && taskEnumItems.size() > 0){
                  for(BaseScanItem enumBean : taskEnumItems){
                      if(ai.packageName.equals(enumBean.getPackageName())){
                          return null;
                      }
                  }
              }

              if(needRepair && isHiddenTask(ai.packageName, isBooster)){
                  LogUtils.logError("equals hide");
                  return null;
              }

            long size = 0;
            ScanItem bean = new ScanItem();
            // A pid of 0, as the usage-stats path passes, skips measurement and leaves the size at
            // 0.
            if(pid > 0){
                size = getProcessMemorySize(am, new int[]{pid});
            }
            // Below API 26 an unmeasured item is dropped; from API 26 it is kept with size 0.
            if(size <= 0 && android.os.Build.VERSION.SDK_INT<Build.VERSION_CODES.O){
                return null;
            }
            String label = ai.loadLabel(context.getPackageManager())
                    .toString();
            bean.setLabel(label);
            LogUtils.logInfoTagged(
                    "scanhelperlog",
                    "name-->"
                            + label + "   size-->"+size);
            bean.setPkgName(ai.packageName);
            bean.setPid(pid);
            bean.setSize(size);
            if(socialAppPackages == null || socialAppPackages.size() > 0){
                socialAppPackages = getSocialAppPackages();
            }
            // needRepair is true exactly when the package is outside the protected set, and only
            // such items are killed later.
            boolean repairable = !socialAppPackages.contains(ai.packageName);
            bean.setNeedRepair(repairable);

            if(isReturnImage) {
                bean.setIconDrawable(PackageUtils.getIconDrawable(ai));
            }
            // setThird(true) is applied to packages carrying FLAG_SYSTEM.
            if((ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                bean.setThird(true);
            }
            if (listener != null) {
                // Example: with progress 100 from prepare, item 3 of 10 reports 100 + 300 / 10 =
                // 130; integer division truncates.
                listener.onProgress(progress + 100
                        * itemCount / totalCount);
                listener.onPath(label);
                listener.onSizeFound(size);
            }
            // Running total later passed to onScanCompleted by start; nothing here resets it.
            totalSize += size;
            return bean;
    }

    private Set<String> getSystemPackages(){
        // Fragments matched against package names by isSystemAppProtected; cached like the
        // protected set.
        if(systemPackages != null && systemPackages.size() > 0){
            return systemPackages;
        }
        systemPackages = new HashSet<>();
        systemPackages.add("android");
        systemPackages.add("launcher");
        systemPackages.add("com.android.systemui");
        systemPackages.add("keyguard");
        systemPackages.add("inputmethod");
        systemPackages.add("com.google.android.gms");
        systemPackages.add("com.android.vending");
        systemPackages.add("com.sonyericsson.home");
        return systemPackages;
    }

    /**
     * Sums total PSS in kB over the given pids and converts to bytes. The sum starts at 1, so the
     * result is always at least 1024. Example: one pid with 20,000 kB gives (1 + 20,000) × 1024 =
     * 20,481,024.
     */
    private long getProcessMemorySize(ActivityManager am, int[] pids) {
        if(am == null){
            // Falls back to the app-wide context; if the service is still missing, the array stays
            // empty and the result is 1024.
            am = (ActivityManager) AppEnvironment.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        }
        Debug.MemoryInfo[] memInfos = new Debug.MemoryInfo[0];
        if(am != null){
            memInfos = am.getProcessMemoryInfo(pids);
        }

        long memSize = 1;
        for (Debug.MemoryInfo info : memInfos) {
            memSize += info.getTotalPss();
        }
        return memSize * 1024;
    }

    /**
     * An app is protected if it is in the protected set, matches a system name fragment, or
     * carries FLAG_SYSTEM; null is never protected.
     */
    private boolean isProtectedApp(ApplicationInfo ai) {
        if(ai != null) {
            if (isSocialApp(ai)) {
                return true;
            }

            if (isSystemAppProtected(ai)) {
                return true;
            }

            if ((ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                return true;
            }
        }
        return false;
    }

    private boolean isSocialApp(ApplicationInfo ai) {
        return getSocialAppPackages().contains(ai.packageName);
    }

    /**
     * Only the "android" entry uses startsWith; the rest use contains. Example:
     * com.android.systemui matches through contains, com.example.inputmethod.pro matches through
     * "inputmethod", and com.android.foo is not matched by "android". The loop stops at the first
     * match.
     */
    private boolean isSystemAppProtected(ApplicationInfo ai) {
        if(ai != null){
            boolean startWithKey = false;
            for(String name : getSystemPackages()){
                if(name.equals("android")) {
                    startWithKey = ai.packageName.startsWith(name);
                }else {
                    startWithKey = ai.packageName.contains(name);
                }
                if(startWithKey){
                    break;
                }
            }
            return startWithKey;
        }
        return false;
    }

    /**
     * Uses the first hide record for the package. With isBacgroundTask true the app stays hidden
     * until expireTime, otherwise until expireDeepTime. Once that window is over, the record is
     * deleted from the store only if the other time has also passed. Returns false when no record
     * hides the package.
     */
    private boolean isHiddenTask(String pkgName, boolean isBacgroundTask) {
        LogUtils.logError("isHideTask ");
        if(hideItems != null && hideItems.size() > 0){
            for(TaskHideItem item : hideItems){
                if(TextUtils.equals(item.pkgName, pkgName)){
                    if(isBacgroundTask){
                        if (System.currentTimeMillis() < item.expireTime) {
                            return true;
                        } else {
                            if (System.currentTimeMillis() > item.expireDeepTime) {
                                // Only the store changes; hideItems in memory keeps the record
                                // until the next reload.
                                taskHideStore.deleteByPkgName(pkgName);
                            }
                            LogUtils.logInfoTagged("hidetask", pkgName);
                        }
                    }else{
                        LogUtils.logError("item.expireDeepTime "+item.expireDeepTime);
                        if (System.currentTimeMillis() < item.expireDeepTime) {
                            LogUtils.logError(" item.expireDeepTime "+item.expireDeepTime);
                            return true;
                        } else {
                            if (System.currentTimeMillis() > item.expireTime) {
                                taskHideStore.deleteByPkgName(pkgName);
                            }
                            LogUtils.logInfoTagged("hidetask", pkgName);
                        }
                    }
                    // Later records with the same package are not examined.
                    break;
                }
            }
        }else {
            LogUtils.logError("isHideTask hideItemList == null ");
        }
        return false;
    }

    /**
     * Adds the new item's size to an existing item with the same package and returns true so the
     * caller drops the new one; the existing item keeps its label, pid and flags.
     */
    private boolean mergeDuplicateItem(final List<ScanItem> data, ScanItem itemBean){
        if(data == null){
            return false;
        }
        for (int i = 0; i < data.size(); i++) {
            ScanItem scanItem = data.get(i);
            if(TextUtils.equals(scanItem.getPkgName(), itemBean.getPkgName())){
                scanItem.setSize(scanItem.getSize() + itemBean.getSize());
                data.set(i, scanItem);
                return true;
            }else{
                continue;
            }
        }
        return false;
    }

    /**
     * Returns true to exclude null info, this app itself, two fixed packages and any package
     * containing a fixed fragment. With isSystemApp true it also excludes everything
     * isProtectedApp flags; with false, only packages matching the system fragments.
     */
    private boolean shouldSkipApp(ApplicationInfo ai, boolean isSystemApp) {
        if (ai == null) {
            return true;
        }
        if ((AppEnvironment.getContext().getPackageName()).equals(ai.packageName)){
            return true;
        }else if("mobilesecurity.applockfree.lite.android".equals(ai.packageName) ||
                        "com.picas.photo.artfilter.android".equals(ai.packageName)
                ) {
            return true;
        }
        else if(ai.packageName.contains("amccleaner.booster")){
            return true;
        }

        if (isSystemApp) {
            return isProtectedApp(ai);
        }
        return isSystemAppProtected(ai);

    }


    /**
     * Saves the freed amount in the preferences, updates the status-bar result notice with the app
     * name and a localized tip, and counts one booster run in the weekly report.
     */
    public static void showAutoBoosterResult(Context context, String appName, long totalMb) {

        TaskConfigPrefs.getInstance().setBoosterSize(totalMb);
        CleanResultNotice notice = new CleanResultNotice();
        notice.updateText(appName + " " + LanguageResourceLoader.getString("auto_booster_result_tip"));
        WeeklyReportManager.getInstance(context).recordPhoneBooster();
    }


    private void sortByMemory(List<ScanItem> data) {
        // Sorts by size, largest first; Long.compare avoids the overflow that subtracting longs
        // and casting to int could cause.
        Collections.sort(data, new Comparator<ScanItem>() {
            @Override
            public int compare(ScanItem o1, ScanItem o2) {
                return Long.compare(o2.getSize(), o1.getSize());
            }
        });

    }


    /**
     * Kills each non-null item with needRepair true; protected items in the list keep running, and
     * a null or empty list does nothing.
     */
    public void killSelected(ArrayList<ScanItem> protectProcessList) {
        if(protectProcessList != null && protectProcessList.size() > 0){
            for(ScanItem item : protectProcessList){
                if(item == null){
                    continue;
                }
                if(!item.isNeedRepair()){
                    continue;
                }
                ProcessKillLog.killProcess(item.getPkgName());
            }
        }
    }

    /**
     * Sets progress to 100 as the base for createScanItem's progress reports, and loads the hide
     * records and task_enum entries that the scan filters read.
     */
    @Override
    protected boolean prepare() {
        super.prepare();
        progress = 100;
        taskHideStore = new TaskHideDao(context);
        configManager = ScanItemDao.getInstance();
        hideItems = taskHideStore.getAllItems();
        taskEnumItems = configManager.listByEnumType("task_enum");
        return true;
    }

    /**
     * After the base binding, kills every repairable item from the last scan. It then stores a
     * hide record for each with expireTime three minutes ahead (1000 * 60 * 3 = 180,000 ms), the
     * time isHiddenTask checks for background scans. Finally it signals the end of the category.
     */
    @Override
    public synchronized void bindResults(ScanListener listener, ArrayList<ResultItem> scanResults){
        super.bindResults(listener, scanResults);
        if(scanItems != null && scanItems.size() > 0) {
            // This local list shadows the hideItems field, which this method leaves unchanged.
            List<TaskHideItem> hideItems = new ArrayList<>();
            for (ScanItem processBean : scanItems) {
                if (!processBean.isNeedRepair()) {
                    continue;
                }
                ProcessKillLog.killProcess(processBean.getPkgName());

                TaskHideItem hideItem = new TaskHideItem();
                hideItem.pkgName = processBean.getPkgName();
                hideItem.expireTime = System.currentTimeMillis() + 1000 * 60 * 3;
                hideItems.add(hideItem);
            }

            if (hideItems.size() > 0) {
                if(taskHideStore == null){
                    taskHideStore = new TaskHideDao(this.context);
                }
                taskHideStore.addItems(hideItems);
            }
        }
        if(listener != null){
            listener.onCategoryEnd(ScanCategory.CATEGORY_PROCESS);
        }
    }

    /**
     * Scans synchronously through the running-services path without icons and with isBooster
     * false, appends the results to the inherited scanItems list, and reports them with totalSize.
     */
    @Override
    public synchronized void start(ScanListener listener) {
        super.start(listener);
        // The field is passed back in, so the filter from the last scan is reused; it is false on
        // first use.
        scanItems.addAll(scanProcesses(false, skipSystemApps, false));
        if(listener != null){
            listener.onScanCompleted(ScanCategory.CATEGORY_PROCESS, scanItems, totalSize);
        }
    }

    /**
     * Measures available memory before and after killing repairable apps from a fresh scan. A gain
     * above 1024 * 1024 is saved with the count of all scanned items, protected ones included; any
     * smaller gain resets both values to 0. isBooster false means hide records apply until
     * expireDeepTime, and needRepair true makes that check run.
     */
    public void autoBoost() {
        long initialMemory = DeviceUtils.getAvailableMemory();
        ArrayList<ScanItem> scanItemList = collectScanItems(false, false, false, true);
        killSelected(scanItemList);
        long lastScreenoffSize = DeviceUtils.getAvailableMemory() - initialMemory;
        TaskConfigPrefs taskConfigPrefs = TaskConfigPrefs.getInstance();
        if(lastScreenoffSize > 1024 * 1024){
            taskConfigPrefs.setLastScreenoffSize(lastScreenoffSize);
            if(scanItemList != null) {
                taskConfigPrefs.setLastScreenoffTask(scanItemList.size());
            }
        }else {
            taskConfigPrefs.setLastScreenoffSize(0);
            taskConfigPrefs.setLastScreenoffTask(0);
        }
    }

    /**
     * Reloads hide records and task_enum entries because callers such as autoBoost skip prepare.
     * Then it reads usage stats on API 26+ when TaskKillHelper reports usage access, or running
     * services otherwise; only the services path applies the skipSystemApps argument.
     */
    public ArrayList<ScanItem> collectScanItems(boolean isBooster, boolean skipSystemApps, boolean isReturnImage, boolean needRepair) {
        boolean hasUsageStatsPermission = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            hasUsageStatsPermission = new TaskKillHelper(context).hasUsageStatsPermission();
        }
        taskHideStore = new TaskHideDao(context);
        hideItems = taskHideStore.getAllItems();
        configManager = ScanItemDao.getInstance();
        taskEnumItems = configManager.listByEnumType("task_enum");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && hasUsageStatsPermission) {
            return scanUsageStats(isBooster, isReturnImage, needRepair);
        }else  {
            return scanProcesses(isBooster, skipSystemApps, isReturnImage);
        }
    }

}
