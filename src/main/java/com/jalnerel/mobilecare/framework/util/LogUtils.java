/*
 * Sends messages to Android logcat under the "mobilecare_log" tag and writes dated entries, such
 * as crash stack traces, to files under the app's "mobilecare" directory. Two static switches gate
 * the log* methods. Every file write funnels into the synchronized writeLog, which restarts a file
 * once it passes 2 MiB and puts a device summary header at the top of each fresh file. The async
 * variants queue the same write on BackgroundTask's pool.
 */
package com.jalnerel.mobilecare.framework.util;

import android.text.TextUtils;
import android.util.Log;

import com.jalnerel.mobilecare.MobileCare;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;

import app.config2.AppConfig;

public final class LogUtils {

	public static final String TAG = "mobilecare_log";

	/**
	 * 1024 * 1024 * 2 = 2,097,152 bytes; only a file strictly larger than this is deleted before
	 * the next write.
	 */
	private static final int MAX_SAVED_THROWABLE_LOG_LENGTH = 1024 * 1024 * 2;

	/**
	 * Set from AppConfig.isTest() when the class loads. It gates every log* method below except
	 * logError, which uses errorEnabled; file writes are not gated.
	 */
	public static boolean debugEnabled = AppConfig.isTest();
	public static boolean errorEnabled = true;

	/**
	 * With delete true, an existing file is removed so the caller starts fresh. The returned File
	 * may not exist yet.
	 */
	public static File getLogFile(String fileName, boolean delete) {

		File dir = getLogDirectory();
		File file = new File(dir, fileName);

		if (delete && file.exists()) {
			file.delete();
		}

		return file;
	}
	/**
	 * LanguageManager's "res" pack folder and crash.log both live under this directory.
	 */
	public static File getLogDirectory() {
		String rootName = TextUtils.isEmpty("") ? MobileCare.getInstance().getFilesDir().getAbsolutePath() : "";
		return new File(rootName, "mobilecare");
	}

	//###########################################################################
	// DEBUG
	//###########################################################################

	public static void logDebug(String msg) {
		if (!debugEnabled) {
			return;
		}
	}

	public static void logDebugTagged(String tag, String msg) {
		if (!debugEnabled) {
			return;
		}
	}

	//###########################################################################
	// INFO
	//###########################################################################

	public static void logInfo(String msg) {
		if (!debugEnabled) {
			return;
		}
	}
	
	public static void logInfoTagged(String tag, String msg) {
		if (!debugEnabled) {
			return;
		}
	}

	//###########################################################################
	// ERROR
	//###########################################################################

	public static void logError(String msg) {
		if (!errorEnabled) {
			return;
		}
		// Prefixing "" passes the text "null" instead of a null message.
		Log.e(TAG, "" + msg);
	}
	
	public static void logErrorTagged(String tag, String msg) {
		if (!debugEnabled) {
			return;
		}
		Log.e(TAG + "---" + tag, "" + msg);
	}
	
	public static void logErrorThrowable(String tag, String msg, Throwable t) {
		if (!debugEnabled) {
			return;
		}
		Log.e(TAG + "---" + tag, msg, t);
	}

	//###########################################################################
	// WARN
	//###########################################################################

	public static void logWarn(String msg) {
		if (!debugEnabled) {
			return;
		}
		Log.w(TAG, "" + msg);
	}
	
	public static void logWarnTagged(String tag, String msg) {
		if (!debugEnabled) {
			return;
		}
		Log.w(TAG + "---" + tag, "" + msg);
	}

	//###########################################################################
	// VERBOSE
	//###########################################################################

	public static void logVerbose(String msg) {
		if (!debugEnabled) {
			return;
		}
		Log.v(TAG, "" + msg);
	}
	
	public static void logVerboseTagged(String tag, String msg) {
		if (!debugEnabled) {
			return;
		}
		Log.v(TAG + "---" + tag, "" + msg);
	}

	//###########################################################################
	// PRODUCTION
	//###########################################################################
	
	public static String stackTraceToString(Throwable t) {
		
		// 1024 is only the starting capacity; the buffer grows to fit the whole trace.
		StringWriter sw = new StringWriter(1024);
		PrintWriter pw = new PrintWriter(sw);
		
		t.printStackTrace(pw);
		
		pw.close();
		
		return sw.toString();
	}

	public static boolean appendLog(String msg, File logFile) {
		return writeLog(msg, logFile, true);
	}

	/**
	 * Synchronized on the class, so pool writes from writeLogAsync and direct calls never
	 * interleave in a file. Returns false for a null file, an empty message or an I/O exception.
	 */
	public synchronized static boolean writeLog(String msg, File logFile,
			boolean needAppend) {
		if (logFile == null || TextUtils.isEmpty(msg)) {
			return false;
		}

		boolean append = needAppend;

		if (logFile.exists()) {
			// An oversized file, or a request to overwrite, deletes the file and switches to a
			// fresh write.
			if (logFile.length() > MAX_SAVED_THROWABLE_LOG_LENGTH || !append) {
				logFile.delete();
				append = false;
			}
		}

		// Creates the log directory on first use, so callers need not create it.
		logFile.getParentFile().mkdirs();

		StringBuilder sb = new StringBuilder();

		// A new, empty or overwritten file first gets the device summary and a dashed separator;
		// append is forced off so FileWriter truncates.
		if (!logFile.exists() || logFile.length() == 0 || !append) {
			sb.append(DeviceUtils.getDeviceSummary());
			sb.append("----------------------------\r\n");
			append = false;
		}
		// Each entry is a blank line, a "yyyy-MM-dd HH:mm:ss:SSS (N/A,<versionCode>):" line, then
		// the message.
		sb.append("\r\n")
				.append(DateHelper.formatMillis(System.currentTimeMillis(),
						"yyyy-MM-dd HH:mm:ss:SSS")).append(" (")
				.append("N/A").append(",")
				.append(AppEnvironment.getVersionCode())
				.append("):").append("\r\n")
				.append(msg).append("\r\n");

		BufferedWriter bw = null;

		try {
			bw = new BufferedWriter(new FileWriter(logFile, append));

			bw.write(sb.toString());
			bw.flush();
		} catch (Exception e) {
			return false;
		} finally {
			// Runs on both success and failure, so the writer is closed even when write() throws.
			IoUtils.closeQuietly(bw);
		}

		return true;

	}

	public static boolean appendThrowableLog(Throwable t, File logFile) {
		return appendLog(stackTraceToString(t), logFile);
	}

	public static boolean writeThrowableLog(Throwable t,
			File logFile, boolean append) {
		return writeLog(stackTraceToString(t), logFile, append);
	}

	public static void writeLogAsync(final File logFile, final String msg,
			final boolean append) {
		// Returns at once; the boolean result of writeLog is dropped.
		BackgroundTask.executeOnPool(new Runnable() {

			@Override
			public void run() {
				writeLog(msg, logFile, append);
			}
		});
	}

	public static void writeThrowableAsync(final File logFile, final Throwable t,
			final boolean append) {
		// The stack trace is turned into text on the calling thread before the write is queued.
		writeLogAsync(logFile, stackTraceToString(t), append);
	}

	public static boolean saveCrashLog(Throwable t) {
		// Both crash methods append to crash.log; when it passes the size cap, it restarts with a
		// new header.
		File file = getLogFile("crash.log", false);
		return appendThrowableLog(t, file);
	}
	public static boolean writeCrashLog(String msg) {
		File file = getLogFile("crash.log", false);
		return writeLog(msg, file, true);
	}
}
