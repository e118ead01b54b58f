/*
 * Streams JSON arrays into two temporary files, one for results and one for details, inside a scan
 * folder under the app cache directory. init must run once with a Context to set that directory
 * and delete files left in the folder; each instance then creates its own file pair on its first
 * appendJson. Each append writes an opening bracket or a separating comma, and closeWriter writes
 * the closing bracket, so each file becomes one JSON array of the appended arrays. appendJson and
 * closeWriter are synchronized on the instance.
 */
package com.lantavia.scanner.server;

import android.content.Context;

import com.bd.android.shared.BDUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.json.JSONArray;

class ScanCacheFiles {

    static final int TYPE_RESULTS = 1;
    static final int TYPE_DETAILS = 2;

    private static final String TAG;
    private static final String TEMP_PREFIX = "scan";
    private static File cacheDir;
    private static File cacheFolder;
    /**
     * True until the first append of each type; it decides between an opening bracket and a comma.
     */
    private boolean resultsFirst = true;
    private boolean detailsFirst = true;
    private File resultsFile = null;
    private File detailsFile = null;
    private BufferedWriter resultsWriter = null;
    private BufferedWriter detailsWriter = null;

    static {
        TAG = "b";
    }

    private boolean createFiles() {
        try {
            ensureFolder();
            // Removes any file pair this instance held before; the new files get fresh names from
            // createTempFile with the scan prefix, and their writers open in append mode.
            deleteFiles();
            resultsFile = File.createTempFile(TEMP_PREFIX, null, cacheFolder);
            detailsFile = File.createTempFile(TEMP_PREFIX, null, cacheFolder);

            resultsWriter = new BufferedWriter(new FileWriter(resultsFile, true));
            detailsWriter = new BufferedWriter(new FileWriter(detailsFile, true));

            resultsFirst = true;
            detailsFirst = true;

        } catch (IOException err) {
            return false;
        }
        return true;
    }

    /**
     * Deletes every file in the scan folder; it relies on ensureFolder having set cacheFolder,
     * which init does first.
     */
    private synchronized static void deleteStaleFiles() {
        if (cacheDir == null) {
            return;
        }

        File[] staleFiles = cacheFolder.listFiles();
        if (staleFiles == null) {
            return;
        }
        for (File file : staleFiles) {
            if (file == null) {
                continue;
            }
            file.delete();
        }
    }

    private static void ensureFolder() {
        String cacheDirName;
        try {
            // The canonical path is preferred, with the absolute path used if resolving it fails;
            // mkdirs does nothing when the folder already exists.
            cacheDirName = cacheDir.getCanonicalPath();
        } catch (IOException e) {
            cacheDirName = cacheDir.getAbsolutePath();
        }
        cacheFolder = new File(cacheDirName + "//" + TEMP_PREFIX);
        cacheFolder.mkdirs();
    }

    static synchronized void init(Context ctx) {
        // Only the first Context's cache directory is kept, and later calls repeat the folder
        // check and the deletion.
        if (cacheDir == null) {
            cacheDir = ctx.getCacheDir();
        }

        ensureFolder();
        deleteStaleFiles();
    }

    private void clearHandles() {
        resultsWriter = null;
        detailsWriter = null;
        resultsFile = null;
        detailsFile = null;
    }

    synchronized boolean closeWriter(int type) {

        // There is nothing to close before the first append has created the files.
        if (resultsWriter == null || detailsWriter == null) {
            return false;
        }
        /*
         * The files may have been removed from storage meanwhile; drop the handles so that they get created again.
         */
        if (resultsFile.exists() == false || detailsFile.exists() == false) {
            clearHandles();
            return false;
        }

        try {
            switch (type) {
                case TYPE_RESULTS:
                    resultsWriter.write("]");
                    resultsWriter.close();
                    break;
                case TYPE_DETAILS:
                    // Details closes as [] when nothing was appended and as ] otherwise, so
                    // appending [1] and then [2] gives [[1],[2]].
                    detailsWriter.write(detailsFirst ? "[]" : "]");
                    detailsWriter.close();
                    break;
                default:
                    BDUtils.logError(TAG, "Oops... this option doesn't exist. Check the code.");
            }
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    void deleteFiles() {
        if (resultsFile != null) {
            BDUtils.logDebug("CacheDir", "LOG_GEO: AM STERS: " + resultsFile.getName());
            resultsFile.delete();
        }

        if (detailsFile != null) {
            BDUtils.logDebug("CacheDir", "LOG_GEO: AM STERS: " + detailsFile.getName());
            detailsFile.delete();
        }
        // Handles are cleared even when the files were already gone, so the next append creates a
        // new pair.
        clearHandles();
    }

    public File getResultsFile() {
        return resultsFile;
    }

    public File getDetailsFile() {
        return detailsFile;
    }

    synchronized boolean appendJson(int type, JSONArray obj) {

        // Returns false when the files cannot be created, have vanished or a write fails; after
        // vanishing, the handles are cleared so the next call starts over.
        if (resultsWriter == null || detailsWriter == null) {
            if (!createFiles()) {
                return false;
            }
        }
        /*
         * The files may have been removed from storage meanwhile; drop the handles so that they get created again.
         */
        if (resultsFile.exists() == false || detailsFile.exists() == false) {
            clearHandles();

            return false;
        }
        // The array is serialized once, before the prefix is chosen.
        String data = obj.toString();
        try {
            switch (type) {
                case TYPE_RESULTS:
                    if (resultsFirst == false) {
                        resultsWriter.write("," + data);
                    } else {
                        resultsWriter.write("[" + data);
                        resultsFirst = false;
                    }
                    break;
                case TYPE_DETAILS:
                    if (detailsFirst == false) {
                        detailsWriter.write("," + data);
                    } else {
                        detailsWriter.write("[" + data);
                        detailsFirst = false;
                    }
                    break;
                default:
                    BDUtils.logDebug(TAG, "unknown request type, check the code.");
            }
        } catch (IOException err) {
            return false;
        }
        return true;
    }
}
