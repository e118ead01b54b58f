/*
 * Runs a storage scan when on-mount scanning is enabled, skipping it within 180 seconds of boot
 * unless scan-at-boot is set, then suspends until the scan finishes. A CountDownLatch shared by
 * doWork and the inner listener keeps the worker alive. The listener's completion callback or
 * doWork itself, when no scan started, releases it. Listener callbacks reach the synchronized
 * broadcast methods through companion helpers, and those methods send package-scoped intents.
 * Results go out in batches of at most 300, with the elapsed duration attached to the last batch.
 */
package com.lantavia.scanner

import android.content.Context
import android.content.Intent
import android.os.SystemClock
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import com.bd.android.shared.BDUtils
import com.bd.android.shared.DebugLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.joda.time.DateTimeUtils
import java.util.concurrent.CountDownLatch

/**
 * Worker that runs the on-mount scan and broadcasts its progress and results.
 */
class BDScanOnMountWorker(
        private val context: Context,
        workerParams: WorkerParameters
) : CoroutineWorker(context, workerParams) {

    private val tag = javaClass.simpleName

    /**
     * Assigned in doWork and read by detachListener to release the request.
     */
    private var scanner: Scanner? = null
    /**
     * Created once per doWork with a count of one, so a single countDown ends the wait.
     */
    private var countDownLatch: CountDownLatch? = null

    private var startTime: Long = 0L
    /**
     * Non-null only while a requested scan is outstanding; doWork uses it to tell whether a
     * listener will ever release the latch.
     */
    private var scanResponse: ScanListenerImpl? = null

    override suspend fun doWork(): Result {
        BDUtils.logDebug(tag, "doWork started")
        Scanner.initDefault(context)
        scanner = Scanner.getInstance()
        val settings = ScanSettings.getInstance(context)
        val lastBootTimestampMs = settings.getLastBootTimestamp()
        countDownLatch = CountDownLatch(1)
        val res: Result = if (scanner != null && scanner!!.isOnMountEnabled()) {
            // Skip the scan shortly after boot unless scanning at boot is set
            if (!settings.isScanAtBoot && lastBootTimestampMs > 0L && DateTimeUtils.currentTimeMillis() - lastBootTimestampMs <= 180000L) {
                // For example, with scan-at-boot off and the last boot 100000 ms ago, the
                // difference is at most 180000, so the worker fails without scanning.
                Result.failure()
            } else {
                // elapsedRealtime is monotonic, so the reported duration is not affected by
                // wall-clock changes.
                startTime = SystemClock.elapsedRealtime()
                val listener = ScanListenerImpl()
                scanResponse = listener
                scanner?.requestStorageScan(listener)
                // Success is decided when the scan is requested; completion is awaited below.
                Result.success()
            }
        } else {
            Result.failure()
        }

        // Without a started scan nothing would release the latch
        if (scanResponse == null) {
            countDownLatch?.countDown()
        }
        try {
            // await blocks its thread, so it runs on the IO dispatcher rather than the worker's
            // calling context.
            withContext(Dispatchers.IO) {
                countDownLatch?.await()
            }
        } catch (e: InterruptedException) {
            // Interrupted while waiting; the listener is still detached below
        }
        // Runs after the wait ends, whether normally or by interruption, so the scanner drops this
        // listener before the worker returns.
        detachListener()
        return res
    }

    override suspend fun getForegroundInfo(): ForegroundInfo {
        val notificationBuilder = ScanUtils.buildForegroundNotification(context)
        return ForegroundInfo(9999, notificationBuilder.build())
    }

    private fun detachListener() {
        if (scanner != null && scanResponse != null) {
            scanner!!.releaseRequest(scanResponse!!)
            scanResponse = null
        }
    }

    /**
     * Implementation of [ScannerCallback].
     */
    private inner class ScanListenerImpl : ScannerCallback {
        override fun onProgress(progressType: Int, progress: Int) {
            ScanCallbackHelper.notifyProgress(this, progressType, progress)
        }

        override fun onScanComplete(resultScan: ArrayList<ScanResult>) {
            // Notify observer about the result.
            relayResults(this@BDScanOnMountWorker, resultScan)
            // Releases the await in doWork. It runs after relayResults, so all result batches are
            // broadcast before the worker finishes.
            getResultLatch(this@BDScanOnMountWorker)?.countDown()
        }

        override fun onAppResult(progressType: Int, packageName: String?, progress: Int) {
            relayProgress(this@BDScanOnMountWorker, progressType, packageName, progress)
        }

    }

    /**
     * Synchronized on the worker, so progress and result broadcasts from callback threads do not
     * interleave.
     */
    @Synchronized
    private fun broadcastProgress(progressType: Int, packageName: String?, progress: Int) {
        val intent = Intent("com.lantavia.scanner.ON_MOUNT_SCAN_PROGRESS")
        intent.setPackage(context.packageName)
        intent.putExtra("PROGRESS_TYPE", progressType)
        intent.putExtra("PACKAGE_ANALYZED", packageName)
        intent.putExtra("PROGRESS", progress)
        DebugLog.log(context, "BDScanOnMountService." + progressType + packageName + progress)
        context.sendBroadcast(intent)
    }


    @Synchronized
    private fun broadcastResults(lastResults: ArrayList<ScanResult>) {
        var currentIndex = 0
        val breakIndex = 300
        val sendList: ArrayList<ScanResult> = arrayListOf()

        // Computed once, so every batch shares the same value, but only the last one carries it.
        val dif: Long = SystemClock.elapsedRealtime() - startTime

        // With 650 results this sends batches of 300, 300 and 50, and DURATION is set only on the
        // third. An empty list sends nothing.
        while (currentIndex < lastResults.size) {
            sendList.clear()
            var counter = 0
            while (counter < breakIndex && currentIndex < lastResults.size) {
                sendList.add(lastResults[currentIndex])
                counter++
                currentIndex++
            }

            val intent = Intent("com.lantavia.scanner.ON_MOUNT_SCAN_RESULT")
            intent.setPackage(context.packageName)
            intent.putExtra("RESULT_LIST", sendList)
            if (currentIndex >= lastResults.size) {
                intent.putExtra("DURATION", dif)
            }
            DebugLog.log(context, "BDScanOnMountService.listSize=" + lastResults.size)
            context.sendBroadcast(intent)
        }
    }

    /**
     * Lets the inner listener reach the worker's private latch and broadcast methods through an
     * explicit worker reference.
     */
    companion object {
        fun getResultLatch(scanOnMountWorker: BDScanOnMountWorker): CountDownLatch? {
            return scanOnMountWorker.countDownLatch
        }

        fun relayProgress(scanOnMountWorker: BDScanOnMountWorker, progressType: Int, packageAnalyzed: String?, progress: Int) {
            scanOnMountWorker.broadcastProgress(progressType, packageAnalyzed, progress)
        }

        fun relayResults(scanOnMountWorker: BDScanOnMountWorker, resultScan: ArrayList<ScanResult>) {
            scanOnMountWorker.broadcastResults(resultScan)
        }
    }
}
