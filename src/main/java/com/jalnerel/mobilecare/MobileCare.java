package com.jalnerel.mobilecare;

import android.app.Application;
import android.content.Context;

import com.jalnerel.mobilecare.framework.util.LogUtils;
import com.jalnerel.mobilecare.message.EventCenter;
import com.jalnerel.mobilecare.patch.utils.PatchManager;

/**
 * The application. The instance is set in attachBaseContext, before any static preference object
 * (AppEnvironment, VersionPreferences, AccountConfig, PatchManager) reads it; onCreate starts the
 * event bus and the patch hooks.
 */
public class MobileCare extends Application {

    private static MobileCare instance;

    public static MobileCare getInstance() {
        return instance;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        instance = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        EventCenter.getInstance().register(this);
        // crash.log is uploaded by the action tracker; an uncaught exception is written there first.
        final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            LogUtils.saveCrashLog(e);
            if (defaultHandler != null) {
                defaultHandler.uncaughtException(thread, e);
            }
        });
        PatchManager.registerListener();
        PatchManager.notifyApplicationCreate(this);
    }
}
