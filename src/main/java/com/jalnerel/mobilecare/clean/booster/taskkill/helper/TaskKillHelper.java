/*
 * Supports the memory-booster screen. It lists non-system apps that receive the boot-completed
 * broadcast, kills selected processes and records each killed package as hidden for three minutes,
 * sums selected sizes and reads device memory usage. It also runs the screen's slide and fade
 * animations. Selection is carried by ScanItem.isNeedRepair. killSelected removes the selected
 * items from the caller's list, kills them with kill -9 and stores the count that getKilledCount
 * returns. TaskListCache decides whether an item belongs to the "task_enum" group in ScanItemDao,
 * either with one query per item or with a weakly cached list of package names.
 */
package com.jalnerel.mobilecare.clean.booster.taskkill.helper;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import androidx.annotation.RequiresApi;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.clean.booster.deepsleep.model.AppInfo;
import com.jalnerel.mobilecare.clean.booster.taskkill.dao.TaskHideItem;
import com.jalnerel.mobilecare.clean.booster.taskkill.ui.MemoryBoosterActivity;
import com.jalnerel.mobilecare.clean.newresult.ui.NewCleanResultActivity;
import com.jalnerel.mobilecare.clean.scan.helper.ProcessScanHelper;
import com.jalnerel.mobilecare.clean.scan.helper.ScanItemComparator;
import com.jalnerel.mobilecare.clean.scan.model.ScanItem;
import com.jalnerel.mobilecare.framework.customview.CustomToast;
import com.jalnerel.mobilecare.framework.helper.PackageManagerHelper;
import com.jalnerel.mobilecare.framework.util.DeviceUtils;
import com.jalnerel.mobilecare.framework.util.LogUtils;
import com.jalnerel.mobilecare.framework.util.ProcessKillLog;
import com.jalnerel.mobilecare.framework.util.SizeFormatter;
import com.jalnerel.mobilecare.weeklyreport.WeeklyReportManager;

