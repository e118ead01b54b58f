/*
 * Runs one update pass at a time, either automatically or manually. The automatic pass toggles the
 * threat checker, refreshes promotions, requests recommendations, then checks the app and the
 * database in turn. The manual pass does the same steps and reports the outcome through
 * UpdateCheckListener. A per-object semaphore serializes calls on one object, while the static
 * instances list lets an automatic pass back off and a manual pass take over. Results open
 * UpgradeActivity, post notifications, or set a preference flag that checkNeedShowUpdateTips reads
 * later along with the saved '#'-separated update record.
 */
package com.jalnerel.mobilecare.update;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.jalnerel.mobilecare.framework.ui.BaseActivity;
import com.jalnerel.mobilecare.framework.util.AppEnvironment;
import com.jalnerel.mobilecare.framework.util.LogUtils;
import com.jalnerel.mobilecare.main.dialog.UpdateRecommendManager;
import com.jalnerel.mobilecare.system.dao.AppPreferences;
import com.jalnerel.mobilecare.system.dao.VersionPreferences;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.Semaphore;

public class UpdateCheckManager {

	/**
	 * Set by cancelCheck and read only between steps, so a step that has already started runs to
	 * its end.
	 */
	private boolean cancelled;
	private ProductPromotionUpdater backgroundUpdater;
	private AntivirusUpdateChecker dbUpdateManager;
	private WebThreatChecker webThreatChecker;
	private UpdateChecker updateManager;
	/**
	 * Instance field, not static, so it serializes calls on this object only; exclusion across
	 * objects comes from instances.
	 */
	private final Semaphore lock = new Semaphore(1);
	/**
	 * Guarded by synchronizing on the list itself; registerRunning and takeOverRunning each leave
	 * it holding at most one pass.
	 */
	private static final ArrayList<UpdateCheckManager> instances
			= new ArrayList<UpdateCheckManager>();
	/**
	 * manualUpdateCheck calls at most one of these per call, and none if the listener is null or
	 * an exception is caught.
	 */
	public static interface UpdateCheckListener {
		/**
		 * 成功得到更新服务器数据的时候，不管有没有东西可以下载，都会进入这个函数
		 */
		void onSuccess(boolean hasApkUpdate, boolean hasDBUpdate,
			    String apkUrl, String downloadUrl, String md5, String[] tips, boolean forced);
		/**
		 * 和更新服务器无法通信，数据错误
		 */
		void onError();

		/**
		 * 和更新服务器通信无误，但是没有可以下载的
		 */
		void onUpToDate();

		/**
		 * 用户在更新等待过程中取消了更新
		 */
		void onCancel();
	}

	/**
	 * 注册正在运行的检测任务，如果已有其他任务在运行，则注册失败
	 */
	private boolean registerRunning() {
		// The && short-circuits, so add runs only on an empty list, and ArrayList.add returns
		// true, making the result "was empty".
		synchronized (instances) {
			// 全局更新检测只能有一个
			return instances.isEmpty() && instances.add(this);
		}
	}

