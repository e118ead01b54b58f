/*
 * Shows the weekly usage report: a summary of cleaned size, boost count and blocked threats, plus
 * two cards for downloads, deep erases, database updates and security status. onCreate reads the
 * item list from WeeklyReportManager, stamps the report as shown in ReportPrefs, then builds the
 * summary views, fills them from the items and builds the cards, in that order because each step
 * uses fields set by the one before. The share button captures captureContainer once and opens
 * ShareTextActivity with the saved file name; onDestroy deletes a file for that name.
 */
package com.jalnerel.mobilecare.weeklyreport;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.clean.scan.ui.ScanLogDetailActivity;
import com.jalnerel.mobilecare.framework.customview.lollipop.RippleButton;
import com.jalnerel.mobilecare.framework.ui.BaseActivity;
import com.jalnerel.mobilecare.framework.util.AppEnvironment;
import com.jalnerel.mobilecare.framework.util.DeviceUtils;
import com.jalnerel.mobilecare.framework.util.LogUtils;
import com.jalnerel.mobilecare.framework.util.SizeFormatter;
import com.jalnerel.mobilecare.security.main.SecurityConfigDao;
import com.jalnerel.mobilecare.security.websecurity.WeeklyReportItem;
import com.jalnerel.mobilecare.statistic.InstallTracker;

import java.io.File;
import java.util.List;

/**
 * 周安全报告Activity
 */
public class WeeklyReportActivity extends BaseActivity {

    private ViewGroup summaryContainer;

    private ViewGroup cardsContainer;

    private ViewGroup captureContainer;

    private TextView sizeValueView;

    private TextView sizeUnitView;

    private TextView totalCountView;

    private TextView totalUnitView;

    private TextView boostCountView;

    private TextView boostUnitView;

    private TextView amcReportView;

    private RippleButton shareButton;

    private List<WeeklyReportItem> reportItems;

    /**
     * Set by fillSummary from TYPE_INSTALL_APP and read by buildCards, so fillSummary must run
     * first.
     */
    private int downloadCount;

    private int deepEraseCount;

    /**
     * Stays 0 if the report list has no TYPE_DATABASE_UPDATE item.
     */
    private int databaseUpdateCount = 0;

    private ReportPrefs reportPrefs = new ReportPrefs();

    private SecurityConfigDao securityManager = SecurityConfigDao.getInstance();

    /**
     * Empty until the first share click; onDestroy uses this to decide whether to delete a
     * screenshot.
     */
    private String shareFilePath = "";

    private ShareHelper shareHelper;


    @Override
    protected Object getTitleData() {
        return getLocalizedString("report");
    }

    @Override
    protected void onMenuClick() {
        InstallTracker.recordInstallResult(115,"weekly_report_log_click");
        Intent intent = new Intent(this, ScanLogDetailActivity.class);
        startActivity(intent);
    }

    /**
     * Percentage string from WeeklyReportManager, filled by the TYPE_CLEAN case in fillSummary.
     */
    private String memoryUsagePercent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WeeklyReportManager reportManager = WeeklyReportManager.getInstance(AppEnvironment.getContext());
        reportItems = reportManager.getReportList();
        // 防空指针
        if (reportItems == null) {
            // Leaving here skips initViews and the timestamp, so the report stays due and the
            // screen has no content views.
            return;
        }
        // Stamped before the views are built, so ReportPrefs.isReportDue returns false for the
        // next week.
        reportPrefs.setLastReportTime(System.currentTimeMillis());
        initViews(R.layout.x4);
        summaryContainer = (ViewGroup) findViewById(R.id.Fi);
        cardsContainer = (ViewGroup) findViewById(R.id.Ki);
        captureContainer =  (ViewGroup) findViewById(R.id.zc);
        // Must run before fillSummary, which writes into the TextViews found here.
        buildSummaryView();
        fillSummary();
        // Runs after fillSummary so the cards read the counts it collected.
        buildCards();

