/*
 * Listens for service events and drives two flows: a background update check whenever Wi-Fi is the
 * current network, and an on-demand APK download that is checked by MD5 and then handed to the
 * installer. Worker threads never touch the progress notification themselves; they post MSG_START,
 * MSG_PROGRESS, MSG_FINISH and MSG_SHOW_STATUS to one Handler, which owns the notification and the
 * downloading flag. init must run before any event arrives, because it stores the service used for
 * notifications and for the cache directory. A one-permit semaphore stops Wi-Fi checks from
 * overlapping, and canUpdate is synchronized so downloads run one at a time.
 */
package com.jalnerel.mobilecare.update;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.jalnerel.mobilecare.framework.helper.LanguageResourceLoader;
import com.jalnerel.mobilecare.framework.net.core.ProgressListener;
import com.jalnerel.mobilecare.framework.service.MobileCareService;
import com.jalnerel.mobilecare.framework.service.ServiceComponent;
import com.jalnerel.mobilecare.framework.util.BackgroundTasks;
import com.jalnerel.mobilecare.framework.util.IntentLauncher;
import com.jalnerel.mobilecare.framework.util.LogUtils;
import com.jalnerel.mobilecare.framework.util.Md5Utils;
import com.jalnerel.mobilecare.framework.util.NetworkUtil;
import com.jalnerel.mobilecare.statusbar.ApkDownloadNotification;
import com.jalnerel.mobilecare.statusbar.ProgressNotifier;

import net.valnelor.JsonRequestHelper;

import java.io.File;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

public class UpdateEventService extends ServiceComponent {
	private MobileCareService service;
	private AtomicBoolean started;
	/**
	 * One permit only: a Wi-Fi check that arrives while another is still running is skipped, not
	 * queued.
	 */
	private final Semaphore updateSemaphore = new Semaphore(1);
	private final int MSG_START = 1;
	private final int MSG_PROGRESS = 2;
	private final int MSG_FINISH = 3;
	private final int MSG_SHOW_STATUS = 4;
	private Handler handler;
	private ProgressNotifier notification = null;
	/**
	 * Written only on the handler thread; onMessage reads it together with notification to drop
	 * repeated download requests while a download is showing.
	 */
	private boolean downloading = false;

	public UpdateEventService() {
		// Built on the Looper of the thread running the constructor, so notification changes
		// happen on that thread in the order the messages were posted.
		handler = new Handler(new Handler.Callback() {
            @Override
                public boolean handleMessage(Message msg) {
				switch (msg.what) {
					case MSG_START:
						// A leftover notification from an earlier download is cancelled, so only
						// one progress entry is ever shown.
						if(notification!=null){
							notification.cancel();
						}
						downloading = true;
						notification = new ProgressNotifier(service,
								LanguageResourceLoader.getString("app_download_tips"),
								LanguageResourceLoader.getString("app_download_tips") + " (0%)");

						break;
					case MSG_PROGRESS:
						// arg1 carries the percent from 0 to 100; for example, 45 shows the tips
						// text followed by " (45%)".
						notification.updateProgress(LanguageResourceLoader.getString("app_download_tips") + " (" + msg.arg1 + "%)",
								msg.arg1);
						break;
					case MSG_FINISH:
						notification.cancel();
						notification = null;
						downloading = false;
						break;
					case MSG_SHOW_STATUS:
						ApkDownloadNotification downloadNotification = new ApkDownloadNotification(service);
						downloadNotification.showDownloadFailed();
						break;
					default:
						break;
				}

				// Returning false lets Handler's own handleMessage run too, and by default it does
				// nothing.
				return false;
			}
		});
	}

	@Override
	public void init(MobileCareService service) {
		this.service = service;
		started = new AtomicBoolean(false);
		subscribe("com.jalnerel.mobilecare.event.download_app");
		subscribe("com.jalnerel.mobilecare.event.network_state_changed");
		subscribe("com.jalnerel.mobilecare.event.action_screen_off");
		subscribe("com.jalnerel.mobilecare.event.action_screen_on");
		subscribe("com.jalnerel.mobilecare.event.language_change");
	}

	@Override
	public void destroy() {
		unsubscribe("com.jalnerel.mobilecare.event.download_app");
		unsubscribe("com.jalnerel.mobilecare.event.network_state_changed");
		unsubscribe("com.jalnerel.mobilecare.event.action_screen_off");
		unsubscribe("com.jalnerel.mobilecare.event.action_screen_on");
		unsubscribe("com.jalnerel.mobilecare.event.language_change");
		started.set(true);
	}

	@Override
	public boolean onMessage(final Intent intent) {
		String action = intent.getAction();
		if ("com.jalnerel.mobilecare.event.download_app".equals(action)) {
			// A request that arrives while a download notification is up is acknowledged and
			// ignored.
			if(downloading&&notification!=null){
				return true;
			}
			// The check and the download block on network I/O, so they run off the calling thread;
			// the user hears of a failure only when canUpdate returns false.
			BackgroundTasks.execute(new Runnable() {
				@Override
				public void run() {
					if(!canUpdate()){
						handler.sendEmptyMessage(MSG_SHOW_STATUS);
					}
				}
			});
		} else if ("com.jalnerel.mobilecare.event.network_state_changed".equals(action)) {
			LogUtils.logInfo("NETWORK_STATE_CHANGED");
			checkOnNetworkChange(false);
		} else if ("com.jalnerel.mobilecare.event.action_screen_off".equals(action)) {
			LogUtils.logInfo("ACTION_SCREEN_OFF");
			// Network changes are not followed while the screen is off; screen-on subscribes again
			// and runs one check to catch any change missed meanwhile.
			unsubscribe("com.jalnerel.mobilecare.event.network_state_changed");
		} else if ("com.jalnerel.mobilecare.event.action_screen_on".equals(action)) {
			LogUtils.logInfo("ACTION_SCREEN_ON");
			subscribe("com.jalnerel.mobilecare.event.network_state_changed");
			checkOnNetworkChange(false);
		} else if ("com.jalnerel.mobilecare.event.language_change".equals(action)) {
			// Same Wi-Fi gated check, but with updateUi set to true.
			checkOnNetworkChange(true);
		}
		return true;
	}

