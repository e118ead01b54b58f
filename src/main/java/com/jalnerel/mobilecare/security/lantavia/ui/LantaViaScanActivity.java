/*
 * Runs a virus scan and shows its progress with an endlessly rotating radar image, an elapsed-time
 * counter, a scanned-item count and a clipped progress bar. The activity registers itself as the
 * ScannerCallback of LantaViaScanHelper in onCreate and detaches in onDestroy. After the first
 * layout it checks all-files access on Android 11 and later, then startScan checks the network and
 * starts the animation, the timer and the helper call for the chosen scan type. Per-item callbacks
 * update the counters, and onScanComplete passes the threats it collects to
 * LantaViaScanResultActivity.
 */
package com.jalnerel.mobilecare.security.lantavia.ui;

import android.content.Intent;
import android.graphics.drawable.ClipDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lantavia.scanner.ScanCallbackHelper;
import com.lantavia.scanner.ScannerCallback;
import com.lantavia.scanner.ScanResult;
import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.framework.customview.MessageDialog;
import com.jalnerel.mobilecare.framework.customview.lollipop.LollipopDialog;
import com.jalnerel.mobilecare.framework.ui.BaseActivity;
import com.jalnerel.mobilecare.framework.util.DateHelper;
import com.jalnerel.mobilecare.framework.util.LogUtils;
import com.jalnerel.mobilecare.framework.util.NetworkUtil;
import com.jalnerel.mobilecare.framework.util.ViewUtils;
import com.jalnerel.mobilecare.main.dialog.PermissionDialog;
import com.jalnerel.mobilecare.security.lantavia.LantaViaManager;
import com.jalnerel.mobilecare.security.lantavia.LantaViaScanHelper;
import com.jalnerel.mobilecare.security.lantavia.ScanPreferences;
import com.jalnerel.mobilecare.security.lantavia.VirusInfo;
import com.jalnerel.mobilecare.statistic.InstallTracker;

import java.util.ArrayList;

public class LantaViaScanActivity extends BaseActivity implements ScannerCallback {
    private final String TAG = "LantaViaScanActivity";

    private ImageView radarImage;
    private TextView timerText;
    private TextView scannedCountText;
    private TextView statusText;
    private View progressView;
    private ClipDrawable progressDrawable;
    /**
     * Seconds counted by timerRunnable since startScan reset the count to zero.
     */
    private int elapsedSeconds;
    /**
     * Threats kept by onScanComplete and handed to the result screen under the "result" extra.
     */
    private ArrayList<VirusInfo> results = new ArrayList<>();

    /**
     * Incremented once per onAppResult call; the progress estimate for scan type 1 is derived from
     * it.
     */
    private int scannedItems = 0;
    private int scanType;
    /**
     * Set only by showNetworkError; once it is true the timer stops reposting itself.
     */
    private boolean stopped = false;

    public static final String SCAN_TYPE = "scan_type";

    @Override
    protected Object getTitleData() {
        return getLocalizedString("anti_virus");
    }

    @Override
    protected void registerEvents() {
        super.registerEvents();
        Intent intent = getIntent();
        if (intent != null) {
            // The scan type defaults to 0 when the intent or its extra is absent;
            // LantaViaMainActivity sends 0 or 1.
            scanType = intent.getIntExtra(SCAN_TYPE, 0);
        } else {
            scanType = 0;
        }
        // The scan time is recorded as soon as events are registered, before permission or network
        // are checked.
        ScanPreferences.getInstance().recordScanTime();
    }

    @Override
    protected void onInitData(Bundle savedInstanceState) {
        super.onInitData(savedInstanceState);

        initViews(R.layout.l);
        radarImage = (ImageView)findViewById(R.id.x2);

        ImageView scanTypeIcon = (ImageView) findViewById(R.id.y2);
        switch (scanType) {
            case 0:
                scanTypeIcon.setImageResource(R.mipmap.S5);
                break;
            case 1:
                scanTypeIcon.setImageResource(R.mipmap.R5);
                break;
        }

        scannedCountText = (TextView) findViewById(R.id.F2);
        scannedCountText.setText(formatLocalizedString("scanned_items", String.valueOf(0)));
        statusText = (TextView) findViewById(R.id.G2);
        statusText.setText(getLocalizedString("init_scan"));
        timerText = (TextView) findViewById(R.id.w2);
        timerText.setText(formatLocalizedString("elapsed_time", "00:00:00"));
        progressView = findViewById(R.id.z2);
        ((Button) findClickableView(R.id.U3)).setText(getLocalizedString("cancel"));
        // The permission check, and with it the scan, waits until the radar image has been laid
        // out once.
        ViewUtils.runOnceOnLayout(radarImage, new Runnable() {
            @Override
            public void run() {
                checkStoragePermissionAndScan();
            }
        });
    }

