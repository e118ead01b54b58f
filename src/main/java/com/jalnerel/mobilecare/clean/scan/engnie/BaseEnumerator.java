/*
 * Base for item enumerators: it defines the type names that identify each enumerator and holds the
 * state that subclasses fill in. start creates a new empty result list, so items stays null until
 * the first start. reset clears each item's children before emptying the list, then resets the
 * filter. stop only raises the stopped flag, which subclasses check during long work; the default
 * attachItem accepts nothing and the default get yields null.
 */
package com.jalnerel.mobilecare.clean.scan.engnie;

import com.jalnerel.mobilecare.clean.scan.model.ModelItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class BaseEnumerator implements ItemEnumerator {

    /**
     * These values are what getType returns and what isExcluded hands to the filter, so they act
     * as keys there and as the enum types stored on ModelItems.
     */
    public static final String TYPE_APP_COLLECT_LOC = "app_collect_loc_enum";
    public static final String TYPE_APP_ACCESS_SMS = "app_access_sms";
    public static final String TYPE_APP_ACCESS_CONTACT = "app_access_contact";
    public static final String TYPE_APP_ACCESS_ID = "app_access_id";
    public static final String TYPE_APP_CALL_LAUNCHER = "app_call_launcher";
    public static final String TYPE_SD_APK = "sd_apk_enum";
    public static final String TYPE_MALICIOUS_URL = "malicious_url_enum";
    public static final String TYPE_EXTERNAL_CACHE = "External_cache_enum";
    public static final String TYPE_DOWNLOAD_FILE = "download_file";
    public static final String TYPE_JUNKFILE = "junkfile_enum";
    public static final String TYPE_CACHE = "cache_enum";
    public static final String TYPE_TASK = "task_enum";
    public static final String TYPE_LOG_FILE = "log_file_enum";
    public static final String TYPE_LOST_FILE = "lost_file_enum";
    public static final String TYPE_THUMBNAIL = "thumbnail_file_enum";
    public static final String TYPE_TEMP_FILE = "temp_file_enum";
    public static final String TYPE_BROWSER_HISTORY = "browser_history_enum";
    public static final String TYPE_CLIPBOARD_HISTORY = "clipboard_history_enum";
    public static final String TYPE_CALL_LOG = "call_log_enum";
    public static final String TYPE_SMS = "sms_enum";
    public static final String TYPE_RESIDUAL_FILES = "residual_files_enum";
    public static final String TYPE_EMPTY_FOLDER = "empty_folder_enum";
    public static final String TYPE_BIG_FILE = "big_file_enum";
    public static final String TYPE_PRIVACY_RECORD = "privacy_record_enum";
    public static final String TYPE_FILE = "file_enum";
    public static final String TYPE_VIRUS = "virus_enum";
    public static final String TYPE_PRIVACY = "privacy_enum";
    public static final String TYPE_APP = "app_enum";
    public static final String TYPE_APP_ALL_PRIVACY = "app_all_privacy_enum";
    public static final String TYPE_APP_AD = "app_ad_enum";

	protected String enumType;
	protected PathFilter listener;
	protected List<ModelItem> items;
	protected Iterator<ModelItem> itemIterator;
	protected boolean stopped = false;
	
	@Override
	public void reset() {
		// items is null until start runs, and null entries are skipped, so reset may be called
		// before start without failing.
		if (items != null) {
			for (ModelItem item : items) {
				if (item != null)
					item.clearChild();
			}
			items.clear();
		}
		
		if (listener != null)
			listener.reset();
	}

	@Override
	public List<ModelItem> getItems() {
		return items;
	}

	@Override
	public void setListener(PathFilter filter) {
		this.listener = filter;
	}

	@Override
	public boolean start() {
		stopped = false;
		items = new ArrayList<ModelItem>();
		return true;
	}

	@Override
	public boolean attachItem(ModelItem item) {
		return false;
	}

	@Override
	public String getType() {
		return enumType;
	}

	@Override
	public ModelItem get() {
		return null;
	}
	
	/**
	 * Same rule as the file-based base: with no filter nothing is excluded, otherwise the filter's
	 * rejects check decides by name.
	 */
	protected boolean isExcluded(String name) {
		if (listener == null)
			return false;
		
		return listener.rejects(name);
	}
	
	@Override
	public void stop() {
		stopped = true;
	}
	
}
