package com.jalnerel.mobilecare.framework.util;

/**
 * 后台线程池
 *
 * + 开放接口执行 Runnable 任务
 *
 */
public class BackgroundTasks {

    /**
     * Executes the runnable on the background pool.
     * @param runnable
     */
    public static void execute(Runnable runnable) {
        // Hands the runnable straight to BackgroundTask.executeOnPool. Nothing is checked here.
        BackgroundTask.executeOnPool(runnable);
    }
}
