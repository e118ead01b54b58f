/*
 * log() adds strings to an unbounded queue. One background thread takes them off and appends each
 * one, plus a newline, to events.0.txt under scanlog in the app's files directory. After each
 * write, the byte count kept by CountingOutputStream decides whether to rotate: the older files
 * shift up one index and a fresh events.0 is opened. init() must run before log(), and the STOP
 * marker ends the loop and closes the file.
 */
package com.lantavia.scanner;

import android.content.Context;
import android.os.StatFs;
import android.util.Log;

import androidx.annotation.NonNull;

import com.bd.android.shared.BDUtils;

import org.joda.time.DateTimeUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Behaviour/Functionalities:
 *
 * Outputs logs to a circular queue of files. Rotates upon reaching a file limit
 * or when the current file exceeds a set size.
 *
 * Deletes files older than one month before appending logs.
 */
public class ScanLogger {
    /**
     * A line equal to this string is written like any other, and then the writer loop ends.
     */
    public static final String STOP_MARKER = "STOP";
    private static final String TAG = "ScanLog";
    private static final boolean DEBUG = BDUtils.debuggable;

    /**
     * Limits are 1 MiB per file, 256 MiB of free space needed to write, 10 files (events.0 to
     * events.9) and an age of 30 days.
     */
    private static final long MAX_FILE_SIZE = 1024 * 1024;
    private static final long MIN_FREE_SPACE = 256 * 1024 * 1024;
    private static final int MAX_LOG_FILES = 10;
    /**
     * This is 2,592,000,000 ms, more than Integer.MAX_VALUE, so the 1000L factor makes the last
     * multiplication long.
     */
    private static final long MAX_FILE_AGE_MS = 30 * 24 * 60 * 60 * 1000L;
    private static final String LOG_DIR_NAME = "scanlog";
    private static ScanLogger sInstance = null;

    private final long maxFileAge = MAX_FILE_AGE_MS;
    private final long minFreeSpace = MIN_FREE_SPACE;
    private final int maxFiles = MAX_LOG_FILES;
    private final long maxFileSize = MAX_FILE_SIZE;
    private Thread writerThread;
    private File logDir;
    private File [] logFiles;
    private CountingOutputStream output; // output to the current file

    private BlockingQueue<String> queue; // use LinkedBlockingQueue

    /**
     * The writer thread starts at once, and the directory and files are set up later on that
     * thread.
     */
    private ScanLogger(final Context ctx)  {
        BDUtils.logDebug(TAG, "constructor");
        queue = new LinkedBlockingQueue<>(); // unbounded queue
        logDir = new File(ctx.getFilesDir().getPath()+ File.separator + LOG_DIR_NAME);
        if(DEBUG)
            BDUtils.logDebug(TAG, "logs will be created in " + logDir.getPath());

        BDUtils.logDebug(TAG, "start the writer thread");
        startWriterThread();
    }

    private void writerLoop() {
        BDUtils.logDebug(TAG, "initializing files and stuff");
        prepareLogDir();

        // if the one we're now using is smaller than the maximum allowed size and is
        // not null, continue appending to it
        BDUtils.logDebug(TAG, "append to older or init a new file?");
        // events.0 is rotated at startup only if it is already over 1 MiB. Otherwise it is
        // reopened in append mode, and its length seeds the byte count.
        if(logFiles[0] != null && logFiles[0].exists() && logFiles[0].length() > maxFileSize) {
            BDUtils.logDebug(TAG, "need a new file since the current one exceeds the maximum file length");
            rotate();
        } else {
            BDUtils.logDebug(TAG, "no need to rotate logs, first file in list will do");
            openOutput();
        }

        BDUtils.logDebug(TAG, "logging loop begins");
        String line = null;
        do {
            try {
                // take() blocks, so the thread sleeps while the queue is empty.
                line = queue.take();
                BDUtils.logDebug(TAG, "consuming: " + line);
                // Free space is checked for every line. Below 256 MiB the line is thrown away, not
                // kept for later, and a failing StatFs gives 0, which drops the line too.
                long space = getAvailableSpace(logDir);
                if (space < minFreeSpace) {
                    BDUtils.logDebug(TAG,
                            "not enough space available ("+(space / 1024 / 1024) +
                            "MB). ignoring the logs");
                    continue;
                }

                if(output != null) {
                    output.write(line.getBytes("UTF-8"));
                    output.write("\n".getBytes());
                    // Each line is flushed at once, so it reaches the file even if no further line
                    // follows.
                    flushOutput();

                    // The size check comes after the write, so a file can pass 1 MiB by up to one
                    // line. For example, 1,048,570 bytes plus a 20-byte line makes 1,048,590,
                    // which triggers rotate().
                    if (output.getBytesWritten() > maxFileSize) {
                        BDUtils.logDebug(TAG, "over the top, search for a new one");
                        rotate();
                    }
                } else {
                    // output stays null when the first openOutput failed, and lines are then taken
                    // and dropped.
                    BDUtils.logDebug(TAG, "not writing");
                }
            } catch (InterruptedException | IOException e) {
                // An error costs only the current line, and the loop goes on. If take() is
                // interrupted before any line has arrived, line is still null and the loop ends.
                BDUtils.logError(TAG, "interrupted");
                e.printStackTrace();
            }
        } while (line != null && !line.equals(STOP_MARKER));
        closeOutput();
    }

