/*
 * One battery consumer: its power value, its drain type, and a display name, icon and flags
 * resolved through PackageManager. One constructor starts from a package name and a uid and fixes
 * the type to APP. The other starts from a uid object read through BatteryStatsReflection, where a
 * uid with no packages becomes KERNEL (uid 0) or MEDIASERVER. The usage counters are public fields
 * that callers fill in, and compareTo orders consumers from largest value to smallest.
 */
package com.jalnerel.mobilecare.slidemenu.batterysaver.model;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import com.jalnerel.mobilecare.framework.util.PowerUsageEstimator;
import com.jalnerel.mobilecare.slidemenu.batterysaver.helper.BatteryStatsReflection;

import java.util.HashMap;

public class BatterySipper implements Comparable<BatterySipper>{
	   /**
	    * A snapshot of the resolved name, package, icon and flags, stored per uid so a later
	    * lookup can skip PackageManager.
	    */
	   static class UidToDetail {
	        String name;
	        String packageName;
	        Drawable icon;
	        int flags;
	    }
	    /**
	     * Keyed by the uid in decimal, such as "1000". It is read in getQuickNameIconForUid and
	     * written at the end of getNameIcon.
	     */
	    private final HashMap<String, UidToDetail> mUidCache = new HashMap<String, UidToDetail>();
	
	public double value;
    public long cpuTime;
    public long gpsTime;
    public long wifiRunningTime;
    public long cpuFgTime;
    public long wakeLockTime;
    public long tcpBytesReceived;
    public long tcpBytesSent;
    public double totalPercent;
    
    public double noCoveragePercent;
    private PowerUsageEstimator.DrainType drainType;
    private Object uidObj;
    public String appName;
   public Drawable appIcon;
    public String defaultPackageName;
    public int flags;
    private final Context mContext;
    /**
     * Stays -1 unless the package-name constructor sets it; getAppUid reads the uid object instead
     * when there is one.
     */
    private int appUid = -1;
    public long usageTime;
    
    public boolean isSystemTag = false ;
    
    /**
     * Name and icon load at once; if the package is not installed, the stack trace is printed and
     * appName and appIcon stay null.
     */
    public BatterySipper(Context context, String packageName, double value, int uid){
    	mContext = context;
    	this.value = value;
    	drainType = PowerUsageEstimator.DrainType.APP;
    	defaultPackageName = packageName;
    	appUid = uid;
    	getQuickNameIcon(packageName);
    }
    