	private void checkOnNetworkChange(final boolean updateUi) {
		if (!NetworkUtil.isWifi()) {
			return;
		}
		LogUtils.logDebug("NETWORK_STATE_CHANGED: current network is wifi");
		// tryAcquire returns at once; the release sits in finally, so an exception in the check
		// cannot block later checks for good.
		if (!updateSemaphore.tryAcquire()) {
			return;
		}
		BackgroundTasks.execute(new Runnable() {
			@Override
			public void run() {
				LogUtils.logDebug("start update check");
				try {
					new UpdateCheckManager().autoUpdateCheck(true, true, updateUi);
				} finally {
					updateSemaphore.release();
				}
			}
		});
	}

	private void downloadFile(final File targetFile, final String fileName, String fileUrl) {
		// The download writes to a .tmp sibling, so a partial file never carries the final name
		// that canUpdate tests with exists().
		final File tmpFile = new File(targetFile.getAbsolutePath() + ".tmp");
		if (tmpFile.exists()) {
			tmpFile.delete();
		}
		// 启动下载
		try {
			handler.obtainMessage(MSG_START, fileName).sendToTarget();
			JsonRequestHelper.getInstance().downloadFile(fileUrl, tmpFile, new ProgressListener() {
				long lastUpdate = 0;

				@Override
				public void onProgress(int progress, int total) {
					// The value is widened to long before multiplying so large sizes cannot
					// overflow int; for example, 52,428,800 of 104,857,600 bytes gives 50.
					int pg = (int) ((long) progress * 100 / total);
					long currentTime = System.currentTimeMillis();
					// 进度消息最多每300毫秒发送一次，100%时总是发送
					if (currentTime - lastUpdate > 300 || pg == 100) {
						lastUpdate = currentTime;
						handler.obtainMessage(MSG_PROGRESS, pg, 0, fileName).sendToTarget();
					}
					// The file takes its final name only once every byte has been reported.
					if (progress == total)
						tmpFile.renameTo(targetFile);
				}
			});
		} catch (ExecutionException | InterruptedException e) {
			// After a failure nothing is at targetFile, so canUpdate finds no file to check and
			// returns false.
			e.printStackTrace();
		} finally {
			// 只需要关闭notification
			handler.obtainMessage(MSG_FINISH, fileName).sendToTarget();
		}
	}

	/**
	 * Returns true when the check succeeds with nothing to download, or when the APK is present
	 * with the expected MD5 and the installer has been started. Returns false when the check
	 * fails, when the URL or MD5 is empty, or when the file is still missing or wrong after the
	 * download.
	 */
	private synchronized boolean canUpdate() {
		UpdateChecker updateChecker = UpdateChecker.create();
		BaseUpdateChecker.UpdateResult result = updateChecker.check(true, true);
		if (!result.success) {
			return false;
		}
		if (!result.downloaded) {
			return true;
		}
		// Below, the primary tip is used as the APK URL and the secondary tip as its expected MD5.
		String url = updateChecker.getPrimaryTip();
		String md5 = updateChecker.getSecondaryTip();
		if (TextUtils.isEmpty(url) || TextUtils.isEmpty(md5)) {
			return false;
		}
		// 得到文件的本地地址
		String apkFileName = getApkFileName(url);
		File apkFile = getApkFile(apkFileName);
		if (apkFile.exists()) {
			// 检查md5的正确性
			String localMd5 = Md5Utils.getFileMd5(apkFile.getAbsolutePath());
			if (!TextUtils.equals(localMd5, md5)) {
				// 文件存在，但是不正确，删除它重新下载
				apkFile.setWritable(true, false);
				apkFile.delete();
			}
		}

		// 如果文件不存在，去下载它
		if (!apkFile.exists()) {
			// Runs synchronously on this worker thread, so the MD5 check below sees the finished
			// file.
			downloadFile(apkFile, apkFileName, url);
		}

		// 验证MD5
		if (apkFile.exists() && TextUtils.equals(Md5Utils.getFileMd5(apkFile.getAbsolutePath()), md5)) {
			try {
				apkFile.setReadable(true, false);
				// setReadable(true, false) makes the file readable by every user, so the package
				// installer can open it from the private cache dir; writing stays with the owner
				// only.
				apkFile.setWritable(true, true);
			} catch (NoSuchMethodError err) {
				// 低版本没有这个方法
			}
			IntentLauncher.installApk(apkFile.getAbsolutePath());
			return true;
		}

		return false;
	}

	private File getApkFile(String fileName) {
		return new File(service.getCacheDir(), fileName);
	}

	private String getApkFileName(String url) {
		// A URL ending in "care.APK" gives "care.APK", since case is ignored; any URL without an
		// .apk ending falls back to AMC.apk.
		if(url.toLowerCase().endsWith(".apk")){
			return new File(url).getName();
		}
		return "AMC.apk";
	}

}
