/*
 * Shows per-app battery consumption once usage access is granted. Each resume checks access, loads
 * the list through LoadUsageTask and BatterySipperLoader behind a progress indicator, and fills
 * the adapter; without access, a dialog points to the usage access settings. Tapping an included
 * row opens that app's details and remembers its position so the next resume can refresh that row.
 * An app_remove event drops the removed package from the adapter and sets pendingRefresh, which
 * skips that single-row refresh.
 */
package com.jalnerel.mobilecare.slidemenu.batterysaver.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.clean.booster.taskkill.helper.TaskKillHelper;
import com.jalnerel.mobilecare.framework.customview.MessageDialog;
import com.jalnerel.mobilecare.framework.helper.LoadingIndicator;
import com.jalnerel.mobilecare.framework.ui.BaseActivity;
import com.jalnerel.mobilecare.framework.util.BackgroundTask;
import com.jalnerel.mobilecare.framework.util.IntentLauncher;
import com.jalnerel.mobilecare.framework.util.LogUtils;
import com.jalnerel.mobilecare.message.EventCenter;
import com.jalnerel.mobilecare.message.MessageListener;
import com.jalnerel.mobilecare.slidemenu.batterysaver.adapter.BatteryUsageAdapter;
import com.jalnerel.mobilecare.slidemenu.batterysaver.helper.BatterySipperLoader;
import com.jalnerel.mobilecare.slidemenu.batterysaver.model.BatterySipper;

import java.util.ArrayList;

public class BatteryUsageActivity extends BaseActivity implements MessageListener, AdapterView.OnItemClickListener{
    /**
     * Cached: once true, it is not checked again for this activity instance.
     */
    private boolean usageAccessGranted = false;
    private TaskKillHelper usageAccessHelper;
    private ListView listView;
    private TextView emptyView;
    private BatteryUsageAdapter usageAdapter;
    private BatterySipperLoader sipperHelper;
    private LoadingIndicator progressHelper;
    /**
     * At most one load is kept; starting a new one stops the previous one.
     */
    private LoadUsageTask loadTask;
    /**
     * Set when an app_remove event removed a row and cleared on any tap; while it is set, onResume
     * skips refreshAt.
     */
    private boolean pendingRefresh = false;
    /**
     * Position of the last opened row, or -1 when no row has been opened or the last tap hit an
     * excluded item.
     */
    private int selectedPosition = -1;
    private MessageDialog permissionDialog;
    @Override
    protected Object getTitleData() {
        return getLocalizedString("battery_consumption");
    }

    @Override
    protected void onInitData(Bundle savedInstanceState) {
        initViews(R.layout.k0);
        listView = ((ListView) findViewById(R.id.x9));
        listView.setOnItemClickListener(this);
        emptyView = ((TextView) findViewById(R.id.Sa));
        emptyView.setText(getLocalizedString("battery_power_consumption_not_useful"));
        // The empty message starts visible until a load hides it.
        emptyView.setVisibility(View.VISIBLE);
        progressHelper = new LoadingIndicator(this);
        usageAccessHelper = new TaskKillHelper(this);
        sipperHelper = new BatterySipperLoader(this);
        usageAdapter = new BatteryUsageAdapter(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with removeListener in onDestroy.
        EventCenter.getInstance().addListener("com.jalnerel.mobilecare.event.app_remove", this);
    }

    @Override
    protected void onDestroy() {
        // Hidden here because a load result that arrives while the activity is finishing skips
        // hiding the indicator.
        progressHelper.hide();
        usageAdapter.release();
        EventCenter.getInstance().removeListener("com.jalnerel.mobilecare.event.app_remove", this);
        super.onDestroy();
    }
    @Override
    public void onMessageReceived(Intent msg) {
        // param1 carries the removed package name; the empty view is updated only when a row was
        // actually removed.
        if (usageAdapter.removeByPackage(msg.getStringExtra("param1"))) {
            pendingRefresh = true;
            emptyView.setVisibility(usageAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!usageAccessGranted) {
            usageAccessGranted = usageAccessHelper.hasUsageStatsPermission();
        }
        logDebug("" + usageAccessGranted);
        if(usageAccessGranted) {
            // Reloads on every resume, so returning from the settings screen after granting access
            // fills the list.
            loadListData();
            if(!pendingRefresh) {
                // Runs on the current adapter contents just after the reload starts, using
                // selectedPosition, which may be -1.
                usageAdapter.refreshAt(selectedPosition);
            }
        } else {
            // Shown on every resume while access is missing.
            showUsageAccessDialog();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        openAppDetails(position);
    }

    private void showUsageAccessDialog(){
        permissionDialog = new MessageDialog(this);
        permissionDialog.setCancelable(true);
        permissionDialog.setTitle(getLocalizedString("app_name"));
        permissionDialog.setMessageText(getLocalizedString("notification_access_usage_stats_context"));
        // The negative button carries the ok label and opens the usage access settings in a new
        // task, tagging the intent with a param1 extra; the positive button carries the cancel
        // label and only dismisses.
        permissionDialog.setNegativeButton(getLocalizedString("ok"), new MessageDialog.OnButtonClickListener() {
            @Override
            public void onButtonClick(Button v) {
                Intent intent = new Intent(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS);
                intent.putExtra("param1", "--BatteryUsageActivity--");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                permissionDialog.dismiss();
            }
        });
        permissionDialog.setPositiveButton(getLocalizedString("cancel"), new MessageDialog.OnButtonClickListener() {
            @Override
            public void onButtonClick(Button v) {
                permissionDialog.dismiss();
            }
        });
        permissionDialog.show();
    }
    /**
     * Clears pendingRefresh so the next resume refreshes the tapped row. Items not marked as
     * included reset the selection to -1 and open nothing.
     */
    private void openAppDetails(int position) {
        pendingRefresh = false;
        BatterySipperLoader.SipperItem item = usageAdapter.getItem(position);
        BatterySipper sipper = item.getSipper();
        if(!item.isIncluded()) {
            selectedPosition = -1;
            return;
        }
        selectedPosition = position;
        Intent intent = IntentLauncher.createAppDetailsIntent(sipper.defaultPackageName);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    private void loadListData() {
        logDebug("loadListData");
        emptyView.setVisibility(View.GONE);
        progressHelper.show();
        // Stops any running load before a new one starts, so only one task is kept.
        if(loadTask != null) {
            loadTask.stop();
            loadTask = null;
        }
        loadTask = new LoadUsageTask();
        loadTask.execute(null,null);
    }

    private void logDebug(String content) {
        LogUtils.logErrorTagged("battery sipper ", content);
    }
    /**
     * Loads the items with sipperHelper.loadItems in doInBackground and applies them to the list
     * in onPostExecute.
     */
    private class LoadUsageTask extends BackgroundTask<Void, Integer, ArrayList<BatterySipperLoader.SipperItem>> {
        @Override
        protected ArrayList<BatterySipperLoader.SipperItem> doInBackground(Void... params) {
            return sipperHelper.loadItems();
        }

        @Override
        protected void onPostExecute(ArrayList<BatterySipperLoader.SipperItem> result) {
            // Skipped when the activity is finishing, which leaves the progress indicator for
            // onDestroy to hide.
            if(!isFinishing()) {
                usageAdapter.setItems(result);
                listView.setAdapter(usageAdapter);
                usageAdapter.notifyDataSetChanged();
                progressHelper.hide();
                // The empty view stays hidden from loadListData unless the new list has no items.
                if(usageAdapter.getCount() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                }
            }
        }
    }
}
