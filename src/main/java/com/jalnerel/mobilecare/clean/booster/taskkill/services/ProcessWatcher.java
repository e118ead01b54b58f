/*
 * Polls the system every two seconds on its own thread to track which packages are in the
 * foreground, and reports changes to one listener. getInstance creates the single watcher and
 * starts the thread. stopInstance clears the running flag and drops the reference, so the loop
 * ends after its current sleep and poll. Each pass builds the current package list and compares it
 * with knownPackages. It then fires onPackageStarted, onPackageStopped and onTopChanged, in that
 * order. The list and top-package fields are touched only by the constructor and the polling
 * thread.
 */
package com.jalnerel.mobilecare.clean.booster.taskkill.services;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class ProcessWatcher extends Thread {

    /**
     * Every callback is invoked on the polling thread, not the main thread.
     */
    public interface ProcessListener {

        public void onTopChanged(String packageName);

        public void onPackageStopped(String packageName);

        public void onPackageStarted(String packageName);

    }

    private static ProcessWatcher instance;

    /**
     * Milliseconds slept before each poll.
     */
    private static final long POLL_INTERVAL = 2000;

    /**
     * Checked at the top of every pass. It is atomic so that a stop requested from another thread
     * is seen by the loop.
     */
    private final AtomicBoolean running = new AtomicBoolean();

    private ActivityManager activityManager;

    private ProcessListener listener;

    /**
     * Packages seen in the previous nonempty poll. The first nonempty poll fills it without firing
     * any callbacks.
     */
    private ArrayList<String> knownPackages;

    private List<RunningAppProcessInfo> runningProcesses;

    /**
     * Selects getRunningAppProcesses instead of getRunningTasks as the source. run sets it to true
     * before the loop starts.
     */
    private boolean usesRunningProcesses;

    /**
     * Last top package handled. It starts as null, which TextUtils.equals treats as different from
     * any name.
     */
    private String lastTopPackage;

    /**
     * The listener may be null; every callback site checks it first.
     */
    private ProcessWatcher(Context context, ProcessListener listener) {
        activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        this.listener = listener;
        this.knownPackages = new ArrayList<String>();
    }

    private void stopRunning() {
        running.set(false);
    }

    /**
     * Returns null when the call throws, which run treats like an empty result.
     */
    private List<RunningTaskInfo> fetchRunningTasks() {
        List<RunningTaskInfo> tasks = null;
        try {
            tasks = activityManager.getRunningTasks(Integer.MAX_VALUE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return tasks;
    }

    /**
     * Reads topActivity only when numRunning > 0; otherwise returns null.
     */
    private String topPackage(RunningTaskInfo runningTaskInfo) {
        String pkgName = null;
        if (runningTaskInfo != null && runningTaskInfo.numRunning > 0) {
            pkgName = runningTaskInfo.topActivity.getPackageName();
        }
        return pkgName;
    }

    /**
     * Only the first call's context and listener are used. Later calls return the existing watcher
     * and ignore their arguments. The thread is started before the instance is returned.
     */
    public static ProcessWatcher getInstance(Context context, ProcessListener listener) {
        if (instance == null) {
            synchronized (ProcessWatcher.class) {
                if (instance == null) {
                    instance = new ProcessWatcher(context, listener);
                    instance.startMonitor();
                }
            }
        }
        return instance;
    }

    private void startMonitor() {
        running.set(true);
        this.start();
    }

    /**
     * After this, getInstance builds a new watcher, because a Thread object can be started only
     * once.
     */
    public static void stopInstance() {
        if (instance != null) {
            synchronized (ProcessWatcher.class) {
                if (instance != null) {
                    instance.stopRunning();
                    instance = null;
                }
            }
        }
    }

    @Override
    public void run() {
        usesRunningProcesses = true;
        ArrayList<String> currentPackages = new ArrayList<String>();
        ArrayList<String> newPackages = new ArrayList<String>();
        while (running.get()) {
            try {
                // Sleeping first puts the first poll two seconds after start. An interrupt only
                // cuts the sleep short.
                Thread.sleep(POLL_INTERVAL);
            } catch (InterruptedException e) {
            }

            currentPackages.clear();

            if (usesRunningProcesses) {
                try {
                    runningProcesses = activityManager.getRunningAppProcesses();
                    if (runningProcesses != null) {
                        for (RunningAppProcessInfo appProcessInfo : runningProcesses) {
                            // Only foreground-importance processes count. One process's pkgList
                            // can add several packages.
                            if (appProcessInfo.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                                currentPackages.addAll(Arrays.asList(appProcessInfo.pkgList));
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                }
            } else {
                List<RunningTaskInfo> runningTasks = fetchRunningTasks();
                if (runningTasks != null && !runningTasks.isEmpty()) {
                    for (RunningTaskInfo runningTask : runningTasks) {
                        String topPackage = topPackage(runningTask);
                        if (topPackage != null && topPackage.length() > 0) {
                            currentPackages.add(topPackage);
                        }
                    }
                }
            }
            String topPackage = null;

            // An empty poll skips the pass entirely, so no stop events fire and knownPackages is
            // kept as it was.
            if (currentPackages.isEmpty()) {
                continue;
            } else {
                // The first package in list order is treated as the top one.
                topPackage = currentPackages.get(0);
            }

            // Seeding pass: packages already in the foreground when watching begins never get
            // onPackageStarted.
            if (knownPackages.isEmpty()) {
                knownPackages.addAll(currentPackages);
                currentPackages.clear();
                continue;
            }

            newPackages.clear();

            // newPackages records this pass's arrivals. A newly started top package then gets
            // onPackageStarted rather than onTopChanged.
            for (String packageName : currentPackages) {
                if (knownPackages.contains(packageName) == false) {
                    knownPackages.add(packageName);
                    newPackages.add(packageName);
                    if (listener != null) {
                        listener.onPackageStarted(packageName);
                    }
                }
            }

            // Every known package absent from this poll is removed and reported through
            // onPackageStopped.
            for (int i = knownPackages.size() - 1; i >= 0; i--) {
                String knownPackage = knownPackages.get(i);
                if (currentPackages.contains(knownPackage) == false) {
                    knownPackages.remove(knownPackage);
                    if (listener != null) {
                        listener.onPackageStopped(knownPackage);
                    }
                }
            }

            // Example: the top moves from A to B. If B was already known, onTopChanged(B) fires.
            // If B first appeared in this pass, only onPackageStarted(B) fires, but lastTopPackage
            // still becomes B.
            if (currentPackages.size() > 0 && !TextUtils.equals(lastTopPackage, topPackage)) {

                lastTopPackage = topPackage;
                if (!newPackages.contains(topPackage) && listener != null) {
                    listener.onTopChanged(topPackage);
                }
            }
        }
    }
}
