/*
 * Routes app-wide events through one LocalBroadcastManager. The send methods pack an action string
 * and optional extras into an Intent and broadcast it. The single EventReceiver hands each
 * delivered Intent to dispatchEvent, which calls every MessageListener stored under that Intent's
 * action. Listeners are kept per action in a map of copy-on-write lists, changed through the
 * synchronized add and remove methods. register must run before any send, because it creates the
 * broadcast manager the send methods use, and its filter decides which actions can reach listeners
 * at all. unregister drops every listener and the receiver, so a later register starts with an
 * empty map.
 */
package com.jalnerel.mobilecare.message;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcelable;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Instances come only from getInstance, since the constructor is private; all the state below
 * lives on that one shared object.
 */
public class EventCenter {
    /**
     * Guards only the first creation in getInstance; the listener methods lock on the instance
     * itself through synchronized, not on this object.
     */
    private static final Object LOCK = new Object();
    /**
     * Assigned only in register and never cleared, so it stays null until the first register call;
     * each send method dereferences it directly.
     */
    private LocalBroadcastManager broadcastManager;
    private static EventCenter instance;
    /**
     * Non-null from register until unregister; register tests it to decide whether it has already
     * run.
     */
    private EventReceiver receiver;
    /**
     * Keyed by exact action string. Writes go through the synchronized add and remove methods,
     * while dispatchEvent reads without locking and relies on each list's copy-on-write iteration.
     * A list, once created, stays in the map even after removeListener empties it, until
     * unregister clears the whole map.
     */
    private Map<String, CopyOnWriteArrayList<MessageListener>> listeners = new Hashtable<String, CopyOnWriteArrayList<MessageListener>>();

    public static final String EXIT = "com.jalnerel.mobilecare.event.exit";
    public static final String SCAN_CLEAN_FINISHED = "com.jalnerel.mobilecare.event.scan_clean_finished";
    public static final String CALLLOG_CHANGE = "com.jalnerel.mobilecare.event.calllog_change";
    /**
     * Some constants are built from this prefix and others spell it out literally; matching in the
     * filter and in the map is by exact string equality, so either form works the same.
     */
    public static final String EVENT_PREFIX = "com.jalnerel.mobilecare.event.";
    public static final String SCAN_DOWNLOAD_STATE_CHANGE = EVENT_PREFIX + "scan_download_state_change";
    public static final String NOTIFICATION_START = EVENT_PREFIX + "notification_start";
    public static final String CHECK_BACKUP_START = EVENT_PREFIX + "check_backup_start";
    public static final String CHECK_BACKUP_STOP = EVENT_PREFIX + "check_backup_stop";
    public static final String CHECK_IAB_COMPLETED = "com.jalnerel.mobilecare.event.check_iab_completed";
    public static final String NEW_PRODUCT_UPDATED = "com.jalnerel.mobilecare.event.new_product_updated";
    public static final String PAYMENT_GUARD_DB_UPDATED = "com.jalnerel.mobilecare.event.payment_guard_db_updated";

    public static final String IGNORE_REFRESH_BOOSTER_ACTION = "com.jalnerel.mobilecare.event.action_ignore_refresh_booster";
    public static final String DELETE_IGNORE_REFRESH_BOOSTER = "com.jalnerel.mobilecare.event.action_delete_ignore_refresh_booster";

    public static final String LANGUAGE_CHANGE = EVENT_PREFIX + "language_change";
    public static final String CHECK_UPDATE_FINISH = EVENT_PREFIX + "check_update_finish";

    public static final String BIT_DEFENDER_IGNORE_EXIT = "com.jalnerel.mobilecare.event.action_bit_defender_ignore_exit";

    public static final String RECORD_NOTIFICATION = "com.jalnerel.mobilecare.event.action_record_notification";
    public static final String NOTIFICATION_NUM_CHANGED = "com.jalnerel.mobilecare.event.action_notification_num_changed";
    public static final String REMIND_NOTIFICATION_UPDATE = "com.jalnerel.mobilecare.event.action_remind_notification_update";
    public static final String NOTIFICATION_APP_CHANGED = "com.jalnerel.mobilecare.event.action_notification_app_changed";
    public static final String NOTIFICATION_SWITCH_CHANGED = "com.jalnerel.mobilecare.event.action_notification_switch_changed";
    public static final String NOTIFICATION_CLEAN_STATE_CHANGED = "com.jalnerel.mobilecare.event.action_notification_clean_state_changed";

