/*
 * Lists installed apps and hands them out one at a time as ModelItems. start fetches the installed
 * package names, looks up each app's info, drops the apps that isScannable rejects and sets up an
 * iterator. get then returns one new item per call until the list runs out. getCount and get
 * depend on start having run, and start is synchronized on a private lock so that two concurrent
 * starts do not interleave their list building.
 */
package com.jalnerel.mobilecare.clean.scan.engnie;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.jalnerel.mobilecare.clean.scan.model.ModelItem;
import com.jalnerel.mobilecare.framework.helper.PackageManagerHelper;
import com.jalnerel.mobilecare.framework.util.AppEnvironment;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ItemScanner extends BaseEnumerator {

	private boolean skipSystemApps = true;
	protected boolean skipOwnApp = false;
	private List<ApplicationInfo> installedApps;
	protected Iterator<ApplicationInfo> appIterator;
	protected int queryFlags;
	
	private Object lock = new Object();
	
	public ItemScanner() {
		super();
		this.enumType = TYPE_APP;
		this.queryFlags = PackageManager.GET_UNINSTALLED_PACKAGES;
	}
	
	@Override
	public void reset() {
		super.reset();
		if (installedApps != null)
			installedApps.clear();
	}

	@Override
	public boolean start() {
		synchronized (lock) {
			super.start();
			
			installedApps = new ArrayList<ApplicationInfo>();
			installedApps.clear();
			
			List<ApplicationInfo> list = new ArrayList<ApplicationInfo>();
			List<String> packageNames;
			PackageManager pm = PackageManagerHelper.getPackageManager();
			boolean success = false;
			
			// Up to three attempts are made because the package query can throw. After a failed
			// attempt the method returns false if stop was called meanwhile, otherwise it sleeps
			// one second, and it gives up retrying if that sleep is interrupted.
			for (int i = 0; i < 3; i++) {
				try {
					packageNames = PackageManagerHelper.getInstalledPackageNames();
					for (int j = 0, count = packageNames.size(); j < count; j++) {
						try {
							// The per-name catch lets one missing package be skipped without
							// abandoning the whole attempt.
							list.add(pm.getApplicationInfo(packageNames.get(j), 0));
						} catch (PackageManager.NameNotFoundException removed) {
							// removed since the name list was cached
						}
					}
					break;
				} catch (Exception ex) {
					ex.printStackTrace();
				} catch (Error er) {
					er.printStackTrace();
					
				}
				if (stopped)
					return false;
				try {
					Thread.sleep(1000);
					
				} catch (Exception ex) {
					ex.printStackTrace();
					break;
				}
			}
			
			// If every attempt failed, list is empty, so get returns null at once while start
			// still returns true.
			for (ApplicationInfo info : list) {
				if (!this.isIgnored(info))
					installedApps.add(info);
			}
			
			appIterator = installedApps.iterator();
			success = true;
			return success;
		}
	}

	@Override
	public boolean attachItem(ModelItem item) {
		return true;
	}

	@Override
	public long getCount() {
		return installedApps.size();
	}

	@Override
	public ModelItem get() {
		if (appIterator == null)
			return null;
		
		if (!appIterator.hasNext())
			return null;
		
		ModelItem retval = null;
		if (installedApps != null && installedApps.size() != 0 && appIterator.hasNext()) {
			ApplicationInfo ai = appIterator.next();
			retval = new ModelItem();
			retval.setAppInfo(ai);
			retval.setEnumType(enumType);
			retval.setPackageName(ai.packageName);
		}
		return retval;
	}
	
	protected boolean isScannable(ApplicationInfo ai) {
		if (ai == null)
			return false;
		
		if (skipSystemApps) {
			// FLAG_SYSTEM marks apps installed in the system image; they are dropped only while
			// skipSystemApps is true, which is its default.
			if ((ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
				return false;
			}
		}
		
		Context ctx = AppEnvironment.getContext();
		if (skipOwnApp) {
			if (ctx.getPackageName().equals(ai.packageName)) {
				return false;
			}
		}
		
		if (isExcluded(ai.packageName)) {
			return false;
		}
		
		return true;
	}
	
	protected boolean isIgnored(ApplicationInfo ai) {
		return !isScannable(ai);
	}

	public boolean accept(ModelItem item) {
		ApplicationInfo ai = item.getAppInfo();
		return !this.isIgnored(ai);
	}
	
	public void setQueryFlags(int flags) {
		queryFlags = flags;
	}

	/**
	 * Default for skip own application is "false"
	 */
	public void setSkipOwnApp(boolean skipOwnApp) {
		this.skipOwnApp = skipOwnApp;
	}

	public void setSkipSystemApps(boolean skipSystemApps) {
		this.skipSystemApps = skipSystemApps;
	}

	
}
