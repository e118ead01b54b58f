/*
 * Lists apps that can receive an image share and sends the screenshot named by the "param1" extra
 * to the one the user taps. Targets come from ShareHelper.queryShareTargets; the first
 * MAX_SHOWN_APPS go into shownApps, which backs the adapter, and the rest wait in remainingApps
 * until the footer is tapped. Rows show a placeholder icon and load label and icon through
 * AppInfoLoader, refreshing the list when a load finishes. uiHandler runs on the main thread and
 * is the only path that grows shownApps after the first load.
 */
package com.jalnerel.mobilecare.weeklyreport;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.framework.customview.ItemViewHolder;
import com.jalnerel.mobilecare.framework.ui.BaseActivity;
import com.jalnerel.mobilecare.framework.util.StatusBarTint;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ShareTextActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    /**
     * Number of targets shown before the user expands the list with the footer.
     */
    public static final int MAX_SHOWN_APPS = 2;
    private ArrayList<ShareAppInfo> shownApps = new ArrayList<>();
    private List<ShareAppInfo> remainingApps;
    private ShareAppAdapter appAdapter;
    private ListView appListView;
    /**
     * Holds the screenshot file name passed by the caller; it becomes null if the extra is absent.
     */
    private String filePath = "";
    private ShareHelper shareHelper;
    private HandlerThread workerThread;
    private LinearLayout footerView;

    @Override
    protected Object getTitleData() {
        return getLocalizedString("share_with_friends");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews(R.layout.c4);
        if (statusBarTint != null) {
            statusBarTint.setTintAlpha(0f);
            statusBarTint.setStatusBarAlpha(0f);
        }
        Intent intent = getIntent();
        if (intent != null) {
            filePath = intent.getStringExtra("param1");
        }
        // setupViews must run before loadShareTargets because the latter uses appListView,
        // footerView and appAdapter.
        setupViews();
        shareHelper = new ShareHelper();
        loadShareTargets();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions map straight to shownApps; the footer handles its own clicks, so this only
        // receives app rows.
        ShareAppInfo shareApp = shownApps.get(position);
        String pkgName = shareApp.getPackageName();
        // The activity closes right after starting the share, whether or not shareTo managed to
        // launch anything.
        shareHelper.shareTo(pkgName, ShareHelper.MIME_IMAGE, filePath);
        finish();
    }

    private List<ShareAppInfo> toShareInfos(List<ResolveInfo> resolveInfoList) {
        List<ShareAppInfo> apps = new ArrayList<>(resolveInfoList.size());
        for (ResolveInfo resolveInfo : resolveInfoList) {
            ShareAppInfo shareApp = new ShareAppInfo(resolveInfo);
            apps.add(shareApp);
        }
        return apps;
    }

    /**
     * 加载分享目标应用
     */
    public void loadShareTargets() {
        // Cleared first so a repeated call does not keep apps from a previous query.
        shownApps.clear();

        List<ResolveInfo> resolveInfoList = shareHelper.queryShareTargets(ShareHelper.MIME_IMAGE);
        remainingApps = toShareInfos(resolveInfoList);

        // With two or fewer targets there is nothing to expand, so the footer is removed.
        if (remainingApps.size() <= MAX_SHOWN_APPS) {
            appListView.removeFooterView(footerView);
        }

        int offset = 0;
        Iterator<ShareAppInfo> iterator = remainingApps.iterator();
        // Moves up to MAX_SHOWN_APPS items from the head of remainingApps into shownApps; for
        // example, five targets leave two shown and three remaining.
        while (iterator.hasNext() && offset < MAX_SHOWN_APPS) {
            ShareAppInfo app = iterator.next();
            shownApps.add(app);
            iterator.remove();
            offset++;
        }

        appAdapter.notifyDataSetChanged();
        // Started here; the thread is not given any work elsewhere in this class.
        workerThread = new HandlerThread("_Handler");
        workerThread.start();
    }

    @SuppressLint("InflateParams") private void setupViews() {
        appListView = (ListView) findViewById(R.id.ed);
        // Only the G5 child is kept and added as the list footer.
        View view = getLayoutInflater().inflate(R.layout.S1, null);
        footerView = (LinearLayout) view.findViewById(R.id.G5);
        appListView.addFooterView(footerView);
        footerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Message 1 makes uiHandler show every remaining app and drop the footer.
                uiHandler.sendEmptyMessage(1);
            }
        });
        appAdapter = new ShareAppAdapter(this);
        appListView.setAdapter(appAdapter);
        appListView.setOnItemClickListener(this);
    }

    class ShareAppAdapter extends BaseAdapter {

        private Context context;

        public ShareAppAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return shownApps.size();
        }

        @Override
        public Object getItem(int position) {
            return shownApps.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemViewHolder itemViewHolder;
            if (convertView == null) {
                itemViewHolder = new ItemViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.d4, parent, false);
                itemViewHolder.icon = (ImageView) convertView.findViewById(R.id.J6);
                itemViewHolder.title = (TextView) convertView.findViewById(R.id.Hf);
                convertView.setTag(itemViewHolder);
            } else {
                itemViewHolder = (ItemViewHolder) convertView.getTag();
            }

            ShareAppInfo shareApp = shownApps.get(position);
            // Unloaded apps get a placeholder and are tagged with their package name so the
            // callback can find the row even if it has been recycled in the meantime.
            if (!shareApp.isLoaded()) {
                itemViewHolder.icon.setImageResource(R.mipmap.A);
                itemViewHolder.icon.setTag(shareApp.getPackageName());
                AppInfoLoader appInfoLoader = new AppInfoLoader();
                appInfoLoader.loadAsync(shareApp, new AppInfoLoader.LoadCallback() {
                    @Override
                    public void onLoaded(ShareAppInfo app) {
                        // The lookup by tag returns null when the row has scrolled away or been
                        // reused for another app, in which case only the adapter refresh runs.
                        ImageView imageView = (ImageView) appListView.findViewWithTag(app.getPackageName());
                        if (imageView != null) {
                            imageView.setImageDrawable(app.getIcon());
                        }
                        // Rebinds all rows; the now-loaded app takes the else branch and shows its
                        // cached icon.
                        notifyDataSetChanged();
                    }
                });
            } else {
                itemViewHolder.icon.setImageDrawable(shareApp.getIcon());
            }
            // Calling getLabel here loads the label on the main thread too if it has not been
            // cached yet.
            itemViewHolder.title.setText(shareApp.getLabel());
            itemViewHolder.icon.setImageDrawable(shareApp.getIcon());
            itemViewHolder.title.setText(shareApp.getLabel());
            return convertView;
        }

    }

    /**
     * Built with the main-thread Looper as the activity is created; what 0 appends a single app
     * and what 1 appends all of remainingApps.
     */
    Handler uiHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    ShareAppInfo shareApp = (ShareAppInfo) msg.obj;
                    shownApps.add(shareApp);
                    appAdapter.notifyDataSetChanged();
                    break;
                case 1:
                    shownApps.addAll(remainingApps);
                    // The footer is removed so remainingApps cannot be appended a second time.
                    appListView.removeFooterView(footerView);
                    appAdapter.notifyDataSetChanged();
                    break;
            }
            return false;
        }
    });

    /**
     * 每隔一定时间 发送消息逐个显示应用
     */
    class ForwardHandler extends Handler {

        public ForwardHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Runs on the Looper given to the constructor; it waits 50 ms and then forwards
            // msg.obj to uiHandler as a what 0 message, which appends that app to the list.
            SystemClock.sleep(50);
            Message message = new Message();
            message.what = 0;
            message.obj = msg.obj;
            uiHandler.sendMessage(message);
        }
    }
}