    public static final String LANGUAGE_DOWN_SUCCESS= EVENT_PREFIX + "language_down_success";

    public static final String PRODUCT_PROMOTION_CHECK = EVENT_PREFIX + "product_promotion_check";
    public static final String PRODUCT_PROMOTION_UPDATE = EVENT_PREFIX + "product_promotion_update";

    public static final String WIFI_SECURITY_CHANGED = EVENT_PREFIX + "wifi_security_changed";
    public static final String NETWORK_STATE_CHANGED = EVENT_PREFIX + "network_state_changed";

    public static final String DOWNLOAD_APP = EVENT_PREFIX + "download_app";

    public static final String PAYMENT_COMMIT_INFO = EVENT_PREFIX + "payment_commit_info";

    public static final String TRACKER_START_ACTION = "com.jalnerel.mobilecare.event.action_tracker_start";

    public static final String WIDGET_UPDATE = "com.jalnerel.mobilecare.event.widget_update";

    public static final String BLOCK_NOTIFICATION = "com.jalnerel.mobilecare.event.block_notification";

    //是否收费帐号状态改变
	public static final String ACCOUNT_TYPE_CHANGE = "com.jalnerel.mobilecare.event.account_type_change";
	public static final String ACCOUNT_MANAGER_UPDATE="com.jalnerel.mobilecare.event.account_manager_update";
	public static final String ACCOUNT_MANAGER_SWITCH_ACCOUNT="com.jalnerel.mobilecare.event.account_manager_switch_account";
	public static final String PAYMENT_SUCCESS = EVENT_PREFIX + "payment_success";

	public static final String APP_CHANGE_TO_TOP_ACTION = EVENT_PREFIX + "action_app_change_to_top";

	public static final String APP_START_ACTION = EVENT_PREFIX + "action_app_start";

	public static final String APP_EXIT_ACTION = EVENT_PREFIX + "action_app_exit";

	public static final String CHECK_ACCOUNT = EVENT_PREFIX + "check_account";

	public static final String CHCK_PAYMENT_SUCCESS = EVENT_PREFIX + "chck_payment_success";

	//应用程序安装事件
	public static final String APP_INSTALL = EVENT_PREFIX + "app_install";
	//应用程序卸载事件
	public static final String APP_REMOVE = EVENT_PREFIX + "app_remove";
	//强制停止软件
	public static final String KILL_PROCESS = EVENT_PREFIX + "kill_process";
	
	//屏幕待机和解锁
    public final static String SCREEN_ON_ACTION = "com.jalnerel.mobilecare.event.action_screen_on";
    public final static String SCREEN_OFF_ACTION = "com.jalnerel.mobilecare.event.action_screen_off";
    
  	public static final String ONE_SCAN = "com.jalnerel.mobilecare.event.one_scan";

    public static final String VIRUS_REMOVE = "com.jalnerel.mobilecare.event.virus_remove";
    public static final String GAME_REMOVE = "com.jalnerel.mobilecare.event.game_remove";
    public static final String POWER_LOW = "com.jalnerel.mobilecare.event.power_low";
    public static final String POWER_CONNECTED = "com.jalnerel.mobilecare.event.power_connected";
    public static final String CHARGING_OVER = "com.jalnerel.mobilecare.event.charging_over";
    public static final String CHARGING_FULL = "com.jalnerel.mobilecare.event.charging_full";
    public static final String AUTO_SCAN = "com.jalnerel.mobilecare.event.auto_scan";
    public static final String SCAN_STOP = "com.jalnerel.mobilecare.event.scan_stop";
    //进程清理后收到事件
    public static final String TASK_CLEANED = "com.jalnerel.mobilecare.event.task_cleaned";
    public static final String STOP_SCAN_EVENT = EVENT_PREFIX + "stop_scan_event";
    public static final String GAME_BOOSTER_ADD = EVENT_PREFIX + "game_booster_add";
    public static final String GAME_BOOSTER_DELETE = EVENT_PREFIX + "game_booster_delete";
    public static final String GAME_BOX_ADD = EVENT_PREFIX + "game_box_add";
    public static final String PC_SCAN_START = EVENT_PREFIX + "pc_scan_start";
    /**
     * Anti-theft 修改
     */
    public static final String ANTI_THEFT_CHANGE = EVENT_PREFIX + "anti_theft_change";
    //防盗报警
    public static final String ANTI_THEFT_DEVICE_ALARM = EVENT_PREFIX + "anti_theft_devicealarm";
    public static final String ANTI_THEFT_TRY_DEVICE_ALARM = EVENT_PREFIX + "anti_theft_try_devicealarm";

