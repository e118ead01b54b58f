/*
 * Walks external storage on its own thread looking for encrypted files whose header stores the
 * current password but which the database does not yet know, and registers them. run loads the
 * existing records, picks a root with findStorageRoot, recurses through scanDirectory, then calls
 * updateDatabase. Main files are inserted as soon as they are found, while thumbnail files are
 * collected in newFiles and attached to their rows only once the scan ends. Progress is reported
 * by posting messages to handler, which forwards them to ImportCallback on the thread that created
 * the importer.
 */
package com.jalnerel.mobilecare.slidemenu.privacy.helper;

import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Handler;

import com.jalnerel.mobilecare.framework.util.DeviceUtils;
import com.jalnerel.mobilecare.framework.util.LogUtils;
import com.jalnerel.mobilecare.framework.util.MediaHelper;
import com.jalnerel.mobilecare.slidemenu.privacylocker.dao.PrivacyFileDao;
import com.jalnerel.mobilecare.slidemenu.pl.model.PasswordInfo;
import com.jalnerel.mobilecare.slidemenu.pl.model.PrivacyProtectionInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PrivacyFileImporter extends Thread {

    public interface ImportCallback {
        void onStart();

        void onFinish();

        void onProgress();
    }

    /**
     * Message codes for handler; any code other than start or progress, including MSG_FINISH, is
     * treated as finish.
     */
    private int MSG_START = 1;
    private int MSG_PROGRESS = 2;
    private int MSG_FINISH = 0;

    private PrivacyFileDao dao = PrivacyFileDao.getInstance();
    /**
     * Once set, every later call to scanDirectory returns at once, but the files of the listing
     * already being iterated are still read.
     */
    public boolean cancelled = false;

    private ImportCallback listener;

    private PasswordInfo passwordInfo;
    private ArrayList<PrivacyProtectionInfo> existingFiles;
    private String scanRoot;

    /**
     * The no-argument Handler binds to the Looper of the thread constructing the importer, so the
     * importer has to be built on a thread with a Looper, typically the UI thread, for callbacks
     * to arrive there.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            if (msg.what == MSG_START) {
                listener.onStart();
            } else if (msg.what == MSG_PROGRESS) {
                listener.onProgress();
            } else {
                listener.onFinish();
            }
        }
    };

    /**
     * Thumbnail records found during the scan, holding only the thumbnail path in mDef3 and the
     * original path in mOldFile; consumed by updateDatabase.
     */
    private ArrayList<PrivacyProtectionInfo> newFiles;

    public PrivacyFileImporter(PasswordInfo passwordInfo, ImportCallback listener) {
        this.passwordInfo = passwordInfo;
        this.listener = listener;
    }

    /**
     * Re-queries the records so that rows inserted during the scan are included, then matches each
     * record to the collected thumbnails by original path. Every match updates table_a directly in
     * the password's database file, keyed by the encrypted original path in column a, storing the
     * encrypted thumbnail path in df3 and setting df4 to 1. A record with several matching
     * thumbnails is updated once per match, and the last one wins.
     */
    private void updateDatabase() throws Exception {
        existingFiles = dao.queryPrivacyInfoByPassword(passwordInfo);
        SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(passwordInfo.dbFile).getAbsolutePath(), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        for (int i = 0; i < existingFiles.size(); i++) {
            String oldFile = existingFiles.get(i).mOldFile;
            for (int j = 0; j < newFiles.size(); j++) {
                if (oldFile.equals(newFiles.get(j).mOldFile)) {//old file name same
                    //store the thumbnail file in df3 and set df4
                    String newThumbnailFile = PrivacyFileCrypter.encryptToBase64String(newFiles.get(j).mDef3);
                    db.execSQL("update table_a set df3=?,df4=1 where a=?", new String[]{newThumbnailFile, PrivacyFileCrypter.encryptToBase64String(oldFile)});
                }
            }
        }
        if (db != null) {
            db.close();
        }
    }

    private void scanDirectory(File dir) {
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null || cancelled) {
            return;
        }
        //private data file name without dot
        for (File file : files) {
            // Encrypted data files are recognised by a name with no dot; unreadable or unwritable
            // entries, files and directories alike, are skipped.
            if (file.isFile() && file.canRead() && file.canWrite() && !file.getName().contains(".")) {
                HashMap<String, String> fileInfoMap = PrivacyFileCrypter.readPrivacyHeader(file);
                if (fileInfoMap == null) continue;
                String password = fileInfoMap.get("password");
                if (passwordInfo.mPassword.equals(password)) {
                    // found stays true only when no existing record has the same decrypted
                    // original path, so files already in the database are not imported again.
                    boolean found = true;
                    //新文件检测
                    for (int i = 0; i < existingFiles.size(); i++) {
                        if (existingFiles.get(i).mOldFile.equals(PrivacyFileCrypter.decryptBase64String(fileInfoMap.get("path")))) {
                            found = false;
                        }
                    }
                    if (found) {
                        PrivacyProtectionInfo info = new PrivacyProtectionInfo();
                        // Headers without isThum are ignored. The value "0" marks a main file,
                        // inserted right away; any other value marks a thumbnail, deferred to
                        // updateDatabase because its main record may not have been inserted yet.
                        if (fileInfoMap.get("isThum") != null)
                            if (fileInfoMap.get("isThum").equals("0")) {
                                info.mOldFile = PrivacyFileCrypter.decryptBase64String(fileInfoMap.get("path"));
                                info.mDecodeFile = file.getPath();
                                info.mFiletype = Integer.parseInt(fileInfoMap.get("type"));
                                info.mUser = (fileInfoMap.get("password"));
                                info.mDef1 = PrivacyFileCrypter.decryptBase64String(fileInfoMap.get("date"));
                                long result = dao.insertPrivacyInfo(info);
                                if (result < 0) {
                                    // A failed insert is only logged, and no progress message is
                                    // sent for that file.
                                    LogUtils.appendLog("Failed to add to the database\npath = " + info.mDecodeFile, LogUtils.getLogFile("privacy_locker.log", false));
                                } else {
                                    handler.sendEmptyMessage(MSG_PROGRESS);
                                }
                            } else {
                                info.mDef3 = file.getPath();
                                info.mOldFile = PrivacyFileCrypter.decryptBase64String(fileInfoMap.get("path"));
                                newFiles.add(info);
                            }
                    }
                }
            } else if (file.isDirectory() && file.canRead() && file.canWrite()) {
                scanDirectory(file);
            }
        }
    }

    /**
     * Chooses where the scan starts. It returns null when the storage list is null; new
     * File(scanRoot) in run then throws a NullPointerException, which run catches, so both the
     * scan and the database update are skipped.
     */
    private String findStorageRoot() {
        String root = Environment.getExternalStorageDirectory().getPath();

        List<String> unEnableStorage = new ArrayList<String>();
        // Find all storage volumes
        List<String> list = DeviceUtils.getStoragePaths();
        if (list == null) {
            return null;
        }

        if (!list.isEmpty()) {
            for (String path : list) {
                File sotrage = new File(path);
                if (!MediaHelper.canWriteDir(sotrage)) {
                    unEnableStorage.add(path);
                }
            }
        }

        // With exactly two volumes and at least one unwritable, the first unwritable path is
        // dropped and the remaining one becomes the root. For example, [internal, card] with the
        // card unwritable gives internal; if both are unwritable, the second path is returned.
        if (list.size() == 2 && !unEnableStorage.isEmpty() && list.contains(unEnableStorage.get(0))) {
            list.remove(unEnableStorage.get(0));
            root = list.get(0);
            return root;
        }

        // Scan all mount points
        File dir = new File("/mnt");
        // Otherwise, if /mnt has a readable, writable, non-hidden subdirectory whose path lacks
        // "legacy", the whole /mnt directory (not that child) becomes the root; failing that, the
        // primary external storage path is kept.
        if (dir.exists() && dir.isDirectory() && dir.listFiles() != null) {

            for (File child : dir.listFiles()) {
                if (child.exists() && child.canRead() && child.canWrite() && child.isDirectory() && !child.getName().startsWith(".") && !child.getPath().contains("legacy")) {
                    root = dir.getPath();
                    break;
                }

            }

        }

        return root;
    }

    @Override
    public void run() {
        // Posted before any work, so the caller can show progress even if the scan fails at once.
        handler.sendEmptyMessage(MSG_START);
        try {
            // existingFiles must be loaded and newFiles created before scanning, since
            // scanDirectory reads the first and appends to the second.
            this.existingFiles = dao.queryPrivacyInfoByPassword(passwordInfo);
            this.newFiles = new ArrayList<PrivacyProtectionInfo>();
            scanRoot = findStorageRoot();
            scanDirectory(new File(scanRoot));
            updateDatabase();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // A failed scan also ends, so the caller's progress dialog does not spin forever.
            handler.sendEmptyMessage(MSG_FINISH);
        }
    }
}
