package com.lantavia.scanner;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.bd.android.shared.BDUtils;
import com.bd.android.shared.DeviceIdentity;
import com.bd.android.shared.ServiceResults;
import com.bd.android.shared.cloudcom.BdCloudCommResponse;
import com.bd.android.shared.cloudcom.CloudStatusCodes;
import com.bd.android.shared.cloudcom.FileUploadHelper;
import com.lantavia.scanner.katastif.UploadData;
import com.lantavia.scanner.katastif.UploadDatabase;
import com.lantavia.scanner.server.BDScanService;
import com.lantavia.scanner.server.ScanRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ScanQueue submits scan requests to the scan service and tracks their progress.
 */
class ScanQueue {

	/**
	 * The scan request queue
	 */
	ScanConnectionManager requestQueue;
	/**
	 * The progress timers for each scan listener
	 */
	private ConcurrentHashMap<ScannerCallback, ProgressTimer> timers;
	/**
	 * A semaphore for timed scans
	 */
	private Semaphore semaphore;
	/**
	 * The owner of the scan (for timings)
	 */
	private ScannerCallback owner;
	/**
	 * The time of the start of the scan
	 */
	private long lastStartTime;
	/**
	 * flag used for recording the duration of a scan
	 */
	private boolean recordDuration;

	/**
	 * Never null, because setCurrentTag ignores null. It is sent with each progress tick.
	 */
	private String currentTag = "";

	int fileCount = 0;

	int scanPosition = 0;

	int scanTotal = 0;

	protected Context context;

	private UploadDatabase katastifDb;
	private DeviceIdentity sharedManager;
	private ScanSettings settings;

	private AsyncTask<Void, Void, Void> uploadTask = null;

	ScanQueue(@NonNull Context context) {
		this.timers = new ConcurrentHashMap<>();
		// One permit means only one full or quick scan at a time becomes owner and has its
		// duration timed. Other scans still get progress timers.
		this.semaphore = new Semaphore(1);
		this.owner = null;
		this.recordDuration = true;
		this.currentTag = "";

		// The application context is kept so the queue outlives no Activity.
		this.context = context.getApplicationContext();
		sharedManager = DeviceIdentity.getInstance();
		settings = ScanSettings.getInstance(context);
		katastifDb = UploadDatabase.getInstance();

		// createQueue must run last because the default uses context. An override runs before any
		// subclass field initializers.
		requestQueue = createQueue();
	}

	private void saveScanDuration(long millis) {
		ScanSettings.getInstance(this.context).setLastScanDuration(millis);
	}

	/**
	 * Adds upload file to the local DB
	 * @param f file object
	 * @param path path to be uploaded
	 * @param isFile 1 if the path is a file path, 0 if it was resolved from a package
	 * @param bundleId bundle id stored with the entry
	 */
	private void addToLocalDb(File f, String path, int isFile, String bundleId) {
		// The cap is 100 * 1024 * 1024 = 104,857,600 bytes. Missing, unreadable or larger files
		// are logged and not queued.
		if (!f.exists() || !f.canRead() || f.length() > 100 * 1024 * 1024) {
			BDUtils.logDebug("KATASTIF", "FILE NOT ADDED IN UPLOAD_DB: file.exists() " + f.exists() + " file.canRead()=" + f.canRead() + " file.length()=" + f.length());
			return;
		}
		BDUtils.logDebug("KATASTIF", "+++++++addtoLocalDB "+path);

		katastifDb.addPackageWithBundle(path, isFile, bundleId);
	}

	private int getNetworkStatus() {
		if (context == null) {
			// The listener gets this as the scan status, like any non-200 value from checkUserId.
			return -1000;
		}
		return sharedManager.checkUserId();
	}

	private void submitRequest(int mode, ArrayList<String> files, final ScannerCallback listener) {
		int networkStatus = getNetworkStatus();
		// Any status but 200 ends the request here. The listener gets one ScanResult carrying that
		// status, and nothing reaches the service.
		if (networkStatus != ServiceResults.ResultCodes.OK) {
			ArrayList<ScanResult> error = new ArrayList<>();
			ScanResult r = new ScanResult();
			r.result = networkStatus;
			error.add(r);
			if (listener != null)
				listener.onScanComplete(error);
			return;
		}
		// Send the request to the queue
		requestQueue.connect(new ScanRequest(mode, getScanType(), files), listener);
		// Start a timer to monitor the progress on app scanning
		if (mode == 5 || mode == 3) {
			// Modes 5 and 3 are the full and quick scans. Only the caller that takes the permit is
			// timed, and recordDuration is re-armed for it.
			if (semaphore.tryAcquire()) {
				owner = listener;
				lastStartTime = SystemClock.elapsedRealtime();
				recordDuration = true;
			}
			long duration = getLastScanDuration();
			// A timer needs a previous duration, which stays -1 until a timed scan has finished.
			// Each listener has at most one timer.
			if (duration > 0 && listener != null && !timers.containsKey(listener)) {
				ProgressTimer timer = new ProgressTimer(97, duration, new ProgressTimer.TickListener() {
					@Override
					public void onTick(int ticks) {
						listener.onProgress(scanPosition , scanTotal);
						listener.onAppResult(fileCount, currentTag, ticks);
					}

				});
				timers.put(listener, timer);
				timer.start();
			}
		}
	}

