/*
 * Decrypts an encrypted video into a cache file on a worker thread, then hands that file to an
 * external video player. onPreExecute shows a progress dialog. Its cancel button sets
 * cancelPressed and cancels the PrivacyFileCrypter that the worker is decrypting with.
 * doInBackground reuses an existing cache file, or checks the source file and free space before
 * decrypting. onPostExecute dismisses the dialog, deletes the cache after a cancel, and either
 * plays the video or reports an error through the listener.
 */
package com.jalnerel.mobilecare.slidemenu.privacy.helper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.framework.customview.MessageDialog;
import com.jalnerel.mobilecare.framework.util.BackgroundTask;
import com.jalnerel.mobilecare.framework.util.DeviceUtils;
import com.jalnerel.mobilecare.framework.util.FileUtils;
import com.jalnerel.mobilecare.jni.CryptoApi;
import com.jalnerel.mobilecare.slidemenu.pl.model.PrivacyProtectionInfo;

import java.io.File;

/**
 * 用于将已对称加密的加密视频解码并播放。
 */
public class DecodeVideoTask  extends BackgroundTask<Void, Integer, Boolean> {
    private Activity activity;
    private MessageDialog progressDialog; // 进度对话框
    private TextView percentText; // 进度百分数
    private TextView statusText; // 状态信息
    private DecodeListener listener;
    private PrivacyProtectionInfo info;
    /**
     * Set by the dialog button and read by doInBackground before and after decoding, and by
     * onPostExecute.
     */
    private boolean cancelPressed = false; // 用于关闭线程
    private String errorMessage; // 错误信息
    /**
     * Shared by the worker thread, which decrypts with it, and the cancel button, which calls
     * cancel on it.
     */
    private PrivacyFileCrypter decoder = new PrivacyFileCrypter(); // 解码器

    /**
     * @param activity 用于启动视频播放。
     * @param listener 解码监听。
     */
    public DecodeVideoTask(Activity activity, DecodeListener listener, PrivacyProtectionInfo info) {
        super();
        this.activity = activity;
        this.listener = listener;
        this.info = info;
    }

    /**
     * 运行对称解码。
     *
     * @param tempFile
     *            加密视频文件路径
     * @param outvideo
     *            解密的视频播放的缓存文件路径
     * @param len
     *            解密的视频的文件大小
     * @return true：解密成功
     */
    private boolean decodeFile(int version, int filetype, File tempFile, File outvideo, long len) {
        // The value under "info" in the encrypted file's privacy header is passed to copyAndCrypt
        // with the file.
        String fp = PrivacyFileCrypter.readPrivacyHeader(tempFile).get("info");
        return decoder.copyAndCrypt(version, tempFile,
                fp, outvideo, len, false,
                new PrivacyFileCrypter.ProgressListener() {
                    @Override
                    public void onProgress(long total, long len) {
                        // Percent of len processed, so total 47 of len 200 gives 23. Values of 95
                        // and above are not published, so 100% appears only when doInBackground
                        // reports 1 of 1.
                        int p = (int) (total * 100 / len);
                        if (p < 95) {
                            publishProgress(p, 100);
                        }
                    }
                }, false, false);
    }

