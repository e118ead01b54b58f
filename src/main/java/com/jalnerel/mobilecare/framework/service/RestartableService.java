/*
 * Base class for hosted components that restart on request: a start intent whose action is
 * ACTION_RESTART_SERVICE calls the subclass's restart(). init stores the host's base context for
 * subclasses and caches getTag(), and destroy does nothing.
 */
package com.jalnerel.mobilecare.framework.service;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

public abstract class RestartableService extends ServiceComponent {
    private String tag;
    private int restartInterval;

    protected Context context;
    private AlarmManager alarmManager;

    public RestartableService() {
    }

    @Override
    public void init(MobileCareService service) {
        // context stays null until init runs, so subclasses may use it only after init.
        context = service.getBaseContext();
        tag = getTag();
    }

    @Override
    public void destroy() {
    }

    @Override
    public void onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart delivers a null intent, which is ignored here.
        if (intent == null) {
            return;
        }
        if (MobileCareService.ACTION_RESTART_SERVICE.equals(intent.getAction())) {
            restart();
        }
    }

    protected abstract void restart();

    protected abstract String getTag();
}
