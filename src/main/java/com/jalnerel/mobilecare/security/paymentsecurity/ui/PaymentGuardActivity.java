/*
 * Shows the payment-protection screen: a four-column grid of payment apps with signed ones first,
 * then unsigned ones, then a fixed "other app" tile, plus a switch that turns the guard on or off.
 * loadPaymentApps fetches the list from PaymentAppCache on a background task and feeds it to
 * PaymentGuardAdapter. The load reruns on create, on resume until a load has run, on manual
 * refresh, on a RESULT_OK activity result, on the database-updated message and on cache-change
 * callbacks. The on/off flag lives in PaymentGuardPrefs and is read by the toggle, the click
 * handler and every bound row, so state changes call notifyDataChanged to rebind. Leaving the
 * screen offers a home-screen shortcut until one has been created.
 */
package com.jalnerel.mobilecare.security.paymentsecurity.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.GridLayoutManager;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.account.helper.AccountTypeHelper;
import com.jalnerel.mobilecare.account.helper.PremiumGate;
import com.jalnerel.mobilecare.activity.PaymentAppSetActivity;
import com.jalnerel.mobilecare.framework.customview.MessageDialog;
import com.jalnerel.mobilecare.framework.customview.lollipop.LollipopDialog;
import com.jalnerel.mobilecare.framework.customview.recyclerview.BaseRecyclerAdapter;
import com.jalnerel.mobilecare.framework.customview.recyclerview.FreeRockRecyclerView;
import com.jalnerel.mobilecare.framework.helper.LoadingIndicator;
import com.jalnerel.mobilecare.framework.helper.PackageManagerHelper;
import com.jalnerel.mobilecare.framework.helper.ShortcutHelper;
import com.jalnerel.mobilecare.framework.util.BackgroundTask;
import com.jalnerel.mobilecare.framework.util.PackageUtils;
import com.jalnerel.mobilecare.security.main.BaseSecurityAppListActivity;
import com.jalnerel.mobilecare.security.paymentsecurity.dao.PaymentGuardDao;
import com.jalnerel.mobilecare.security.paymentsecurity.dao.PaymentGuardPrefs;
import com.jalnerel.mobilecare.security.paymentsecurity.helper.PaymentAppCache;
import com.jalnerel.mobilecare.security.paymentsecurity.helper.PaymentAppCache.AppEntry;
import com.jalnerel.mobilecare.security.paymentsecurity.helper.PaymentProtectionService;
import com.jalnerel.mobilecare.statistic.InstallTracker;

import java.util.ArrayList;

/**
 * Payment Guard
 *
 */
