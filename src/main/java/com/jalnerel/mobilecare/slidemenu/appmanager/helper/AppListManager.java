/*
 * Builds and orders the app manager's list of installed apps. It samples the CPU time of running
 * non-system app processes, filters apps by label text, and sorts lists by launch count, size or
 * name. scanRunningProcesses feeds per-process samples from readProcessCpuTime into
 * filterHeavyProcesses, and markIfHeavy checks each app against the resulting heavy set.
 * showSortMenu opens a popup whose entries go through SortClickListener to the sort methods, which
 * store the chosen mode in the shared view state and notify the handler given to the constructor.
 * Every sort reorders the caller's list in place, and the launch-count sort runs on its own
 * thread.
 */
package com.jalnerel.mobilecare.slidemenu.appmanager.helper;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import appmodel.AppItem;
import appstate.ViewStateHelper;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.framework.customview.DropDownPopup;
import com.jalnerel.mobilecare.framework.util.AppEnvironment;
import com.jalnerel.mobilecare.framework.util.LogUtils;
import com.jalnerel.mobilecare.framework.util.PackageUtils;
import com.jalnerel.mobilecare.framework.util.PowerUsageEstimator;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppListManager {
    /**
     * Receives the messages sent after a sort; only the Handler constructor sets it.
     */
    private Handler handler;
    /**
     * Holds the current sort mode, which showSortMenu reads back to highlight the active entry.
     */
    private ViewStateHelper appInfo = new ViewStateHelper();
    /**
     * Per-process CPU samples from one scan; filterHeavyProcesses empties it once the heavy subset
     * is picked.
     */
    private List<ProcessRecord> scannedProcesses;
    /**
     * Reused by every filterByPattern call, so each call overwrites the list that the previous
     * call returned.
     */
    private ArrayList<AppItem> filteredApps = new ArrayList<AppItem>();
    private Context context = AppEnvironment.getContext();
    private LayoutInflater inflater;
    /**
     * Processes at or above the average CPU time of a scan; markIfHeavy reads these.
     */
    List<ProcessRecord> heavyProcesses;
    private PackageManager packageManager;
    private ActivityManager activityManager;
    /**
     * Running sum of the cpuTime values in scannedProcesses, used for their average and reset
     * together with that list.
     */
    private long totalTime = 0;
    /**
     * Launch counts keyed by package name, loaded on the first launch-count sort and reused after
     * that.
     */
    private HashMap<String, Long> launchCounts;
    private DropDownPopup popupWindow;

    /**
     * Sets up the inflater and result handler that the sort menu and sort methods use.
     * packageManager and activityManager are assigned only by the no-argument constructor, so
     * scanRunningProcesses needs an instance built that way.
     */
    public AppListManager(Handler h) {
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.handler = h;

    }

    /**
     * Runs the given command and turns every parenthesized token in its output into one
     * ProcessRecord for processName. The token is split on runs of non-digits, so a token like
     * "(12, 34)" yields "", "12" and "34". Fields 1 and 2 are added for a cpuTime of 46, which is
     * also added to totalTime. A line holding several such tokens adds several records.
     */
    private void readProcessCpuTime(String processName, String[] cmdline) {
        if (scannedProcesses == null) {
            scannedProcesses = new ArrayList<ProcessRecord>();
        }
        String line = null;
        Runtime runtime = Runtime.getRuntime();
        Process process = null;
        try {
            process = runtime.exec(cmdline);
            BufferedReader reader =
                    new BufferedReader(new InputStreamReader(process.getInputStream()));
            while ((line = reader.readLine()) != null) {

                Pattern pattern = Pattern.compile("\\((.*?)\\)");
                Matcher matcher = pattern.matcher(line);
                while (matcher.find()) {
                    String token = line.substring(matcher.start(), matcher.end());
                    String[] records = token.split("\\D+");
                    long cpuTime = Integer.parseInt(records[1]) + Integer.parseInt(records[2]);
                    ProcessRecord record = new ProcessRecord();
                    record.processName = processName;
                    record.cpuTime = cpuTime;
                    totalTime += cpuTime;
                    scannedProcesses.add(record);
                }
            }
        } catch (IOException e) {
            // An I/O failure loses only this process's samples; the scan goes on with the next
            // process.
            e.printStackTrace();
        }

    }

    /**
     * Sort mode values stored in the view state. Mode 2, used for name sorting, has no constant.
     */
    static final public int SORT_BY_LAUNCH_COUNT = 0;
    static final public int SORT_BY_SIZE = 1;

    public AppListManager() {
        this.packageManager = context.getPackageManager();
        this.activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    }

    /**
     * Keeps the records whose cpuTime is at least the integer average of the scan. With samples
     * 10, 20 and 60 the total is 90 and the average is 30, so only the 60 record is kept. Returns
     * null when nothing was sampled. Otherwise it empties the sample list and resets totalTime so
     * the next scan starts from zero, while kept records are appended to heavyProcesses, which
     * only clear() empties.
     */
    private List<ProcessRecord> filterHeavyProcesses() {
        if (scannedProcesses == null || scannedProcesses.size() == 0) {
            return null;
        }
        if (heavyProcesses == null) {
            heavyProcesses = new ArrayList<ProcessRecord>();
        }
        int count = scannedProcesses.size();
        long average = totalTime / count;
        for (int i = 0; i < count; i++) {
            ProcessRecord record = scannedProcesses.get(i);
            if (record.cpuTime >= average) {
                heavyProcesses.add(record);
            }
        }
        scannedProcesses.clear();
        totalTime = 0;
        return heavyProcesses;
    }

    /**
     * True when the package carries the platform's system flag; such apps are left out of CPU
     * sampling.
     */
    private boolean isSystemApp(ApplicationInfo appInfo) {
        return (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }

    /**
     * One CPU sample: the process name from the running-process list and the cpuTime read from the
     * command output.
     */
    class ProcessRecord {
        String processName;
        long cpuTime;
    }

    /**
     * Sorts items in place on a new thread, highest launch count first, then stores the mode and
     * sends the handler a message with what 0 and arg1 1. Launch counts are fetched and copied
     * into the items only on the first call. Later calls reuse the counts already set on the
     * items, so items added since then keep whatever count they had. A null list returns at once
     * and no message is sent.
     */
    public void sortByLaunchCount(final List<AppItem> items) {
        if (items == null)
            return;


        new Thread() {

            @Override
            public void run() {
                Message m = new Message();
                m.what = SORT_BY_LAUNCH_COUNT;
                // arg1 1 sets this message apart from the empty what-0 messages sent after size
                // and name sorts, since SORT_BY_LAUNCH_COUNT is also 0.
                m.arg1 = 1;
                if(launchCounts == null) {
                    Object stats = PowerUsageEstimator.loadStats();
                    launchCounts = PowerUsageEstimator.countProcessStats(stats);
                    if(items.size() > 0) {
                        for(AppItem item : items) {
                            String pkg = item.packageName;
                            Long count = launchCounts.get(pkg);
                            // Packages with no recorded launches keep their current count.
                            if(count != null) {
                                item.modelItem.setLaunchCount(count);
                            }
                        }
                    }

                }
                System.setProperty("java.util.Arryas.useLegacyMergeSort","true");
                Collections.sort(items, new LaunchCountComparator());
                appInfo.setSortMode(SORT_BY_LAUNCH_COUNT);
                // Sent from the worker thread after sorting; the handler delivers it on its own
                // looper's thread.
                handler.sendMessage(m);
            }
        }.start();
    }

    /**
     * Orders by launch count, highest first. It returns the sign of the long difference rather
     * than the difference itself, which an int could truncate. Example: counts 7 and 3 give 4, so
     * the item with 7 comes first.
     */
    class LaunchCountComparator implements Comparator<AppItem> {

        @Override
        public int compare(AppItem i1, AppItem i2) {

            long count2 = i2.modelItem.getLaunchCount();
            long count1 = i1.modelItem.getLaunchCount();
            long ret = count1 - count2;
            if ( ret > 0 ) {
                return -1;
            } else if( ret < 0 ) {
                return 1;
            }
            else {
                return 0;
            }
        }
    }

    /**
     * Orders by trimmed item name, ignoring case. A null or blank name sorts as the empty string,
     * so it comes before every non-blank name.
     */
    class NameComparator implements Comparator<AppItem> {

        @Override
        public int compare(AppItem i1, AppItem i2) {

            String name1 = i1.modelItem.getItemName();
            name1 = name1 != null?name1:"";
            String name2 = i2.modelItem.getItemName();
            name2 = name2 != null?name2:"";

            return (name1.trim()).compareToIgnoreCase(name2.trim());
        }

    }

    /**
     * Sorts on the calling thread and leaves storing the mode and notifying to the caller, as
     * SortClickListener does.
     */
    public void sortByName(List<AppItem> items) {
        if (items == null)
            return;
        System.setProperty("java.util.Arryas.useLegacyMergeSort","true");
        Collections.sort(items, new NameComparator());
    }

    /**
     * Orders smallest size first. A size of 0 counts as unknown and is filled in from the length
     * of the file at the item's source dir, so the first comparison caches the size on the item;
     * if that length is also 0, the lookup repeats on every comparison. Example: sizes 5 and 9
     * give 9 - 5 = 4, which returns -1 and puts the 5 item first.
     */
    class SizeAscComparator implements Comparator<AppItem> {
        @Override
        public int compare(AppItem i1, AppItem i2) {
            if(i1.modelItem.getSize() == 0) {
                File f=new File(i1.modelItem.getSourceDir());
                i1.modelItem.setSize(f.length());
            }
            if(i2.modelItem.getSize() == 0) {
                File f=new File(i2.modelItem.getSourceDir());
                i2.modelItem.setSize(f.length());
            }

            long ret = i2.modelItem.getSize() - i1.modelItem.getSize();
            if ( ret > 0 ) {
                return -1;
            } else if( ret < 0 ) {
                return 1;
            }
            else {
                return 0;
            }
        }
    }

    /**
     * Sorts in place, smallest first, on the calling thread; the sort mode is not stored.
     */
    public void sortBySizeAscending(List<AppItem> items) {
        if (items== null)
            return;
        System.setProperty("java.util.Arryas.useLegacyMergeSort","true");
        Collections.sort(items, new SizeAscComparator());
    }

    /**
     * Same size lookup as SizeAscComparator with the difference taken the other way, so sizes 9
     * and 5 give 4, return -1 and put the larger item first.
     */
    class SizeDescComparator implements Comparator<AppItem> {
        @Override
        public int compare(AppItem i1, AppItem i2) {
            if(i1.modelItem.getSize() == 0) {
                File f=new File(i1.modelItem.getSourceDir());
                i1.modelItem.setSize(f.length());
            }
            if(i2.modelItem.getSize() == 0) {
                File f=new File(i2.modelItem.getSourceDir());
                i2.modelItem.setSize(f.length());
            }
            long ret = i1.modelItem.getSize() - i2.modelItem.getSize();
            if ( ret > 0 ) {
                return -1;
            } else if( ret < 0 ) {
                return 1;
            }
            else {
                return 0;
            }
        }
    }

    /**
     * The size entry of the sort menu uses this order; it sorts in place on the calling thread.
     */
    public void sortBySizeDescending(List<AppItem> items) {
        if (items == null)
            return;
        System.setProperty("java.util.Arrays.useLegacyMergeSort","true");
        Collections.sort(items, new SizeDescComparator());
    }

    /**
     * Empties the sampled, heavy and filtered lists; the cached launch counts, the sort mode and
     * totalTime are kept.
     */
    public void clear() {
        if (heavyProcesses != null) {
            heavyProcesses.clear();
        }
        if (scannedProcesses != null) {
            scannedProcesses.clear();
        }
        if (filteredApps != null) {
            filteredApps.clear();
        }
    }

    /**
     * Flags item as heavy when its package name contains the name of any heavy process. The
     * substring test means one short process name can match many packages, and a flag once set is
     * never cleared here. Before scanRunningProcesses has run, heavyProcesses is null and nothing
     * is flagged.
     */
    public void markIfHeavy(AppItem item) {
        String pkg = item.packageName;
        if (heavyProcesses != null) {
            for (ProcessRecord r : heavyProcesses) {
                if (pkg.contains(r.processName)) {
                    item.heavy = true;
                    break;
                }
            }
        }
    }

    /**
     * Samples the CPU time of each running process whose name resolves to a non-system app, with
     * one ps call per pid, then reduces the samples to the heavy set. A process whose name is not
     * an installed package throws NameNotFoundException and is skipped without notice.
     */
    public void scanRunningProcesses() {
        List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager
                .getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo procInfo : procInfos) {
            String packageName = procInfo.processName;
            int pid = procInfo.pid;
            try {
                ApplicationInfo appInfo = packageManager
                        .getApplicationInfo(packageName, 0);
                if(isSystemApp(appInfo)) {
                    continue;
                } else {
                    // Passed as an argument array, so the pid reaches ps as one argument with no
                    // shell parsing.
                    String[] cmdline = new String[]{"ps", "-x", String.valueOf(pid)};
                    readProcessCpuTime(packageName, cmdline);
                }


            } catch (PackageManager.NameNotFoundException e) {

            }
        }
        // The return value is also kept in heavyProcesses, which is what markIfHeavy reads.
        filterHeavyProcesses();
    }

    /**
     * Returns the items whose label contains pattern, ignoring case, or null when the pattern is
     * empty or there are no items. A missing label is looked up from the package name and cached
     * on the item, so later searches skip the lookup. The list returned is the shared filteredApps
     * field.
     */
    public ArrayList<AppItem> filterByPattern(String pattern,
                                              List<AppItem> items) {
        if ("".equals(pattern) || items.size() == 0)
            return null;
        if(filteredApps.size() > 0 ) {
            filteredApps.clear();
        }

        for (AppItem item : items) {
            if(item.label == null) {
                String label = PackageUtils.getAppLabelByPackage(item.modelItem.getPackageName());
                item.label = label;
            }
            // search text is matched literally
            Pattern p = Pattern.compile(Pattern.quote(pattern), Pattern.CASE_INSENSITIVE);
            Matcher m = p.matcher(item.label);
            boolean b = m.find();
            if (b)
                filteredApps.add(item);
        }
        return filteredApps;
    }

    /**
     * Opens the sort popup anchored at v, first dismissing any earlier one so only one is shown.
     * The entry matching the stored sort mode gets its indicator and highlight colour, and the
     * other two are hidden and use the normal colour. Each entry gets its own SortClickListener
     * over the same items list, and it picks the sort from the clicked view's id.
     */
    public void showSortMenu(View v, List<AppItem> items) {

        if (popupWindow != null) {
            popupWindow.dismiss();
        }

        View popupView = inflater.inflate(R.layout.X, null);
        popupWindow = new DropDownPopup(v);
        popupWindow.setFocusable(false);

        // Popup Item Container
        View byLaunchCount = popupView.findViewById(R.id.Gi);
        View bySize = popupView.findViewById(R.id.Hi);
        View byName = popupView.findViewById(R.id.Ii);
        // Text
        TextView tvName1 = (TextView) popupView.findViewById(R.id.oj);
        TextView tvName2 = (TextView) popupView.findViewById(R.id.pj);
        TextView tvName3 = (TextView) popupView.findViewById(R.id.qj);
        // Sort Indicator
        View indicator1 = popupView.findViewById(R.id.bi);
        View indicator2 = popupView.findViewById(R.id.ci);
        View indicator3 = popupView.findViewById(R.id.di);

        // Modes 0, 1 and 2 match the launch-count, size and name entries, as stored by the sort
        // paths. Any other value leaves indicators and colours as the layout defines them.
        int mode = appInfo.getSortMode(0);
        switch(mode) {
            case SORT_BY_LAUNCH_COUNT:
                indicator1.setVisibility(View.VISIBLE);
                indicator2.setVisibility(View.INVISIBLE);
                indicator3.setVisibility(View.INVISIBLE);

                tvName1.setTextColor(popupView.getResources().getColor(
                        R.color.Q));
                tvName2.setTextColor(popupView.getResources().getColor(
                        R.color.B));
                tvName3.setTextColor(popupView.getResources().getColor(
                        R.color.B));

                break;
            case SORT_BY_SIZE:

                indicator1.setVisibility(View.INVISIBLE);
                indicator2.setVisibility(View.VISIBLE);
                indicator3.setVisibility(View.INVISIBLE);
                tvName1.setTextColor(popupView.getResources().getColor(
                        R.color.B));
                tvName2.setTextColor(popupView.getResources().getColor(
                        R.color.Q));
                tvName3.setTextColor(popupView.getResources().getColor(
                        R.color.B));
                break;
            case 2:

                indicator1.setVisibility(View.INVISIBLE);
                indicator2.setVisibility(View.INVISIBLE);
                indicator3.setVisibility(View.VISIBLE);
                tvName1.setTextColor(popupView.getResources().getColor(
                        R.color.B));
                tvName2.setTextColor(popupView.getResources().getColor(
                        R.color.B));
                tvName3.setTextColor(popupView.getResources().getColor(
                        R.color.Q));
                break;
        }


        tvName1.setText(R.string.el);
        tvName2.setText(R.string.dl);
        tvName3.setText(R.string.cl);

        // Register Callbacks
        byLaunchCount.setOnClickListener(new SortClickListener(items));
        bySize.setOnClickListener(new SortClickListener(items));
        byName.setOnClickListener(new SortClickListener(items));

        popupWindow.setContentView(popupView);
        popupWindow.show();

    }

    /**
     * Closes the popup, then runs the sort that matches the clicked entry over the list given when
     * the menu was built.
     */
    class SortClickListener implements View.OnClickListener {
        List<AppItem> apps;

        public SortClickListener(List<AppItem> apps) {
            super();
            this.apps = apps;
        }

        @Override
        public void onClick(View v) {
            popupWindow.dismiss();
            LogUtils.logInfo("size:" + apps.size());
            int id = v.getId();
            // This sort stores the mode and notifies from its own thread, so nothing follows it
            // here.
            if (id == R.id.Gi) {
                sortByLaunchCount(apps);
            } else if (id == R.id.Hi) {
                // Size and name sorts finish here on the click thread, then store the mode and
                // send an empty what-0 message.
                sortBySizeDescending(apps);
                appInfo.setSortMode(SORT_BY_SIZE);
                handler.sendEmptyMessage(0);
            } else if (id == R.id.Ii) {
                sortByName(apps);
                appInfo.setSortMode(2);
                handler.sendEmptyMessage(0);
            }

        }
    }

}
