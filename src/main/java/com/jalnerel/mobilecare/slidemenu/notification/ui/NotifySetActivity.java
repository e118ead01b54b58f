/*
 * Settings screen for notification cleaning, with an on/off toggle and a searchable list of
 * launcher apps. onInitData wires the views, then loadApps works on a background thread. It merges
 * stored app records with the packages that currently have launcher activities, fills in missing
 * icons, and hands the list to the adapter on the UI thread with checked apps moved to the end.
 * The toggle writes NotificationSettings and broadcasts a switch-changed event; turning it off
 * needs confirmation in a dialog and blurs the list. onResume syncs the toggle from the settings
 * and records a pending enable event left by the guide screen.
 */
package com.jalnerel.mobilecare.slidemenu.notification.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.clean.newresult.view.BlurringView;
import com.jalnerel.mobilecare.framework.customview.MessageDialog;
import com.jalnerel.mobilecare.framework.customview.SearchView;
import com.jalnerel.mobilecare.framework.customview.ToggleButton;
import com.jalnerel.mobilecare.framework.customview.lollipop.LollipopDialog;
import com.jalnerel.mobilecare.framework.customview.lollipop.RippleRelativeLayout;
import com.jalnerel.mobilecare.framework.helper.LoadingIndicator;
import com.jalnerel.mobilecare.framework.ui.BaseActivity;
import com.jalnerel.mobilecare.framework.util.LogUtils;
import com.jalnerel.mobilecare.framework.util.NotificationUtils;
import com.jalnerel.mobilecare.framework.util.PackageUtils;
import com.jalnerel.mobilecare.message.EventCenter;
import com.jalnerel.mobilecare.slidemenu.notification.AppInfoDao;
import com.jalnerel.mobilecare.slidemenu.notification.NotificationCleaner;
import com.jalnerel.mobilecare.slidemenu.notification.NotificationSettings;
import com.jalnerel.mobilecare.slidemenu.notification.adapter.AppCleanAdapter;
import com.jalnerel.mobilecare.slidemenu.notification.model.AppInfo;
import com.jalnerel.mobilecare.statistic.InstallTracker;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class NotifySetActivity extends BaseActivity {
    private TextView titleText;
    private TextView statusText;
    private RecyclerView recyclerView;
    private AppCleanAdapter adapter;
    private List<AppInfo> appList;
    private BlurringView blurringView;
    private ToggleButton toggleButton;
    private SearchView searchView;

    /**
     * Runtime permission name, checked only on Android 13 (TIRAMISU) and later.
     */
    public static final String POST_NOTIFICATIONS_PERMISSION = "android.permission.POST_NOTIFICATIONS";

    @Override
    protected Object getTitleData() {
        return getLocalizedString("notify_clean_title");
    }

    @Override
    protected void registerEvents() {
        super.registerEvents();
        // onInitData looks up its views in this layout, so the layout must be set before those
        // lookups run.
        setContentView(R.layout.t2);
    }

    @Override
    protected void onInitData(Bundle savedInstanceState) {
        super.onInitData(savedInstanceState);
        RippleRelativeLayout backLayout = (RippleRelativeLayout) findViewById(R.id.Z0);
        statusText = (TextView) findViewById(R.id.Dh);
        titleText = (TextView) findViewById(R.id.sg);
        recyclerView = (RecyclerView) findViewById(R.id.Ub);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter is created here but attached only when loadApps finishes on the UI thread.
        adapter = new AppCleanAdapter(this);
        blurringView = (BlurringView) findViewById(R.id.N2);
        toggleButton = (ToggleButton) findViewById(R.id.Pf);
        searchView = (SearchView) findViewById(R.id.Wc);
        titleText.setText(getLocalizedString("notify_clean_title"));
        searchView.setActivityAndListener(this, searchListener);
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        toggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A checked toggle enables cleaning immediately, shows the search box, removes the
                // blur and records the open event.
                if (toggleButton.isChecked()) {
                    searchView.setVisibility(View.VISIBLE);
                    blurringView.setVisibility(View.GONE);
                    NotificationSettings.getInstance().setCleanEnabled(true);
                    statusText.setText(getLocalizedString("on"));
                    EventCenter.getInstance().sendEvent("com.jalnerel.mobilecare.event.action_notification_switch_changed");
                    //记录统计信息
                    InstallTracker.recordInstallResult(95, "notify_clean_open");
                } else {
                    // Turning cleaning off is not applied directly. The toggle is forced back on,
                    // and only the dialog's yes button unchecks it and disables cleaning. The no
                    // button has a null listener, so cleaning stays on.
                    toggleButton.setChecked(true);
                    LollipopDialog dialog = new LollipopDialog(NotifySetActivity.this);
                    dialog.setTitle(getLocalizedString("notify_clean_title"));
                    dialog.setMessage(getLocalizedString("enable_notify_tip"));
                    dialog.setPositiveButton(getLocalizedString("yes"), new MessageDialog.OnButtonClickListener() {
                        @Override
                        public void onButtonClick(Button button) {
                            toggleButton.setChecked(false);
                            statusText.setText(getLocalizedString("off"));
                            // On confirmation the search is collapsed and hidden and the list is
                            // blurred to show it is inactive. Then the setting is turned off, the
                            // notifications collected by the cleaner are cleared, and the change
                            // is broadcast.
                            searchView.handleBackPressed();
                            searchView.setVisibility(View.GONE);
                            blurringView.setBlurredView(recyclerView);
                            blurringView.setVisibility(View.VISIBLE);
                            NotificationSettings.getInstance().setCleanEnabled(false);
                            NotificationCleaner.getInstance(NotifySetActivity.this).clearNotification();
                            EventCenter.getInstance().sendEvent("com.jalnerel.mobilecare.event.action_notification_switch_changed");
                            //记录统计信息
                            InstallTracker.recordInstallResult(94, "notify_clean_close");
                        }
                    });
                    dialog.setNegativeButton(getLocalizedString("no"), null);
                    dialog.show();
                }
            }
        });
        loadApps();
        //请求通知权限
        requestNotificationPermission(this);
    }

    /**
     * Text changes and submits both filter from the full appList, so successive queries do not
     * narrow each other. The title is hidden while the search is expanded.
     */
    private SearchView.SearchListener searchListener = new SearchView.SearchListener() {
        @Override
        public void onSearchTextChanged(String newText) {
            LogUtils.logInfoTagged("searchView", "onQueryTextChange-->" + newText);
            adapter.filterApps(appList, newText);
        }

        @Override
        public void onSearchSubmitted(String query) {
            LogUtils.logInfoTagged("searchView", "onQueryTextSubmit-->" + query);
            adapter.filterApps(appList, query);
        }

        @Override
        public void onSearchClosed() {
            titleText.setVisibility(View.VISIBLE);
        }

        @Override
        public void onSearchOpened() {
            LogUtils.logInfoTagged("searchView", "expandSearch");
            titleText.setVisibility(View.GONE);
        }
    };

    private void loadApps() {
        // The indicator stays up until the UI-thread callback at the end of the worker hides it.
        final LoadingIndicator loadingIndicator = new LoadingIndicator(this);
        loadingIndicator.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<ResolveInfo> packageInfoList = NotificationUtils.getLauncherActivities(getPackageManager());
                AppInfoDao appInfoDao = new AppInfoDao(getApplicationContext());
                appList = appInfoDao.getAllApps();
                LogUtils.logInfoTagged("notifySet", "packageInfoList-->" + packageInfoList.size());
                // A null result from the DAO means nothing is stored yet, so the list is
                // initialised and read again. Otherwise two passes reconcile it: launcher packages
                // not yet stored are added unchecked and saved, then stored packages with no
                // launcher activity are removed. Example: stored {A, B} and launcher {B, C} become
                // {B, C}.
                if (appList == null) {
                    appInfoDao.initAppList();
                    appList = appInfoDao.getAllApps();
                } else {
                    for (ResolveInfo resolveInfo : packageInfoList) {
                        boolean isAppExist = false;
                        for (AppInfo appInfo : appList) {
                            if (TextUtils.equals(resolveInfo.activityInfo.packageName, appInfo.pkgName)) {
                                isAppExist = true;
                                break;
                            }
                        }
                        if (!isAppExist) {
                            AppInfo appInfo = new AppInfo();
                            appInfo.pkgName = resolveInfo.activityInfo.packageName;
                            appInfo.appName = resolveInfo.loadLabel(getPackageManager()).toString();
                            appInfo.isChecked = false;
                            appInfoDao.saveApp(appInfo);
                            appList.add(appInfo);
                        }
                    }
                    // An explicit Iterator is used so entries can be removed during traversal
                    // without a ConcurrentModificationException.
                    for (Iterator<AppInfo> iterator = appList.iterator(); iterator.hasNext(); ) {
                        AppInfo appInfo = iterator.next();
                        boolean isAppExist = false;
                        for (ResolveInfo info : packageInfoList) {
                            if (TextUtils.equals(info.activityInfo.packageName, appInfo.pkgName)) {
                                isAppExist = true;
                                break;
                            }
                        }
                        if (!isAppExist) {
                            appInfoDao.removeApp(appInfo.pkgName);
                            iterator.remove();
                        }
                    }
                }
                // Icons are fetched only for entries that lack one; a null bitmap leaves the entry
                // unchanged.
                for (int index = 0; index < appList.size(); index++) {
                    AppInfo appInfo = appList.get(index);
                    if (appInfo.icon == null) {
                        Bitmap bitmap = PackageUtils.getIconBitmapByPackage(appInfo.pkgName);
                        if (bitmap != null) {
                            appInfo.icon = bitmap;
                            appList.set(index, appInfo);
                        }
                    }
                }
                LogUtils.logInfoTagged("notifySet", "appInfoList-->" + appList.size());
                // The adapter and views are touched only on the UI thread. The header is inflated
                // with the RecyclerView as parent but not attached, so it gets that parent's
                // layout params.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.setAppList(moveCheckedToEnd(appList));
                        adapter.setHeaderView(LayoutInflater.from(NotifySetActivity.this).inflate(R.layout.s2, recyclerView, false));
                        recyclerView.setAdapter(adapter);
                        // With cleaning disabled, the list is blurred as soon as it appears.
                        if (!NotificationSettings.getInstance().isCleanEnabled()) {
                            blurringView.setVisibility(View.VISIBLE);
                            blurringView.setBlurredView(recyclerView);
                        }
                        loadingIndicator.hide();
                    }
                });
            }
        }).start();
    }

    /**
     * Reorders the given list in place and returns that same list. Unchecked apps keep their order
     * at the front, checked apps follow in their original order, and this app's own package goes
     * last. Example: [A✓, X, self✓, B✓, Y] becomes [X, Y, A, B, self].
     */
    private List<AppInfo> moveCheckedToEnd(List<AppInfo> appInfoList) {
        List<AppInfo> checkedList = new ArrayList<>();
        AppInfo cleanerInfo = null;
        for (Iterator<AppInfo> iterator = appInfoList.iterator(); iterator.hasNext(); ) {
            AppInfo appInfo = iterator.next();
            if (appInfo.isChecked) {
                if (appInfo.pkgName.equals(getPackageName())) {
                    cleanerInfo = appInfo;
                } else {
                    checkedList.add(appInfo);
                }
                iterator.remove();
            }
        }
        if (cleanerInfo != null) {
            checkedList.add(cleanerInfo);
        }
        appInfoList.addAll(checkedList);
        return appInfoList;
    }

    /**
     * Does nothing below Android 13 or when the permission is already granted. If the system says
     * to show a rationale, the user is sent to the notification settings; otherwise the system
     * dialog is requested with code 100.
     */
    public static void requestNotificationPermission(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(activity, POST_NOTIFICATIONS_PERMISSION) == PackageManager.PERMISSION_DENIED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, POST_NOTIFICATIONS_PERMISSION)) {
                    // 引导用户手动打开通知权限
                    openNotificationSettings(activity);
                } else {
                    ActivityCompat.requestPermissions(activity, new String[]{POST_NOTIFICATIONS_PERMISSION}, 100);
                }
            }
        }
    }
    /**
     * On Android 8.0 and later this opens the app's notification settings, passing the package and
     * uid under both the provider extra keys and the "app_package"/"app_uid" keys. Older versions
     * open the app details page. Any exception, such as no activity handling the intent, is caught
     * and printed so the caller continues.
     */
    public static void openNotificationSettings(Context context) {
        try {
            Intent intent = new Intent();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // 8.0及以上
                intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                intent.putExtra("android.provider.extra.APP_PACKAGE",context.getPackageName());
                intent.putExtra("android.provider.extra.CHANNEL_ID", context.getApplicationInfo().uid);
                intent.putExtra("app_package", context.getPackageName());
                intent.putExtra("app_uid", context.getApplicationInfo().uid);
            } else {
                intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                intent.setData(Uri.fromParts("package", context.getPackageName(), null));
            }
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        // The toggle is only ever set checked here; when cleaning is disabled, only the search box
        // is hidden.
        if (NotificationSettings.getInstance().isCleanEnabled()) {
            toggleButton.setChecked(true);
            statusText.setText(getLocalizedString("on"));
            searchView.setVisibility(View.VISIBLE);
        } else {
            searchView.setVisibility(View.GONE);
        }
        // The track flag is set when the guide screen finishes. The open event is recorded once
        // and the flag is cleared so later resumes do not record it again.
        if(NotificationSettings.getInstance().isTrackEnabled()){
            InstallTracker.recordInstallResult(95, "notify_clean_open");
            NotificationSettings.getInstance().setTrackEnabled(false);
        }
    }

    @Override
    public void onBackPressed() {
        // Leaving the screen depends on searchView.handleBackPressed() returning true; when it
        // returns false, the back press is consumed here.
        if (searchView != null && searchView.handleBackPressed()) {
            super.onBackPressed();
        }
    }
}