    public static final String ANTI_THEFT_LOCATION_RESULT = EVENT_PREFIX + "anti_theft_LOCATION_RESULT";

    public static final String CONTACT_LISTENER_STOP = EVENT_PREFIX + "contact_listner_stop";
    public static final String CONTACT_CHANGE = EVENT_PREFIX + "contact_change";
    public static final String RESTORE_COMPLETED = EVENT_PREFIX + "restore_completed";

    public static final String APP_MANAGER_SEARCH = EVENT_PREFIX + "app_manager_search";
    public static final String APP_MANAGER_SEARCH_CLEAR = EVENT_PREFIX + "app_manager_search_clear";
    public static final String APP_MANAGER_SORT_CLICK = EVENT_PREFIX + "app_manager_sort_click";

    public static final String MODE_CHANGED = EVENT_PREFIX + "mode_changed";

    //隐私管家联系人，通话记录，短信
    public static final String PL_PRIVATE_PHONE_NUMBER_CHANGED = EVENT_PREFIX + "pl_private_phone_number_changed";
    public static final String PRIVACY_PRIVATE_CALLLOG_CHANGED = EVENT_PREFIX + "privacy_private_calllog_changed";
    public static final String PRIVACY_PRIVATE_SMS_CHANGED = EVENT_PREFIX + "privacy_private_sms_changed";

    public static final String REALTIME_PROTECT_APPS_CHANGED = EVENT_PREFIX + "realtime_Protect_apps_changed";

    public static final String APP_SELECTOR = EVENT_PREFIX + "app_selector";

    public static final String BROWSER_PROTECT_ENABLED = EVENT_PREFIX + "Browser_Protect_enabled";
    public static final String BROWSER_PROTECT_DISABLED = EVENT_PREFIX + "Browser_Protect_disabled";

    public static final String LOCATION_RESULT = EVENT_PREFIX + "location_result";

    public static final String COMMAND_SEND_SUCCESS = EVENT_PREFIX + "command_send_success";

    public static final String ACCOUNT_DOWNLINE = EVENT_PREFIX + "account_downline";

    public static final String REFRESH_UNREAD_SMS_COUNT = EVENT_PREFIX + "refresh_unread_sms_count";
    
    public static final String POWER_BOOSTER_FINISH_ACTIVITY = "com.jalnerel.mobilecare.event.action_power_booster_finish_activity";
    public static final String POWER_BOOSTER_NEXT = "com.jalnerel.mobilecare.event.action_power_booster_next";
    public static final String LOCK_AD_CLICK ="com.jalnerel.mobilecare.event.action_lock_ad_click";
    public static final String POWER_BOOSTER_PAUSE = "com.jalnerel.mobilecare.event.action_power_booster_pause";

    private EventCenter()
	{

	}

    /**
     * Static bridge that lets EventReceiver reach the private dispatchEvent of the given center;
     * it adds no logic of its own.
     */
    static void dispatchFromReceiver(EventCenter center, Intent intent) {
        center.dispatchEvent(intent);
    }

	/**
	 * An action with no list, including one never added, returns at once with nothing called.
	 * Listeners run one after another in list order on the thread that delivers the broadcast, so
	 * one that throws stops the later ones for that Intent.
	 */
	private void dispatchEvent(Intent intent)
	{
		String action = intent.getAction();
		List<MessageListener> list = listeners.get(action);
		if (list == null)
		{
			return;
		}
		// Set when a null entry is met, so the cleanup pass below runs only when needed; nulls can
		// get in because the add methods store whatever they are given.
		boolean containsNull = false;
		// The iterator walks a snapshot, so a listener that removes itself does not make the next
		// one shift into its slot and be skipped.
		for (MessageListener listener : list)
		{
			if (listener == null)
			{
				containsNull = true;
				continue;
			}
			// Every listener gets the same Intent object, so a listener that changes its extras
			// changes what later listeners see.
			listener.onMessageReceived(intent);
		}
        if (!containsNull) {
            return;
        }
        // drop listeners that were stored as null
        for (int i = list.size() - 1; i >= 0; i--) {
            if (list.get(i) == null) {
                list.remove(i);
            }
        }
    }