    private void dismissDialog() {
        // Dismisses only while the activity is not finishing and the dialog is showing; otherwise
        // does nothing.
        if (activity != null && !activity.isFinishing()) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * 显示解码进度对话框。
     */
    private void showProgressDialog() {
        // Dismisses any earlier dialog before progressDialog is replaced by a new one.
        dismissDialog();
        Point p = DeviceUtils.getScreenSize(activity);
        // The dialog is as wide as the screen.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(p.x, ViewGroup.LayoutParams.WRAP_CONTENT);

        progressDialog = new MessageDialog(activity, layoutParams);

        // 进度显示视图
        View progressView =  progressDialog.setMessageContent(R.layout.S0);
        statusText = (TextView) progressView.findViewById(R.id.hj);
        statusText.setText(getLocalizedString("decoding"));
        percentText = (TextView) progressView.findViewById(R.id.ij);

        // Neither a tap nor the back key closes the dialog, so it stays up until onPostExecute
        // dismisses it.
        progressDialog.dismissOnClick = false;

        progressDialog.setCancelable(false);
        progressDialog.setPositiveButton(getLocalizedString("cancel"), new MessageDialog.OnButtonClickListener() {
            @Override
            public void onButtonClick(Button button) {
                // The button is disabled so cancel takes effect once; the dialog stays open until
                // the worker returns.
                button.setEnabled(false);
                cancelPressed = true;
                // 停止视频解码
                decoder.cancel();

            }
        });
    }

    private void playVideo() {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // Other apps get the decrypted copy through the app's FileProvider.
            Uri build = FileProvider.getUriForFile(activity, "com.jalnerel.mobilecare.fileprovider", info.getCacheFile());
            // Lets the receiving player read the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            String mimetype = "video/*";
            intent.setDataAndType(build, mimetype);
            activity.startActivity(intent);
        } catch (Exception e) {
            // Any failure here, such as no app handling the intent, goes to the listener as a
            // playback error.
            listener.onError(getLocalizedString("privacy_play_video_error"));
        }
    }

    // 解码线程中更新进度
    private void reportProgress(long cur, long total) {
        // Called with (1, 1) at the end, giving 100.
        int percent = (int) ((cur * 100) / total);
        publishProgress(percent, 100);
    }

    @Override
    protected void onPreExecute() {
        // The dialog is built and shown before the worker runs, so cancel is available during
        // decoding.
        showProgressDialog();
        progressDialog.show();
        super.onPreExecute();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        File outFile = info.getCacheFile();
        // An existing cache file counts as already decoded and is played without decrypting again.
        if (outFile.exists()) {
            return true;
        }
        // Otherwise the cache directory is emptied, leaving only the new output.
        FileUtils.cleanDirectory(outFile.getParentFile());

        File file = new File(info.mDecodeFile);// 加密的文件

        if (!file.exists()) {
            errorMessage = getLocalizedString("play_video_decoder_error");
            return false;
        }

        // Free space in the encrypted file's own directory is compared with that file's full
        // length.
        long diskSpace = FileUtils.getAvailableSpace(file.getParentFile());
        long len = file.length();

        // 判断剩余空间
        if (len > diskSpace) {
            errorMessage = getLocalizedString("innsufficient_disk_space");
            return false;
        }
        // A cancel made during the checks returns before the native libraries are loaded.
        if (cancelPressed) {
            return false;
        }

        CryptoApi.loadLibraries();

        outFile.getParentFile().mkdirs();

        boolean ok = decodeFile(info.mVersion, info.mFiletype, file, outFile, len);

        // A cancel during decoding returns false whatever copyAndCrypt returned, so onPostExecute
        // deletes the partial cache.
        if (cancelPressed) {
            return false;
        }

        reportProgress(1, 1);

        return ok;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        dismissDialog();
        // A cancelled failure deletes the cache silently. A true result still plays, even if
        // cancel was pressed.
        if (cancelPressed && !result) {
            info.deleteCache();
            return;
        }

        if (result) {
            playVideo();
        } else {
            if (listener != null) {
                // 播放失败的提示信息
                if (errorMessage == null || errorMessage.trim().length() == 0) {
                    errorMessage = getLocalizedString("play_video_decoder_error");
                }
                listener.onError(errorMessage);
            }
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // values are (done, total), so (23, 100) shows "23%".
        int percent = values[0] * 100 / values[1];
        percentText.setText((percent) + "%");
    }

    class CacheEntry {
        public String path;
        public long size;
    }

    View.OnClickListener cancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            cancelPressed = true;
            dismissDialog();
        }
    };

    public interface DecodeListener {

        void onDone();

        void onError(String msg);
    }
}