import clean.store.ScanItemDao;
import app.taskkill.TaskHideDao;
import whitelist.WhiteListManager;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class TaskKillHelper {

    private Context context;

    /**
     * Written only by killSelected, so it reads 0 until the first kill pass.
     */
    private int killedCount = 0;

    /**
     * Used by isAllKillable, which clears it before each use so that every call reloads fresh
     * data.
     */
    public final TaskListCache cache = new TaskListCache();

    public TaskKillHelper(Context context) {
        this.context = context;
    }


    /**
     * Queries every installed package for BOOT_COMPLETED receivers, keeps one receiver per
     * non-system package other than two excluded packages, then builds an AppInfo for each scan
     * item whose package has such a receiver. Output order follows list, and a package listed
     * twice in list gives two AppInfo entries.
     */
    private ArrayList<AppInfo> buildBootAppList(Context context, List<ScanItem> list) {
        LogUtils.logError("getPowerBoosterList fetchAutoApps size " + list.size());
        ArrayList<AppInfo> appList = new ArrayList<AppInfo>();
        // An empty scan list returns at once, without querying any package.
        if(list.size() <= 0){
            return appList;
        }

        AppInfo appinfo = null;
        String labelName = null;
        Drawable icon = null;
        String acitvityName = null;
        boolean isSystemApp = false;
        String pkgName = null;
        String pkgReceiver = null;

        PackageManager pkgManager = context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_BOOT_COMPLETED);
        List<ResolveInfo> bootReceivers = null;

        // retry up to three times, waiting a second after each failure
        int tryNum = 0;
        // Each attempt starts a fresh receiver list. If the last attempt fails part way,
        // bootReceivers still holds what that pass collected.
        while (true) {
            try {
                List<String> installedApps = PackageManagerHelper.getInstalledPackageNames();
                // A null package list leaves bootReceivers null, so the check below returns an
                // empty list.
                if(installedApps != null){
                    bootReceivers = new ArrayList<ResolveInfo>();
                    for (Iterator<String> iterator = installedApps.iterator(); iterator.hasNext();) {
                        String packageName = iterator.next();
                        // Pinning the intent to one package makes each query return only that
                        // package's receivers, disabled ones included.
                        intent.setPackage(packageName);
                        List<ResolveInfo> receivers = pkgManager.queryBroadcastReceivers(intent, PackageManager.GET_DISABLED_COMPONENTS);
                        if(receivers!=null && !receivers.isEmpty())
                            bootReceivers.addAll(receivers);
                    }
                }
                break;
            } catch (RuntimeException e) {
                e.printStackTrace();
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e1) {
                    e.printStackTrace();
                }
                if(tryNum++ >= 3)
                    break;
            }
        }

        if(bootReceivers == null || bootReceivers.size() <= 0)
            return appList;

        // Keyed by package name, so a later receiver of the same package replaces an earlier one;
        // each package maps to exactly one ResolveInfo.
        HashMap<String, ResolveInfo> receiversByPackage = new HashMap<String, ResolveInfo>();
        for (ResolveInfo info : bootReceivers) {
            ActivityInfo activityInfo = info.activityInfo;
            isSystemApp = ((activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
            if (!isSystemApp
                    && !"com.jalnerel.mobilecare".equals(activityInfo.packageName)
                    && !"mobilesecurity.applockfree.lite.android".equals(info.activityInfo.packageName)) {
                LogUtils.logInfo("info labelName "+info.loadLabel(pkgManager));
                receiversByPackage.put(info.activityInfo.packageName, info);
            }
        }

        // Scan items whose package has no qualifying boot receiver are dropped here.
        for (Iterator<ScanItem> iterator = list.iterator(); iterator.hasNext();) {
            ScanItem processScanItem = iterator.next();
            ResolveInfo info = receiversByPackage.get(processScanItem.getPkgName());
            if(info != null){
                LogUtils.logDebug("names in map found " + processScanItem.getLabel());
                appinfo = new AppInfo();
                labelName = info.loadLabel(pkgManager).toString();
                icon = info.loadIcon(pkgManager);
                // The map holds only non-system receivers, so this is always false and
                // setThridParty receives true.
                isSystemApp = ((info.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
                acitvityName = info.activityInfo.name;
                pkgName = info.activityInfo.packageName;
                // Receiver id is the package name, a slash, then the receiver class name.
                pkgReceiver = info.activityInfo.packageName + "/" + info.activityInfo.name;
                appinfo.setAppName(labelName);
                appinfo.setThridParty(!isSystemApp);
                appinfo.setAppIcon(icon);
                appinfo.setPackageName(pkgName);
                appinfo.setPackageReciver(pkgReceiver);
                appinfo.setAcitvityName(acitvityName);
                appinfo.setAppSize(processScanItem.getSize());
                // isWhiteListed builds a new WhiteListManager for each app.
                appinfo.isWhiteList = isWhiteListed(appinfo);
                appinfo.setEnable(true);
                appList.add(appinfo);
            }
        }
        return appList;
    }


    /**
     * Sends SIGKILL through a shell command. Only a failure to start the command reaches the catch
     * block, which logs it and hands the package to ProcessKillLog; the command's exit status is
     * not read.
     */
    private void killProcess(String pid, String pkgName){
        String cmd = "kill -9 " + pid;
        try {
            Runtime.getRuntime().exec(cmd);
        } catch (Exception e){
            LogUtils.logErrorTagged("killProcess fail with", "pid: "+pid + "\n" + e.toString());
            ProcessKillLog.killProcess(pkgName);
            e.printStackTrace();
        }
    }

    private void setKilledCount(int i) {
        this.killedCount = i;
    }

    /**
     * Inner class, so each instance is tied to the enclosing helper.
     */
    public class TaskListCache {
        /**
         * The weak reference lets the loaded package list be collected at any time; a cached
         * lookup then finds null and reloads it from the DAO.
         */
        private final HashMap<String, WeakReference<List<String>>> cacheMap;
        private final String cacheKey;

        public TaskListCache() {
            cacheMap = new HashMap<>();
            cacheKey = "task_enum";
        }

        public boolean isTaskItem(ScanItem item) {
            return matchesTaskList(item, false);
        }

        /**
         * With useCache false, each call runs one DAO lookup for the item's package. With true,
         * the whole package list for cacheKey is loaded once and reused until it is cleared or
         * collected.
         */
        public boolean matchesTaskList(ScanItem item, boolean useCache) {

            if (useCache) {
                WeakReference<List<String>> reference = cacheMap.get(cacheKey);
                List<String> requestList = reference != null ? reference.get() : null;
                if (requestList == null) {
                    requestList = ScanItemDao.getInstance().listPackageNames(cacheKey);
                    cacheMap.put(cacheKey, new WeakReference<List<String>>(requestList));
                }
                return requestList.contains(item.getPkgName());
            } else {
                // 大类 + 包名 能查到item则为taskItem
                return ScanItemDao.getInstance().findByEnumTypeAndPackage(cacheKey, item.getPkgName()) != null;
            }
        }

        /**
         * Drops the cached list, so the next cached lookup reloads it from the DAO.
         */
        public void clearCache() {
            cacheMap.clear();
        }
    }


    /**
     * lastPosition and firstPosition are used only when the layout manager is not a LinearLayoutManager.
     * Otherwise the visible range is used. Each visible row slides left, starting 300 ms after the
     * previous one. Example: rows 2..6 give 5 rows, and the last one starts at 1200 ms.
     */
    public void animateItemsOut(final int lastPosition, final int firstPosition, final RecyclerView recyclerView, final MemoryBoosterActivity boosterActivity) {

        int firstIndex = firstPosition;
        int lastIndex = lastPosition;

        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        // Other layout managers keep the caller's first and last positions unchanged.
        if (layoutManager instanceof LinearLayoutManager) {
            LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
            lastIndex = linearLayoutManager.findLastVisibleItemPosition();
            firstIndex = linearLayoutManager.findFirstVisibleItemPosition();
            System.out.println(lastIndex + "   " + firstIndex);
        }

        int firstIndexFinal = firstIndex;
        int lastIndexFinal = lastIndex;
        // Stays 1000 when the first visible row has no holder, because the width read below is
        // then skipped.
        int width = 1000;
        int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

        for (int i = 0; i < lastIndexFinal - firstIndexFinal + 1; i++) {
            int index = firstIndexFinal + i;
            RecyclerView.ViewHolder holder = null;

            // A position without a bound holder throws NullPointerException here; that row is
            // skipped and gets no animation.
            try {
                holder = recyclerView.findViewHolderForAdapterPosition(index);
                if (i == 0) { //only need to measure width once
                    holder.itemView.measure(widthSpec, heightSpec);
                    // getWidth returns the laid-out width, so the zero-size measure passes do not
                    // change the slide distance.
                    width = holder.itemView.getWidth();
                }
                holder.itemView.measure(widthSpec, heightSpec);
                holder.itemView.setTranslationX(0);

            } catch (NullPointerException e) {
                e.printStackTrace();
            }

            if (holder != null) {
                final int finalIndex = i;
                // Moving by 10 px less than the row width leaves a 10 px strip of each row on
                // screen. Each row starts 300 ms after the previous one and runs for 300 ms.
                holder.itemView.animate().translationX(-width + 10).setDuration(300).setStartDelay(i * 300).setInterpolator(new DecelerateInterpolator(0.5f)).setListener(
                        new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                // Only the row at offset last minus first opens the result screen;
                                // the other rows finish without further action.
                                if (finalIndex == lastIndexFinal - firstIndexFinal) {
                                    if (!boosterActivity.isBoosting) {//open the result screen only once
                                        boosterActivity.isBoosting = true;
                                        WeeklyReportManager.getInstance(context).recordPhoneBooster();
                                        Intent intent = NewCleanResultActivity.createIntent(context, NewCleanResultActivity.MODE_BOOSTER);
                                        context.startActivity(intent);
                                        boosterActivity.finish();
                                    }
                                }

                            }
                        }

                ).start();
            }

        }

    }


    /**
     * Removes every item with isNeedRepair from list and kills its process. It then adds a hide
     * row that expires in three minutes. lock must be non-null. Returns true when this
     * app's own package was selected; that package is removed but neither killed nor recorded.
     */
    public boolean killSelected(TaskHideDao taskHideDao, Object lock, ArrayList<ScanItem> list) {
        boolean needTerminateCurrentApp = false;
        int killCount = 0;

        // A null DAO is replaced by a new one built from the stored context.
        if (taskHideDao == null) {
            taskHideDao = new TaskHideDao(context);
        }

        synchronized (lock) {
            String contextPkgName = context.getPackageName();
            // Walking backwards lets remove(i) run without shifting the indices still to be
            // visited. Removing index 3, for example, leaves index 2 in place.
            for (int i = list.size() - 1; i >= 0; --i) {

                ScanItem item = list.get(i);
                if (!item.isNeedRepair()) {
                    continue;
                }

                // The count includes this app's own package, even though that package is not
                // killed.
                killCount += 1;
                list.remove(i);

                String pkgName = item.getPkgName();
                int pid = item.getPid();

                if (contextPkgName.equals(pkgName)) {
                    needTerminateCurrentApp = true;
                } else {
                    // A non-positive pid means there is no process to signal, so the package is
                    // only passed to ProcessKillLog.
                    if (pid > 0) {
                        try {
                            killProcess(pid+"", pkgName);
                        } catch (Exception e) {
                            ProcessKillLog.killProcess(pkgName);
                            e.printStackTrace();
                        }

                    } else {
                        ProcessKillLog.killProcess(pkgName);
                    }

                    TaskHideItem hideItem = new TaskHideItem();
                    hideItem.pkgName = pkgName;
                    // 3 * 60 * 1000 = 180000 ms, so the hide row expires three minutes after the
                    // kill.
                    hideItem.expireTime = System.currentTimeMillis() + 3 * 60 * 1000;
                    hideItem.expireDeepTime = 0L;

                    taskHideDao.addItem(hideItem);
                }

            }
        }
        // Stored for getKilledCount, overwriting the count from any earlier pass.
        setKilledCount(killCount);
        return needTerminateCurrentApp;
    }

    private boolean isWhiteListed(AppInfo model) {
        WhiteListManager whiteListManager = new WhiteListManager(context);
        return  whiteListManager.find(model) != null;
    }

    /**
     * Returns false for an empty list. Items in the task_enum group are skipped whatever their
     * selection, and the first other item that is not selected returns false. That early return
     * leaves the cached list in place until the next call clears it.
     */
    public boolean isAllKillable(ArrayList<ScanItem> list){
        if(list.isEmpty()){
            return false;
        }
        cache.clearCache();
        for (ScanItem item: list){
            if(cache.matchesTaskList(item, true)){
                continue;
            }
            if (!item.isNeedRepair()){
                return false;
            }
        }
        cache.clearCache();
        return true;
    }


    /**
     * Orders selected items before unselected ones; two items with the same selection state are
     * ordered by ScanItemComparator.
     */
    private class TaskItemComparator extends ScanItemComparator {

        @Override
        public int compare(ScanItem lhs, ScanItem rhs) {
            if (lhs.isNeedRepair() && !rhs.isNeedRepair()) {
                return -1;
            } else if (!lhs.isNeedRepair() && rhs.isNeedRepair()) {
                return 1;
            }
            return super.compare(lhs, rhs);
        }
    }

    /**
     * With isSpeedBoost the result counts selected items instead of summing their sizes; three
     * selected items give 3.
     */
    public long getSelectedSize(ArrayList<ScanItem> list, boolean isSpeedBoost){
        long size = 0;
        for(ScanItem item : list){
            if(item.isNeedRepair()){
                size=size + ((isSpeedBoost) ? 1 : item.getSize());
            }
        }
        LogUtils.logErrorTagged("boosterSize", "" + size);
        return size;
    }

    /**
     * Gives the same value as getSelectedSize(list, false), without the log line.
     */
    public long getSelectedTotalSize(ArrayList<ScanItem> list){
        long totalSize = 0;
        int size = list.size();
        for (int i = 0; i < size; i++) {
            ScanItem scanItem = list.get(i);
            if (scanItem.isNeedRepair()) {
                totalSize += scanItem.getSize();
            }
        }
        return totalSize;
    }

    /**
     * Passing false returns a new empty list without scanning. Passing true scans processes, drops
     * null entries and keeps only apps with boot receivers.
     */
    public ArrayList<AppInfo> getBoosterAppList(boolean needRefreshBoosterAppList, boolean isSpeedBoost) {
        ArrayList<AppInfo> boosterAppList = new ArrayList<>();

        if (needRefreshBoosterAppList) {
            boosterAppList.clear();
            ProcessScanHelper scanHelper = new ProcessScanHelper(context);
            List<ScanItem> scanItems = scanHelper.collectScanItems(false, true, false, true);

            List<ScanItem> uncertains = new ArrayList<>();
            for(ScanItem item : scanItems){
                if(item == null){
                    continue;
                }
                uncertains.add(item);
            }
            boosterAppList = buildBootAppList(context, uncertains);
        }

        return boosterAppList;
    }

    public int getKilledCount() {
        return killedCount;
    }


    /**
     * Used memory is total minus available, and its absolute value is formatted. The first element
     * of each formatted pair is concatenated directly with the second, and the two sides are
     * joined with a slash. When the first element at setting 0 is one character long, the value is
     * formatted again with setting 2.
     */
    public String getMemoryUsageText() {
        long total = DeviceUtils.getTotalMemory();
        long freeMem = DeviceUtils.getAvailableMemory();
        long usedMem = total - freeMem;

        String[] usedSizes = SizeFormatter.formatSizeParts(Math.abs(usedMem), 0);
        if(usedSizes[0].length() == 1){
            usedSizes = SizeFormatter.formatSizeParts(Math.abs(usedMem), 2);
        }
        String[] totalSizes = SizeFormatter.formatSizeParts(total, 0);
        if(totalSizes[0].length() == 1) {
            totalSizes = SizeFormatter.formatSizeParts(total, 2);
        }
        return usedSizes[0] + usedSizes[1] + "/" + totalSizes[0] + totalSizes[1];
    }

    /**
     * Returns used divided by total, times 100, rounded half-up to two decimals. With a total of
     * 4000 and 1000 free, used is 3000 and the result is 75.0. A total of 0 gives NaN or Infinity,
     * which the BigDecimal constructor rejects with NumberFormatException.
     */
    public float getMemoryUsagePercent() {
        long total = DeviceUtils.getTotalMemory();
        long freeMem = DeviceUtils.getAvailableMemory();
        long usedMem = total - freeMem;

        NumberFormat percent = NumberFormat.getPercentInstance();
        percent.setMinimumFractionDigits(1);

        float percentage = ((float)Math.abs(usedMem) / (float)total) * 100;
        BigDecimal percentValue = new BigDecimal(percentage);
        return percentValue.setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public boolean hasUsageStatsPermission() {
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);

        if(appOps == null){
            return false;
        }

        int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                android.os.Process.myUid(),
                context.getPackageName()
        );
        return mode == AppOpsManager.MODE_ALLOWED;
    }

    /**
     * Removes from listApp every item whose package appears in ignoredList, and returns the summed
     * size of the items that remain. A null ignoredList removes nothing and returns the size of
     * every item.
     */
    public long removeIgnoredItems(ArrayList<ScanItem> listApp, List<String> ignoredList) {
        long allSize = 0;

        if (ignoredList == null) {
            ignoredList = new ArrayList<>();
        }
        ScanItem scanItem;
        for (int i = listApp.size() - 1; i >= 0; i--) {
            scanItem = listApp.get(i);
            if (ignoredList.contains(scanItem.getPkgName())) {
                listApp.remove(i);
            } else {
                allSize += scanItem.getSize();
            }
        }
        return allSize;
    }

    /**
     * Makes the mask visible at alpha 0, then fades it in over 200 ms.
     */
    public void showMask(View mask) {
        LogUtils.logErrorTagged("task helper", "runMaskAnimation");
        mask.setVisibility(View.VISIBLE);
        mask.setAlpha(0);
        mask.animate().alpha(1).setInterpolator(new DecelerateInterpolator(0.5f)).setDuration(200).start();
    }



    /**
     * Moves the view 500 px down, then slides it back up over 300 ms. The 200 ms start delay
     * matches the length of showMask's fade.
     */
    public void slideInView(View view) {
        view.setVisibility(View.VISIBLE);
        view.setTranslationY(500f);
        view.animate().translationY(0f).setStartDelay(200).setInterpolator(new DecelerateInterpolator(0.5f)).setDuration(300).start();
    }

    /**
     * Inflates the toast layout, sets the message on its text view and shows it at the bottom with
     * a 100 dp offset.
     */
    public void showMessage(String message) {
        CustomToast toast = new CustomToast(context);
        View toastroot = toast.inflateLayout(R.layout.o4);
        TextView toastText = (TextView) toastroot.findViewById(R.id.Ee);
        toastText.setText(message);
        toast.showBottom(DeviceUtils.dpToPx(100.0f));
    }

    /**
     * Sorts in place, putting selected items first.
     */
    public void sortItems(ArrayList<ScanItem> list) {
        Collections.sort(list, new TaskItemComparator());
    }
}