	private void cancelRequest(final ScannerCallback listener) {
		requestQueue.disconnect(listener);
	}

	private void cancelTimer(ScannerCallback listener) {
		if (listener == null) {
			return;
		}
		ProgressTimer timer = timers.get(listener);
		if (timer != null) {
			timer.cancel();
			timers.remove(listener);
		}
	}

	void setProgress(int position, int total) {
		scanPosition = position;
		scanTotal = total;
	}

	private class UploadTask extends AsyncTask<Void,Void,Void> {
		UploadTask() {}

		@Override
		@SuppressLint("InlinedApi")
		protected Void doInBackground(Void... voids) {
			// An entry leaves the DB only when its file is unreachable or the upload is accepted,
			// "file_exists" included. Every other outcome keeps it for a later run.
			BDUtils.logDebug("KATASTIF", "<<<< UploadTask doInBackground ENTERED>>>>");
			ArrayList<UploadData> list = katastifDb.getAll();
			if (list != null) {
				BDUtils.logDebug("KATASTIF", "<<<< UploadTask list size " + list.size() + " >>>>");
			}
			if (list != null && !list.isEmpty())
			for (UploadData uploadFile : list) {
				if (uploadFile.getIsFile() == 1) {
					// File entries are skipped but kept while storage permission is missing.
					if (!ScanUtils.hasStoragePermission(context)) {
						// do not attempt to upload any files if there are no permissions.
						BDUtils.Permissions.sendPermissionStatus(context, "android.permission.READ_EXTERNAL_STORAGE", false, null);
						continue;
					}
				}

				JSONObject additionalMetadata = new JSONObject();
				if (!TextUtils.isEmpty(uploadFile.getBundleId()))
					try {
						additionalMetadata.put("bundle_id", uploadFile.getBundleId());
					} catch (JSONException ignored) {
					}

				String path = uploadFile.getPkgName();
				if (uploadFile.getIsFile() == 0) {
					// if not an app file, we have to resolve the package into an APK path
					if (!path.startsWith("/")) {
						path = ScanUtils.getApkPath(context, uploadFile.getPkgName());
					}
				}

				// An unresolved package stays in the DB for a later run.
				if (path == null)
					continue;

				File file = new File(path);
				if (file.exists() && file.canRead()) {
					if(BDUtils.isDebugEnabled()) {
						// Prints the margin below the 100 MiB cap; a 4 MiB file shows 100663296.
						BDUtils.logDebug("KATASTIF", "++++UploadTask file upload : size delta: " + (100 * 1024 * 1024 - file.length()) + " ISFILE =  " + uploadFile.getIsFile() + " PKG NAME: " + uploadFile.getPkgName());
					}
				} else {
					katastifDb.removePackage(uploadFile.getPkgName());
					if(BDUtils.isDebugEnabled()) {
						BDUtils.logDebug("KATASTIF", "UploadTask delete from DB - cannot access file: ISFILE =  " + uploadFile.getIsFile() + " PKG NAME: " + uploadFile.getPkgName());
					}
					continue;
				}

				// This is checked per entry and uses break. Losing unmetered network or battery at
				// half stops the rest of the list, and the unsent entries stay queued.
				if (!ScanUtils.isOnUnmeteredNetwork(context) || !ScanUtils.isBatteryAboveHalf(context)) {
					break;
				}

				BdCloudCommResponse response = FileUploadHelper.uploadFileWithMetadata("apk-reaper"
						, file, additionalMetadata, settings.getCachedJson());
				// A null or non-200 response, or a 200 reply with any other error, keeps the
				// entry.
				if (response != null && response.getStatusCode() == CloudStatusCodes.HTTP_OK) {
					JSONObject errJson = response.getErrorObject();
					if (errJson != null) {
						String err = errJson.optString("data");
						if (err != null && err.equals("file_exists")) {
							katastifDb.removePackage(uploadFile.getPkgName());
							// this is not necessarily an error
							if(BDUtils.isDebugEnabled()) {
								BDUtils.logDebug("KATASTIF", "UploadTask file already EXISTS: ISFILE =  " + uploadFile.getIsFile() + " PKG NAME: " + uploadFile.getPkgName());
							}
						}
					} else {
						katastifDb.removePackage(uploadFile.getPkgName());
						if(BDUtils.isDebugEnabled()) {
							BDUtils.logDebug("KATASTIF", "UploadTask file upload COMPLETED: ISFILE =  " + uploadFile.getIsFile() + " PKG NAME: " + uploadFile.getPkgName());
						}
					}
				}
			}

			if(BDUtils.isDebugEnabled()) {
				BDUtils.logDebug("KATASTIF", " <<< UPLOAD TASK FINISHED LOCAL DATABASE REMAINING: " + katastifDb.getCount() + " >>>");
			}

			return null;
		}
	}