	/**
	 * The outer test skips locking once the instance exists; the inner test, under LOCK, stops two
	 * threads that both saw null from each creating one. getInstance does not call register, so
	 * the caller must still do that.
	 */
	public static EventCenter getInstance()
	{
		if (instance == null)
		{
			synchronized (LOCK)
			{
				if (instance == null)
				{
					instance = new EventCenter();
				}
			}
		}
		return instance;
	}

	/**
	 * Creates the action's list on first use. It appends without checking for duplicates, so the
	 * same listener added twice is called twice per event, and one removeListener call removes
	 * only its first occurrence.
	 */
	public synchronized void addListener(String action, MessageListener l)
	{
		CopyOnWriteArrayList<MessageListener> list = listeners.get(action);
		if(list == null)
		{
			list = new CopyOnWriteArrayList<MessageListener>();
			listeners.put(action, list);
		}
		list.add(l);
	}
	/**
	 * Clamps the index so any pos is accepted: zero or a negative value puts the listener first,
	 * and a value past the end appends it. With three listeners, pos -2 gives index 0, pos 2 gives
	 * index 2 and pos 7 gives index 3. Lower indexes are called first by dispatchEvent.
	 */
	public synchronized void addListenerAt(String action, MessageListener l, int pos)
	{
		CopyOnWriteArrayList<MessageListener> list = listeners.get(action);
		if(list == null)
		{
			list = new CopyOnWriteArrayList<MessageListener>();
			listeners.put(action, list);
		}
		if(pos<=0)
		{
			list.add(0, l);
		}
		else
		{
			int size = list.size();
			list.add(pos>size?size:pos, l);
		}
	}
	/**
	 * Does nothing when the action has no list; the list stays in the map even when this call
	 * empties it.
	 */
	public synchronized void removeListener(String action, MessageListener l)
	{
		CopyOnWriteArrayList<MessageListener> list = listeners.get(action);
		if(list == null)
		{
			return;
		}
		list.remove(l);
	}


