/*
 * Shows a titleless dialog with live usage figures for CPU, memory and external storage, plus
 * shortcut rows that open other screens. onCreate builds and shows the dialog, binds its views
 * with initViews and fills the storage row once. It then feeds refresh messages into
 * refreshHandler: one after 100 ms, then one every 2000 ms from refreshTimer's background thread.
 * Each message runs updateUsageViews, so CPU and memory are polled while storage is read only at
 * start. onDestroy cancels the timer and dismisses the dialog; the activity also finishes when the
 * dialog is cancelled or a handled shortcut is tapped.
 */
package com.jalnerel.mobilecare.widget;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.clean.scan.ui.MainScanActivity;
import com.jalnerel.mobilecare.framework.customview.MessageDialog;
import com.jalnerel.mobilecare.framework.customview.lollipop.MarqueeTextView;
import com.jalnerel.mobilecare.framework.helper.LanguageResourceLoader;
import com.jalnerel.mobilecare.framework.helper.SystemUsageReader;
import com.jalnerel.mobilecare.framework.util.AppEnvironment;
import com.jalnerel.mobilecare.framework.util.DeviceUtils;
import com.jalnerel.mobilecare.framework.util.SizeFormatter;
import com.jalnerel.mobilecare.main.ui.MainActivity;

import java.util.Timer;
import java.util.TimerTask;

public class SystemInfoActivity extends Activity implements View.OnClickListener {

    private ProgressBar cpuProgress; //CPU进度条
    private ProgressBar memoryProgress; //内存进度条
    private ProgressBar storageProgress; //存储空间进度条

    private TextView cpuPercentText; //CPU使用率
    private TextView memoryPercentText; //内存使用率
    private TextView storagePercentText; //储存空间使用率

    private TextView memorySizeText; //内存已使用/总大小
    private TextView storageSizeText; //存储空间已使用/总大小

    /**
     * The activity shows no layout of its own; every widget below is looked up inside this
     * dialog's custom container.
     */
    private MessageDialog infoDialog; //使用无标题的dialog进行展示
    private ViewGroup dialogContentView;

    SystemUsageReader systemInfoHelper;

