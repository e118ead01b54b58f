/*
 * Hides a batch of files by encrypting each into a new "file_<millis>" file beside it, recording
 * it in PrivacyFileDao and deleting the original, all on a background thread. startEncoding loops
 * over the inputs and calls encodeSingleFile for each one. That call encrypts through
 * PrivacyFileCrypter, checks the output length, writes an encrypted thumbnail, inserts a database
 * row and then removes the source. The worker reports to the UI only through Handler messages,
 * which drive the progress dialog and the EncodeCallback. Both threads share the cancelled, closed
 * and errorMessage flags.
 */
package com.jalnerel.mobilecare.slidemenu.privacy.helper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.MediaScannerConnection;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.framework.customview.MessageDialog;
import com.jalnerel.mobilecare.framework.helper.LanguageResourceLoader;
import com.jalnerel.mobilecare.framework.util.AppEnvironment;
import com.jalnerel.mobilecare.framework.util.BitmapUtils;
import com.jalnerel.mobilecare.framework.util.DeviceUtils;
import com.jalnerel.mobilecare.framework.util.FileUtils;
import com.jalnerel.mobilecare.framework.util.MediaHelper;
import com.jalnerel.mobilecare.jni.CryptoApi;
import com.jalnerel.mobilecare.slidemenu.privacylocker.dao.PrivacyFileDao;
import com.jalnerel.mobilecare.slidemenu.pl.model.PasswordInfo;
import com.jalnerel.mobilecare.slidemenu.pl.model.PrivacyProtectionInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;

public class FileEncodeHelper {
    private final int MSG_SHOW_DIALOG = 0;
    private final int MSG_FINISHED = 1;
    private final int MSG_FILE_START = 2;
    private final int MSG_FILE_DONE = 3;
    private final int MSG_ERROR = 4;
    private final int MSG_PROGRESS = 5;
    private Context context = AppEnvironment.getContext();

    private Activity activity;
    private int fileType;
    /**
     * Set by the dialog's cancel button, by cancelTask and by close. The worker polls it between
     * files and between the steps of encodeSingleFile.
     */
    private boolean cancelled = false;
    private int thumbWidth;
    private int thumbHeight;
    private EncodeCallback callback;
    /**
     * Written by encodeSingleFile when it rejects a file, and read by the loop for MSG_ERROR. It
     * is reset to null before each file, so a failure that sets no text shows the default
     * "encoder_faild" string.
     */
    private String errorMessage;
    private PrivacyFileCrypter cipher = new PrivacyFileCrypter();
    private ArrayList<String> filePaths;
    private PasswordInfo passwordInfo;
    private ArrayList<File> files;
    private ArrayList<Integer> fileTypes;
    /**
     * True only while the worker thread in startEncoding is running.
     */
    public boolean encoding = false;;
    /**
     * Once set by close, handleMessage ignores every later message, including MSG_FINISHED, so the
     * callback gets no calls after close.
     */
    private boolean closed = false;
    /**
     * Chooses the input source: the files list with per-file fileTypes, or filePaths with the
     * single fileType. When set, the progress dialog is built but never shown.
     */
    private boolean useFileList = false;

    private TextView countView;
    private TextView percentView;
    private MessageDialog progressDialog;

    public interface EncodeCallback {
        void onFinished();

        void onError(String msg);

