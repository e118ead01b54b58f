/*
 * Writes timestamped scan log files into a scanLog folder under the app's log directory.
 * open(prefix) starts a session: it prunes old logs, creates prefix_<time>.log, opens it for
 * appending and writes a header timestamp. writeLine then appends lines until close ends the
 * session. Writes lock on the current log File object. findLatestLog and parseLogPrefix read the
 * prefix back from existing file names.
 */
package com.jalnerel.mobilecare.clean.scan.helper;

import com.jalnerel.mobilecare.framework.util.DateHelper;
import com.jalnerel.mobilecare.framework.util.IoUtils;
import com.jalnerel.mobilecare.framework.util.LogUtils;

import java.io.File;
import java.io.FileOutputStream;

public class ScanLogger {
    public static final String DELETED_TAG = "Deleted";
    public static final String JUNK_FILES_TAG = "Junkfiles";
    public static final String CACHE_TAG = "Cache";
    public static final String JUNK_APK_TAG = "Junk APK";
    public static final String THUMBNAILS_TAG = "Thumbnails";
    public static final String PRIVACY_RECORD_TAG = "Privacy Record";
    public static final String TASK_TAG = "Task";
    public static final String RESIDUAL_FILES_TAG = "ResidualFiles";
    private File logDir;
    private final int maxLogFiles = 30;
    private File logFile;
    private FileOutputStream logStream = null;

    public ScanLogger() {
        this.logDir = new File(LogUtils.getLogDirectory(), "scanLog");
        if (!this.logDir.exists() || !this.logDir.isDirectory()) {
            this.logDir.mkdirs();
        }
    }

    /**
     * Deletes only the single oldest file by modification time once 30 or more exist. With 30
     * files, the oldest goes and the new log makes 30 again.
     */
    private void pruneOldLogs() {
        String[] files = this.logDir.list();
        if (files != null && files.length >= 30) {
            File oldest = null;
            for (String file : files) {
                File f = new File(this.logDir, file);
                if (oldest == null) {
                    oldest = f;
                } else if (oldest.lastModified() > f.lastModified()) {
                    oldest = f;
                }
            }
            oldest.delete();
        }
    }

    /**
     * Does nothing when open was never called; clearing logStream lets open start a new session
     * afterwards.
     */
    public void close() {
        if (this.logFile == null) {
            return;
        }
        synchronized (this.logFile) {
            IoUtils.closeQuietly(this.logStream);
            this.logStream = null;
        }
    }

    /**
     * Returns the most recently modified file whose name starts with the prefix's decimal digits,
     * or null when the folder is empty, cannot be listed or nothing matches.
     */
    public File findLatestLog(int prefix) {
        File latest = null;
        String[] logNames = listLogNames();
        if (logNames == null || logNames.length == 0) {
            return null;
        }
        File dir = getLogDir();
        for (String nameString : logNames) {
            if (nameString.startsWith(String.valueOf(prefix))) {
                File logFile = new File(dir, nameString);
                if (latest == null) {
                    latest = logFile;
                } else if (latest.lastModified() < logFile.lastModified()) {
                    latest = logFile;
                }
            }
        }
        return latest;
    }

    public File getLogDir() {
        return this.logDir;
    }

    public String[] listLogNames() {
        return this.logDir.list();
    }

    /**
     * Returns the number before the first underscore, so a name like 3_x.log gives 3. Returns -1
     * when there is no underscore, and Integer.parseInt throws NumberFormatException if that part
     * is not an integer.
     */
    public int parseLogPrefix(String name) {
        if (name == null || name.indexOf("_") == -1) {
            return -1;
        }
        return Integer.parseInt(name.split("_")[0]);
    }

    /**
     * Returns false when a session is already open, so close must come first. If the stream cannot
     * be created, the error is logged and false is returned, with no header written.
     */
    public boolean open(int prefix) {
        if (this.logStream != null) {
            return false;
        }
        pruneOldLogs();
        long time = System.currentTimeMillis();
        this.logFile = new File(this.logDir, prefix + "_" + DateHelper.formatMillis(System.currentTimeMillis(), "yyyy_MM_dd-HH_mm_ss") + ".log");
        synchronized (this.logFile) {
            if (this.logStream != null) {
                return false;
            }
            try {
                this.logStream = new FileOutputStream(this.logFile, true);
            } catch (Exception e) {
                LogUtils.logInfo("create log file error");
                e.printStackTrace();
            }
        }
        if (this.logStream != null) {
            writeLine(DateHelper.formatMillis(time, "yyyy-MM-dd HH:mm:ss") + "\n");
            return true;
        }
        return false;
    }

    /**
     * Appends msg with a CRLF line ending and flushes at once. Does nothing when no session is
     * open, and write errors are printed rather than thrown.
     */
    public void writeLine(String msg) {
        if (this.logStream != null) {
            synchronized (this.logFile) {
                try {
                    this.logStream.write((msg + "\r\n").getBytes());
                    this.logStream.flush();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