    private Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            // Reposts itself every 1000 ms, and the count freezes once a network error sets
            // stopped or onDestroy removes the callback.
            if (!stopped) {
                elapsedSeconds++;
                timerText.setText(formatLocalizedString("elapsed_time", DateHelper.formatDuration(elapsedSeconds)));
                timerText.postDelayed(this, 1000);
            }
        }
    };

    private void updateProgress(int itemProgress) {
        // ClipDrawable levels run from 0 to 10000, so each percent is multiplied by 100.
        if (scanType == 1) {
            if (itemProgress > 0) {
                // Reported progress is squeezed into the upper 60 to 100 percent: progress 50
                // gives round(20) + 60 = 80, which is level 8000, and progress 100 gives level
                // 10000.
                progressDrawable.setLevel((Math.round(itemProgress * 0.4f) + 60) * 100);
            } else {
                // Until the scanner reports progress, ten scanned items count as one percent: 250
                // items give level 2500, while 700 items would give 70 and are held at 6000.
                int countProgress = Math.round(scannedItems / 10f);
                if (countProgress >= 60) {
                    // capped at 60 until the scanner reports progress
                    progressDrawable.setLevel(60 * 100);
                } else {
                    progressDrawable.setLevel(countProgress * 100);
                }
            }
        } else {
            // Type 0 uses the reported value directly, so progress 35 gives level 3500, and zero
            // or negative progress empties the bar.
            progressDrawable.setLevel(itemProgress > 0 ? itemProgress * 100 : 0);
        }
    }

    private void startRotation() {
        // One turn of 358.2 degrees every 2000 ms around the image centre, linear and repeating
        // until clearAnimation.
        Animation aniRotate = new RotateAnimation(0, 358.2f, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        aniRotate.setDuration(2000);
        aniRotate.setInterpolator(new LinearInterpolator());
        aniRotate.setRepeatCount(Animation.INFINITE);
        radarImage.startAnimation(aniRotate);
    }

    private void stopRotation() {
        radarImage.clearAnimation();
    }

    // Open the all-files access settings for this app (MANAGE_EXTERNAL_STORAGE)
    private void openAllFilesAccessSettings(View v) {
        try {
            Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
            intent.setData(Uri.parse("package:" + getPackageManager() == null ? "" : "package:" + getPackageName()));
            // Fall back to the general settings screen if no handler exists
            if (getPackageManager().queryIntentActivities(intent, 0).isEmpty()) {
                intent = new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
            }
            // Request code 201 is matched in onActivityResult, which starts the scan whatever the
            // user chose in settings.
            startActivityForResult(intent, 201);
        } catch (Exception e) {
            // Settings screen could not be opened
        }
    }

    // Permission dialog closed without granting access: scan anyway
    private void onStorageSkipped(View v) {
        startScan();
    }

    // Check storage permission on Android 11+ and prompt user if needed
    private void checkStoragePermissionAndScan() {
        // Below Android 11, or once all-files access is granted, the scan starts at once;
        // otherwise the dialog decides, and the return keeps the scan from starting here as well.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                && !Environment.isExternalStorageManager()) {
            LantaViaScanActivity context = this;
            new PermissionDialog.Builder(context)
                    .setMessage(getLocalizedString("lantavia_file_manage_permission_desc"))
                    .setActionListener(v -> context.openAllFilesAccessSettings(v))
                    .setCloseListener(v -> context.onStorageSkipped(v))
                    .create()
                    .show();
            return;
        }
        startScan();
    }

    private void startScan() {
        // Without a network only the error dialog is shown, so the timer and the radar never
        // start.
        if (!NetworkUtil.isNetworkAvailable()) {
            showNetworkError();
            return;
        }
        startRotation();

        // The progress view's background must be a ClipDrawable; it is fetched here because
        // updateProgress and onScanComplete set its level.
        progressDrawable = (ClipDrawable) progressView.getBackground();
        elapsedSeconds = 0;
        timerText.postDelayed(timerRunnable, 1000);
        statusText.setText(getLocalizedString("init_scan"));

        // Only types 0 and 1 reach the scan helper; any other type starts the animation and the
        // timer but never calls it.
        switch (scanType) {
            case 0:
                LantaViaScanHelper.getInstance().unregisterListener();
                break;
            case 1:
                LantaViaScanHelper.getInstance().registerListener();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered in onCreate so scanner callbacks reach this activity; onDestroy detaches it.
        LantaViaScanHelper.getInstance().setListener(this);
    }

    @Override
    public void onAppResult(int status, String packageName, int progress) {
        LogUtils.logInfoTagged(TAG, "progress:" + progress);
        // Every callback counts as one scanned item, whatever its status.
        int count = ++scannedItems;
        scannedCountText.setText(formatLocalizedString("scanned_items", String.valueOf(count)));
        updateProgress(progress);
        // Statuses 1 and 2 show the package name, while status 3 only logs and leaves the previous
        // text.
        switch (status) {
            case 1:
                LogUtils.logInfoTagged(TAG, "BUILDING_PKG_LIST" + "---packageAnalyzed:" + packageName);
                statusText.setText(formatLocalizedString("scanning", packageName));
                break;
            case 2:
                LogUtils.logInfoTagged(TAG, "Analyzing: " + packageName);
                statusText.setText(formatLocalizedString("scanning", packageName));
                break;
            case 3:
                LogUtils.logInfoTagged(TAG, "Asking Cloud...");
                break;
        }
    }

    @Override
    public void onProgress(final int appsFound, final int totalProgress) {
        ScanCallbackHelper.notifyProgress(this, appsFound, totalProgress);
    }

    @Override
    public void onScanComplete(ArrayList<ScanResult> resultList) {
        progressDrawable.setLevel(10000);
        int i = 0;
        for (ScanResult scanResult : resultList) {
            i++;
            // A result of -308 finishes the activity at once without showing any results, even
            // ones already collected.
            if (scanResult.result == -308) {
                LogUtils.logErrorTagged(TAG, "Stop");
                finish();
                return;
            }
            VirusInfo virusInfo = LantaViaManager.getInstance().toVirusInfo(scanResult);
            // Only entries with error type 0 and a non-empty threat name are kept; error type 1
            // switches to the network error dialog and skips the result screen, and any other
            // error type is passed over.
            if (virusInfo.getErrorType() == 0 && !TextUtils.isEmpty(virusInfo.getThreatName())) {
                LogUtils.logInfoTagged(TAG, ">>>>>>>>>>" + "i=" + i + ". " + virusInfo.toString());
                results.add(virusInfo);
            } else if (virusInfo.getErrorType() == 1) {
                showNetworkError();
                return;
            }
        }
        showResults();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs for request code 201 on Android 11 and later regardless of resultCode, and
        // startScan still checks the network.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && requestCode == 201) {
            startScan();
        }
    }

    private void showNetworkError() {
        stopRotation();
        // Setting stopped halts the timer, and the dialog can't be dismissed except through its OK
        // button, which finishes the activity.
        stopped = true;
        MessageDialog dialog = new MessageDialog(LantaViaScanActivity.this);
        dialog.setMessageText(getLocalizedString("bit_defender_scan_network_error_dialog_message"));
        dialog.setNegativeButton(getLocalizedString("ok"), new MessageDialog.OnButtonClickListener() {

            @Override
            public void onButtonClick(Button btn) {
                finish();
            }
        });
        dialog.setCancelable(false);
        dialog.show();
    }

    public void showResults() {
        // Nothing starts if the activity is already finishing, for example after the user
        // confirmed leaving with back.
        if (this.isFinishing()) {
            LogUtils.logInfo("scan end isFinish");
            return;
        }
        Intent intent = new Intent(LantaViaScanActivity.this, LantaViaScanResultActivity.class);
        intent.putParcelableArrayListExtra("result", results);
        startActivity(intent);
        // Finishing here keeps the scan screen off the back stack behind the result screen.
        finish();
    }

    @Override
    public void onBackPressed() {
        LollipopDialog lollipopDialog = new LollipopDialog(this);
        lollipopDialog.setContentMessage(getLocalizedString("antivirus_scan_exit_tips"));
        lollipopDialog.setConfirmButton(getLocalizedString("yes"), new MessageDialog.OnButtonClickListener() {

            @Override
            public void onButtonClick(Button btn) {
                LantaViaScanHelper.getInstance().removeListener();
                InstallTracker.recordInstallResult(149, "antivirus_scan_cancel");
                finish();
            }

        });
        lollipopDialog.setCancelButton(getLocalizedString("no"), null);
        lollipopDialog.showDialog();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopRotation();
        LantaViaScanHelper.getInstance().detachListener();
        // Removing the posted callback keeps the timer from running on a destroyed activity, and
        // the runnable is then dropped.
        timerText.removeCallbacks(timerRunnable);
        timerRunnable = null;
    }

    @Override
    protected void viewOnClick(View v) {
        switch (v.getId()) {
            case R.id.U3:
                // The cancel button goes through the same exit confirmation as the back key.
                onBackPressed();
                break;
        }
    }
}