    /**
     * Only values[0] is used; a null array leaves value at 0.0, and a null uidObj leaves the name,
     * icon and package unset.
     */
    public BatterySipper(Context context, PowerUsageEstimator.DrainType drainType, Object uidObj, double[] values){
    	mContext = context;
    	this.drainType = drainType;
    	if(values!=null){
    		value = values[0];
    	}
    	this.uidObj = uidObj;
    	if(uidObj!=null){
    		//简陋图标名称
    		getQuickNameIconForUid(uidObj);
    	}
    }
    
    
    private void getQuickNameIcon(String packageName){
    	PackageManager packageManager = mContext.getPackageManager();
    	try {
			ApplicationInfo appInfo = packageManager.getApplicationInfo(packageName, 0);
			appIcon = appInfo.loadIcon(packageManager);
			appName = appInfo.loadLabel(packageManager).toString();
			flags = appInfo.flags;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
    }
    
    	private void getQuickNameIconForUid(Object uidObj){
    		final int uid = BatteryStatsReflection.readUid(uidObj);
    		//UID 对应名称简陋处理，针对系统进行名称替换
    		final String uidString = Integer.toString(uid);
    		// A cache hit copies all four details and returns before PackageManager is asked.
    		if(mUidCache.containsKey(uidString)){
    			UidToDetail uidDetail = mUidCache.get(uidString);
    			defaultPackageName = uidDetail.packageName;
    			appName = uidDetail.name;
    			appIcon = uidDetail.icon;
    			flags = uidDetail.flags;
    			return;
    		}
    	PackageManager packageManager = mContext.getPackageManager();
    	final String[] packages = packageManager.getPackagesForUid(uid);
        //该 UID 没有对应的应用包
        if (packages == null) {
            if (uid == 0) {
                drainType = PowerUsageEstimator.DrainType.KERNEL;
            } else if (BatteryStatsReflection.readProcessStats(uidObj).containsKey("mediaserver")) {
                drainType = PowerUsageEstimator.DrainType.MEDIASERVER;
            }
        }else{    	
        	getNameIcon();
        }
    }
    
      /**
       * Resolves the label, icon, package and flags for the uid and then stores them in mUidCache.
       * For a uid with no packages, appName becomes the uid string.
       */
      private void getNameIcon(){
          PackageManager packageManager = mContext.getPackageManager();
    	  int uid = BatteryStatsReflection.readUid(uidObj);
    	  final Drawable defaultActivityIcon = packageManager.getDefaultActivityIcon();
    	  final String[] packages = packageManager.getPackagesForUid(uid);
          if (packages == null) {
              appName = Integer.toString(uid);
          } else {
              final int length = packages.length;
              String[] packageLabels = new String[length];
              // Labels overwrite this copy, while packages keeps the real names for
              // defaultPackageName.
              System.arraycopy(packages, 0, packageLabels, 0,
                      packages.length);
              // Convert package names to user-facing labels where possible
              for (int i = 0; i < length; i++) {
                  try {
                      ApplicationInfo ai = packageManager.getApplicationInfo(
                              packageLabels[i], 0);
                      CharSequence label = ai.loadLabel(packageManager);
                      if (label != null) {
                          packageLabels[i] = label.toString();
                      }
                      // The first package with a nonzero icon resource wins and stops the loop.
                      // For packages [a, b] where only b has an icon, b becomes defaultPackageName
                      // and any packages after b keep their package names as labels.
                      if (ai.icon != 0) {
                          defaultPackageName = packages[i];
                          appIcon = ai.loadIcon(packageManager);
                          flags = ai.flags;
                          break;
                      }
                  } catch (PackageManager.NameNotFoundException e) {
                  }
              }
              // When no package had an icon, the system default activity icon is used, so appIcon
              // is non-null after this branch.
              if (appIcon == null) {
                  // Revert to default icon if no name/icon was found for the application
                  appIcon = defaultActivityIcon;
              }
              // A single package uses its label. For several packages, the first shared user label
              // found names the uid; if none is found, appName keeps its earlier value.
              if (length == 1) {
                  appName = packageLabels[0];
              } else {
                  // Look for an official name for this UID.
                  for (String pkgName : packages) {
                      try {
                          final PackageInfo pi = packageManager.getPackageInfo(pkgName, 0);
                          final int nameId = pi.sharedUserLabel;
                          if (nameId != 0) {
                              final CharSequence nm = packageManager.getText(pkgName,
                                      nameId, pi.applicationInfo);
                              if (nm != null) {
                                  appName = nm.toString();
                                  // An icon found with the shared user label replaces the one
                                  // chosen in the first loop.
                                  if (pi.applicationInfo.icon != 0) {
                                      defaultPackageName = pkgName;
                                      appIcon = pi.applicationInfo.loadIcon(packageManager);
                                      flags = pi.applicationInfo.flags;
                                  }
                                  break;
                              }
                          }
                      } catch (PackageManager.NameNotFoundException e) {
                      }
                  }
              }
          }
          {
              // The result is cached even when appName is still null, so later hits copy that null
              // too.
              final String uidString = Integer.toString(BatteryStatsReflection.readUid(uidObj));
              final UidToDetail utd = new UidToDetail();
              utd.name = appName;
              utd.icon = appIcon;
              utd.packageName = defaultPackageName;
              utd.flags = flags;
              mUidCache.put(uidString, utd);
          }
      }
    
    /**
     * Without a uid object this returns the stored uid, which is -1 unless the first constructor
     * set it. With one, the uid is re-read on every call and stored.
     */
    public int getAppUid(){
    	if(this.uidObj == null){
    		appUid = this.appUid;
    	}else{
    		appUid = BatteryStatsReflection.readUid(uidObj);
    	}
    	return appUid;
    }
    
    public PowerUsageEstimator.DrainType getDrainType(){
    	return drainType;
    }

	/**
	 * The arguments are swapped to give a descending order: with values 5.0 and 2.0,
	 * Double.compare(2.0, 5.0) is negative, so 5.0 sorts first. Double.compare ranks NaN above
	 * every number, so NaN values come first.
	 */
	@Override
	public int compareTo(BatterySipper arg0) {
		// Sorting is descending by value.
		return Double.compare(arg0.value, value);
	}
}
