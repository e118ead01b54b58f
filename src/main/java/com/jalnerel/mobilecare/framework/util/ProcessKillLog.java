/*
 * Helpers for process handling: one groups values into a HashSet per map key, one maps a pid to a
 * process name via ActivityManager, and three call killBackgroundProcesses for one named package,
 * for packages of running processes from ActivityManager, or for every app listed by
 * AndroidProcesses. Each kill routine sends the exit event through EventCenter when the package it
 * handles is this app's own.
 */
package com.jalnerel.mobilecare.framework.util;

import android.app.ActivityManager;
import android.content.Context;

import com.jaredrummler.android.processes.AndroidProcesses;
import com.jaredrummler.android.processes.models.AndroidAppProcess;
import com.jalnerel.mobilecare.message.EventCenter;

import java.util.HashSet;
import java.util.List;
import java.util.Map;


public class ProcessKillLog {
    /**
     * <pre> 向 HashMap 中导入元素
     *
     * - 若 map 中存在对应的 key 列表，则直接添加元素值
     * - 若 map 中不存在对应的 key 列表，则新建一个列表并放入 map
     * </pre>
     * @param map
     * @param key
     * @param value
     * @return 新建了列表时为 true
     */
    public static boolean addToSetMap(Map map, Object key, Object value) {

        // A null map also returns false, so false alone does not prove the value went into an
        // existing set.
        if(map == null){
            return false;
        }

        // 该 key 下面的列表
        HashSet set = (HashSet)map.get(key);

        // 当前不存在该 key 的列表
        if(set == null){

            // 创建列表
            set = new HashSet<>();

            // 添加值
            set.add(value);

            // 在 Map 中新增键
            map.put(key, set);

            // True only when a new set was made: on an empty map, adding ("a", 1) returns true and
            // adding ("a", 2) returns false, leaving {1, 2}. Existing values must be HashSets or
            // the cast throws.
            return true;

        }
        // 存在该 key 对应的列表
        else {
            // 直接加入
            set.add(value);

            return false;
        }
    }

    /**
     * 根据进程 ID 获取进程的名称
     * @param context
     * @param pid
     * @return
     */
    public static String getProcessNameByPid(Context context, int pid){

        // 获取 Activity Manager
        ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        // 获取运行中的进程列表
        List<ActivityManager.RunningAppProcessInfo> processList = mActivityManager.getRunningAppProcesses();

        // 空验证
        if( processList == null ){ return null; }

        // Returns the first process whose pid matches, or null if none does.
        for( ActivityManager.RunningAppProcessInfo process : processList ){
            if(process.pid == pid){
                return process.processName;
            }
        }

        return null;
    }

    /**
     * 结束具体应用的后台进程
     * @param pkgName
     */
    public static void killProcess(String pkgName) {

        LogUtils.logErrorTagged("killProcess with", "pkgName: " + pkgName);

        ActivityManager am = (ActivityManager) DeviceUtils.getSystemService(
                Context.ACTIVITY_SERVICE);

        String mPkgName = AppEnvironment.getContext().getPackageName();

        // kill 后台应用
        if (am != null) {
            // Only NullPointerException is caught; any other exception from the call propagates.
            try {
                am.killBackgroundProcesses(pkgName);
            } catch(NullPointerException e){
                e.printStackTrace();
            }
        }

        // 自身包名验证，自身则退出
        if(mPkgName.equals(pkgName)) {
            // The exit event is sent for this app's own package even when am is null and no kill
            // was requested.
            EventCenter.getInstance().sendEvent("com.jalnerel.mobilecare.event.exit");
        }
    }


    /**
     * 自动清理后台功能的进程结束接口
     */
    public static void killOtherProcesses() {

        ActivityManager am = (ActivityManager) DeviceUtils.getSystemService(
                Context.ACTIVITY_SERVICE);

        // 获取进程信息
        List<ActivityManager.RunningAppProcessInfo> processes = am != null ? am
                .getRunningAppProcesses() : null;

        // When the only listed process is this app's own, there is nothing else to stop.
        if (processes != null && processes.size() == 1 && processes.get(0).processName
                .equals(AppEnvironment.getContext().getPackageName())) {

            return;
        }

        String mPkgName = AppEnvironment.getContext().getPackageName();

        // 遍历所有进程，清理后台程进
        if (processes != null) {
            // processes is non-null only when am was non-null, so am is safe to use inside this
            // loop.
            for (ActivityManager.RunningAppProcessInfo info : processes) {

                // 跳过重要程度小于 100 的进程
                if (info.importance < ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    // Lower importance values mean more important, so IMPORTANCE_FOREGROUND and
                    // every larger value go on to be killed.
                    continue;
                }

                // One process can host several packages; each is killed and checked against the
                // app's own package.
                String[] pkgList = info.pkgList;
                if (pkgList == null || pkgList.length == 0) {
                    continue;
                }
                for (String pkgName : pkgList) {

                    // kill 后台应用
                    am.killBackgroundProcesses(pkgName);

                    // 自身包名验证，自身则退出
                    if(mPkgName.equals(pkgName)) {
                        EventCenter.getInstance().sendEvent("com.jalnerel.mobilecare.event.exit");
                    }
                }
            }
        }
    }

    /**
     * 自动清理，结束所有运行中的 App 进程
     */
    public static void killAppProcesses() {

        ActivityManager am = (ActivityManager) DeviceUtils.getSystemService(
                Context.ACTIVITY_SERVICE);

        // 获取运行中的 App 进程
        List<AndroidAppProcess> apps = AndroidProcesses.getRunningAppProcesses();

        // Returns without any kill or event when no app processes are listed.
        if (apps == null || apps.isEmpty()) {
            return;
        }

        String mPkgName = AppEnvironment.getContext().getPackageName();

        // 结束所有进程
        for (AndroidAppProcess proc : apps) {
            // With a null am no kill is requested, but the own-package exit check below still
            // runs.
            if (am != null) {
                am.killBackgroundProcesses(proc.getPackageName());
            }
            // 自身应用退出广播
            if(mPkgName.equals(proc.getPackageName())) {
                EventCenter.getInstance().sendEvent("com.jalnerel.mobilecare.event.exit");
            }
        }
    }
}