	/**
	 * 首页检测更新信息配置，是否显示升级提示页面
	 */
	public static void checkNeedShowUpdateTips(Context appContext){
		LogUtils.logError("checkNeedShowUpdateTips");
		boolean app_update = false;
		String tips_content[] = null;
		String apk_url = null;
		String md5 = null;
		String urls = null;
		boolean forceUpdate = false;

		// Every failed validation below leaves app_update false, so only a database flag can still
		// open the page.
		AppPreferences cache = AppPreferences.getInstance();
		String updateInfo = cache.getAppUpdateInfo();
		if(TextUtils.isEmpty(updateInfo)){
			LogUtils.logErrorTagged("simplemon","updateInfo empty");
		}else {
			// 升级信息: 0-强制升级标志 1-提示内容 2-apk地址 3-下载地址 4-md5 5-最高版本 6-最低版本
			String[] strings = updateInfo.split("#");
			// String.split drops trailing empty strings, so a record whose last fields are empty
			// also fails this count.
			if(strings.length != 7){
				LogUtils.logErrorTagged("simplemon","strings.length != 7");
				forceUpdate = false;
				tips_content = null;
				apk_url = null;
				urls = null;
				md5 = null;
				app_update = false;
			}else{
				// 检查升级包的最高版本与最低版本
				int curVersionCode = VersionPreferences.getInstance().getVersionCode();
				// The first character of the field is dropped before parsing, e.g. "v120" gives
				// 120; a current code of 125 then skips the update. A non-numeric remainder throws
				// out of this method, because only the flag parse below is caught.
				String maxVersion = strings[5].substring(1,strings[5].length());
				if(curVersionCode > Integer.valueOf(maxVersion).intValue()){
					LogUtils.logErrorTagged("simplemon","当前版本号大于升级包最大升级版本");
					forceUpdate = false;
					tips_content = null;
					apk_url = null;
					urls = null;
					md5 = null;
					app_update = false;
				}else{
					String minVersion = strings[6].substring(1,strings[6].length());
					curVersionCode = VersionPreferences.getInstance().getVersionCode();
					// Together with the max check, an app update needs min <= current <= max, with
					// both ends inclusive.
					if(curVersionCode < Integer.valueOf(minVersion).intValue()){
						LogUtils.logErrorTagged("simplemon","当前版本号小于升级包配置最小升级版本");
						forceUpdate = false;
						tips_content = null;
						apk_url = null;
						urls = null;
						md5 = null;
						app_update = false;
					}else {
						boolean forceParsed;
						try{
							// Only a value of exactly 1 forces the update; "0" or "2" give an
							// optional update.
							forceUpdate = Integer.parseInt(strings[0]) == 1;
							forceParsed = true;
						}catch (NumberFormatException e){
							e.printStackTrace();
							// 不升级
							forceUpdate = false;
							tips_content = null;
							apk_url = null;
							urls = null;
							md5 = null;
							app_update = false;
							forceParsed = false;
						}

						if (forceParsed) {
							// 直接判断升级信息是否合法
							tips_content = UpdateChecker.splitNotes(strings[1]);
							apk_url = strings[2];
							// An app update needs at least one tip and a non-empty APK address;
							// otherwise every field is reset.
							if (null == tips_content || tips_content.length == 0 || TextUtils.isEmpty(apk_url)) {
								forceUpdate = false;
								app_update = false;
								tips_content = null;
								apk_url = null;
								urls = null;
								md5 = null;
							}else{
								app_update = true;
								// The literal text "null" in the record stands for an absent
								// download address or md5.
								urls = strings[3].equals("null")?null:strings[3];
								md5 = strings[4].equals("null")?null:strings[4];
							}
						}
					}
				}
			}
		}
		boolean db_update = cache.isAppDbNeedUpdate();
		// The flag is cleared once it is read, so the database tip shows once per time
		// autoUpdateCheck sets it.
		cache.setAppDbNeedUpdate(false);
		if(app_update || db_update){
            // app_update is passed as isOnUi too, so app extras are added exactly when there is an
            // app update.
            showUpgradePage(appContext,app_update,app_update,tips_content,apk_url,urls,md5,forceUpdate,db_update,db_update);
		}
	}

	/**
	 * 取消正在运行的检测任务，让旧任务结束，新任务开始执行
	 */
	private void takeOverRunning() {
		synchronized (instances) {
			// Cancelled passes only get a flag set and keep running to their next check; their
			// later unregister finds nothing to remove.
			for (int i = instances.size() - 1; i >= 0; i--) {
				instances.remove(i).cancelCheck();
			}
			instances.add(this);
		}

	}

