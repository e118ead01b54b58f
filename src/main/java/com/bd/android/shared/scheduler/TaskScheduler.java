/*
 * Schedules tasks identified by an intent action as WorkManager one-off or periodic work run by
 * BDTaskWorker, and keeps a JSON record of each task in a preferences registry keyed by its unique
 * work name (the action plus a suffix). The public schedule methods apply debug-mode timing, then
 * the enqueue helpers build constraints and a request, enqueue unique work and write the record;
 * the cancel methods remove both the work and the record. Whether a task already exists is decided
 * by the registry, not by WorkManager. migrateOldTasks reads tasks kept in the older preferences
 * file, cancels any matching legacy alarm, reschedules each task here and then clears the old
 * file.
 */
package com.bd.android.shared.scheduler;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import cloud.CloudListener;

import com.bd.android.shared.BDUtils;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskScheduler {
  private static final String PREFERENCES_NAME = "BDTaskScheduler.preferences";
  private static final String WORK_PREFERENCES_NAME = "WorkManager.preferences";
  private static final String LOG_TAG = "BDTaskScheduler";

  public static final String PERIODIC_SUFFIX = ".periodic";
  public static final String ONE_OFF_SUFFIX = ".one_off";
  public static final String TAG_KEY = "tag";

  /**
   * Delay in seconds used for one-off tasks when debug mode is enabled.
   */
  public static final long MIN_INTERVAL_SECONDS = 60;
  /**
   * One minute expressed in seconds.
   */
  public static final long ONE_MINUTE_SECONDS = TimeUnit.MINUTES.toSeconds(1);

  /**
   * Lazily created singleton, so the Context passed on the first call is the one kept from then
   * on.
   */
  private static TaskScheduler instance;

  private final Context context;
  private final WorkManager workManager;
  /**
   * Old scheduler's storage, read only by migrateOldTasks and cleared when it finishes.
   */
  private final SharedPreferences taskPrefs;
  // Registry of the tasks enqueued in WorkManager, keyed by their unique work name,
  // holding each task's parameters as JSON.
  private final SharedPreferences workPrefs;

  public static TaskScheduler getInstance(Context context) {
    if (instance == null) {
      instance = new TaskScheduler(context);
    }
    return instance;
  }

  private TaskScheduler(Context context) {
    this.workManager = WorkManager.getInstance(context);
    this.taskPrefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    this.workPrefs = context.getSharedPreferences(WORK_PREFERENCES_NAME, Context.MODE_PRIVATE);
    this.context = context;
  }

  /**
   * @param code            identifies the task
   * @param action          intent action
   * @param data            extra data as string (intent extra)
   * @param interval        interval in seconds
   * @param flex            flex in seconds, or -1 if there is none
   * @param networkRequired is true if it requires network connection
   * @return the task as JSON, or null if it could not be built
   */
  private String buildTaskJson(int code, String action, String data, long interval, long flex, boolean networkRequired) {
    JSONObject json = new JSONObject();
    try {
      json.put("code", code);
      json.put("data", data);
      json.put("action", action);
      json.put("interval", interval);
      // Android's JSONObject drops a key whose value is null, so a -1 flex (every one-off task) or
      // a null data leaves that key out; migration later reads the missing flex as 0 through
      // optLong and the missing data as null.
      json.put("flex", -1 == flex ? null : flex);
      json.put("network_required", networkRequired);
    } catch (JSONException e) {
      return null;
    }
    return json.toString();
  }

  /**
   * Cancels a legacy alarm broadcast registered for the given action, if one exists.
   */
  private void cancelAlarm(String action) {
    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    Intent intent = new Intent(action).setPackage(context.getPackageName());
    // FLAG_NO_CREATE returns the existing PendingIntent or null, so nothing new is created just to
    // cancel it; a match needs the same request code 0 and the same package-bound action the alarm
    // was registered with.
    PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
    if (pi != null) {
      alarmManager.cancel(pi);
    }
  }

  private void cancelTask(String tag) {
    BDUtils.logDebug(LOG_TAG, "cancelTask(..) tag = " + tag);

    // Only tags present in the registry are cancelled; work enqueued under a tag that has no
    // record is left running.
    if (workPrefs.contains(tag)) {
      workManager.cancelAllWorkByTag(tag);
      workPrefs.edit().remove(tag).apply();
      BDUtils.logError(LOG_TAG, "cancelTask(..) tag = " + tag + "is contained in prefs");
    }
  }

  /**
   * Existence is judged by the registry alone, so a record whose work has already run still counts
   * until forgetOneOffTask or a cancel removes it.
   */
  private boolean hasTask(String tag) {
    return workPrefs.contains(tag);
  }

  private void enqueueOneOffTask(int code, String action, String data, long intervalInSeconds, boolean requiresNetwork,
                                 boolean overwrite) {

    BDUtils.logDebug(LOG_TAG, "WorkManager scheduleOneOffTask(..) action = " + action);

    // For example, action "sync" gives "sync.one_off", distinct from the periodic "sync.periodic",
    // so one action can hold one task of each kind.
    String tag = action + ONE_OFF_SUFFIX;

    // Without overwrite, an already recorded task is left untouched, including its remaining
    // delay.
    if (hasTask(tag) && !overwrite) {
      return;
    }

    Constraints constraints = new Constraints.Builder()
        .setRequiredNetworkType(requiresNetwork ? NetworkType.CONNECTED : NetworkType.NOT_REQUIRED)
        .setRequiresBatteryNotLow(false)
        .build();

    // The work's only input is its tag, the same key getTaskJson looks up to return code, action
    // and data.
    Data data2 = new Data.Builder()
        .putString(TAG_KEY, tag)
        .build();

    OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(BDTaskWorker.class)
        .addTag(tag)
        .setInitialDelay(intervalInSeconds, TimeUnit.SECONDS)
        .setConstraints(constraints)
        .setInputData(data2).build();

    // REPLACE cancels the pending request so the delay starts again; KEEP leaves existing unique
    // work as it is.
    ExistingWorkPolicy policy = overwrite ? ExistingWorkPolicy.REPLACE : ExistingWorkPolicy.KEEP;
    workManager.enqueueUniqueWork(tag, policy, request);

    // The record is written after enqueueing; if buildTaskJson returns null, putString with null
    // acts as a removal, so no record is kept for that tag.
    String jsonString = buildTaskJson(code, action, data, intervalInSeconds, -1, requiresNetwork);
    workPrefs.edit().putString(tag, jsonString).apply();
  }

  private void enqueuePeriodicTask(int code, String action, String data, long intervalInSeconds, long flexInSeconds,
                                   boolean requiresNetwork, boolean overwrite) {

    BDUtils.logDebug(LOG_TAG, "WorkManager schedulePeriodicTask(..) action = " + action);

    String tag = action + PERIODIC_SUFFIX;

    if (hasTask(tag) && !overwrite) {
      return;
    }

    Constraints constraints = new Constraints.Builder()
        .setRequiredNetworkType(requiresNetwork ? NetworkType.CONNECTED : NetworkType.NOT_REQUIRED)
        .setRequiresBatteryNotLow(false)
        .build();

    Data data2 = new Data.Builder()
        .putString(TAG_KEY, tag)
        .build();

    // Interval and flex are given in seconds; WorkManager raises values below its own periodic
    // minimums to those minimums.
    PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(BDTaskWorker.class, intervalInSeconds, TimeUnit.SECONDS, flexInSeconds, TimeUnit.SECONDS)
        .addTag(tag)
        .setConstraints(constraints)
        .setInputData(data2)
        .build();

    ExistingPeriodicWorkPolicy policy = overwrite ? ExistingPeriodicWorkPolicy.REPLACE : ExistingPeriodicWorkPolicy.KEEP;
    workManager.enqueueUniquePeriodicWork(tag, policy, request);

    String jsonString = buildTaskJson(code, action, data, intervalInSeconds, flexInSeconds, requiresNetwork);
    workPrefs.edit().putString(tag, jsonString).apply();
  }

  public void cancelAll() {
    // Cancels every work request in the app's WorkManager, not only the tasks recorded here, and
    // then empties the registry.
    workManager.cancelAllWork();
    workPrefs.edit().clear().apply();
  }

  public void cancelOneOff(String action) {
    cancelTask(action + ONE_OFF_SUFFIX);
  }

  public void cancelPeriodic(String action) {
    cancelTask(action + PERIODIC_SUFFIX);
  }

  String getTaskJson(String tag) {
    return workPrefs.getString(tag, null);
  }

  protected void forgetOneOffTask(String tag) {
    // Only one-off records are dropped; a periodic tag passed here is ignored and its record
    // stays.
    if (tag.endsWith(ONE_OFF_SUFFIX)) {
      workPrefs.edit().remove(tag).apply();
    }
  }

  /**
   * Reschedules the tasks stored by the old scheduler with WorkManager and clears the old storage.
   */
  public void migrateOldTasks(final CloudListener cloudListener) {
    // The final clear empties this store, so once a migration has completed, later calls return
    // here with nothing to do.
    if (taskPrefs.getAll().isEmpty()) {
      BDUtils.logInfo(LOG_TAG, "Nothing to migrate from GCMNetworkManager to WorkManager");
      return;
    } else {
      BDUtils.logInfo(LOG_TAG, "Starting migration from GcmNetworkManager to WorkManager");
    }

    for (String tag : taskPrefs.getAll().keySet()) {

      String json = taskPrefs.getString(tag, null);
      if (json == null) {
        continue;
      }

      JSONObject jsonObject;
      try {
        jsonObject = new JSONObject(json);
      } catch (JSONException e) {
        BDUtils.logError(LOG_TAG, "scheduleWithWorkManagerOldTasks(..) " + e.getMessage());
        continue;
      }

      String action = jsonObject.optString("action");
      if (TextUtils.isEmpty(action)) {
        continue;
      }
      // The legacy alarm for the action is cancelled before rescheduling, so it does not fire
      // alongside the new WorkManager task.
      cancelAlarm(action);

      int code = jsonObject.optInt("code");
      String data;

      try {
        // getString throws when the key is absent, as for a task stored with null data, and that
        // case maps to null here.
        data = jsonObject.getString("data");
      } catch (JSONException e) {
        data = null;
      }

      long intervalInSeconds = jsonObject.optLong("interval");

      // optLong returns 0 when the interval is missing or not a number; such a task cannot be
      // rebuilt, so the listener is told and the tag is skipped.
      if (intervalInSeconds == 0) {
        BDUtils.logError(LOG_TAG, "We do not know the period so we skip task with tag " + tag);
        cloudListener.onError(new Throwable("We do not know the period so we skip task with tag " + tag));
        continue;
      }
      boolean networkRequired = jsonObject.optBoolean("network_required");

      // Tags ending in neither suffix are skipped here but are still erased by the final clear.
      if (tag.endsWith(PERIODIC_SUFFIX)) {
        long flexInSeconds = jsonObject.optLong("flex");
        if (flexInSeconds == 0) flexInSeconds = TimeUnit.MINUTES.toMillis(5);

        // overwrite is false, so a task already recorded under the same tag keeps its schedule;
        // the debug override inside schedulePeriodic also applies to migrated tasks.
        schedulePeriodic(code, action, data, intervalInSeconds, flexInSeconds, networkRequired, false);

        BDUtils.logInfo(LOG_TAG, String.format(Locale.ENGLISH,
            "scheduled old task %s with \ncode = %d \naction = %s \nintervalInSeconds = %d " +
                "\nflex = %d \nnetworkRequired = %b", tag, code, action, intervalInSeconds, flexInSeconds,
            networkRequired));

      } else if (tag.endsWith(ONE_OFF_SUFFIX)) {
        scheduleOneOff(code, action, data, intervalInSeconds, networkRequired, false);

        BDUtils.logInfo(LOG_TAG, String.format(Locale.ENGLISH,
            "scheduled old task %s with \ncode = %d \naction = %s \nintervalInSeconds = %d " +
                "\nnetworkRequired = %b", tag, code, action, intervalInSeconds, networkRequired));
      }
    }

    // The old store is cleared even for tasks skipped above, so each old task is tried only once.
    taskPrefs.edit().clear().apply();
  }

  /**
   * Schedule a one off task.
   *
   * @param code            identifies the task
   * @param action          intent action
   * @param data            extra data as string (intent extra)
   * @param intervalInSeconds        initial delay in seconds
   * @param networkRequired is true if it requires network connection
   */
  public synchronized void scheduleOneOff(int code, String action, String data,
                                          long intervalInSeconds, boolean networkRequired) {

    scheduleOneOff(code, action, data, intervalInSeconds, networkRequired, false);
  }

  public synchronized void scheduleOneOff(int code, String action, String data, long intervalInSeconds,
                                               boolean networkRequired, boolean overwrite) {

    // Debug mode replaces any delay with MIN_INTERVAL_SECONDS; for example, a 3600 s delay becomes
    // 60 s.
    if (BDUtils.isDebugEnabled()) {
      intervalInSeconds = MIN_INTERVAL_SECONDS;
    }

    enqueueOneOffTask(code, action, data, intervalInSeconds, networkRequired, overwrite);
  }

  /**
   * Schedule a periodic task.
   *
   * @param code            identifies the task
   * @param action           intent action
   * @param data            extra data as string (intent extra)
   * @param intervalInSeconds        repeat interval in seconds
   * @param flexInSeconds   flex interval in seconds
   * @param networkRequired is true if it requires network connection
   * @param overwrite       replaces an already scheduled task with the same tag
   */
  public synchronized void schedulePeriodic(int code, String action, String data,
                                                 long intervalInSeconds, long flexInSeconds,
                                                 boolean networkRequired, boolean overwrite) {

    if (BDUtils.isDebugEnabled()) {
      // Debug mode forces a 900 s interval and a 480 s flex, whatever the arguments were.
      intervalInSeconds = 15 * ONE_MINUTE_SECONDS;
      flexInSeconds = 8 * ONE_MINUTE_SECONDS;
    }

    enqueuePeriodicTask(code, action, data, intervalInSeconds, flexInSeconds, networkRequired, overwrite);
  }
}