	void startUpload() {
		if (settings.isUploadEnabled()) {
			// At most one upload task runs. A new one starts only when none exists or the last one
			// has finished.
			if (uploadTask == null || uploadTask.getStatus() == AsyncTask.Status.FINISHED) {
				uploadTask = new UploadTask().execute();
			}
		}
	}

	void requestFullScan(final ScannerCallback listener) {
		submitRequest(5, null, listener);
	}

	void requestQuickScan(final ScannerCallback listener) {
		submitRequest(3, null, listener);
	}

	void requestFileScan(String path, final ScannerCallback listener) {
		submitRequest(2, new ArrayList<>(Arrays.asList(path)), listener);
	}

	void requestAppScan(String packageName, final ScannerCallback listener) {
		submitRequest(1, new ArrayList<>(Arrays.asList(packageName)), listener);
	}

	void requestBatchScan(ArrayList<String> packageNames, final ScannerCallback listener) {
		submitRequest(6, packageNames, listener);
	}

	void requestStorageScan(final ScannerCallback listener) {
		submitRequest(4, null, listener);
	}

	public void releaseRequest(final ScannerCallback listener) {
		if (listener == null)
			return;

		// This clears duration recording for the current timed scan even when another listener is
		// released. The next owner re-arms it.
		recordDuration = false;
		cancelRequest(listener);
	}

	void restoreTimers(ConcurrentHashMap<ScannerCallback, ProgressTimer> timers) {
		if (timers == null)
			return;
		// A timer for a listener already present replaces the existing one, which is not
		// cancelled.
		this.timers.putAll(timers);
	}

	@SuppressLint("InlinedApi")
	protected void uploadFile(ScanResult res) {
		if (res == null)
			return;

		if (res.packageName == null)
			return;

		if (res.flagged) {

			if (!settings.isUploadEnabled())
				return;

			String path = res.packageName;
			// A leading "/" marks a file path (1). Anything else is a package name (0).
			int isFile = path.startsWith("/") ? 1 : 0;

			if (isFile == 1) {
				if (!ScanUtils.hasStoragePermission(context)) {
					// do not attempt to upload any files if there are no permissions.
					BDUtils.Permissions.sendPermissionStatus(context, "android.permission.READ_EXTERNAL_STORAGE", false, null);
					return;
				}
			}

			// obtaining path & validating file
			path = res.filePath;
			// filePath is used when present. Only package results fall back to the installed APK
			// path, so a file result without filePath is not queued.
			if (path == null && isFile == 0) {
				path = ScanUtils.getApkPath(context, res.packageName);
			}

			if (path != null) {
				// add to local db
				File f = new File(path);

				// res.extra is stored as the bundle id.
				addToLocalDb(f, path, isFile, res.extra);
			}
		}
	}

	void onRequestFinished(ScannerCallback listener) {
		// Only the owner stores a duration and returns the permit it holds; every listener's timer is
		// cancelled. Elapsed realtime is monotonic, so wall-clock changes do not skew the
		// duration.
		if (listener == owner && semaphore.availablePermits() == 0) {
			long duration = SystemClock.elapsedRealtime() - lastStartTime;
			boolean finished = recordDuration;

			if (finished && duration > 0)
				saveScanDuration(duration);

			semaphore.release();
			owner = null;
		}
		cancelTimer(listener);
	}

	void setCurrentTag(String currentTag) {
		if (currentTag != null)
			this.currentTag = currentTag;
	}

	void resetSemaphore() {
		// With zero permits, tryAcquire fails until onRequestFinished releases for the current
		// owner. No new scan becomes owner in the meantime.
		this.semaphore = new Semaphore(0);
	}

	/**
	 * Obtain the progress of the listener's scan
	 *
	 * @return the ticks of the listener's progress timer, or 0 if there is none
	 */
	int getProgress(final ScannerCallback listener) {
		if (listener == null) {
			return 0;
		}
		ProgressTimer progressTimer = timers.get(listener);
		if (progressTimer != null)
			return progressTimer.getTicks();
		return 0;
	}

	/**
	 * get the last scanning time
	 * @return the duration of the last scan
	 */
	long getLastScanDuration() {
		return ScanSettings.getInstance(this.context).getLastScanDuration();
	}

	ConcurrentHashMap<ScannerCallback, ProgressTimer> getTimers() {
		return timers;
	}

	ScanConnectionManager getQueue() {
		return requestQueue;
	}

	protected int getScanType() {
		// The base queue sends scan type 0, and subclasses override it.
		return 0;
	}

	/**
	 * factory method for creating the protocol connected queue.
	 * this has to be overridden by all queues that might use a diff. service
	 *
	 * @return the connection manager used to submit scan requests
	 */
	protected ScanConnectionManager createQueue() {
		return new ScanConnectionManager<>(context, new ScanMessageHandler(context, this), BDScanService.class);
	}
}
