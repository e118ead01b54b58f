/*
 * Scans a newly installed package on request from WorkManager and reports through broadcasts
 * limited to this app. doWork reads "packageName", initializes the Scanner and, only when
 * on-install scanning is enabled, stores the start time in installedApps and requests an app scan
 * with a ScanResultListener. It returns success once the request is made, without waiting for the
 * scan. The listener sends per-app progress to broadcastProgress and the final list to
 * broadcastResult, which reads and removes the start time.
 */
package com.lantavia.scanner

import android.content.Context
import android.content.Intent
import android.os.SystemClock
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import com.bd.android.shared.BDUtils

class BDScanOnInstallWorker(val context: Context, workerParams: WorkerParameters) : CoroutineWorker(context, workerParams) {

	private val tag = BDScanOnInstallWorker::class.java.simpleName

	/**
	 * Start times from SystemClock.elapsedRealtime keyed by package name, read and written only
	 * inside synchronized(installedApps).
	 */
	private val installedApps: MutableMap<String, Long> = HashMap()

	@Synchronized
	private fun broadcastProgress(progressType: Int, packageName: String?, progress: Int) {
		val intent = Intent("com.lantavia.scanner.ON_INSTALL_SCAN_PROGRESS")
		intent.setPackage(context.packageName)
		intent.putExtra("PROGRESS_TYPE", progressType)
		intent.putExtra("PACKAGE_ANALYZED", packageName)
		intent.putExtra("PROGRESS", progress)
		BDUtils.logVerbose(Scanner.SCAN_TAG, "BDScanOnInstallService.$progressType/$packageName/$progress")
		context.sendBroadcast(intent)
	}

	@Synchronized
	private fun broadcastResult(list: ArrayList<ScanResult>, replacing: Boolean) {

		val intent = Intent("com.lantavia.scanner.ON_INSTALL_SCAN_RESULT")
		intent.setPackage(context.packageName)

		// Only a one-element list gets the installed check and a duration. For example, a start
		// time of 1200 and completion at 4700 gives DURATION "3500", and the entry is removed so a
		// later result gets no duration.
		if (list.size == 1) {
			val scanResult = list[0]

			// Mark the result when the package is no longer installed
			if (!ScanUtils.isPackageInstalled(context, scanResult.packageName)) {
				scanResult.result = ScanCodes.ScanErrorCodes.ERROR_301
			}

			synchronized(installedApps) {
				if (installedApps.containsKey(scanResult.packageName)) {
					val startTime = installedApps.remove(scanResult.packageName)
					if (startTime != null)
						intent.putExtra("DURATION", "${SystemClock.elapsedRealtime() - startTime}")
				}
			}
		}

		intent.putExtra("RESULT_LIST", list)
		intent.putExtra(Intent.EXTRA_REPLACING, replacing)
		BDUtils.logVerbose(Scanner.SCAN_TAG, "BDScanOnInstallService.listSize=${list.size}/$replacing")
		context.sendBroadcast(intent)
	}

	override suspend fun doWork(): Result {
		BDUtils.logDebug(tag, "doWork started")

		val packageName = inputData.getString("packageName") ?: return Result.failure()
		Scanner.initDefault(context)
		val instance = Scanner.getInstance()
		return if (instance.isOnInstallEnabled) {
			synchronized(installedApps) {
				installedApps[packageName] = SystemClock.elapsedRealtime()
			}
			instance.requestAppScan(packageName,
							ScanResultListener(inputData.getBoolean(Intent.EXTRA_REPLACING, false)))
			Result.success()
		}
		else
			Result.failure()



	}

	override suspend fun getForegroundInfo(): ForegroundInfo {

		val notificationBuilder = ScanUtils.buildForegroundNotification(context)

		// 9999 is the notification id that WorkManager uses for the foreground notification.
		return ForegroundInfo(9999, notificationBuilder.build())
	}

	private inner class ScanResultListener(private val replacing: Boolean) : ScannerCallback {
		override fun onProgress(progressType: Int, progress: Int) {
			// Progress without a package name goes to ScanCallbackHelper rather than to a
			// broadcast.
			ScanCallbackHelper.notifyProgress(this, progressType, progress)
		}

		override fun onAppResult(progressType: Int, packageAnalyzed: String, progress: Int) {
			broadcastProgress(progressType, packageAnalyzed, progress)
		}

		override fun onScanComplete(resultScan: java.util.ArrayList<ScanResult>) {
			broadcastResult(resultScan, replacing)
		}
	}

}