public class PaymentGuardActivity extends BaseSecurityAppListActivity implements
        PaymentAppCache.AppsChangeListener, FreeRockRecyclerView.OnItemClickListener {

    /**
     * Spinner shown around user- or lifecycle-triggered loads; it is created in initViews, so
     * initViews must run before loadPaymentApps.
     */
    private LoadingIndicator loadingHelper;
    /**
     * Cache singleton that the background load reads the app list from.
     */
    private PaymentAppCache guardManager;
    /**
     * Scan fragment while a scan is running and null otherwise; the toggle and the back key use it
     * to tell whether a scan is in progress.
     */
    private PaymentGuardFragment guardFragment;
    private boolean finished = true;
    protected FreeRockRecyclerView appRecyclerView;
    /**
     * True until the first background load has run, so onResume reloads only while no list has
     * been fetched yet.
     */
    private boolean refreshOnResume = true;
    protected PaymentGuardAdapter adapter;
    /**
     * Most recent load task; only this one is cancelled in onDestroy.
     */
    private BackgroundTask<Void, Void, ArrayList<PaymentAppCache.AppEntry>> loadTask;
    protected TextView tipsTextView;

    /**
     * Wires the grid, its click listener and adapter, the spinner and the tips text; later
     * callbacks use all of them, so this must run before the first load.
     */
    private void initViews() {
        appRecyclerView = (FreeRockRecyclerView) findViewById(R.id.y6);
        GridLayoutManager layoutManager = new GridLayoutManager(this, 4);
        appRecyclerView.setLayoutManager(layoutManager);
        // 2 matches View.OVER_SCROLL_NEVER, so the grid shows no overscroll effect.
        ViewCompat.setOverScrollMode(appRecyclerView, 2);
        appRecyclerView.setOnItemClickListener(this);
        adapter = new PaymentGuardAdapter(this);
        appRecyclerView.setAdapter(adapter);

        loadingHelper = new LoadingIndicator(this);
        tipsTextView = (TextView) findViewById(R.id.Gf);
    }

    @Override
    protected boolean isProtectionEnabled() {
        return PaymentGuardPrefs.getInstance().isPaymentGuardOn();
    }

    /**
     * Persists the off flag, disables the grid, shows the off tip and rebinds so each row reads
     * the new flag and shows "unprotected".
     */
    @Override
    protected void showDisabledState() {
        super.showDisabledState();
        PaymentGuardPrefs.getInstance().setPaymentGuardOn(false);
        appRecyclerView.setEnabled(false);
        tipsTextView.setText(getLocalizedString("payment_guard_off_tips"));
        adapter.notifyDataChanged();
    }

    @Override
    protected void showEnabledState() {
        // Persists the on flag, enables the grid and reports how many payment apps are listed.
        super.showEnabledState();
        PaymentGuardPrefs.getInstance().setPaymentGuardOn(true);
        appRecyclerView.setEnabled(true);
        // the last item is the "other app" entry, not a payment app
        int tipsCount = adapter.getDataCount() - 1;
        tipsTextView.setText(formatLocalizedString("payment_guard_on_tips", tipsCount));
        adapter.notifyDataChanged();
    }

    /**
     * Called after the switch changes; the stored flag decides which way the toggle goes.
     */
    @Override
    protected void onToggle() {
        boolean checked = PaymentGuardPrefs.getInstance().isPaymentGuardOn();
        // Guard is on: keep it shown as on and ask for confirmation; only "yes" turns it off,
        // while "no" or a tap outside leaves it on.
        if (checked) {
            showEnabledState();
            LollipopDialog lollipopDialog = new LollipopDialog(this);
            lollipopDialog.setMessage(getLocalizedString("pap_close_tips"));
            lollipopDialog.setPositiveButton(getLocalizedString("yes"), new MessageDialog.OnButtonClickListener() {
                @Override
                public void onButtonClick(Button button) {
                    showDisabledState();
                }
            });
            lollipopDialog.setNegativeButton(getLocalizedString("no"), null);
            lollipopDialog.setCanceledOnTouchOutside(true);
            lollipopDialog.show();
        } else {
            // Guard is off: advanced accounts start a scan fragment instead of switching on
            // directly, and its finish callback shows the on state only if the flag is on by then.
            showDisabledState();
            if (AccountTypeHelper.getInstance().isAdvanced()) {
                // A toggle while a scan fragment is held only drops the reference and returns, so
                // no second scan is started.
                if (guardFragment != null) {
                    guardFragment = null;
                    return;
                }
                guardFragment = new PaymentGuardFragment();
                guardFragment
                        .setListener(new PaymentGuardFragment.OnScanFinishedListener() {

                            @Override
                            public void onScanFinished() {
                                guardFragment = null;
                                if (PaymentGuardPrefs.getInstance()
                                        .isPaymentGuardOn()) {
                                    showEnabledState();
                                }
                            }
                        });
                replaceFragmentWithAnim(R.id.Bc, guardFragment, 0, 0, false);
            } else {
                // Non-advanced accounts cannot enable the guard here and get the purchase check
                // instead.
                PremiumGate.getInstance().checkPurchase();
            }

        }
    }

    /**
     * Builds and runs a new background load; showLoading is false only for cache-change callbacks,
     * so those refreshes show no spinner.
     */
    protected void loadPaymentApps(final boolean showLoading) {
        loadTask = new BackgroundTask<Void, Void, ArrayList<PaymentAppCache.AppEntry>>() {
            @Override
            protected void onPreExecute() {
                if (showLoading) {
                    loadingHelper.show();
                }
            }

            @Override
            protected ArrayList<PaymentAppCache.AppEntry> doInBackground(Void... params) {
                ArrayList<PaymentAppCache.AppEntry> apps = guardManager.getPaymentApps();
                // A null list from the cache is logged and treated as empty, so the grid still
                // shows the "other app" tile.
                if (null == apps) {
                    PaymentGuardDao.getInstance().logInfo("PaymentGuardManager.getInstance().loadPaymentApps: is null");
                    apps = new ArrayList<AppEntry>();
                }
                refreshOnResume = false;
                final ArrayList<PaymentAppCache.AppEntry> unSafeApps = new ArrayList<AppEntry>();
                final ArrayList<PaymentAppCache.AppEntry> safeApps = new ArrayList<AppEntry>();
                // Stable partition by signature: for [A unsigned, B signed, C unsigned] the result
                // is [B, A, C], keeping the relative order within each group.
                for (PaymentAppCache.AppEntry entry : apps) {
                    if (entry.signed) {
                        safeApps.add(entry);
                    } else {
                        unSafeApps.add(entry);
                    }
                }
                apps.clear();
                apps.addAll(safeApps);
                apps.addAll(unSafeApps);
                unSafeApps.clear();
                safeApps.clear();

                // Synthetic tile with no package name; onItemClick and bindItem recognise it by
                // that empty package name, and bindItem also by its last position, so it must stay
                // last.
                AppEntry entry = new AppEntry();
                entry.icon = PaymentGuardActivity.this.getResources().getDrawable(R.mipmap.e5);
                entry.label = getLocalizedString("other_app");
                apps.add(entry);
                return apps;
            }

            @Override
            protected void onPostExecute(ArrayList<PaymentAppCache.AppEntry> appEntries) {
                // The activity may have finished while the load ran; its views are then left
                // untouched.
                if (isFinishing()) {
                    return;
                }

                if (showLoading) {
                    loadingHelper.hide();
                }
                adapter.setItems(appEntries);

                // The tip count excludes the trailing "other app" tile: with three payment apps
                // the adapter holds four items and the tip gets 3.
                if (PaymentGuardPrefs.getInstance().isPaymentGuardOn()) {
                    tipsTextView.setText(getFormattedString(
                            "payment_guard_on_tips", adapter.getDataCount() - 1));
                } else {
                    tipsTextView.setText(getLocalizedString("payment_guard_off_tips"));
                }
            }
        };
        loadTask.execute();
    }

    @Override
    protected Object getTitleData() {
        return getLocalizedString("payment_protection");
    }

    /**
     * Opens the payment protection preferences screen.
     */
    @Override
    protected void onLeftImageClick() {
        Intent intent = new Intent(this, PaymentProtectionPreferenceActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onCenterImageClick() {
        // Manual refresh is ignored on a double tap or while a spinner-backed load is showing;
        // otherwise PaymentAppCache is cleared before the reload.
        if (isDoubleClick()) {
            return;
        }
        if (loadingHelper.isShowing()) {
            return;
        }
        PaymentAppCache.getInstance().clearCache();
        loadPaymentApps(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any child activity returning RESULT_OK triggers a reload, whatever the request code.
        if (resultCode == Activity.RESULT_OK) {
            loadPaymentApps(true);
        }
    }

    /**
     * Offers a home-screen shortcut before leaving; both buttons finish the activity, except
     * "create" when a shortcut already exists, which returns without finishing.
     */
    private void showCreateShortcutDialog(){
        LollipopDialog dialog = new LollipopDialog(this);
        dialog.setCancelable(true);
        dialog.setMessage(getLocalizedString("payment_protection_shortcut_create_tips"));
        dialog.setNegativeButton(getLocalizedString("no"), new MessageDialog.OnButtonClickListener() {
            @Override
            public void onButtonClick(Button button) {
                finish();
            }
        });
        dialog.setPositiveButton(getLocalizedString("create_str"), new MessageDialog.OnButtonClickListener() {
            @Override
            public void onButtonClick(Button button) {
                // Prevents adding a second shortcut if the flag was set after the dialog was
                // built.
                if (PaymentGuardPrefs.getInstance().isShortcutCreated()){
                    return;
                }

                InstallTracker.recordInstallResult(16, "create_payment_shortcut");
                // The shortcut opens PaymentAppSetActivity rather than this screen; setting the
                // flag afterwards stops the dialog from being offered again.
                ShortcutHelper.addPaymentShortcut(getLocalizedString("payment_protection"), PaymentGuardActivity.this, PaymentAppSetActivity.class, R.mipmap.L4);
                PaymentGuardPrefs.getInstance().setShortcutCreated(true);
                finish();
            }
        });
        // The dialog is shown only while no shortcut exists; otherwise the method does nothing.
        if (!dialog.isShowing()){
            if (!PaymentGuardPrefs.getInstance().isShortcutCreated()) {
                dialog.show();
            }
        }
    }

    @Override
    public void onBackPressed() {

        // Until a shortcut exists, back does not close the screen directly, and the dialog buttons
        // finish it instead.
        if (PaymentGuardPrefs.getInstance().isShortcutCreated()){
            super.onBackPressed();
            return;
        }

        showCreateShortcutDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initSwitchViews(R.layout.C2);
        guardManager = PaymentAppCache.getInstance();
        PaymentGuardPrefs pgPrefs = PaymentGuardPrefs.getInstance();
        // Records the first visit to payment protection only once.
        if (!pgPrefs.isPaymentProtectionEntered()) {
            pgPrefs.markPaymentProtectionEntered();
        }
        // Registers for cache-change callbacks, which are removed again in onDestroy.
        PaymentAppCache.addListener(this);
        titleText.setText(getLocalizedString("payment_protection"));
        // The badge icon is shown only for non-advanced accounts with the guard off.
        if (!pgPrefs.isPaymentGuardOn() && !AccountTypeHelper.getInstance().isAdvanced()) {
            iconView.setVisibility(View.VISIBLE);
            iconView.setImageResource(R.mipmap.J5);
        } else {
            iconView.setVisibility(View.GONE);
        }
        leftImage.setVisibility(View.VISIBLE);
        leftImage.setImageResource(R.mipmap.w4);
        ((TextView) findViewById(R.id.fwui_left_word)).setText(getLocalizedString("security_payment_guard_settings"));
        centerImage.setVisibility(View.VISIBLE);
        centerImage.setImageResource(R.mipmap.U5);
        ((TextView) findViewById(R.id.fwui_center_word)).setText(getLocalizedString("security_payment_guard_refresh"));
        // Views must exist before the first load, because its callbacks use the adapter, the
        // spinner and the tips text.
        initViews();
        loadPaymentApps(true);
        // Database updates arrive as this message and are handled in onMessageReceived.
        registerMessage("com.jalnerel.mobilecare.event.payment_guard_db_updated");
    }

    @Override
    protected void onMessageReceived(Intent intent) {
        String action = intent.getAction();
        if ("com.jalnerel.mobilecare.event.payment_guard_db_updated".equals(action)) {
            loadPaymentApps(true);
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters the message and the listener and cancels the latest load; onPostExecute also
        // checks isFinishing on its own.
        unregisterMessage("com.jalnerel.mobilecare.event.payment_guard_db_updated");
        PaymentAppCache.removeListener(this);
        if (null != loadTask) {
            loadTask.cancel(true);
        }
        finished = true;
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is always consumed: during a scan it stops the scan and drops the fragment
        // while the screen stays open; otherwise it runs the shortcut-aware onBackPressed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (null != guardFragment) {
                guardFragment.stopScan();
                guardFragment = null;
            } else {
                onBackPressed();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onAccountTypeChanged(boolean advanced) {
        // An upgrade hides the badge; a downgrade forces the guard off, rebinds rows to
        // "unprotected" and shows the badge with a different image than onCreate uses.
        if (advanced) {
            iconView.setVisibility(View.GONE);
        } else {
            PaymentGuardPrefs.getInstance().setPaymentGuardOn(false);
            adapter.notifyDataChanged();
            iconView.setVisibility(View.VISIBLE);
            iconView.setImageResource(R.mipmap.V5);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (refreshOnResume) {
            loadPaymentApps(true);
        }
    }

    @Override
    public void onAppsChanged() {
        // Cache-change callbacks reload without the spinner.
        loadPaymentApps(false);
    }

    @Override
    public void onItemClick(FreeRockRecyclerView parent, View view, int position, long id) {
        // With the guard off, a tap acts like the switch for advanced accounts and shows the
        // purchase check for other accounts.
        if (!PaymentGuardPrefs.getInstance().isPaymentGuardOn()) {
            if (AccountTypeHelper.getInstance().isAdvanced()) {
                onToggle();
            } else {
                PremiumGate.getInstance().checkPurchase();
            }
            return;
        }
        PaymentAppCache.AppEntry entry = adapter.getItem(position);
        if (null != entry) {
            // An empty package name marks the trailing "other app" tile, which opens the
            // submission screen.
            if (null == entry.packageName ||
                    entry.packageName.length() == 0) {
                Intent intent = new Intent(PaymentGuardActivity.this, PaymentProtectSubmitActivity.class);
                startActivity(intent);
                return;
            }
            // Signed apps launch straight away, while unsigned ones first get a warning dialog.
            if (entry.signed) {
                launchPackage(entry.packageName);
            } else {
                String pkg = entry.packageName;
                if (null == pkg || pkg.length() <= 0) {
                    return;
                }
                showLaunchDialog(entry.label, entry.packageName);
            }
        }

    }

    /**
     * Registers the package with PaymentProtectionService before asking the package manager for
     * its launch intent; a package without a launch intent is not started.
     */
    private void launchPackage(String pkg) {
        PaymentProtectionService.addPendingPackage(pkg);
        try {
            Intent intent = getPackageManager().getLaunchIntentForPackage(pkg);
            if (null != intent) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                return;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Non-cancelable warning for an unsigned app, so the user must choose launch (the negative
     * button) or uninstall (the positive button).
     */
    private void showLaunchDialog(String label, final String pkg) {
        LollipopDialog lollipopDialog = new LollipopDialog(this);
        lollipopDialog.setNonCancelable();
        lollipopDialog.setMessage(formatLocalizedString("payment_menace_app_start_tips", label));
        lollipopDialog.setNegativeButton(getLocalizedString("launch"), new MessageDialog.OnButtonClickListener() {
            @Override
            public void onButtonClick(Button button) {
                launchPackage(pkg);
            }
        });
        lollipopDialog.setPositiveButton(getLocalizedString("uninstall"), new MessageDialog.OnButtonClickListener() {
            @Override
            public void onButtonClick(Button button) {
                PackageUtils.uninstallPackage(pkg);
            }
        });
        lollipopDialog.show();
    }


    /**
     * Binds AppEntry items to grid tiles and reads the guard flag at bind time, so every flag
     * change needs a notifyDataChanged.
     */
    protected class PaymentGuardAdapter extends BaseRecyclerAdapter<AppEntry, PaymentAppViewHolder> {
        private PackageManager packageManager;

        public PaymentGuardAdapter(Context context) {
            super(context);
            packageManager = PackageManagerHelper.getPackageManager();
        }

        @Override
        public void onItemClick(View itemView, int position) {
            // Forwards tile taps to the activity's handler with the same position and the item id.
            PaymentGuardActivity.this.onItemClick(appRecyclerView, itemView, position, getItemIdAt(position));
        }

        @Override
        public void bindItem(PaymentAppViewHolder holder, int pos, AppEntry item) {
            try {
                // The last position is always the "other app" tile and gets the fixed icon; other
                // tiles load the installed app's icon, and a package that is not found leaves the
                // icon as it was before.
                if (pos == items.size() - 1) {
                    holder.iconView.setImageDrawable(PaymentGuardActivity.this.getResources().getDrawable(R.mipmap.e5));
                } else {
                    holder.iconView.setImageDrawable(packageManager.getApplicationIcon(item.packageName));
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            holder.nameView.setText(item.label);
            final PaymentGuardPrefs prefs = PaymentGuardPrefs.getInstance();
            // Rows are enabled and clickable only while the guard is on.
            if (prefs.isPaymentGuardOn()) {
                holder.rowView.setEnabled(true);
                holder.rowView.setClickable(true);
            } else {
                holder.rowView.setEnabled(false);
                holder.rowView.setClickable(false);
            }
            // INVISIBLE rather than GONE keeps the status line's space on a tile without a
            // package.
            if (null == item.packageName
                    || item.packageName.length() == 0) {
                holder.statusView.setVisibility(View.INVISIBLE);
            } else {
                holder.statusView.setVisibility(View.VISIBLE);
            }
            // With the guard on, signed apps show "safe" and unsigned ones "fake"; with it off,
            // every tile shows "unprotected".
            if (prefs.isPaymentGuardOn()) {
                if (item.signed) {
                    holder.statusView.setText(getLocalizedString("safe"));
                    holder.statusView.setTextColor(getColorValue(R.color.q0));
                } else {
                    holder.statusView.setText(getLocalizedString("fake"));
                    holder.statusView.setTextColor(getColorValue(R.color.q1));
                }
            } else {
                holder.statusView.setText(getLocalizedString("unprotected"));
                holder.statusView.setTextColor(getColorValue(R.color.q1));
            }
        }

        @Override
        public PaymentAppViewHolder createViewHolder(ViewGroup parent, int viewType, LayoutInflater inflater) {
            View itemView = inflater.inflate(R.layout.P, parent, false);
            return new PaymentAppViewHolder(itemView,this);
        }
    }

    /**
     * Holds the icon, name, status text and clickable row of one tile, looked up once per inflated
     * view.
     */
    static class PaymentAppViewHolder extends BaseRecyclerAdapter.BaseViewHolder {

        private ImageView iconView;

        private TextView nameView;

        private TextView statusView;

        private View rowView;

        public PaymentAppViewHolder(View itemView, PaymentGuardAdapter adapter) {
            super(itemView, adapter);
            iconView = (ImageView) findView(itemView, R.id.J6);
            nameView = (TextView) findView(itemView, R.id.ha);
            statusView = (TextView) findView(itemView, R.id.Nd);
            rowView = findClickableView(itemView, R.id.I7);
        }
    }

}
