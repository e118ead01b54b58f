/*
 * Mirrors cloud-communication messages to logcat and appends them to a text file in the app's
 * private files directory, but only when the build is debuggable or debug logging is on. Each
 * entry is a timestamp with milliseconds, the level letter and tag, then the message, then a row
 * of asterisks. The file location comes from the Context held by CloudCommPrefs, so that singleton
 * must be initialised before a call reaches the file step.
 */
package com.bd.android.shared.cloudcom;

import android.content.Context;
import android.util.Log;


import com.bd.android.shared.BDUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.joda.time.DateTimeUtils;

public class CloudCommLogger {
	private static final String TAG = "b";

	private static final String LOG_DIR_NAME = "CloudCommLog";
	private static final String LOG_FILE_NAME = "BdCloudCommLogs.txt";
    /**
     * Indexed by android.util.Log priority, from VERBOSE at 2 to ASSERT at 7. The modulo below
     * keeps larger levels inside the array: 9 maps to index 1, an empty name.
     */
    private static final String[] LEVEL_NAMES = {"", "", "V", "D", "I", "W", "E", "A"};
	private static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);
	
	static void logToFile(int level, String tag, String msg) {
	    if (!(BDUtils.debuggable || BDUtils.isDebugEnabled())) {
	        return;
        }

        BDUtils.logWithLevel(level, tag, msg);
		Context context = CloudCommPrefs.getInstance().getContext();
	    if (context == null) {
	        return;
        }
		File logDir = new File(context.getFilesDir().getPath() + File.separator + LOG_DIR_NAME);
		// A plain file with the directory's name stops file logging entirely.
		if (logDir.exists() && !logDir.isDirectory()) {
			BDUtils.logWithLevel(Log.ERROR, TAG, "logToFileInPrivateZone: logging dir is not a dir");
			return;
		}

		// A failed mkdirs is only logged; the write below then fails, and its IOException is
		// logged instead.
		if (!logDir.exists() && !logDir.mkdirs()) {
            BDUtils.logWithLevel(Log.ERROR, TAG, "logToFileInPrivateZone: could not create dirs");
        }
		// The second argument true limits read to the owner, and the execute bit on a directory
		// lets the owner traverse it.
		if (logDir.setReadable(true, true)) {
            BDUtils.logWithLevel(Log.DEBUG, TAG, "logToFileInPrivateZone: made cloudcomm log dir readable");
        }
		if (logDir.setExecutable(true, true)) {
            BDUtils.logWithLevel(Log.DEBUG, TAG, "logToFileInPrivateZone: made log dir listable");
        }

		File logFile = new File(logDir.getPath() + File.separator + LOG_FILE_NAME);
		if (logFile.exists()) {
			if (logFile.setReadable(true, true)) {
                BDUtils.logWithLevel(Log.DEBUG, TAG, "logToFileInPrivateZone: made log file readable");
            }
		}
		long ts = DateTimeUtils.currentTimeMillis();
		String prefix = DATE_FORMAT.format(new Date(ts)) + "(" + ts + "): " +
                LEVEL_NAMES[level % LEVEL_NAMES.length] + "/" + tag;
		String logString = prefix + "\n" + msg;
		
		FileOutputStream fos = null;
		try {
		    // true opens the file in append mode, so each call adds to the end of the existing
		    // file.
		    fos = new FileOutputStream(logFile, true);
		    fos.write(logString.getBytes());
		    fos.write("\n\n".getBytes());
		    fos.write("*******************************************************".getBytes());
		    fos.write("\n\n".getBytes());
		} catch (IOException e) {
			BDUtils.logError(TAG, Log.getStackTraceString(e));
		} finally {
		    if (fos != null) {
		        try {
		            fos.close();
		        } catch (IOException ignore) {
		        	BDUtils.logError(TAG, "IOException: " + Log.getStackTraceString(ignore));
		        }
		    }
		}
	}
}
