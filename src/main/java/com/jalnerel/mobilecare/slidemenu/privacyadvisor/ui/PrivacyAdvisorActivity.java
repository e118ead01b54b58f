/*
 * Lists apps with counts of their ads and flagged behaviors, either from a fresh scan or from
 * results stored earlier. onCreate sets up the list and starts ScanTask. If the stored scan time
 * is more than seven days old, scanApps runs PrivacyScanManager and posts each finding to
 * scanHandler, which appends it to the adapter. Results and a new scan time are saved only when
 * the scan was not stopped; otherwise the task loads rows through PrivacyAdvisorDao and
 * onPostExecute sets them all at once. Tapping a row opens PrivacyAdvisorAppOperateActivity with
 * that row's strings, and onParam removes a package from both the store and the list.
 */
package com.jalnerel.mobilecare.slidemenu.privacyadvisor.ui;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;

import app.privacy.PrivacyAdvisorDao;
import app.privacy.PrivacyAdvisorPrefs;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.clean.scan.model.ModelItem;
import com.jalnerel.mobilecare.framework.customview.recyclerview.BaseRecyclerAdapter;
import com.jalnerel.mobilecare.framework.customview.recyclerview.FreeRockRecyclerView;
import com.jalnerel.mobilecare.framework.helper.LoadingIndicator;
import com.jalnerel.mobilecare.framework.util.AppEnvironment;
import com.jalnerel.mobilecare.framework.util.BackgroundTask;
import com.jalnerel.mobilecare.framework.util.LogUtils;
import com.jalnerel.mobilecare.framework.util.PackageUtils;
import com.jalnerel.mobilecare.slidemenu.privacyadvisor.helper.PrivacyScanManager;
import com.jalnerel.mobilecare.slidemenu.privacyadvisor.model.DelimitedText;
import com.jalnerel.mobilecare.slidemenu.privacyadvisor.model.PackageGroup;
import com.jalnerel.mobilecare.slidemenu.privacyadvisor.model.PrivactAdvisorInfo;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

/**
 * 隐私权限
 */