	private static void  showUpgradePage(Context context,boolean isOnUi,boolean app_update,String[] thisTimeTips,String apkUrl,
	                                    String zipUrl,String md5,boolean force_upgrade,boolean db_update,boolean showDBUpgradeTips){
		if(!app_update && !db_update){
			return;
		}
		Intent intent = new Intent(context, UpgradeActivity.class);
		// NEW_TASK lets startActivity work from a non-Activity context such as
		// AppEnvironment.getContext(); CLEAR_TOP reuses an UpgradeActivity already in the task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		if(isOnUi){
			intent.putExtra("update_type_app",true);
			intent.putExtra("update_app",app_update);
			if(app_update){
				intent.putExtra("is_update_url", apkUrl);
				intent.putExtra("update_download_url", zipUrl);
				intent.putExtra("update_APP_MD5", md5);
				intent.putExtra("update_tip", thisTimeTips);
				if (force_upgrade){
					intent.putExtra("app_update_type", "force");
				}else{
					intent.putExtra("app_update_type", "option");
				}
			}
		}
		if(showDBUpgradeTips){
			intent.putExtra("update_type_db",true);
			intent.putExtra("update_db",db_update);
		}
		context.startActivity(intent);
	}

	/**
	 * 从正在运行的任务列表中删除该任务，注意这种删除不会取消任务
	 */
	private void unregister() {
		synchronized (instances) {
			// A no-op if takeOverRunning already removed this pass.
			instances.remove(this);
		}
	}

	/**
	 * Resolved once when the class loads and shared by the three static log methods.
	 */
	private static final File logFile = LogUtils.getLogFile("update.log", false);
	public static void logWithClass(Class<?> clazz, String msg) {
		logMessage(clazz.getName() + ":\n" + msg);
	}

	public static void logException(Exception e) {
		logMessage(LogUtils.stackTraceToString(e));
	}

	public static void logMessage(String message) {
		LogUtils.appendLog(message, logFile);
	}

	public UpdateCheckManager() {
		updateManager = UpdateChecker.create();
		webThreatChecker = WebThreatChecker.getInstance();
		dbUpdateManager = AntivirusUpdateChecker.getInstance();
		backgroundUpdater = ProductPromotionUpdater.getInstance();
	}

	public void autoUpdateCheck(final boolean checkApp, final boolean checkDb, final boolean showProgress) {
		try{
			LogUtils.logError("----autoUpdateCheck start");
			// 每次进入该函数，应该只有一个
			lock.acquire();
			// Backs off when any pass is registered; finally still runs, and unregister removes
			// nothing because this pass was never added.
			if (!registerRunning()) {
				// 已经有人在运行，给自己结束
				LogUtils.logError("autoUpdateCheck task is running give up update check");
				return;
			}
			// 清空取消标致
			cancelled = false;
			// These three steps run before the checks whatever checkApp and checkDb say.
			webThreatChecker.applyThreatToggle();
			backgroundUpdater.update(showProgress);
			new UpdateRecommendManager(AppEnvironment.getContext())
			.requestRecommend(false);

			BaseUpdateChecker.UpdateResult updateResult = null;
			updateResult = updateManager.check(checkApp, showProgress);

			// A failed or cancelled app check ends the pass before the database check.
			if (!updateResult.success || cancelled) {
				return;
			}
			BaseUpdateChecker.UpdateResult dbResult = dbUpdateManager.check(checkDb, showProgress);
			if (!dbResult.success || cancelled) {
				return;
			}

			if (updateResult.downloaded || dbResult.downloaded) {
				if (updateResult.downloaded) {
					// 保存升级信息
					updateManager.saveUpdateInfo(false);
				}
				// Opens the upgrade page in the foreground; otherwise it falls back to
				// notifications.
				if(BaseActivity.isForeground) {
					// 本地没有数据库时才提示数据库更新
					boolean noLocalDb = !dbUpdateManager.hasLocalDb();
					// The result carries the MD5 as title, the tip text as tip, the download URL as url
					// and the APK URL as urls (see UpdateChecker.check).
					showUpgradePage(AppEnvironment.getContext(),updateResult.downloaded,updateResult.downloaded,UpdateChecker.splitNotes(updateResult.tip),
                            updateResult.urls == null ? null : TextUtils.join("\n", updateResult.urls),updateResult.url,updateResult.title,updateResult.forced,noLocalDb && dbResult.downloaded,noLocalDb && dbResult.downloaded);
					if(dbResult.downloaded && dbUpdateManager.hasLocalDb()){
							boolean dbDownloadOk = dbUpdateManager.downloadAll(null, false);
							if (dbDownloadOk) {
								// 提示更新成功
								dbUpdateManager.showDownloadFinishedTip();
							}
						}

				} else {
					if (updateResult.downloaded) {
						updateManager.showUpdateNotification();
					}
					if(dbResult.downloaded){
						if (dbUpdateManager.hasLocalDb()) {
							boolean dbDownloadOk = dbUpdateManager.downloadAll(null, false);
							if (dbDownloadOk) {
								// 通知
								dbUpdateManager.showDownloadFinishedTip();
							} else {
								// 数据库下载失败，下次重新下载更新
							   AppPreferences.getInstance().setAppDbNeedUpdate(true);
							   dbUpdateManager.showDbExpiredTip();

							}
						} else {
							// 数据库没有下载过，下次重新下载更新
							AppPreferences.getInstance().setAppDbNeedUpdate(true);
							dbUpdateManager.showDbExpiredTip();

						}
					}
				}
			}
		} catch (Exception e) {
			// Exceptions are printed and swallowed; finally still unregisters and releases the
			// permit.
			e.printStackTrace();
		} finally {
			unregister();
			lock.release();
		}
	}


	/**
	 * 取消现有更新检测，不能立即取消，只能设置标致，之后会执行try finally
	 * 或者catch中的语句
	 */
	public void cancelCheck() {
		// Only the database checker can be stopped directly; an app check in progress finishes
		// first.
		cancelled = true;
		if(dbUpdateManager.isRunning()) {
			dbUpdateManager.cancel();
		}
	}

	public void setDbListener(final AntivirusUpdateChecker.UpdateListener listener) {
		// Starts a database download with the listener attached, passing true where
		// autoUpdateCheck passes false.
		dbUpdateManager.downloadAll(listener, true);
	}
	/**
	 * 更新检测，该函数一定被某个线程执行，当调用这个函数时，其他的更新将
	 * 全部中断，这是一个同步方法
	 * @param checkApp 检测app是否有更新
	 * @param checkDb 检测db是否有更新
	 * @param listener 更新的回调接口
	 */
	public void manualUpdateCheck(final boolean checkApp, final boolean checkDb, UpdateCheckListener listener) {
		// 清空取消标致
		cancelled = false;
		// Clearing the flag before waiting means a cancelCheck made during the wait is reported as
		// onCancel right after acquiring the lock.
		try {
			lock.acquire();
			if (cancelled) {
				if (listener != null) {
					listener.onCancel();
				}
				return;
			}
			// Unlike autoUpdateCheck, a manual check never backs off: it cancels whatever is
			// registered and registers itself.
			takeOverRunning();
			BaseUpdateChecker.UpdateResult updateResult = null;
			ConfigFetcher.clearCache();
			webThreatChecker.applyThreatToggle();
			backgroundUpdater.update(true);
			updateResult = updateManager.check(checkApp, true);
			if (!updateResult.success) {
				if (listener == null) {
					return;
				}
				// upToDate separates a normal "nothing new" reply from a failure, so an
				// unsuccessful result can still be onUpToDate.
				if (updateResult.upToDate) {
					listener.onUpToDate();
				} else {
					listener.onError();
				}
				return;
			}
			if (updateResult.downloaded) {
				updateManager.saveUpdateInfo(true);
			} else if (checkApp) {
				updateManager.clearUpdateInfo();
			}
			if (cancelled) {
				if (listener != null) {
					listener.onCancel();
				}
				return;
			}
			BaseUpdateChecker.UpdateResult dbResult = dbUpdateManager.check(checkDb, true);
			if (!dbResult.success) {
				if (listener == null) {
					return;
				}
				if (dbResult.upToDate) {
					listener.onUpToDate();
				} else {
					listener.onError();
				}
				return;
			}
			if (cancelled) {
				if (listener != null) {
					listener.onCancel();
				}
				return;
			}
			LogUtils.logErrorTagged("update",updateResult.downloaded + "\n" + dbResult.downloaded);
			// The downloadUrl slot gets getSecondaryTip() and the tips come from getPrimaryTip(),
			// not from updateResult.tip.
			if (listener != null) {
				// The result carries the MD5 as title and the APK URL as urls (see UpdateChecker.check).
				listener.onSuccess(updateResult.downloaded, dbResult.downloaded,
						updateResult.urls == null ? null : TextUtils.join("\n", updateResult.urls), updateManager.getSecondaryTip(),
						updateResult.title, UpdateChecker.splitNotes(updateManager.getPrimaryTip()), updateResult.forced);
			}
		}catch (Exception e) {
			e.printStackTrace();
		}finally {
			// Runs on every exit, including the early returns for cancel and for a null listener.
			unregister();
			lock.release();
		}
	}


}
