/*
 * Base fragment for the app-manager list pages, turning system package broadcasts and app-manager
 * search messages into calls on empty protected hooks that subclasses override. In onCreate it
 * registers two broadcast receivers and subscribes to three EventCenter actions; onDestroy undoes
 * both, so the two methods must stay paired. One receiver reports installs and uninstalls by
 * package name, and the other reports packages that became available on external storage.
 * setUserVisibleHint calls onVisibleToUser when the page becomes visible.
 */
package com.jalnerel.mobilecare.slidemenu.appmanager.ui;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jalnerel.mobilecare.framework.customview.FreeRockViewPager;
import com.jalnerel.mobilecare.framework.customview.LoadingDialog;
import com.jalnerel.mobilecare.framework.helper.LoadingIndicator;
import com.jalnerel.mobilecare.framework.ui.BaseFragment;
import com.jalnerel.mobilecare.message.EventCenter;
import com.jalnerel.mobilecare.message.MessageListener;

public class AppListBaseFragment extends BaseFragment implements View.OnClickListener, MessageListener, FreeRockViewPager.PageChangeCallback {

    /**
     * Handler message codes for subclasses, fixed to 3, 4, 5 and 6 by the constructor.
     */
    protected final int messageDone;
    protected final int messageEmpty;
    protected final int messageUpdated;
    protected final int messageItemAdded;

    private PackageReceiver packageReceiver;
    private ExternalAppsReceiver externalAppsReceiver;
    /**
     * Also acts as a flag: non-null means the receivers are registered; onDestroy sets it back to
     * null.
     */
    private IntentFilter packageFilter; // 过滤器

    protected Dialog progressDialog;

    protected TextView emptyView;
    protected ListView listView;

    protected LoadingDialog loadingDialog;

    protected LoadingIndicator pageStateHelper;

    /**
     * The receivers are created once per instance, so the objects registered in onCreate are the
     * same ones unregistered in onDestroy.
     */
    public AppListBaseFragment() {
        this.messageDone = 3;
        this.messageEmpty = 4;
        this.messageUpdated = 5;
        this.messageItemAdded = 6;

        packageReceiver = new PackageReceiver();
        externalAppsReceiver = new ExternalAppsReceiver();
    }

    @Override
    public boolean onPrePageChange(int position) {
        return true;
    }

    public void onRefreshRequested() {
    }

    protected void onReceiversRegistered() {
    }

    protected void onPackageAdded(String packageName) {
    }

    protected void onVisibleToUser() {
    }

    protected void onPackageRemoved(String packageName) {
    }

    protected void onPackageChanged(String getDataString, String getAction) {
    }

    /**
     * The app manager's search box: a query filters the page through onPackageChanged("0",
     * query), and clearing it passes an empty query.
     */
    @Override
    public void onMessageReceived(Intent message) {
        if (EventCenter.APP_MANAGER_SEARCH.equals(message.getAction())) {
            onPackageChanged("0", message.getStringExtra("param1"));
        } else if (EventCenter.APP_MANAGER_SEARCH_CLEAR.equals(message.getAction())) {
            onPackageChanged("0", "");
        }
    }

    @Override
    public void onClick(View view) {
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration runs only while the filter is null, so the receivers are not registered
        // twice.
        if (packageFilter == null) {
            packageFilter = new IntentFilter();
            packageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
            packageFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
            packageFilter.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE);
            // Package install and remove broadcasts carry a "package:" data URI; without this
            // scheme the filter would not match them.
            packageFilter.addDataScheme("package");
            getActivity().registerReceiver(packageReceiver, packageFilter);
            // The second filter has no data scheme because this broadcast lists its packages in an
            // extra, not in the data URI.
            packageFilter = new IntentFilter();
            packageFilter.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE);
            getActivity().registerReceiver(externalAppsReceiver, packageFilter);
            // Subclass hook, called only after both receivers are registered.
            onReceiversRegistered();
        }
        EventCenter.getInstance().addListener(EventCenter.APP_MANAGER_SEARCH, this);
        EventCenter.getInstance().addListener(EventCenter.APP_MANAGER_SEARCH_CLEAR, this);
        EventCenter.getInstance().addListener(EventCenter.APP_MANAGER_SORT_CLICK, this);
    }

    @Override
    public void onDestroy() {
        // The unregistration must mirror the registration in onCreate.
        getActivity().unregisterReceiver(packageReceiver);
        getActivity().unregisterReceiver(externalAppsReceiver);
        // Resetting the flag lets a later onCreate register the receivers again.
        packageFilter = null;
        EventCenter.getInstance().removeListener(EventCenter.APP_MANAGER_SEARCH, this);
        EventCenter.getInstance().removeListener(EventCenter.APP_MANAGER_SEARCH_CLEAR, this);
        EventCenter.getInstance().removeListener(EventCenter.APP_MANAGER_SORT_CLICK, this);
        super.onDestroy();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // The hook runs before super only when the page becomes visible; hiding the page calls
        // nothing.
        if (isVisibleToUser) {
            onVisibleToUser();
        }
        super.setUserVisibleHint(isVisibleToUser);
    }

    protected void onPackageUpdated(String packageName) {
    }


    /**
     * Passes each non-null name in EXTRA_CHANGED_PACKAGE_LIST to onPackageUpdated; a missing extra
     * or a null list is ignored.
     */
    class ExternalAppsReceiver extends BroadcastReceiver {

         @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(
                    Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE)) {

                if (intent.hasExtra(Intent.EXTRA_CHANGED_PACKAGE_LIST)) {
                    String packageList[] = intent
                            .getStringArrayExtra(Intent.EXTRA_CHANGED_PACKAGE_LIST);
                    if(packageList == null){
                    	return;
                    }
                    for (String packageName : packageList) {
                        if (null != packageName) {
                            onPackageUpdated(packageName);
                        }
                    }
                }
            }

        }
    }

    /**
     * Strips the "package:" prefix from the data string, e.g. "package:com.example.app" gives
     * "com.example.app", and passes the name to onPackageRemoved or onPackageAdded.
     */
    class PackageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)) {
                // 接收卸载广播  

                String packageName = intent.getDataString()
                        .substring("package:".length());
                onPackageRemoved(packageName);
            } else if (intent.getAction().equals(
                    Intent.ACTION_PACKAGE_ADDED)) {
                // Installed-package branch, using the same prefix stripping as the removal branch.
                String packageName = intent.getDataString()
                        .substring("package:".length());
                onPackageAdded(packageName);
            }

        }
    }
}