        shareButton = (RippleButton) findClickableView(R.id.h3);
        shareButton.setText(getLocalizedString("share_with_friends"));
        menuView.setVisibility(View.VISIBLE);
        subtitleView.setText(getLocalizedString("scan_result_details"));
    }

    @Override
    protected void onDestroy() {
        // 删除本地缓存截图
        if (!"".equals(shareFilePath)) {
            // The file is resolved through LogUtils.getLogFile with the stored name, and deleted
            // only when it exists.
            File file = LogUtils.getLogFile(shareFilePath, true);
            if (file.exists()) {
                file.delete();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void viewOnClick(View v) {
        switch (v.getId()) {
            case R.id.h3:  //分享
                InstallTracker.recordInstallResult(28, "weekly_report_share");
                LogUtils.logInfo("share");
                // The screenshot is taken only on the first click; later clicks reuse the same
                // file name without a new capture.
                if (shareHelper == null) {
                    shareHelper = new ShareHelper();
                    // captureView returns the generated name even if the bitmap could not be
                    // captured, so shareFilePath is never left empty after this.
                    shareFilePath = shareHelper.captureView(captureContainer);
                }

                Intent intent = new Intent(this, ShareTextActivity.class);
                intent.putExtra("param1", shareFilePath);
                startActivity(intent);
                break;
        }
    }


    @SuppressLint("InflateParams") private void buildSummaryView() {

        amcReportView = (TextView) findViewById(R.id.hf);

        // Inflated without a parent, so its root layout params come from summaryContainer.addView.
        View summarySubView = getLayoutInflater().inflate(R.layout.y4, null);
        TextView junkCleanedLabel = (TextView) summarySubView.findViewById(R.id.ef);
        TextView deviceBoostedLabel = (TextView) summarySubView.findViewById(R.id.ff);
        TextView threatsStoppedLabel = (TextView) summarySubView.findViewById(R.id.gf);
        junkCleanedLabel.setText(getLocalizedString("junk_cleaned_str"));
        deviceBoostedLabel.setText(getLocalizedString("device_boosted_str"));
        threatsStoppedLabel.setText(getLocalizedString("threats_stoped_str"));
        sizeValueView = (TextView) summarySubView.findViewById(R.id.Le);
        sizeUnitView = (TextView) summarySubView.findViewById(R.id.Me);
        boostCountView = (TextView) summarySubView.findViewById(R.id.Ne);
        // Counters start at "0" and are overwritten only when matching report items exist.
        boostCountView.setText("0");
        boostUnitView = (TextView) summarySubView.findViewById(R.id.Oe);
        boostUnitView.setText("Times");
        totalCountView = (TextView) summarySubView.findViewById(R.id.Pe);
        totalCountView.setText("0");
        totalUnitView = (TextView) summarySubView.findViewById(R.id.Qe);
        totalUnitView.setText("Times");
        summaryContainer.addView(summarySubView);
    }

    private void fillSummary() {

        int totalCount = 0;
        // Types not listed below are ignored; for assignment cases a later item of the same type
        // overwrites an earlier one.
        for (WeeklyReportItem item : reportItems) {
            int type = item.type;
            switch (type) {
                case WeeklyReportItem.TYPE_ANTIVIRUS:
                case WeeklyReportItem.TYPE_WIFI_SECURITY:
                case WeeklyReportItem.TYPE_SURFINGGUARD_ANTIPHISHING:
                    // Antivirus, Wi-Fi security and anti-phishing usage add up to the threats
                    // total; for example, usages 3, 1 and 2 show "6".
                    totalCount += item.usage;
                    break;
                case WeeklyReportItem.TYPE_CLEAN: {
                    // 更新AMC report描述
                    WeeklyReportManager reportManager = WeeklyReportManager.getInstance(getApplicationContext());
                    // item.value feeds both the memory percentage and the size text.
                    memoryUsagePercent = reportManager.getMemoryUsagePercent(item.value);
                    amcReportView.setText(getFormattedString("amc_report_des", memoryUsagePercent));

                    // 更新内存释放待的大小
                    String[] sizeData = SizeFormatter.formatSizeParts(item.value, 2);
                    sizeValueView.setText(sizeData[0]);
                    sizeUnitView.setText(sizeData[1]);
                    break;
                }
                case WeeklyReportItem.TYPE_INSTALL_APP:
                    downloadCount = item.usage;
                    break;
                case WeeklyReportItem.TYPE_PHONE_BOOSTER: {
                    int usage = item.usage;
                    // Negative usage is shown as 0; for example, -1 gives "0".
                    if (usage <= 0) {
                        usage = 0;
                    }
                    boostCountView.setText(String.valueOf(usage));
                    break;
                }
                case WeeklyReportItem.TYPE_DEEP_SCAN:
                    deepEraseCount = item.usage;
                    break;
                case WeeklyReportItem.TYPE_DATABASE_UPDATE: // 数据库更新
                    databaseUpdateCount = item.usage;
                    break;
            }
        }
        totalCountView.setText(String.valueOf(totalCount));
    }

    @SuppressLint("InflateParams") private void buildCards(){
        // The same params object is shared by both cards; equal weight of 1 splits the container
        // width between them.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.weight = 1f;
        // 5 dp horizontal margins and 10 dp top margin, converted to pixels for the device.
        params.leftMargin = params.rightMargin = DeviceUtils.dpToPx(5);
        params.topMargin = DeviceUtils.dpToPx(10);
        // Exactly two cards: index 0 shows downloads and deep erases, index 1 shows database
        // updates and security status.
        for (int i = 0; i < 2; i++) {
            View card = getLayoutInflater().inflate(R.layout.w4, null);
            cardsContainer.addView(card,params);
            ReportCardHolder holder = new ReportCardHolder();
            holder.titleView = (TextView) card.findViewById(R.id.ij);
            holder.countView = (TextView) card.findViewById(R.id.jj);
            holder.unitView = (TextView) card.findViewById(R.id.kj);
            holder.labelView = (TextView) card.findViewById(R.id.lj);
            holder.secondaryCountView = (TextView) card.findViewById(R.id.mj);
            holder.secondaryUnitView = (TextView) card.findViewById(R.id.nj);
            holder.accentBar = card.findViewById(R.id.Li);
            holder.tintBar = card.findViewById(R.id.Mi);
            if (i == 0) {
                holder.accentBar.setBackgroundColor(getThemeColor(R.color.R1));
                holder.tintBar.setBackgroundColor(getThemeColor(R.color.P1));
                holder.titleView.setText(getLocalizedString("download_str"));
                holder.countView.setText(String.valueOf(downloadCount));
                holder.unitView.setText("Apps");
                holder.labelView.setText(getLocalizedString("deep_eraser"));
                holder.secondaryCountView.setText(String.valueOf(deepEraseCount));
                holder.secondaryUnitView.setText("Times");
            } else {
                holder.accentBar.setBackgroundColor(getThemeColor(R.color.S1));
                holder.tintBar.setBackgroundColor(getThemeColor(R.color.T1));
                holder.titleView.setText(getLocalizedString("database_updates_str"));
                holder.countView.setText(String.valueOf(databaseUpdateCount));
                holder.unitView.setText("Times");
                holder.labelView.setText(getLocalizedString("security_status"));
                // Count of unprotected items from SecurityConfigDao, shown as the security status
                // number.
                int unProblemCount = securityManager.getUnprotectedItemCount();
                holder.secondaryCountView.setText(String.valueOf(unProblemCount));
                // Plural only above zero, so 0 and 1 both read "Problem" and 2 reads "Problems".
                if (unProblemCount > 0) {
                    holder.secondaryUnitView.setText("Problems");
                } else {
                    holder.secondaryUnitView.setText("Problem");
                }
            }
        }
    }

    /**
     * Holds the views of one card while buildCards fills it; it is not kept after the loop.
     */
    class ReportCardHolder {
        TextView titleView;
        TextView countView;
        TextView unitView;
        TextView labelView;
        TextView secondaryCountView;
        TextView secondaryUnitView;
        View accentBar;
        View tintBar;
    }
}
