/*
 * Builds and starts intents for the app's own screens, system settings, the store, social pages,
 * email, SMS, the dialer and APK install. Most start from AppEnvironment's application context, so
 * those add FLAG_ACTIVITY_NEW_TASK. The store and social methods fall back to openUrl when no
 * handler starts, while others return false or let the exception reach the caller. Launcher
 * packages are cached at class load for the home-screen check.
 */
package com.jalnerel.mobilecare.framework.util;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telephony.SmsManager;

import androidx.core.content.FileProvider;

import app.config2.AppConfig;

import com.jalnerel.mobilecare.clean.booster.soltezo.ui.SolteZoActivity;
import com.jalnerel.mobilecare.framework.helper.PackageManagerHelper;
import com.jalnerel.mobilecare.main.ui.MainActivity;
import com.jalnerel.mobilecare.settings.ui.MobileCarePreferenceActivity;
import com.jalnerel.mobilecare.slidemenu.appmanager.ui.AppManagerActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class IntentLauncher {
	private final static String homePackageNames = "package";
	/**
	 * Action of the broadcast that sendSms hands SmsManager as its sent callback, so a receiver
	 * registered for this action hears each part's outcome.
	 */
	private final static String SEND_MESSAGE_ACTION = "send_message_receiver_action";

	/**
	 * Filled once at class initialisation, so PackageManagerHelper must already work by then, and
	 * launchers installed later are never seen.
	 */
	private static List<String> launcherPackageNames = queryLauncherPackages();
	
	/**
	 * Keeps the package of every HOME activity resolved, in resolver order, repeating a package
	 * that offers several.
	 */
	private static List<String> queryLauncherPackages() {
		List<String> packages = new ArrayList<String>();
		PackageManager pm = PackageManagerHelper.getPackageManager();
		Intent i = new Intent(Intent.ACTION_MAIN);
		i.addCategory(Intent.CATEGORY_HOME);
		List<ResolveInfo> queryIntentActivities = pm.queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);

		for (ResolveInfo resolveInfo : queryIntentActivities) {
			packages.add(resolveInfo.activityInfo.packageName);
			LogUtils.logDebug(resolveInfo.activityInfo.packageName);
		}

		return packages;
	}
	
	/**
	 * Create activity intent
	 */
	public static Intent createActivityIntent(Class<?> cl) {
		// CLEAR_TOP with SINGLE_TOP reuses a running instance through onNewIntent; NEW_TASK is
		// needed because the application context starts it.
		Intent intent = new Intent(AppEnvironment.getContext(),cl);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}

	/**
	 * open forgot password url
	 */
	public static void openForgotPasswordPage(){
		openUrl(AppConfig.getFogotPasswordUrl());
	}
	/**
	 * Returns false when startActivity throws, for example when no activity handles the location
	 * settings action.
	 */
	@SuppressLint("WrongConstant")
	public static boolean openLocationSettings(){
		Intent intent = new Intent(
				Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			AppEnvironment.getContext().startActivity(intent);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public static void openAppInMarket(Context context) {
		//market://details?id=pacakagename
		String url = "market://details?id=" + context.getPackageName();
		openStore(context, url);
	}

	public static void openStore(Context context, String storeUrl) {
		openStoreUrl(storeUrl);
	}

	/**
	 * Pins the Play Store package when it is installed so no picker appears; on failure it opens
	 * this app's own web listing, whatever url was given.
	 */
	public static void openStoreUrl(String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.setData(Uri.parse(url));
		if (PackageUtils.isPackageInstalled("com.android.vending")) {
			intent.setPackage("com.android.vending");
		}
		Context context = AppEnvironment.getContext();
		try{
			context.startActivity(intent);
		}catch (Exception e){
			openUrl("https://play.google.com/store/apps/details?id="+context.getPackageName());
		}

	}

	/**
	 * Same flow as openStoreUrl, but the web fallback listing uses packageName.
	 */
	public static void openMarketForPackage(String packageName) {
		//market://details?id=pacakagename
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.setData(Uri.parse("market://details?id="+packageName));
		if(PackageUtils.isPackageInstalled("com.android.vending")) {
			intent.setPackage("com.android.vending");
		}
		Context context = AppEnvironment.getContext();
		try{
		context.startActivity(intent);
		}catch (Exception e){
			openUrl("https://play.google.com/store/apps/details?id="+packageName);
		}

	}
	
	public static void openPreferences(Context context) {
		Intent i = new Intent();
		i.setClass(context, MobileCarePreferenceActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(i);
	}
	
	/**
	 * From Android N a file URI shared with another app makes startActivity throw, so a
	 * FileProvider content URI with a read grant is used; its authority must match the provider
	 * declared in the manifest.
	 */
	public static void installApk(String filePath) {

		File apkfile = new File(filePath);
		Uri apkFileUri = Uri.fromFile(apkfile);

		Intent install = new Intent(Intent.ACTION_VIEW);
		// setFlags replaces all flags, so it must come before the addFlags below or the read grant
		// would be lost.
		install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			apkFileUri = FileProvider.getUriForFile(AppEnvironment.getContext(),
					"com.jalnerel.mobilecare.fileprovider", apkfile);
			install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}
		install.setDataAndType(apkFileUri, "application/vnd.android.package-archive");
		AppEnvironment.getContext().startActivity(install);
	}

	/**
	 * Only builds the intent, with data package:<packageName> and no NEW_TASK; callers outside an
	 * activity must add that flag.
	 */
	@SuppressLint("InlinedApi")
	public static Intent createAppDetailsIntent(String packageName) {
		final Intent intent = new Intent();
		intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		intent.setData(Uri.fromParts("package", packageName, null));
		return intent;
	}
	
	/**
	 * No NEW_TASK and no catch: pass an activity context, and ActivityNotFoundException reaches
	 * the caller, as in openContacts.
	 */
	public static void openCallLog(Context context) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setType("vnd.android.cursor.dir/calls");
		context.startActivity(intent);
	}

	public static void openContacts(Context context) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(ContactsContract.Contacts.CONTENT_URI);
		context.startActivity(intent);
	}
	
	/**
	 * Checks up to five tasks; the first whose top activity belongs to this app decides, true only
	 * for MainActivity. A null list or no task of this app also gives true; a missing
	 * ActivityManager gives false.
	 */
	public static boolean isMainActivityOnTop(){
		ActivityManager activityManager = (ActivityManager) DeviceUtils.getSystemService(Context.ACTIVITY_SERVICE);
		if(activityManager == null){
			return false;
		}
		List<ActivityManager.RunningTaskInfo> taskInfos = activityManager.getRunningTasks(5);
		if(taskInfos == null){
			return true;
		}else{
			String pkgName = AppEnvironment.getContext().getPackageName();
			for (ActivityManager.RunningTaskInfo taskInfo : taskInfos) {
				if (pkgName.equals(taskInfo.topActivity.getPackageName())) {
					String clsName = taskInfo.topActivity.getClassName();
					return MainActivity.class.getName().equals(clsName);
				}
			}
		}
		return true;
	}



	/**
	 * Looks only at the most recent task, matching its top activity's package against the cached
	 * launcher list.
	 */
	public static boolean isHomeScreenShowing() {
		ActivityManager am = (ActivityManager) DeviceUtils.getSystemService(Context.ACTIVITY_SERVICE);
	    if(am == null) {
	    	return false;
	    }
	    
        List< ActivityManager.RunningTaskInfo > taskInfo = am.getRunningTasks(1);
        return launcherPackageNames.contains(taskInfo.get(0).topActivity.getPackageName());

	}

	public static void openFacebookPage(Context context) {
		Intent facebookIntent = new Intent(Intent.ACTION_VIEW);
		facebookIntent.setData(Uri.parse("fb://page/123456789012345"));	
		
		/**
		 * 有facebook客户端的情况下，调进去facebook客户端，否则用网页形式查看
		 */
		PackageManager packageManager = context.getPackageManager();
		List<ResolveInfo> list = packageManager.queryIntentActivities(facebookIntent, 0); 
		if(list == null || list.size() <= 0) {			
			facebookIntent.setData(Uri.parse("https://www.facebook.com/ExampleAppPage"));
		}
		// Unlike the other social pages, a failed start here is only logged, with no browser
		// retry.
		startActivitySafely(context, facebookIntent);
	}

	/**
	 * Short-circuit order: startActivitySafely runs only if the pinned app resolves the intent;
	 * otherwise, or if the start fails, the same address opens unpinned. openTwitterPage works the
	 * same way.
	 */
	public static void openGooglePlusPage(Context context) {
		Intent googlePlusIntent = new Intent(Intent.ACTION_VIEW);
		googlePlusIntent.setPackage("com.google.android.apps.plus");
		googlePlusIntent.setData(Uri.parse("https://plus.google.com/u/2/communities/123456789012345678901"));
		PackageManager packageManager = context.getPackageManager();
		List<ResolveInfo> items = packageManager.queryIntentActivities(googlePlusIntent, 0);
		if (items == null || items.isEmpty() || !startActivitySafely(context, googlePlusIntent)) {
			openUrl("https://plus.google.com/u/2/communities/123456789012345678901");
		}
	}

	public static void openTwitterPage(Context context) {
		
		Intent twitterIntent = new Intent(Intent.ACTION_VIEW);
		twitterIntent.setPackage("com.twitter.android");
		twitterIntent.setData(Uri.parse("https://twitter.com/ExampleAppPage"));
		PackageManager packageManager = context.getPackageManager();
		List<ResolveInfo> items = packageManager.queryIntentActivities(twitterIntent, 0);
		if (items == null || items.isEmpty() || !startActivitySafely(context ,twitterIntent)) {
			openUrl("https://twitter.com/ExampleAppPage");
		}
		
	}

	public static boolean openUrl(String url) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(url));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			AppEnvironment.getContext().startActivity(intent);
			return true;
		} catch (Exception e) {
			LogUtils.logDebug("no play store:"+e.getMessage());
			return false;
		}
	}
	
	/**
	 * SENDTO with a bare mailto: URI limits handlers to email apps, and a null or blank cc adds no
	 * EXTRA_CC. NEW_TASK sits on the inner intent, not on the returned chooser, so non-activity
	 * callers must flag the chooser.
	 */
	public static Intent createEmailIntent(Context context, String[] to, String cc, String text, String subject){
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra(Intent.EXTRA_EMAIL, to);
		
		if(cc != null && cc.trim().length() > 0){
			intent.putExtra(Intent.EXTRA_CC, new String[]{cc});
		}
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, text);			
		return Intent.createChooser(intent, null);
	}
	
	/**
	 * Null text returns false without sending. True means each part from divideMessage was handed
	 * over, not delivered; 200 characters of plain GSM text become two parts, 153 and 47. Any
	 * Exception or Error, such as a missing SEND_SMS permission, yields false.
	 */
	public static boolean sendSms(String destinationAddress, String text){
		if(text == null){
			return false;
		}

		try{
			Intent intent = new Intent(SEND_MESSAGE_ACTION);
			// Request code 0 and an unchanged intent return the same PendingIntent on every call,
			// so all parts share one broadcast.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(AppEnvironment.getContext(), 0, intent,  0);

			SmsManager smsManager = SmsManager.getDefault();
			ArrayList<String> messages = smsManager.divideMessage(text);
			for (String message : messages) {
				smsManager.sendTextMessage(destinationAddress, null, message, pendingIntent, null);
				LogUtils.logDebug("send "+destinationAddress+" msg:"+message);
			}
			return true;
		}catch (Exception | Error e){
			e.printStackTrace();
		}

		return false;
	}
	
	/**
	 * The number goes into an smsto: URI and the text into sms_body; NEW_TASK again sits only on
	 * the inner intent.
	 */
	public static Intent createSmsIntent(Context context, String smsto, String text){
		Intent intent  = new Intent(Intent.ACTION_SENDTO);
		intent.setData(Uri.parse("smsto:"+smsto));
		intent.putExtra("sms_body", text);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return Intent.createChooser(intent, null);
	}
	
	public static void openAppManager() {
		Context context = AppEnvironment.getContext();
		Intent i = new Intent();
		i.setClass(context, AppManagerActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(i);
	}

	/**
	 * Any Exception becomes false, which openGooglePlusPage and openTwitterPage use to choose the
	 * browser fallback.
	 */
	private static boolean startActivitySafely(Context context, Intent intent) {
		try {
			context.startActivity(intent);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * open the game booster ui.
	 */
	public static void openSolteZo(){
		Context context = AppEnvironment.getContext();
		Intent i = new Intent();
		i.setClass(context, SolteZoActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(i);
	}

	/**
	 * ACTION_DIAL only fills in the number, placing no call and needing no call permission; only
	 * ActivityNotFoundException is caught.
	 */
	public static void dialNumber(String phoneNumber){
		try{
			Intent intent = new Intent(Intent.ACTION_DIAL);
			intent.setData(Uri.parse("tel:"+phoneNumber));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			AppEnvironment.getContext().startActivity(intent);
		}
		catch (ActivityNotFoundException e){
			e.printStackTrace();
		}
	}
}