        void onFileEncoded(PrivacyProtectionInfo pptInfo);
    }

    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Any message that arrives after close or after the activity starts finishing is
            // dropped.
            if (closed || activity == null || activity.isFinishing()) return;
            switch (msg.what) {
            case MSG_SHOW_DIALOG:
                showDialog();
                break;

            case MSG_FINISHED:
                try {
                    dismissDialog();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                callback.onFinished();
                break;

            case MSG_ERROR:
                Object errMsg = msg.obj;
                // The worker sends errorMessage, which may be null, so this default covers
                // failures that set no text.
                String message = LanguageResourceLoader.getString("encoder_faild");
                if (errMsg != null) {
                    message = errMsg.toString();
                }
                callback.onError(message);
                break;

            case MSG_FILE_START:
                // arg1 is the 1-based index, arg2 is the total and obj is the file name, giving
                // for example "[2/5]photo.jpg".
                countView.setText(
                        "[" +
                                msg.arg1 +
                                "/" +
                                msg.arg2 +
                                "]" +
                                msg.obj);
                percentView.setText("0%");
                break;

            case MSG_PROGRESS:
                // updateProgress always sends the percent as arg1 with 100 as arg2, so p=40 gives
                // 40*100/100 = 40%.
                int total = msg.arg2;
                if (total <= 0) return;
                int percent = (msg.arg1 * 100) / total;
                percentView.setText(percent + "%");
                break;

            case MSG_FILE_DONE:
                if (msg.obj == null) return;
                PrivacyProtectionInfo pptInfo = (PrivacyProtectionInfo) msg.obj;
                callback.onFileEncoded(pptInfo);
                break;
            }
        }
    };

    public FileEncodeHelper() {
    }

    /**
     * Every path in filePaths is encrypted with this one fileType.
     */
    public FileEncodeHelper(Activity activity, int fileType, PasswordInfo pptInfo, EncodeCallback callback, ArrayList<String> filePaths, boolean useFileList) {
        this.activity = activity;
        this.fileType = fileType;
        this.passwordInfo = pptInfo;
        this.callback = callback;
        this.filePaths = filePaths;
        this.useFileList = useFileList;
    }

    /**
     * fileTypes.get(i) is read for each files.get(i), so fileTypes must hold at least as many
     * entries as files.
     */
    public FileEncodeHelper(Activity activity, PasswordInfo pptInfo, EncodeCallback callback, ArrayList<File> files, ArrayList<Integer> fileTypes, boolean useFileList) {
        this.activity = activity;
        this.passwordInfo = pptInfo;
        this.callback = callback;
        this.files = files;
        this.fileTypes = fileTypes;
        this.useFileList = useFileList;
    }

    /**
     * Builds the dialog and binds countView and percentView. MSG_SHOW_DIALOG is the first message
     * the worker sends, so these views exist before any MSG_FILE_START or MSG_PROGRESS is handled,
     * whether or not the dialog is shown.
     */
    private void showProgressDialog() {
        dismissDialog();
        progressDialog = new MessageDialog(activity);
        View contentView = progressDialog.setMessageContent(R.layout.S0);
        countView = (TextView) contentView.findViewById(R.id.hj);
        countView.setText(LanguageResourceLoader.getString("endcoding"));
        percentView = (TextView) contentView.findViewById(R.id.ij);
        progressDialog.dismissOnClick = false;
        progressDialog.setCancelable(false);

        progressDialog.setPositiveButton(LanguageResourceLoader.getString("cancel"), new MessageDialog.OnButtonClickListener() {

            @Override
            public void onButtonClick(Button button) {
                // cipher.cancel() interrupts a copy that is still running. The cancelled flag then
                // turns the current file into a rollback and stops the loop before the next file.
                button.setEnabled(false);
                cancelled = true;
                cipher.cancel();
            }
        });
    }

    private void showDialog() {
        showProgressDialog();
        if (!useFileList) {
            progressDialog.show();
        }
    }

    /**
     * Converts bytes done into a whole percent on the worker thread, for example 50 of 200 bytes
     * gives 25. Nothing is sent after cancel, or when the total is zero or less.
     */
    private void updateProgress(long doneBytes, long totalBytes) {
        if (totalBytes <= 0 || cancelled) {
            return;
        }
        int p = (int) (100 * doneBytes / totalBytes);
        handler.sendMessage(handler.obtainMessage(MSG_PROGRESS, p, 100));
    }

    private byte[] bitmapToJpeg(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Quality 100 keeps the thumbnail as sharp as JPEG allows before it is encrypted.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] data = baos.toByteArray();
        return data;
    }

    private boolean encryptFile(File srcFile, File dstFile, long availableSpace, String header, int fileType) {
        // The new algorithm flag is on only for FILE_TYPE_ISFILE, and images and videos use the
        // other mode. The leading 5 is the same value that is later stored as mVersion.
        boolean bUseNewAlg = (fileType == PrivacyProtectionInfo.FILE_TYPE_ISFILE);
        return cipher.copyAndCrypt(
                5, srcFile, header, dstFile, availableSpace, true,
                new PrivacyFileCrypter.ProgressListener() {

                    @Override
                    public void onProgress(long doneBytes, long totalBytes) {
                        int p = (int) (100 * doneBytes / totalBytes);
                        // Copy progress stops before 95%, leaving the top of the range for the
                        // steps that follow, which report 98 and 100.
                        if (p < 95) {
                            updateProgress(doneBytes, totalBytes);
                        }
                    }
                }, true, bUseNewAlg);
    }

    /**
     * Sets closed before cancelling, so the worker's last messages are ignored. A copy already in
     * progress runs on until encodeSingleFile next checks cancelled.
     */
    public void close() {
        dismissDialog();
        this.closed = true;
        // stop encoding here
        cancelTask();
    }

    public void setThumbnailWidth(int width, int height) {
        thumbWidth = width;
        int fullWidth = 200;
        width = Math.min(width, fullWidth);
    }

    public void cancelTask() {
        // Only sets the flag. It does not call cipher.cancel(), unlike the dialog button.
        this.cancelled = true;
    }

    protected File createThumbnail(
            String thumbNailPath, PrivacyProtectionInfo info, String srcFile, int fileType) {
        File encFile = null;
        try {
            // The thumbnail is square and based on screen width. On a 1080-pixel-wide screen an
            // image gets 360x360 and any other type gets 540x540.
            Point point = DeviceUtils.getScreenSize(activity);
            if (fileType == PrivacyProtectionInfo.FILE_TYPE_ISIMAGE) {
                thumbWidth = point.x / 3;
                thumbHeight = point.x / 3;
            } else {
                thumbWidth = point.x / 2;
                thumbHeight = point.x / 2;
            }

            if (fileType == PrivacyProtectionInfo.FILE_TYPE_ISIMAGE) {
                info.mThumbnailBitmap = MediaHelper.createThumbnailFromFile(srcFile,
                        thumbWidth, thumbHeight);
            } else if (fileType == PrivacyProtectionInfo.FILE_TYPE_ISVIDEO) {
                info.mThumbnailBitmap = MediaHelper.createVideoThumbnail(srcFile,
                        thumbWidth, thumbHeight);
            }

            // Only images and videos produce a bitmap. For any other type the method returns null
            // and leaves mDef3 and mDef4 unset.
            if (null != info.mThumbnailBitmap) {
                info.mDef4 = "1";
                byte[] thumbData = bitmapToJpeg(info.mThumbnailBitmap);
                encFile = new File(thumbNailPath + "//" + "file_" + System.currentTimeMillis());
                String big5FullName = srcFile;
                // The last argument is 1 here but 0 for the main file's header.
                String header = cipher.buildHeader(
                        passwordInfo, big5FullName,
                        "thumbnail", fileType, 1);
                // A failed write removes the partial file and returns null, so the caller records
                // no thumbnail path.
                if (!FileUtils.writeBytesWithHeader(thumbData, encFile, header)) {
                    encFile.delete();
                    encFile = null;
                } else {
                    info.mDef3 = encFile.getPath();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } catch (Error err) {
            err.printStackTrace();
            return null;
        }

        return encFile;
    }

    public void dismissDialog() {
        // Dismissing a dialog after its activity has finished is skipped.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    public void startEncoding() {
        new Thread(new Runnable() {
            private File f;
            @Override
            public void run() {
                ArrayList<String> scanPathList = new ArrayList<String>();
                //add jni load library
                CryptoApi.loadLibraries();
                // Flags are reset at the start of each run, so a helper cancelled earlier can be
                // started again.
                encoding = true;
                closed = false;
                cancelled = false;
                // show dialog first
                handler.sendEmptyMessage(MSG_SHOW_DIALOG);

                int total;
                if (FileEncodeHelper.this.useFileList) {
                    total = files.size();
                } else {
                    total = filePaths.size();
                }

                int count = 0;

                // count always equals i, so count + 1 is the 1-based position shown in the dialog.
                for (int i = 0; i < total && !cancelled; i++, count++) {

                    if (FileEncodeHelper.this.useFileList) {
                        f = files.get(i);
                    } else {
                        f = new File(filePaths.get(i));
                    }
                    handler.obtainMessage(MSG_FILE_START, count + 1, total, f.getName())
                            .sendToTarget();
                    errorMessage = null;

                    if (FileEncodeHelper.this.useFileList) {
                        // In list mode the shared fileType field is overwritten for each file
                        // before it is passed to encodeSingleFile.
                        fileType = fileTypes.get(i);
                    }
                    if (!encodeSingleFile(scanPathList, f, fileType)) {
                        // Once cancelled, the loop exits without sending an error. Otherwise the
                        // failure is reported and the next file is tried.
                        if (cancelled) break;
                        handler.sendMessage(handler.obtainMessage(MSG_ERROR, errorMessage));
                        continue;
                    }
                }

                // media scan new file and dir
                for (String path : scanPathList) {
                    try {
                        MediaScannerConnection.scanFile(context,
                                new String[] {
                                        path
                                }, null, null);
                    } catch (SecurityException e) {
                        // scanning may be refused; ignore
                    }
                }
                scanPathList.clear();

                encoding = false;
                // MSG_FINISHED is sent after cancel too, so onFinished follows any run unless
                // close was called.
                handler.sendEmptyMessage(MSG_FINISHED);
            }
        }).start();
    }

    protected boolean encodeSingleFile(ArrayList<String> scanPathList, File file, int fileType) {
        // Resets the shown percent to 0 for the new file.
        updateProgress(0, 1);
        File newFile = null;
        // Missing, unreadable, unwritable and empty files are rejected before any output is
        // created.
        if (file == null || !file.exists() || !file.canRead() ||
                !file.canWrite() || file.length() <= 0) {
            errorMessage = LanguageResourceLoader.getString("open_file_failed");
            return false;
        }

        boolean bResult = true;
        boolean bMediaChanged = false;
        long oldSize = file.length();
        String oldFilePath = file.getParent();
        String strBig5FullName = file.getPath();

        long availableSpace = FileUtils.getAvailableSpace(new File(strBig5FullName));
        // Requires the file size plus 2 MiB of free space, so a 10 MB file needs about 12 MB free.
        if (oldSize + 2097152L > availableSpace) {
            // no space left
            errorMessage = LanguageResourceLoader.getString("innsufficient_disk_space");
            return false;
        }
        // The encrypted copy is written in the source's own directory.
        newFile = new File(oldFilePath, "file_" + System.currentTimeMillis());

        PrivacyProtectionInfo pptInfo = new PrivacyProtectionInfo();
        pptInfo.mOldFile = strBig5FullName;
        pptInfo.mDecodeFile = newFile.getPath();

        pptInfo.mFiletype = fileType;
        pptInfo.mUser = this.passwordInfo.mPassword;
        pptInfo.mDef1 = "file_" + System.currentTimeMillis();

        // The header carries the password info, the original path and the mDef1 name. It is
        // prepended to the encrypted data, which is why it appears in the length check below.
        String header = cipher.buildHeader(
                passwordInfo, pptInfo.mOldFile, pptInfo.mDef1,
                fileType, 0);

        bResult = encryptFile(file, newFile, availableSpace, header, fileType);

        updateProgress(67, 100);

        if (cancelled) {
            bResult = false;
        }

        // Exact size check: a 1000-byte source with a 64-character header must produce 1064 bytes.
        // A failed, cancelled or short copy goes to the else branch and deletes the output.
        if (bResult && newFile.exists() && oldSize + header.length() == newFile.length()) {

            {
                // info is the record that gets inserted, while pptInfo receives the same fields
                // plus mId and is what onFileEncoded receives.
                PrivacyProtectionInfo info = new PrivacyProtectionInfo();
                File thumbnail = createThumbnail(oldFilePath, info, strBig5FullName,
                        fileType);

                pptInfo.mThumbnailBitmap = info.mThumbnailBitmap;
                pptInfo.mDef4 = info.mDef4;
                pptInfo.mDef3 = thumbnail != null ? thumbnail.getPath() : null;

                updateProgress(98, 100);

                info.mOldFile = pptInfo.mOldFile;
                info.mDecodeFile = pptInfo.mDecodeFile;
                info.mFiletype = fileType;
                info.mUser = passwordInfo.mPassword;
                info.mDef1 = pptInfo.mDef1;

                // Cancel after encryption but before the insert deletes the thumbnail and the
                // encrypted copy and leaves the source untouched.
                if (cancelled) {
                    bResult = false;
                    if (thumbnail != null) {
                        thumbnail.delete();
                    }
                    if (info.mThumbnailBitmap != null && !info.mThumbnailBitmap.isRecycled()) {
                        info.mThumbnailBitmap.recycle();
                    }
                    newFile.delete();
                    return bResult;
                }

                // A negative id means the insert failed. The same cleanup runs, so no orphan
                // encrypted file stays on disk.
                long nId = PrivacyFileDao.getInstance().insertPrivacyInfo(info);
                if (nId < 0) {
                    bResult = false;
                    if (thumbnail != null) {
                        thumbnail.delete();
                    }
                    if (info.mThumbnailBitmap != null && !info.mThumbnailBitmap.isRecycled()) {
                        info.mThumbnailBitmap.recycle();
                    }
                    newFile.delete();
                    return bResult;
                } else {
                    pptInfo.mId = nId;
                    pptInfo.mVersion = 5;
                    pptInfo.dbFile = passwordInfo.dbFile;
                    // Image and video sources are also removed through BitmapUtils, and
                    // bMediaChanged triggers a media scan below.
                    if(FileUtils.isImageFile(file)){
                        BitmapUtils.deleteImageFile(file);
                        bMediaChanged = true;
                    } else if(FileUtils.isVideoFile(file)){
                        BitmapUtils.deleteVideoFile(file);
                        bMediaChanged = true;
                    }
                    updateProgress(1, 1);
                    boolean deleted = false;
                    try {
                        deleted = file.delete();
                    } catch (Exception e) {
                    }
                    // A source still in place after the delete is rolled back like a failed
                    // insert, so it is reported as failed and not as hidden.
                    if (!deleted && file.exists()) {
                        bResult = false;
                        PrivacyFileDao.getInstance().deletePrivacyInfo(pptInfo);
                        if (thumbnail != null) {
                            thumbnail.delete();
                        }
                        if (info.mThumbnailBitmap != null && !info.mThumbnailBitmap.isRecycled()) {
                            info.mThumbnailBitmap.recycle();
                        }
                        newFile.delete();
                    }
                    // The scan runs even after a rollback. The parent directory is queued only
                    // once for the scan at the end of the batch.
                    if (bMediaChanged) {
                        MediaScannerConnection.scanFile(context,
                                new String[] {
                                        file.toString()
                                }, null, null);

                        File parent = file.getParentFile();
                        if (scanPathList != null && parent != null) {
                            String parentPath = parent.getPath();
                            if (!scanPathList.contains(parentPath)) {
                                scanPathList.add(parentPath);
                            }
                        }
                    }
                    // Only a file whose source was really removed is reported through
                    // onFileEncoded.
                    if (bResult) {
                        handler.sendMessage(handler.obtainMessage(MSG_FILE_DONE, pptInfo));
                    }
                    return bResult;
                }
            }
        } else {
            // The copy failed, was cancelled or has the wrong length. The partial output is
            // deleted and the source stays as it was.
            bResult = false;
            newFile.delete();
            return bResult;
        }
    }
}