    private static long getAvailableSpace(File path) {
        long size = 0;

        try {
            StatFs fs = new StatFs(path.getPath());
            // Free bytes are block size times available blocks; any exception leaves 0.
            size = fs.getBlockSizeLong() * fs.getAvailableBlocksLong();
        } catch (Exception ignored) {}
        return size;
    }

    private void openOutput() {
        // Always opens events.0, the newest file; rotateFiles has already moved the others up.
        File nextFile = logFiles[0];

        if(DEBUG)
            BDUtils.logDebug(TAG, "initializing output stream to " + nextFile.getPath());
        try {
            // the stream stays open for the writer loop and is closed in closeOutput()
            OutputStream tmp = new BufferedOutputStream(new FileOutputStream(nextFile, true));
            // The count starts at the file's length so that the 1 MiB limit also covers bytes from
            // earlier runs.
            long init = 0L;
            if (nextFile.exists()) {
                init = logFiles[0].length();
            }
            BDUtils.logDebug(TAG, "file length is " + init);
            // Makes the file readable by its owner only.
            if (nextFile.setReadable(true, true)) {
                BDUtils.logDebug(TAG, "made current file readable on open");
            }
            output = new CountingOutputStream(tmp, init);
        } catch (FileNotFoundException e) {
            // output is not reassigned when opening fails.
            BDUtils.logDebug(TAG, "can't init output, no file found");
        } catch (Exception e) {
            BDUtils.logError(TAG, "Exception: " + Log.getStackTraceString(e));
        }
    }

    /**
     * A null context is ignored. Each call builds a new instance from the application context,
     * with its own queue and writer thread.
     */
    public static void init(Context ctx) {
        if (ctx == null) return;
        sInstance = new ScanLogger(ctx.getApplicationContext());
    }

    private static ScanLogger getInstance() {
        // logger should not be null
        if (sInstance == null) {
            // Calling log() before init() ends up here.
            throw new RuntimeException("This class needs a context. Did you call init() in Application.onCreate()?");
        }
        return sInstance;
    }

    /**
     * Returns false, without building logFiles, when scanlog exists as a non-directory or cannot
     * be created.
     */
    private boolean prepareLogDir() {

        /* is the path a directory? */
        if (logDir.exists() && !logDir.isDirectory()) {
            BDUtils.logDebug(TAG, "logging dir is not a dir");
            return false;
        }

        /* make sure the path exists */
        if (!logDir.exists() && !logDir.mkdirs()) {
            BDUtils.logDebug(TAG, "couldn't create logging directory");
            return false;
        }

        if (logDir.setReadable(true, true)) {
            BDUtils.logDebug(TAG, "made logging dir readable");
        }

        // On a directory, the execute bit lets the owner list and enter it.
        if (logDir.setExecutable(true, true)) {
            BDUtils.logDebug(TAG, "made logging dir listable");
        }

        // The file names are fixed, events.0.txt to events.9.txt: index 0 is the current file and
        // higher indexes are older.
        String path = logDir.getPath() + File.separator + "events";
        logFiles = new File[maxFiles];
        long crtTime = DateTimeUtils.currentTimeMillis();
        for (int i = 0; i < maxFiles; ++i) {
            logFiles[i] = new File(path + "." + i + ".txt");
            File f = logFiles[i];
            if (f.exists()) {
                if(f.setReadable(true, true)) {
                    BDUtils.logDebug(TAG, "made current file readable on init");
                }
                if (DEBUG) {
                    BDUtils.logDebug(TAG, "checking " + f.getPath() + " for logging");
                }
                // Age counts from the last modification. A file last written 31 days ago exceeds
                // 2,592,000,000 ms and is deleted.
                long lifespan = crtTime - f.lastModified();
                if (lifespan > maxFileAge) {
                    /* delete files that are too old */
                    boolean del = f.delete();
                    if(DEBUG) {
                        BDUtils.logDebug(TAG, "deleting " + f.getPath() + ". " +
                                "Last modified " + lifespan +
                                "ms ago (too old): " + (del ? "success" : "failure"));
                    }
                }
            }
            else if(DEBUG) {
                BDUtils.logDebug(TAG, "new file for logging: " +
                        f.getPath() + " added for possible future use");
            }
        }
        return true;
    }