public class PrivacyAdvisorActivity extends BasePrivacyAdvisorActivity implements
        FreeRockRecyclerView.OnItemClickListener {

    // 标示程序被卸载
    private Vector<String> removedPackages = new Vector<String>();

    /**
     * Holds the last scan time; isScanExpired reads it, and saveScanResult writes it only after a
     * scan that ran to the end.
     */
    PrivacyAdvisorPrefs scanTimeStore = new PrivacyAdvisorPrefs();
    private FreeRockRecyclerView recyclerView;
    private PrivacyScanManager scanner;
    private AppListAdapter adapter;
    String[] categoryNames = AppEnvironment.getContext().getResources().getStringArray(R.array.g);
    String[] categoryDescriptions = AppEnvironment.getContext().getResources().getStringArray(R.array.h);
    /**
     * Filled by doInBackground but handed to the adapter only on the cached path, because scanned
     * rows reach the adapter one at a time through scanHandler.
     */
    private List<PrivacyItem> items;
    private LoadingIndicator loadingHelper;

    /**
     * Keeps the first occurrence of each string in input order, e.g. {"a","b","a"} gives
     * {"a","b"}; used to count distinct '#'-separated ad entries.
     */
    public static String[] removeDuplicates(String[] a) {
        List<String> list = new LinkedList<String>();
        for (int i = 0; i < a.length; i++) {
            if (!list.contains(a[i])) {
                list.add(a[i]);
            }
        }
        return list.toArray(new String[list.size()]);
    }

    /**
     * The activity itself is the click listener, so taps reach onItemClick below rather than the
     * adapter's empty onItemClick.
     */
    private void initRecyclerView() {
        recyclerView = (FreeRockRecyclerView) findViewById(R.id.Vb);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // 2 is View.OVER_SCROLL_NEVER, which turns off the overscroll effect for the list.
        ViewCompat.setOverScrollMode(recyclerView, 2);
        adapter = new AppListAdapter(this);
        recyclerView.setAdapter(adapter);
        recyclerView.setOnItemClickListener(this);
    }

    @Override
    protected Object getTitleData() {
        return getLocalizedString("privacy_advisor");
    }

    /**
     * Passes the row's raw strings on unchanged, and the detail screen parses them; a missing
     * behavior list or ad string arrives there as null and that section is skipped.
     */
    @Override
    public void onItemClick(FreeRockRecyclerView parent, View view,
                            int position, long id) {
        PrivacyItem item = adapter.getItem(position);
        String pkgName = item.getPackageName();
        String permissions = item.getBehaviorList();
        String ads = item.getAdInfo();
        Intent intent = new Intent(this, PrivacyAdvisorAppOperateActivity.class);
        intent.putExtra(PrivacyAdvisorAppOperateActivity.EXTRA_PKG_NAME,
                pkgName);
        intent.putExtra(PrivacyAdvisorAppOperateActivity.EXTRA_PERMISSIONS,
                permissions);
        intent.putExtra(PrivacyAdvisorAppOperateActivity.EXTRA_ADS, ads);
        startActivity(intent);
    }

    /**
     * Looks up a row's icon, title, summary and arrow views once per holder; the arrow is made
     * visible for every row.
     */
    private static class AppViewHolder extends BaseRecyclerAdapter.BaseViewHolder {
        public ImageView iconView;
        public TextView titleView, summaryView;
        public ImageView arrowView;

        public AppViewHolder(View itemView, AppListAdapter adapter) {
            super(itemView, adapter);
            iconView = (ImageView) findView(itemView, R.id.J6);
            iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            titleView = (TextView) findView(itemView, R.id.k8);
            summaryView = (TextView) findView(itemView, R.id.Q4);
            arrowView = (ImageView) findView(itemView, R.id.g7);
            arrowView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Binds PrivacyItem rows; its own onItemClick is empty because clicks go through the recycler
     * view's listener to the activity.
     */
    private class AppListAdapter extends
            BaseRecyclerAdapter<PrivacyItem, AppViewHolder> {

        public AppListAdapter(Context context) {
            super(context);
        }

        @Override
        public void onItemClick(View view, int position) {
        }

        /**
         * Looks up the icon and label by package name on every bind; with an empty package name
         * the title is "" and no icon is set.
         */
        @Override
        public void bindItem(AppViewHolder holder, int position,
                             PrivacyItem item) {
            String pkgName = item.getPackageName();
            Drawable icon = null;
            String appName = "";
            if (!TextUtils.isEmpty(pkgName)) {
                icon = PackageUtils.getIconDrawableByPackage(pkgName);
                appName = PackageUtils.getAppLabelByPackage(pkgName);
            }

            if (null != icon) {
                holder.iconView.setImageDrawable(icon);
            }
            holder.arrowView.setImageResource(R.mipmap.E);
            holder.titleView.setText(appName);
            // The localized format is filled with the ad count and then the behavior count; each
            // stays 0 when the item had no such data.
            String adPerSize = formatLocalizedString("privacy_advisor_ad_per_size", item.getAdCount(), item.getBehaviorCount());
            holder.summaryView.setText(adPerSize);
        }

        @Override
        public AppViewHolder createViewHolder(ViewGroup parent, int viewType,
                                              LayoutInflater inflater) {
            return new AppViewHolder(inflater.inflate(R.layout.P1, parent, false),
                    adapter);
        }

    }

    /**
     * Deletes the stored rows for the package and removes its first matching row from the list.
     * The loop breaks right after the removal, so it never keeps iterating over the changed list.
     * The name is kept in removedPackages so a save still in progress deletes it again.
     */
    @Override
    protected void onParam(String pkgName) {
        PrivacyAdvisorDao dao = new PrivacyAdvisorDao(this);
        dao.deleteByPkgName(pkgName);
        List<PrivacyItem> list = adapter.getItems();
        for (PrivacyItem item : list) {
            if (item.getPackageName().equals(pkgName)) {
                adapter.remove(item);
                adapter.notifyDataSetChanged();
                removedPackages.add(pkgName);
                break;
            }
        }
    }

    /**
     * Stops a running scan before leaving so the isStopped check in scanApps can skip saving a
     * partial result.
     */
    @Override
    protected void onBackClick() {
        if (scanner != null && !scanner.isStopped()) {
            scanner.requestStop();
        }
        super.onBackClick();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Same stop request for the hardware back key; the key is still passed on to super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (scanner != null && !scanner.isStopped()) {
                scanner.requestStop();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews(R.layout.j3);
        loadingHelper = new LoadingIndicator(this);
        loadingHelper.setClickable(false);
        initRecyclerView();
        // The loading indicator shown in onPreExecute is hidden either by the first scanned row
        // arriving or by onPostExecute, whichever comes first.
        new ScanTask().execute(new Void[]{null, null});
    }

    /**
     * Takes each scanned PrivacyItem sent with what 0x1 and appends it to the adapter, so the list
     * grows while the scan runs; the first item also hides the loader. Other codes are ignored.
     */
    private Handler scanHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 0x1) {
                PrivacyItem item = (PrivacyItem) msg.obj;
                adapter.add(item);
                if (loadingHelper.isShowing()) {
                    loadingHelper.hide();
                }
            }
            return false;
        }
    });

    private class ScanTask extends BackgroundTask<Void, Integer, Boolean> {

        /**
         * Expired after more than seven days in milliseconds: a scan eight days ago triggers a new
         * scan, while one six days ago loads the stored rows.
         */
        private boolean isScanExpired() {
            return System.currentTimeMillis() - scanTimeStore.getLastScanTime() > 7 * AlarmManager.INTERVAL_DAY;
        }

        @Override
        protected void onPreExecute() {
            loadingHelper.show();
        }

        /**
         * Returns TRUE after a fresh scan and FALSE after a database load; onPostExecute uses the
         * flag to decide whether items still need to be set on the adapter.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            if (isScanExpired()) {
                LogUtils.logInfo("开始扫描权限和广告");
                // Forgets removals recorded before this scan; packages removed while it runs are
                // still added and deleted again when it is saved.
                removedPackages.clear();
                items = new ArrayList<PrivacyItem>();
                scanApps();
                return Boolean.TRUE;
            } else {
                items = loadItemsFromDb();
                return Boolean.FALSE;
            }
        }

        @Override
        protected void onPostExecute(Boolean scanned) {
            LogUtils.logInfo("结束扫描权限和广告");
            if (loadingHelper.isShowing()) {
                loadingHelper.hide();
            }
            // Scanned rows already reached the adapter through scanHandler, so only cached rows
            // are set here.
            if (!scanned) {
                adapter.setItems(items);
            }
        }

        /**
         * Builds one row per behavior (risk) record and skips two hard-coded packages; ad data is
         * attached by matching package names, so a package with ads but no risk record gets no
         * row.
         */
        private List<PrivacyItem> loadItemsFromDb() {
            PrivacyAdvisorDao dao = new PrivacyAdvisorDao(getApplicationContext());
            List<PrivactAdvisorInfo> adds = dao.queryDefaultItems();
            List<PrivactAdvisorInfo> permissions = dao.queryRiskItems();
            List<PrivacyItem> dataList = new ArrayList<PrivacyItem>();
            for (PrivactAdvisorInfo info : permissions) {
                PrivacyItem item = new PrivacyItem();
                String pkgName = info.pkgName;
                if (!"mobilesecurity.applockfree.lite.android".equals(pkgName)
                        && !"com.picas.photo.artfilter.android".equals(pkgName)) {
                    item.setPackageName(pkgName);
                    item.setBehaviorList(info.behaviorList);
                    // Counts comma-separated entries, e.g. "3,5,9" gives 3; an empty string still
                    // splits into one element and counts as 1.
                    int num = info.behaviorList.split(",").length;
                    item.setBehaviorCount(num);
                    // Each matching ad record overwrites the previous one, so the last match wins;
                    // "A;1#B;2#A;1" gives an ad count of 2.
                    for (PrivactAdvisorInfo a : adds) {
                        if (pkgName.equals(a.pkgName)) {
                            item.setAdInfo(a.adInfo);
                            String[] t = removeDuplicates(a.adInfo.split("#"));
                            if (t != null && t.length > 0) {
                                item.setAdCount(t.length);
                            }
                        }
                    }
                    dataList.add(item);
                }
            }
            return dataList;
        }

        /**
         * Reuses one PrivacyScanManager and asks any scan still running to stop first. If rule
         * loading fails it returns without scanning or saving, so the old scan time stays and the
         * next visit tries again.
         */
        private void scanApps() {

            if (scanner != null && !scanner.isStopped()) {
                scanner.requestStop();
            }
            if (scanner == null) {
                scanner = new PrivacyScanManager();
            }
            synchronized (this) {
                boolean ok = scanner.initRules();
                if (!ok)
                    return;
            }
            scanner.scanItems(new PrivacyScanManager.ItemHandler() {
                @Override
                public void handle(ModelItem item) {
                    if (item == null) {
                        return;
                    }
                    PrivactAdvisorInfo info = new PrivactAdvisorInfo();
                    info.pkgName = item.getPackageName();
                    // Items without a PackageGroup tag are dropped; the tag supplies the behavior
                    // string and, through its own DelimitedText tag, the ad string.
                    PackageGroup tag = (PackageGroup) item.getTag();
                    if (tag != null) {
                        if (TextUtils.isEmpty(info.pkgName)) {
                            info.pkgName = tag.packageName;
                        }
                        info.behaviorList = tag.values;

                        DelimitedText t = (DelimitedText) tag.getTag();
                        if (t != null) {
                            info.adInfo = t.value;
                        } else
                            info.adInfo = "";
                    } else {
                        info.behaviorList = "";
                        info.adInfo = "";
                        return;
                    }
                    // Skips the same two packages as loadItemsFromDb, so both paths show the same
                    // set of apps.
                    if ("mobilesecurity.applockfree.lite.android".equals(info.pkgName)
                            || "com.picas.photo.artfilter.android".equals(info.pkgName)) {
                        return;

                    }
                    // 更新列表
                    PrivacyItem privacyItem = new PrivacyItem();

                    privacyItem.setPackageName(info.pkgName);
                    if (!TextUtils.isEmpty(info.adInfo)) {
                        privacyItem.setAdInfo(info.adInfo);
                        // Ad count is the number of distinct '#'-separated entries, matching the
                        // count computed for cached rows.
                        String[] t = removeDuplicates(info.adInfo.split("#"));
                        if (t != null && t.length > 0) {
                            privacyItem.setAdCount(t.length);
                        }

                    }
                    if (!TextUtils.isEmpty(info.behaviorList)) {
                        privacyItem.setBehaviorList(info.behaviorList);
                        String[] t = info.behaviorList.split(",");
                        if (t != null && t.length > 0) {
                            privacyItem.setBehaviorCount(t.length);
                        }
                    }

                    // The row is handed to scanHandler instead of touching the adapter from this
                    // callback.
                    Message message = Message.obtain();
                    message.what = 0x1;
                    message.obj = privacyItem;
                    scanHandler.sendMessage(message);
                }
            });

            // Saved only when the scan was not stopped by a back press or a restart of scanApps.
            if (!scanner.isStopped()) {
                // 保存记录到db
                saveScanResult();
            }
        }

        // 保存结果到数据库
        private synchronized void saveScanResult() {
            // Nothing to save if no scanner was created.
            if (scanner == null) {
                return;
            }
            // Writes nothing while the activity is finishing, which also keeps the old scan time,
            // so the next visit scans again.
            if (!PrivacyAdvisorActivity.this.isFinishing()) {
                PrivacyAdvisorDao dao = new PrivacyAdvisorDao(
                        PrivacyAdvisorActivity.this.getApplicationContext());
                // Wipes every stored row before writing this scan's two child lists, so rows from
                // the previous scan do not remain.
                dao.deleteAll();
                // 广告或者其他数据
                dao.addItems(scanner.getRootItem().getChilds());
                // 风险提示数据或者权限系统数据
                dao.addRiskItems(scanner.getSecondaryItem()
                        .getChilds());
                // 逐个删除卸载的程序
                if (removedPackages.size() > 0) {
                    // Re-deletes packages removed by onParam during the scan, since the fresh
                    // results may have written them back.
                    for (int i = 0; i < removedPackages.size(); i++) {
                        dao.deleteByPkgName(removedPackages.get(i));
                    }
                }
                // 更新最后扫描时间
                scanTimeStore.setLastScanTime(System.currentTimeMillis());
            }
        }
    }

    // 列表显示的item
    public class PrivacyItem {
        /**
         * behaviorList is a comma-separated string and adInfo a '#'-separated one; both may stay
         * null, while the counts stay 0 unless set.
         */
        String packageName;
        String adInfo; // 广告内容
        int adCount = 0; // 广告个数
        String behaviorList; // 行为列表
        int behaviorCount = 0; // 行为个数

        public String getAdInfo() {
            return adInfo;
        }

        public int getAdCount() {
            return adCount;
        }

        public String getBehaviorList() {
            return behaviorList;
        }

        public int getBehaviorCount() {
            return behaviorCount;
        }

        public String getPackageName() {
            return packageName;
        }

        public void setAdInfo(String adInfo) {
            this.adInfo = adInfo;
        }

        public void setAdCount(int adCount) {
            this.adCount = adCount;
        }

        public void setBehaviorList(String behaviorList) {
            this.behaviorList = behaviorList;
        }

        public void setBehaviorCount(int behaviorCount) {
            this.behaviorCount = behaviorCount;
        }

        public void setPackageName(String packageName) {
            this.packageName = packageName;
        }

    }
}
