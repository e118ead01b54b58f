/*
 * Restores or deletes items held in the privacy store on a background thread, and reports progress
 * and per-item results to a listener on the thread that built the task. run() walks the info list
 * in order. Each item either goes through restoreFile, which picks a destination with
 * resolveRestoreFile and buildDestFile and then decrypts with decryptFile, or through
 * deletePrivacyFile. Worker-side steps post messages to the handler, which updates the progress
 * dialog and forwards results. Batch mode hides the dialog, adds older-version records from the
 * DAO and collects the restored files for a final callback.
 */
package com.jalnerel.mobilecare.slidemenu.privacy.helper;

import android.app.Activity;
import android.media.MediaScannerConnection;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.framework.customview.MessageDialog;
import com.jalnerel.mobilecare.framework.helper.LanguageResourceLoader;
import com.jalnerel.mobilecare.framework.util.FileUtils;
import com.jalnerel.mobilecare.framework.util.StringUtils;
import com.jalnerel.mobilecare.jni.CryptoApi;
import com.jalnerel.mobilecare.slidemenu.privacylocker.dao.PrivacyFileDao;
import com.jalnerel.mobilecare.slidemenu.pl.model.PasswordInfo;
import com.jalnerel.mobilecare.slidemenu.pl.model.PrivacyProtectionInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PrivacyRestoreTask extends Thread {
    private final int MSG_START = 0;
    private final int MSG_FINISH = 1;
    private final int MSG_FILE_START = 2;
    private final int MSG_SUCCESS = 3;
    private final int MSG_FAILURE = 4;
    private final int MSG_PROGRESS = 5;


    private MessageDialog progressDialog;
    private TextView statusText;
    private TextView percentText;

    /**
     * Holds a copy of the caller's list, so later changes to that list do not affect the run;
     * batch mode appends more records to it inside run().
     */
    private final ArrayList<PrivacyProtectionInfo> infos = new ArrayList();
    /**
     * When true each item is decrypted back to disk; when false each item's record and encrypted
     * data are only deleted.
     */
    private boolean decodeMode;
    private boolean batchMode;
    private Activity activity;
    private RestoreListener listener;
    private boolean stopped = false;
    public boolean running = false;
    /**
     * Checked once per item in run(), so cancelling lets the current file finish and stops before
     * the next one.
     */
    private boolean cancelled = false;

    private PrivacyFileCrypter cryptor = new PrivacyFileCrypter();
    /**
     * Set by restoreFile from the file header in non-batch mode, and read by decryptFile for that
     * same file, so the two calls must stay in that order.
     */
    private String headerInfo;

    /**
     * Filled only in batch mode, in parallel with fileTypes (same index, same item), and handed to
     * the listener when the run finishes.
     */
    private ArrayList<File> restoredFiles = new ArrayList<>();
    private ArrayList<Integer> fileTypes = new ArrayList<>();

    public PrivacyRestoreTask(Activity activity, RestoreListener listener, List<PrivacyProtectionInfo> filesInfo, boolean decodeMode, boolean batchMode) {
        this.activity = activity;
        this.listener = listener;
        if (filesInfo != null) {
            this.infos.addAll(filesInfo);
        }
        this.decodeMode = decodeMode;
        this.batchMode = batchMode;
    }

    /**
     * Built with the no-argument Handler constructor, so it binds to the Looper of the thread that
     * creates the task; every UI update and listener call below runs there, not on the worker
     * thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Messages still queued after the activity starts finishing are dropped, so no dialog
            // or listener is touched then.
            if (activity.isFinishing()) {
                return;
            }
            switch (msg.what) {
                case MSG_START:
                    showDialog();
                    break;
                case MSG_FINISH:
                    onRestoreFinished((String) msg.obj);
                    break;
                case MSG_FILE_START:
                    // For example, arg1=3, arg2=10 and a file named a.jpg show "[3/10]a.jpg", and
                    // the percentage resets for the new file.
                    statusText.setText("[" + msg.arg1+"/"+msg.arg2+"]" + msg.obj);
                    percentText.setText("0%");
                    break;
                case MSG_SUCCESS:
                    notifyItemResult((PrivacyProtectionInfo) msg.obj, true);
                    break;
                case MSG_FAILURE:
                    notifyItemResult((PrivacyProtectionInfo) msg.obj, false);
                    break;
                case MSG_PROGRESS:
                    int max = msg.arg2;
                    // Guards against dividing by zero when a total of 0 is sent.
                    if (max <= 0) {
                        return;
                    }
                    // Integer percentage: progress 37 of total 100 gives 37%, and sendProgress(1,
                    // 1) gives 100%.
                    int progress = msg.arg1 * 100 / max;

                    percentText.setText(progress + "%");
                    break;
            }
        }
    };

    /**
     * Builds a destination File under parentPath from a cleaned name, and falls back to a
     * timestamped name when cleaning leaves nothing or the name is already taken.
     */
    private File buildDestFile(String parentPath, String source) {
        // Removes ASCII and full-width punctuation, e.g. "my photo(1).jpg" becomes "my
        // photo1.jpg"; spaces and dots are kept.
        String filename = source.replaceAll("[`~!@#$%^&*()+=|{}':;',\\[\\]<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？]", "");
        if (StringUtils.isEmpty(filename)) {
            filename = "file_" + System.currentTimeMillis();
        } else {
            if (filename.startsWith(".")) {
                if (!filename.startsWith(".")) {
                    filename = "file_" + System.currentTimeMillis() + filename;
                }
            } else if (Character.isDigit(filename.charAt(0))) {
                filename = "file_" + filename;
            }
        }
        File destFile = new File(parentPath, filename);
        // On a clash the name becomes "file_" plus the current milliseconds, keeping the last
        // extension: an existing "a.txt" yields "file_<millis>.txt".
        if (destFile.exists()) {
            if (filename.indexOf(".") >= 0) {
                String ext = filename.substring(filename.lastIndexOf("."), filename.length());
                filename = "file_" + System.currentTimeMillis() + ext;
            } else {
                filename = "file_" + System.currentTimeMillis();
            }
            destFile = new File(parentPath, filename);
        }
        return destFile;
    }

    private void showDialog() {
        createDialog();
        // The dialog is still created in batch mode, because the handler writes to its text views;
        // it is just never shown.
        if (!batchMode) {
            progressDialog.show();
        }
    }

    /**
     * Decrypts one item to its restore location and returns restored=true only when the output is
     * complete and the database record is gone; every early return leaves restored false.
     */
    private DecodeResult restoreFile(ArrayList<String> outputDirs, PrivacyProtectionInfo f) {
        sendProgress(0, 1);

        DecodeResult result = new DecodeResult();
        if (f == null) {
            return result;
        }
        // A missing database file ends the item without setting f.msg, so the failure callback
        // falls back to the generic decode-failed text.
        File decodeFile = new File(f.dbFile);
        if (!decodeFile.exists()) {
            return result;
        }
		
        decodeFile = new File(f.mDecodeFile);
        if (!decodeFile.exists() || !decodeFile.canRead()) {
            f.msg = LanguageResourceLoader.getString("open_file_failed");
            return result;
        }

        // Also sets f.mOldFileIsChanged, which decides below whether this item reports a new
        // output folder.
        File destFile = resolveRestoreFile(new File(f.mOldFile), f);

        if (batchMode) {
            restoredFiles.add(destFile);
            fileTypes.add(f.mFiletype);
        }

        
		if(destFile == null){
		    return result;
	    }
		
	    // The destination's parent folder must exist or be creatable before the free-space check
	    // and the write.
	    File dFile = destFile.getParentFile();
        if (dFile == null) {
            return result;
        }
        if (!dFile.exists() || !dFile.isDirectory()) {
            if (!dFile.mkdirs()) {
                return result;
            }
        }
		
		if(f.mOldFileIsChanged){
		    result.outputDir = dFile.getAbsolutePath();
		}
        long freeSpace = FileUtils.getAvailableSpace(dFile);
        long fileSize;
        // In batch mode the whole encrypted file length is the expected output size. Otherwise the
        // header's "info" string length is subtracted, e.g. a 10,000-byte file with a
        // 200-character info string expects 9,800 bytes.
        if (batchMode) {
            fileSize = decodeFile.length();
        } else {
            HashMap<String, String> resultMap = PrivacyFileCrypter.readPrivacyHeader(decodeFile);
            if (resultMap == null) {
                return result;
            }
            headerInfo = resultMap.get("info");
            fileSize = decodeFile.length() - headerInfo.length();
        }
        if (fileSize > freeSpace) {
            f.msg = LanguageResourceLoader.getString("innsufficient_disk_space");
            return result;
        }

        boolean isSuc = decryptFile(f.mVersion, f.mFiletype, decodeFile, destFile, fileSize);
        // Success needs all three: the crypter reports success, the output exists, and its length
        // matches the expected size exactly.
        if (isSuc && destFile.exists() && fileSize == destFile.length()) {
            // The record is removed before the encrypted source. If that removal fails, the
            // restored copy is deleted so the item stays encrypted and listed.
            if (!PrivacyFileDao.getInstance().deletePrivacyInfo(f)) {
                destFile.delete();
                return result;
            }
            File destDir = destFile.getParentFile();
            if (!outputDirs.contains(destDir.getPath())) {
                outputDirs.add(destDir.getPath());
            }

            // The encrypted copy and its thumbnail file (mDef3) are removed only after the record
            // is gone.
            decodeFile.delete();
            PrivacyFileDao.logMessage("resore file:" + destFile.getPath());

            if (f.mDef3 != null) {
                File thumbFile = new File(f.mDef3);
                thumbFile.delete();
            }
            MediaScannerConnection.scanFile(activity, new String[]{
                    destFile.toString()
            }, null, null);

            // Sends the final 100%, since the progress callbacks in decryptFile stop below 99.
            sendProgress(1, 1);

            result.restored = true;

            return result;
        }
        // A failure is logged here only when the crypter reported success but the size check
        // failed; in every failure case the partial output is then deleted.
        if (isSuc) {
            StringBuffer msg = new StringBuffer();
            msg.append("decoderFile:" + decodeFile.getPath() + ",destFile:" + destFile.getPath());
            if (!destFile.exists()) {
                msg.append(",destFile not exists");
            } else {
                msg.append(",filesize:" + fileSize + ",destFileSize:" + destFile.length());
            }
            msg.append(",faild");
            PrivacyFileDao.logMessage(msg.toString());
        }
        destFile.delete();

        return result;
    }

    /**
     * Batch mode streams the whole source without a header. Otherwise copyAndCrypt gets the header
     * read earlier, and RC4 is enabled only for FILE_TYPE_ISFILE items.
     */
    private boolean decryptFile(int version, int filetype, File srcFile, File destFile, long fileSize) {
        if (batchMode) {
            return cryptor.copyStreamCrypt(version, srcFile, destFile,
                    fileSize,
                    false, new PrivacyFileCrypter.ProgressListener() {
                        @Override
                        public void onProgress(long pos, long filesize) {
                            // Scales to percent, e.g. pos 512 of 1024 gives 50, and skips values
                            // of 99 and up so only restoreFile sends the final 100%.
                            int progress = (int) (pos * 100 / filesize);
                            if (progress < 99) {
                                sendProgress(progress, 100);
                            }
                        }
                    }, true);
        } else {
            boolean enableRc4 = filetype == PrivacyProtectionInfo.FILE_TYPE_ISFILE;
            return cryptor.copyAndCrypt(version, srcFile, headerInfo, destFile,
                    fileSize,
                    false, new PrivacyFileCrypter.ProgressListener() {
                        @Override
                        public void onProgress(long pos, long filesize) {
                            int progress = (int) (pos * 100 / filesize);
                            if (progress < 99) {
                                sendProgress(progress, 100);
                            }
                        }
                    }, true, enableRc4);
        }
    }

    /**
     * Deletion mode: if the record removal fails, nothing on disk is touched and false is
     * returned.
     */
    private boolean deletePrivacyFile(PrivacyProtectionInfo f) {
        if (!PrivacyFileDao.getInstance().deletePrivacyInfo(f)) {
            return false;
        }
        if (f.mDecodeFile != null) {
            new File(f.mDecodeFile).delete();
        }
        if (f.mDef3 != null) {
            new File(f.mDef3).delete();
        }
		PrivacyFileDao.logMessage("delete file:" + f.mOldFile);
        return true;
    }

    private void dismissDialog() {
        if (activity != null && !activity.isFinishing()) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Starts with an empty list in decode and batch mode, so the items come only from the DAO
     * query in run().
     */
    public static PrivacyRestoreTask newInstance(Activity activity, RestoreListener listener) {
        return new PrivacyRestoreTask(activity, listener, null, true, true);
    }

    private void createDialog() {
        // Dismisses any earlier dialog first, so repeated starts never leave two dialogs open.
        dismissDialog();
        progressDialog = new MessageDialog(activity);

        View contentView = progressDialog.setMessageContent(R.layout.S0);
        statusText = (TextView) contentView.findViewById(R.id.hj);
        statusText.setText(LanguageResourceLoader.getString("decoding"));
        percentText = (TextView) contentView.findViewById(R.id.ij);
        progressDialog.setCancelable(false);
    }

    /**
     * Posts progress from the worker thread; the percentage is computed in the handler.
     */
    private void sendProgress(int progress, int total) {
        handler.obtainMessage(MSG_PROGRESS, progress, total).sendToTarget();
    }

    /**
     * outputDir is the last relocated folder seen in run(), or null when every item went back to
     * its original folder.
     */
    protected void onRestoreFinished(String outputDir) {
        if (batchMode) {
            listener.onRestoredFiles(restoredFiles, fileTypes);
        }
        dismissDialog();
        listener.onFinished(outputDir);
    }

    /**
     * Picks the listener callback from the mode and the outcome; a decode failure uses the reason
     * stored in f.msg, or a generic text when it is empty.
     */
    protected void notifyItemResult(PrivacyProtectionInfo f, boolean success) {
        if (success) {
            if (decodeMode) {
                listener.onDecoded(f);
            } else {
                listener.onDeleted(f);
            }
        } else {
            if (decodeMode) {
                String msg = f.msg;
                if (StringUtils.isEmpty(msg)) {
                    msg = LanguageResourceLoader.getString("decoder_faild");
                }
                listener.onDecodeFailed(f, msg);
            } else {
                listener.onDeleteFailed(f, LanguageResourceLoader.getString("delete_privacy_faild"));
            }
        }
    }

    /**
     * Prefers the file's original folder, and checks that it is writable by actually creating and
     * deleting the chosen file, so the check covers the real folder and name.
     */
    public File resolveRestoreFile(File oldFile, PrivacyProtectionInfo info) {

        File father = oldFile.getParentFile();
        if (!father.exists()) {
            try {
                father.mkdirs();
            } catch (Exception ignored) {
            }
        }
        String name = oldFile.getName().trim();
        File destFile = null;
        // Creating the folder may fail silently, so both existence and write access are checked
        // again here.
        if (father.exists() && father.canWrite()) {
            File tmpFile = buildDestFile(father.getPath(), name);
            boolean isSuc = false;
            try {
                isSuc = tmpFile.createNewFile();
            } catch (Exception ignored) {
            }
            if (isSuc) {
                tmpFile.delete();
                destFile = tmpFile;
            }
        }
        if (destFile != null) {
            info.mOldFileIsChanged = false;
            return destFile;
        } else {
            // Original folder is not writable: restore into a folder next to the database location
            File rootDir = new File(info.dbFile).getParentFile();
            // The fallback root is the database file's grandparent folder plus "mobilecare", e.g.
            // /x/y/db/p.dat resolves to /x/y/mobilecare; a missing parent leaves rootDir null.
            if (rootDir != null) {
                rootDir = rootDir.getParentFile();
            }
            if (rootDir != null) {
                rootDir = new File(rootDir, "mobilecare");
            }
            // The subfolder is chosen by file kind: images and videos get their own folder,
            // everything else goes to file_restore.
            String path = "privacy_restore/file_restore/";
            if (FileUtils.isImageFile(oldFile)) {
                path = "privacy_restore/image_restore/";
            } else if (FileUtils.isVideoFile(oldFile)) {
                path = "privacy_restore/video_restore/";
            }
            // This folder may not exist yet; restoreFile creates it before writing.
            File destFileDir = new File(rootDir, path);

            destFile = buildDestFile(destFileDir.getAbsolutePath(), name);
            info.mOldFileIsChanged = true;
            return destFile;
        }
    }

    /**
     * Hides the dialog immediately and stops the loop before its next item.
     */
    public void cancel() {
        dismissDialog();
        stopped = true;
        cancelled = true;
    }

    @Override
    public void run() {
        // Flags are reset at the start, so a cancel issued before the thread starts has no effect.
        stopped = false;
        running = true;
        cancelled = false;
		
		// Native crypto libraries are loaded only when decrypting; deletion does not need them.
		if (decodeMode) {
            CryptoApi.loadLibraries();
        }

        // Queued first, so the dialog and its text views exist before any per-file message reaches
        // the handler.
        handler.sendEmptyMessage(MSG_START);

        String output = null;
        ArrayList<String> outputDirs = new ArrayList<String>();

        // Batch mode first updates the stored password version, then appends records still tagged
        // with an older version. A failing query is only printed, and the run goes on with the
        // items it already has.
        if (batchMode) {
            PrivacyFileDao fileDao = PrivacyFileDao.getInstance();
            PasswordInfo passwordInfo = fileDao.getPasswordInfo();
            fileDao.updatePasswordVersion(passwordInfo, PrivacyFileDao.VERSION);
            try {
                ArrayList<PrivacyProtectionInfo> oldInfos = fileDao.queryOldPrivacyInfo(passwordInfo, PrivacyFileDao.VERSION);
                if (oldInfos != null && !oldInfos.isEmpty()) {
                    infos.addAll(oldInfos);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Read after the batch records are appended, so they are counted in the [i/max] label.
        int max = infos.size();
        for (int i = 0; i < max; i++) {
            if (cancelled) {
                break;
            }
            PrivacyProtectionInfo f = infos.get(i);
            handler.obtainMessage(MSG_FILE_START, i + 1, max, f.getFileName()).sendToTarget();
            boolean isSuc;
            if (decodeMode) {
                DecodeResult rstResult = restoreFile(outputDirs, f);

                isSuc = rstResult.restored;
                if (rstResult.outputDir != null) {
                    output = rstResult.outputDir;
                }
            } else {
                isSuc = deletePrivacyFile(f);
            }
            // The item's cache is cleared only on success, before the result is posted.
            if (isSuc) {
                f.deleteCache();
                handler.obtainMessage(MSG_SUCCESS, f).sendToTarget();
            } else {
                handler.obtainMessage(MSG_FAILURE, f).sendToTarget();
            }
        }


        // Each output folder is scanned once. A SecurityException is swallowed so the finish
        // message is still sent.
        try {
            for (String s : outputDirs) {
                MediaScannerConnection.scanFile(activity, new String[]{s}, null, null);
            }
        } catch (SecurityException e) {
        }

        handler.obtainMessage(MSG_FINISH, output).sendToTarget();

        // Cleared after MSG_FINISH is queued, so the flag may drop before the handler has run
        // onRestoreFinished.
        running = false;


    }

    /**
     * Unlike cancel(), this leaves the dialog open; it closes when the finish message is handled.
     */
    public void stopTask() {
        cancelled = true;
    }

    /**
     * All callbacks arrive on the handler's thread. onRestoredFiles fires only in batch mode, just
     * before onFinished.
     */
    public interface RestoreListener {
        void onDecoded(PrivacyProtectionInfo info);

        void onDecodeFailed(PrivacyProtectionInfo info, String msg);

        void onDeleted(PrivacyProtectionInfo info);

        void onDeleteFailed(PrivacyProtectionInfo info, String msg);

        void onFinished(String destDir);

        void onRestoredFiles(ArrayList<File> files, ArrayList<Integer> fileTypes);
    }

    /**
     * outputDir is set only when the item had to be restored outside its original folder.
     */
    class DecodeResult {
        boolean restored = false;
        String outputDir = null;
    }

}