    private void closeOutput() {
        if(output != null) {
            try {
                BDUtils.logDebug(TAG, "closing");
                output.close();
                BDUtils.logDebug(TAG, "closed");
            } catch(IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void rotate() {
        BDUtils.logDebug(TAG, "finding next output");
        // The stream is closed before renaming, so events.0 is complete when it becomes events.1.
        // A fresh events.0 is then opened.
        closeOutput();
        rotateFiles();
        openOutput();
    }

    private boolean rotateFiles() {
        BDUtils.logDebug(TAG, "rotating files");
        boolean success = true;
        // Works down from the oldest slot. For i = 9 the old events.9 is deleted and events.8
        // moves into its place, and the last step moves events.0 to events.1, freeing index 0.
        for (int i = maxFiles - 1; i > 0; --i) {
            /* delete the older one */
            if(logFiles[i].exists()) {
                if(DEBUG) {
                    BDUtils.logDebug(TAG, "deleting " + logFiles[i].getPath() +
                            " because it just got rotated out of existence");
                }
                success &= logFiles[i].delete();
            }

            // A source younger than 30 days moves up; an older one is deleted. A missing source
            // has lastModified 0, so it counts as old, and its failed delete turns the result
            // false.
            long timeSinceLastModified = DateTimeUtils.currentTimeMillis() - logFiles[i -1].lastModified();
            if(timeSinceLastModified < maxFileAge) {
                success &= logFiles[i - 1].renameTo(logFiles[i]);
                if (DEBUG) {
                    BDUtils.logDebug(TAG, "file renamed to " + logFiles[i].getPath() +
                            ". Last modified " + timeSinceLastModified + "ms ago");
                }
            }
            else {
                if (DEBUG) {
                    BDUtils.logDebug(TAG, "deleting " + logFiles[i - 1].getPath() +
                            ". Last modified " + timeSinceLastModified + "ms ago (too old)");
                }
                success &= logFiles[i - 1].delete();
            }
        }
        return success;
    }

    private void startWriterThread() {
        BDUtils.logDebug(TAG, "tryCreateConsumerThread");
        // A new thread starts only if there is none yet or the previous one has ended.
        if(writerThread == null || !writerThread.isAlive()) {
            BDUtils.logDebug(TAG, "actually creating the runnable");
            writerThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    writerLoop();
                }
            }, "scanLogWriter");
            writerThread.start();
        }
    }

    /**
     * Throws RuntimeException when init() has not run. Otherwise it returns without waiting for
     * the write.
     */
    public static void log(String content) {
        getInstance().enqueue(content);
    }

    private void enqueue(String msg) {
        // The queue is unbounded, so offer does not block the caller.
        queue.offer(msg);
    }

    private void flushOutput() {
        if(output != null) {
            try {
                // Skips the flush on a stream that closeOutput has already closed.
                if (!output.isClosed()) {
                    output.flush();
                }
            } catch(IOException e) {
                BDUtils.logError(TAG, "IOException : " + Log.getStackTraceString(e));
            }
        }
    }

    /**
     * Passes writes to a wrapped stream and counts the bytes, starting from a given offset so that
     * an appended file's existing length is included.
     */
    static class CountingOutputStream extends OutputStream {
            long bytesWritten = 0L;
            OutputStream delegate = null;
            private boolean closed = false;

            public CountingOutputStream(OutputStream delegate, long startingCount) {
                this.delegate = delegate;
                this.bytesWritten = startingCount;
            }

            public long getBytesWritten() {
                return bytesWritten;
            }

            public CountingOutputStream(OutputStream delegate) {
                this(delegate, 0L);
            }

            @Override
            public void close() throws IOException {
                delegate.close();
                // closed is set only if the delegate closes without throwing.
                closed = true;
            }

            @Override
            public void flush() throws IOException {
                delegate.flush();
            }

            boolean isClosed() {
                return closed;
            }

            @Override
            public void write(int b) throws IOException {
                delegate.write(b);
                bytesWritten++;
            }

            @Override
            public void write(@NonNull byte[] b, int off, int count) throws IOException {
                // write(byte[]) from the writer loop ends up here, so a whole line goes to the
                // delegate in one call and its length is added once.
                delegate.write(b, off, count);
                bytesWritten += count;
            }
    }
}