    /**
     * Serves as both the first delay and the period of refreshTimer, so polling starts 2 s after
     * onCreate and repeats every 2 s.
     */
    private final long refreshIntervalMillis = 2000; //刷新间隔时长
    /**
     * Stamped on each refresh message, but handleMessage does not check it, so any message sent to
     * refreshHandler triggers a refresh.
     */
    public final int refreshMessageWhat = 1;
    /**
     * Runs its tasks on its own background thread, which is why they only post messages instead of
     * touching views.
     */
    Timer refreshTimer = new Timer(); //定时器，执行刷新任务
    /**
     * Created during field initialisation on the thread that builds the activity, so handleMessage
     * and its view updates run on that thread. Returning false leaves the message marked as not
     * handled.
     */
    private Handler refreshHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            synchronized (this){
                updateUsageViews();
            }
            return false;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come before super.onCreate and before any content is set, since window features
        // cannot be requested after that.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        systemInfoHelper = new SystemUsageReader();
        int width = LinearLayout.LayoutParams.WRAP_CONTENT;
        int height = LinearLayout.LayoutParams.WRAP_CONTENT;
        LinearLayout.LayoutParams titleLayoutParams = new LinearLayout.LayoutParams(width, height);
        infoDialog = new MessageDialog(this, titleLayoutParams, false);
        // dialogContentView must be assigned before initViews, which resolves every view through
        // it.
        dialogContentView = infoDialog.getCustomContainer(infoDialog.variant);
        // Fixed content size of 312 x 265 dp, converted to pixels for the current screen density.
        width = DeviceUtils.dpToPx(312.0F);
        height = DeviceUtils.dpToPx(265.0F);
        LinearLayout.LayoutParams dialogContentLayoutParams = new LinearLayout.LayoutParams(width, height);
        dialogContentView.setLayoutParams(dialogContentLayoutParams);
        infoDialog.setCanceledOnTouchOutside(true);
        // Tapping outside the dialog or pressing back cancels it, and cancelling closes the
        // activity as well.
        infoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        infoDialog.show();
        initViews();
        // Storage is read once here and not polled again. This must follow initViews because it
        // writes to storageProgress and storageSizeText.
        updateStorageInfo(); //更新存储空间使用情况
        // The one-off 100 ms delay fills CPU and memory almost at once instead of waiting for the
        // first 2 s timer tick.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Message message = Message.obtain();
                message.what = refreshMessageWhat;
                refreshHandler.sendMessage(message);
            }
        }, 100); //启动后马上更新一次信息展示

        //重复刷新
        refreshTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                Message message = Message.obtain();
                message.what = refreshMessageWhat;
                refreshHandler.sendMessage(message);
            }
        }, refreshIntervalMillis, refreshIntervalMillis);

    }

    private String getLocalString(String key) {
        return LanguageResourceLoader.getString(key);
    }

    /**
     * An empty external storage path counts as unavailable: the bar drops to 0 and the size text
     * shows a localized notice, while the percent text is left as it is.
     */
    private void updateStorageInfo() {
        if ("".equals(DeviceUtils.getExternalStoragePath())) {
            storageProgress.setProgress(0); //外部存储不可用
            storageSizeText.setText(getLocalString("sysinfo_external_not_available"));
        } else {
            long[] storageInfo = DeviceUtils.getExternalStorageSize(); //外部存储空间的参数
            long total = storageInfo[0]; //总空间
            long available = storageInfo[1]; //可用空间
            long used = total - available; //已使用空间
            // Truncates after scaling. For example, a total of 64 GB with 16 GB available gives 48
            // GB used and 48/64 = 0.75, so the text reads "75 %".
            int percent = (int) ((used / (float) total) * 100); //使用率
            storageProgress.setProgress(percent);
            storagePercentText.setText(percent + " %");
            String usedText = SizeFormatter.formatSize(used); //已使用空间转换为方便阅读的形式
            String totalText = SizeFormatter.formatSize(total); //总空间转换为方便阅读的形式
            String storageText = usedText + " / " + totalText;
            storageSizeText.setText(storageText);
        }
    }

    private void initViews() {
        cpuProgress = (ProgressBar) dialogContentView.findViewById(R.id.he);
        memoryProgress = (ProgressBar) dialogContentView.findViewById(R.id.me);
        storageProgress = (ProgressBar) dialogContentView.findViewById(R.id.re);
        cpuPercentText = (TextView) dialogContentView.findViewById(R.id.ge);
        memoryPercentText = (TextView) dialogContentView.findViewById(R.id.le);
        storagePercentText = (TextView) dialogContentView.findViewById(R.id.qe);
        memorySizeText = (TextView) dialogContentView.findViewById(R.id.oe);
        storageSizeText = (TextView) dialogContentView.findViewById(R.id.te);

        // Mirrors the version check in updateUsageViews: on Android 8.0 and later the CPU row is
        // hidden and CPU usage is never read, so cpuProgress and cpuPercentText stay untouched.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // 8.0 只取内存使用情况 隐藏cpu
            RelativeLayout cpuLayout = (RelativeLayout) dialogContentView.findViewById(R.id.ie);
            cpuLayout.setVisibility(View.GONE);
        }

        TextView securityText = (TextView) dialogContentView.findViewById(R.id.a5);
        TextView cpuText = (TextView) dialogContentView.findViewById(R.id.fe);
        TextView memoryText = (TextView) dialogContentView.findViewById(R.id.ke);
        TextView storageText = (MarqueeTextView) dialogContentView.findViewById(R.id.pe);
        TextView cleanerText = (TextView) dialogContentView.findViewById(R.id.f8);
        TextView lockText = (TextView) dialogContentView.findViewById(R.id.Ra);
        View cleanPackageLayout = dialogContentView.findViewById(R.id.I6);
        View scanLayout = dialogContentView.findViewById(R.id.e8);
        View lockLayout = dialogContentView.findViewById(R.id.Qa);
        View advisorLayout = dialogContentView.findViewById(R.id.k5);

        // Labels are fetched by key from LanguageResourceLoader at runtime, overriding whatever
        // the layout holds.
        securityText.setText(getLocalString("widget_security"));
        cpuText.setText(getLocalString("sysinfo_CPU"));
        memoryText.setText(getLocalString("sysinfo_memory"));
        storageText.setText(getLocalString("sysinfo_storage"));
        cleanerText.setText(getLocalString("junk_cleaner_tv"));
        lockText.setText(getLocalString("power_booster"));
        // Both rows are hidden, so of the three listeners set below only the clean and scan rows
        // can receive taps.
        lockLayout.setVisibility(View.GONE);
        advisorLayout.setVisibility(View.GONE);
        cleanPackageLayout.setOnClickListener(this);
        scanLayout.setOnClickListener(this);
        lockLayout.setOnClickListener(this);
    }

    /**
     * Runs on every refresh message and reads fresh figures from the shared systemInfoHelper each
     * time.
     */
    private void updateUsageViews() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // Runs only before Android 8.0, matching the CPU row that initViews hides on newer
            // versions.
            int cpuUsedPercent = systemInfoHelper.getCpuUsage(); //CPU 使用率
            cpuProgress.setProgress(cpuUsedPercent);
            cpuPercentText.setText(String.valueOf(cpuUsedPercent + " %"));
        }

        // Index 0 is the total and index 1 the free amount, both in kB; used memory is their
        // difference.
        long[] memInfo = systemInfoHelper.getMemInfo(); //返回内存信息，单位是kb
        long memTotal = memInfo[0]; //总内存
        long memUsed = memTotal - memInfo[1]; //已使用内存
        // Example: a total of 4,000,000 kB with 1,000,000 kB free gives 3,000,000 kB used and
        // 0.75, so the text reads "75 %".
        int percent = (int) ((memUsed / (float) memTotal) * 100); //使用率
        memoryProgress.setProgress(percent);
        memoryPercentText.setText(String.valueOf(percent + " %"));
        // With the example above, 3,000,000 kB becomes 3,072,000,000 bytes before formatting.
        String memUsedText = SizeFormatter.formatSize(memUsed * 1024); //已使用内存转为bytes，再转为方便阅读的形式
        String memTotalText = SizeFormatter.formatSize(memTotal * 1024); //总内存转为bytes，再转为方便阅读的形式
        String memText = memUsedText + " / " + memTotalText;
        memorySizeText.setText(memText);
    }

    /**
     * Each handled branch dismisses the dialog and finishes this activity before starting the next
     * screen; clicks on any other id do nothing.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Activities are started through the context from AppEnvironment. FLAG_ACTIVITY_NEW_TASK
        // lets that start work even when the context is not an Activity.
        Context context = AppEnvironment.getContext();
        if (id == R.id.I6) {
            if (infoDialog != null) {
                infoDialog.dismiss();
            }
            finish();
            Intent intent = new Intent(context, MainActivity.class);
            // CLEAR_TOP removes any activities stacked above an existing MainActivity in its task.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return;
        } else if (id == R.id.e8) {
            if (infoDialog != null) {
                infoDialog.dismiss();
            }
            finish();
            Intent intent = new Intent(context, MainScanActivity.class);
            intent.putExtra("param1",false);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        }
    }

    @Override
    protected void onDestroy() {
        // Cancelling the timer stops its thread from posting further refresh messages once the
        // views are gone.
        refreshTimer.cancel();
        // Dismisses the dialog only if it is still on screen, as when the activity is destroyed
        // without the dialog being cancelled.
        if (infoDialog != null && infoDialog.isShowing()) {
            infoDialog.dismiss();
        }
        super.onDestroy();
    }
}