	/**
	 * Sends the caller's Intent as is; only its action decides which listeners run, and only if
	 * that action is in the register filter.
	 */
	public void sendIntent(Intent intent) {
    	broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends an Intent with no extras. LocalBroadcastManager delivers the broadcast later rather
     * than inside this call, so listeners have not run yet when a send method returns.
     */
    public void sendEvent(String action)
	{
		Intent intent = new Intent(action);
		broadcastManager.sendBroadcast(intent);
	}
	/**
	 * Carries one Parcelable extra under paramName; listeners read it back with the same name.
	 */
	public void sendParcelableEvent(String action, String paramName, Parcelable param)
	{
		Intent intent = new Intent(action);
		intent.putExtra(paramName, param);
		broadcastManager.sendBroadcast(intent);
	}
	/**
	 * Same as the Parcelable form but stores a Serializable extra, which the listener must read
	 * and cast itself.
	 */
	public void sendSerializableEvent(String action, String paramName, Serializable param) {
		Intent intent = new Intent(action);
		intent.putExtra(paramName, param);
        broadcastManager.sendBroadcast(intent);
      }
    public void sendStringEvent(String action, String paramName, String param)
	{
        Intent intent = new Intent(action);
        // The compared string equals APP_CHANGE_TO_TOP_ACTION. For that action, a listener must
        // call getBundleExtra("bundle_param") and then getString(paramName); for every other
        // action, the value is a plain String extra under paramName. A null action throws here.
        if (action.equals(EVENT_PREFIX + "action_app_change_to_top")) {
            Bundle bundle = new Bundle();
            bundle.putString(paramName, param);
            intent.putExtra("bundle_param", bundle);
            broadcastManager.sendBroadcast(intent);
        } else {
            intent.putExtra(paramName, param);
            broadcastManager.sendBroadcast(intent);
        }
	}

	/**
	 * Puts two String extras on one Intent; if both names are equal, the second putExtra
	 * overwrites the first, and only param1 arrives.
	 */
	public void sendTwoStringEvent(String action, String paramName, String param, String param1Name, String param1)
	{
		Intent intent = new Intent(action);
		intent.putExtra(paramName, param);
		intent.putExtra(param1Name, param1);
		broadcastManager.sendBroadcast(intent);
	}

    /**
     * Stored as a boolean extra, so listeners read it with getBooleanExtra and a default for when
     * the name does not match.
     */
    public void sendBooleanEvent(String action, String paramName,
			boolean param) {
		Intent intent = new Intent(action);
		intent.putExtra(paramName, param);
		broadcastManager.sendBroadcast(intent);

	}

	/**
	 * Each map entry becomes one String extra named by its key, and an empty map sends the bare
	 * action. For example, {"pkg":"x","state":"on"} yields two extras. A null value becomes a null
	 * String extra under its key.
	 */
	public void sendMapEvent(String action, Map<String, String> param)
	{
		Intent intent = new Intent(action);
		Set<String> keys = param.keySet();
		for (String key : keys)
		{
			intent.putExtra(key, param.get(key));
		}
		broadcastManager.sendBroadcast(intent);
	}
    /**
     * Only actions added to this filter ever reach dispatchEvent, so a listener added for an
     * action left out of it is never called. A new action constant has to be added here as well as
     * declared. Runs once until unregister: a second call returns at the null check, since receiver
     * is cleared only in unregister.
     */
    public void register(Context context) {
		if (receiver != null)
			return;
		IntentFilter filter = new IntentFilter();
		receiver = new EventReceiver();
		// LocalBroadcastManager.getInstance keeps the application context, not the one passed in,
		// so calling this from an Activity does not tie the manager to that Activity.
		broadcastManager = LocalBroadcastManager.getInstance(context);
        filter.addAction(APP_SELECTOR);
        filter.addAction(CHARGING_OVER);
        filter.addAction(POWER_CONNECTED);
        filter.addAction(CHARGING_FULL);
        filter.addAction(GAME_REMOVE);
        filter.addAction(VIRUS_REMOVE);
        filter.addAction(POWER_LOW);
        filter.addAction(WIDGET_UPDATE);
        filter.addAction(MODE_CHANGED);
        filter.addAction(EXIT);
        filter.addAction(TASK_CLEANED);
        filter.addAction(ONE_SCAN);
        filter.addAction(LANGUAGE_CHANGE);
        filter.addAction(CHECK_UPDATE_FINISH);

        filter.addAction(CONTACT_CHANGE);

        filter.addAction(RESTORE_COMPLETED);
        filter.addAction(CALLLOG_CHANGE);

        filter.addAction(EventCenter.SCAN_DOWNLOAD_STATE_CHANGE);
        filter.addAction(EventCenter.NOTIFICATION_START);
        filter.addAction(EventCenter.CHECK_BACKUP_START);
        filter.addAction(EventCenter.CHECK_BACKUP_STOP);
		filter.addAction(AUTO_SCAN);
        
        filter.addAction(GAME_BOX_ADD);
        filter.addAction(GAME_BOOSTER_ADD);
        filter.addAction(GAME_BOOSTER_DELETE);
		filter.addAction(PC_SCAN_START);
		filter.addAction(ANTI_THEFT_CHANGE);
		filter.addAction(ANTI_THEFT_DEVICE_ALARM);
		filter.addAction(ANTI_THEFT_TRY_DEVICE_ALARM);
		filter.addAction(CONTACT_LISTENER_STOP);
		filter.addAction(APP_MANAGER_SORT_CLICK);
		filter.addAction(APP_MANAGER_SEARCH);
		filter.addAction(APP_MANAGER_SEARCH_CLEAR);

        filter.addAction(STOP_SCAN_EVENT);

        filter.addAction(REFRESH_UNREAD_SMS_COUNT);

        filter.addAction(BLOCK_NOTIFICATION);

        //apk安装，卸载
        filter.addAction(APP_INSTALL);
        filter.addAction(APP_REMOVE);
        filter.addAction(KILL_PROCESS);

        //实时保护
		filter.addAction(REALTIME_PROTECT_APPS_CHANGED);
		filter.addAction(BROWSER_PROTECT_ENABLED);
		filter.addAction(BROWSER_PROTECT_DISABLED);

		//屏幕状态监听
	    filter.addAction(SCREEN_OFF_ACTION);
	    filter.addAction(SCREEN_ON_ACTION);
	    
		filter.addAction(APP_CHANGE_TO_TOP_ACTION);
        filter.addAction(APP_START_ACTION);
        filter.addAction(APP_EXIT_ACTION);

		filter.addAction(ACCOUNT_TYPE_CHANGE);
        filter.addAction(PAYMENT_SUCCESS);
        filter.addAction(CHECK_ACCOUNT);
		
		filter.addAction(PL_PRIVATE_PHONE_NUMBER_CHANGED);
		filter.addAction(DOWNLOAD_APP);
		
		filter.addAction(PRIVACY_PRIVATE_CALLLOG_CHANGED);
		filter.addAction(PRIVACY_PRIVATE_SMS_CHANGED);

		filter.addAction(NETWORK_STATE_CHANGED);

		filter.addAction(CHCK_PAYMENT_SUCCESS);

        filter.addAction(WIFI_SECURITY_CHANGED);

        filter.addAction(PRODUCT_PROMOTION_CHECK);
        filter.addAction(PRODUCT_PROMOTION_UPDATE);


        filter.addAction(ACCOUNT_DOWNLINE);
        filter.addAction(LOCATION_RESULT);

        filter.addAction(COMMAND_SEND_SUCCESS);
        filter.addAction(PAYMENT_COMMIT_INFO);
        filter.addAction(PAYMENT_GUARD_DB_UPDATED);
        filter.addAction(SCAN_STOP);

        filter.addAction(ACCOUNT_MANAGER_SWITCH_ACCOUNT);
        filter.addAction(ACCOUNT_MANAGER_UPDATE);
        filter.addAction(LANGUAGE_DOWN_SUCCESS);

		filter.addAction(EventCenter.TRACKER_START_ACTION);

        filter.addAction(EventCenter.NEW_PRODUCT_UPDATED);
        filter.addAction(EventCenter.CHECK_IAB_COMPLETED);

        filter.addAction(EventCenter.SCAN_CLEAN_FINISHED);
        
        filter.addAction(EventCenter.NOTIFICATION_CLEAN_STATE_CHANGED);
        filter.addAction(EventCenter.RECORD_NOTIFICATION);
        filter.addAction(EventCenter.NOTIFICATION_NUM_CHANGED);
        filter.addAction(EventCenter.REMIND_NOTIFICATION_UPDATE);
        filter.addAction(EventCenter.NOTIFICATION_APP_CHANGED);
        filter.addAction(EventCenter.NOTIFICATION_SWITCH_CHANGED);
        
        filter.addAction(POWER_BOOSTER_FINISH_ACTIVITY);
        filter.addAction(POWER_BOOSTER_NEXT);
        filter.addAction(LOCK_AD_CLICK);
        filter.addAction(POWER_BOOSTER_PAUSE);
		filter.addAction(EventCenter.BIT_DEFENDER_IGNORE_EXIT);
		
        // The registration is local to this process: only broadcasts sent through this same
        // manager reach the receiver, and Context.sendBroadcast calls from anywhere never do.
        broadcastManager.registerReceiver(receiver, filter);
	}


	/**
	 * A non-static inner class, so it holds its EventCenter and forwards every matching Intent to
	 * it.
	 */
	private class EventReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            dispatchFromReceiver(EventCenter.this, intent);
		}
	}
	/**
	 * Clears listeners first, so all listener registrations are lost even if unregistering the
	 * receiver then throws. If register never ran, broadcastManager is null, the call throws, and
	 * the exception is only printed. broadcastManager is kept, so the send methods still broadcast
	 * afterwards, but nothing receives them until register runs again.
	 */
	public void unregister()
	{
		try {
			listeners.clear();
			broadcastManager.unregisterReceiver(this.receiver);
			// Cleared after the unregister call so that register can build a new receiver later;
			// if unregisterReceiver throws, this line is skipped, receiver keeps its old value and
			// a later register returns early.
			this.receiver = null;
		}catch (Exception e){
			e.printStackTrace();
		}
	}
}
