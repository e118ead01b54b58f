/*
 * Lists installed third-party apps so the user can pick some and report them to a server as
 * payment apps, then records the reported ones locally. onCreate wires a multiple-choice list and
 * starts a background load that first publishes the packages already reported (from
 * PaymentSubmitDao) and then every other eligible installed app, adding each row to the adapter as
 * it arrives. Selection changes come back through OnChoiceListener and switch the submit button on
 * or off. The submit button runs a second background task that posts package name, label and
 * signature hash per app and, on a zero result code, inserts those packages into the DAO. finish
 * cancels both tasks and drops the adapter, so the callbacks check isFinishing or a null adapter
 * before touching it.
 */
package com.jalnerel.mobilecare.security.paymentsecurity.ui;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.framework.api.ApiParamsRequest;
import com.jalnerel.mobilecare.framework.api.BaseEntity;
import com.jalnerel.mobilecare.framework.customview.recyclerview.BaseRecyclerAdapter;
import com.jalnerel.mobilecare.framework.customview.recyclerview.FreeRockRecyclerView;
import com.jalnerel.mobilecare.framework.customview.recyclerview.SelectableAdapter;
import com.jalnerel.mobilecare.framework.helper.LoadingIndicator;
import com.jalnerel.mobilecare.framework.helper.PackageManagerHelper;
import com.jalnerel.mobilecare.framework.ui.BaseActivity;
import com.jalnerel.mobilecare.framework.util.BackgroundTask;
import com.jalnerel.mobilecare.framework.util.LogUtils;
import com.jalnerel.mobilecare.framework.util.NetworkUtil;
import com.jalnerel.mobilecare.framework.util.ViewUtils;
import com.jalnerel.mobilecare.security.paymentsecurity.dao.PaymentSubmitDao;
import com.jalnerel.mobilecare.security.paymentsecurity.helper.PaymentAppCache;
import com.jalnerel.mobilecare.security.paymentsecurity.model.PaymentAppSubmitParamEntity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PaymentProtectSubmitActivity extends BaseActivity implements SelectableAdapter.OnChoiceListener {

    private Button cancelButton;
    private Button submitButton;

    /**
     * Set to null in finish; onItemClick and onProgressUpdate guard against that.
     */
    private PaymentProtectSubmitActivity.AppListAdapter adapter;
    private FreeRockRecyclerView recyclerView;
    private LoadingIndicator loadingHelper;
    /**
     * Kept so finish can cancel it; its progress type is AppItem because each row is published on
     * its own as soon as it is built.
     */
    private BackgroundTask<Void, AppItem, List<AppItem>> appLoadTask;
    private BackgroundTask<Void, Void, Integer> submitTask;
    private PaymentSubmitDao paymentAppDao;

    @Override
    protected Object getTitleData() {
        return getLocalizedString("submit_application");
    }

    @Override
    public void finish() {
        // Cancelling both tasks first stops background work from feeding an activity that is going
        // away; clearing adapter afterwards is why late callbacks must check for it.
        if (appLoadTask != null) {
            appLoadTask.cancel(true);
        }

        if (submitTask != null) {
            submitTask.cancel(true);
        }

        adapter = null;
        super.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews(R.layout.z2);

        submitButton = (Button) findClickableView(R.id.W3);
        cancelButton = (Button) findClickableView(R.id.V3);

        submitButton.setText(getLocalizedString("submit"));
        cancelButton.setText(getLocalizedString("cancel"));
        loadingHelper = new LoadingIndicator(this);
        recyclerView = (FreeRockRecyclerView) findViewById(R.id.Tb);
        adapter = new PaymentProtectSubmitActivity.AppListAdapter(this);
        recyclerView.setAdapter(adapter);
        // The listener set here drives onCheckedCountChanged, the only place that re-enables
        // submit after the load disables it.
        adapter.setChoiceListener(this);
        adapter.setChoiceMode(SelectableAdapter.ChoiceMode.CHOICE_MODE_MULTIPLE);
        paymentAppDao = new PaymentSubmitDao(this);
        // Starts filling the list; the user sees rows appear one at a time behind the loading
        // indicator.
        loadInstalledApps();
    }

    private void loadInstalledApps() {
        appLoadTask = new BackgroundTask<Void, PaymentProtectSubmitActivity.AppItem, List<PaymentProtectSubmitActivity.AppItem>>() {

            @Override
            protected void onPreExecute() {
                loadingHelper.show();
                // Submit stays disabled and greyed until the first row is selected.
                submitButton.setEnabled(false);
                submitButton.setTextColor(getThemeColor(R.color.o0));
            }

            @Override
            protected List<PaymentProtectSubmitActivity.AppItem> doInBackground(Void... params) {
                List<String> allInstalledList = PackageManagerHelper.getInstalledPackageNames();

                // A null or empty installed list publishes nothing; the task then only hides the
                // loading indicator.
                if (allInstalledList != null && !allInstalledList.isEmpty()) {
                    List<PaymentAppCache.AppEntry> paymentAppList = PaymentAppCache.getInstance().getPaymentApps();

                    // Starts with the package names known to PaymentAppCache and later gains each
                    // published submitted package, so the second loop skips both groups and no
                    // package is listed twice.
                    List<String> paymentAppPkgNames = new ArrayList<String>();

                    if (paymentAppList != null) {
                        for (PaymentAppCache.AppEntry entry : paymentAppList) {
                            paymentAppPkgNames.add(entry.packageName);
                        }
                    }

                    PackageManager pm = PackageManagerHelper.getPackageManager();

                    // Load submitted apps
                    Set<String> set = collectSubmittedPackages();

                    // Submitted packages already in the payment cache are skipped, as are ones no
                    // longer installed or lacking a label or icon.
                    if (set != null) {
                        for (String pkgName : set) {
                            if (paymentAppPkgNames.contains(pkgName)) {
                                continue;
                            }

                            ApplicationInfo info = null;
                            try {
                                info = pm.getApplicationInfo(pkgName, 0);
                            } catch (PackageManager.NameNotFoundException e) {
                            }

                            if (info == null) {
                                continue;
                            }

                            CharSequence labelCs = info.loadLabel(pm);

                            if (labelCs == null) {
                                continue;
                            }

                            Drawable icon = info.loadIcon(pm);

                            if (icon == null) {
                                continue;
                            }

                            // Submitted rows are published before any normal row, so they form the
                            // top of the list and the first of them gets the submitted header in
                            // bindItem.
                            final PaymentProtectSubmitActivity.AppItem item = new PaymentProtectSubmitActivity.AppItem(icon, labelCs.toString(), pkgName, PaymentProtectSubmitActivity.AppItem.TYPE_SUBMITTED);
                            publishProgress(item);
                            paymentAppPkgNames.add(pkgName);
                        }
                    }

                    // Load other apps
                    String itselfPkgName = getPackageName();

                    for (String pkgName : allInstalledList) {
                        ApplicationInfo info = null;

                        try {
                            info = pm.getApplicationInfo(pkgName, 0);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }

                        // Missing and system apps are never offered.
                        if (info == null || ((info.flags & ApplicationInfo.FLAG_SYSTEM) != 0)) { // system application
                            continue;
                        }

                        if (TextUtils.equals(itselfPkgName, info.packageName)) {
                            continue;
                        }

                        if (paymentAppPkgNames.contains(info.packageName)) { // payment apps
                            continue;
                        }

                        CharSequence labelCs = info.loadLabel(pm);

                        // Skips apps whose label contains their own package name, e.g. label
                        // "com.example.app" for package com.example.app, meaning there is no
                        // readable name to show.
                        if (labelCs == null || labelCs.toString().contains(info.packageName)) {
                            continue;
                        }

                        Drawable icon = null;

                        // Any failure while loading the icon is treated like a missing icon and
                        // the row is skipped.
                        try {
                            icon = info.loadIcon(pm);
                        } catch (Throwable e) {
                        }

                        if (icon == null) {
                            continue;
                        }

                        final PaymentProtectSubmitActivity.AppItem item = new PaymentProtectSubmitActivity.AppItem(icon, labelCs.toString(), info.packageName, PaymentProtectSubmitActivity.AppItem.TYPE_NORMAL);
                        // Normal rows follow the submitted ones in the order
                        // getInstalledPackageNames returned them.
                        publishProgress(item);
                    }
                }
                return null;
            }

            @Override
            protected void onProgressUpdate(PaymentProtectSubmitActivity.AppItem... values) {
                // Runs on the UI thread; once finish has nulled the adapter, late rows are
                // discarded here.
                if (isFinishing()) {
                    return;
                }

                adapter.addItem(values[0]);
            }

            @Override
            protected void onPostExecute(List<PaymentProtectSubmitActivity.AppItem> result) {
                if (isFinishing()) {
                    return;
                }

                loadingHelper.hide();
            }

        };
        appLoadTask.execute();
    }

    /**
     * Maps every stored submit record to its package name; the HashSet drops duplicates, and a
     * null list from the DAO yields an empty set rather than null.
     */
    private Set<String> collectSubmittedPackages() {
        Set<String> set = new HashSet<String>();
        List<PaymentSubmitDao.PaymentSubmit> list = paymentAppDao.getAllSubmits();

        if (list != null) {
            for (PaymentSubmitDao.PaymentSubmit submit : list) {
                set.add(submit.getPackageName());
            }
        }

        return set;
    }

    @Override
    protected void viewOnClick(View view) {
        // Only the cancel id is tested, so any other view routed here starts a submit.
        if (view.getId() == R.id.V3) {
            finish();
        } else {
            submitApps();
        }
    }

    private void submitApps() {
        // Without a network no task is created; the user just gets a toast.
        if (!NetworkUtil.isNetworkAvailable()) {
            showToast(getLocalizedString("network_unavailable_desc"));
            return;
        }

        submitTask = new BackgroundTask<Void, Void, Integer>() {

            @Override
            protected void onPreExecute() {
                loadingHelper.show();
            }

            @Override
            protected Integer doInBackground(Void... params) {
                // Reads the rows from the adapter; this runs off the UI thread.
                List<PaymentProtectSubmitActivity.AppItem> allItems = adapter.getAllItems();
                ArrayList<PaymentAppSubmitParamEntity.Apps> apps = new ArrayList<PaymentAppSubmitParamEntity.Apps>();
                PackageManager pm = PackageManagerHelper.getPackageManager();

                for (PaymentProtectSubmitActivity.AppItem item : allItems) {
                    PaymentAppSubmitParamEntity.Apps app = new PaymentAppSubmitParamEntity.Apps();
                    app.pkgname = item.packageName;
                    app.appname = item.appName;

                    // Signing certificates are hashed by PaymentAppCache.signatureHash and sent as
                    // a decimal string; an app uninstalled since listing throws
                    // NameNotFoundException and is left out of the request.
                    try {
                        PackageInfo info = pm.getPackageInfo(item.packageName, PackageManager.GET_SIGNATURES);
                        Signature[] signatures = info.signatures;
                        int hash = PaymentAppCache.signatureHash(signatures);
                        app.signcode = Integer.toString(hash);
                        apps.add(app);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }

                }

                // With nothing to send, no request is made and 0 makes onPostExecute show the
                // failure toast.
                if (apps.isEmpty()) {
                    return 0;
                }

                ApiParamsRequest request = new ApiParamsRequest();
                PaymentAppSubmitParamEntity param = new PaymentAppSubmitParamEntity();
                param.apps = apps;
                BaseEntity entity = request.getPostResult(param, BaseEntity.class);

                // Only a non-null response with result 0 counts as success; a null response or any
                // other code returns 0.
                if (entity != null && entity.result == 0) {
                    ArrayList<PaymentSubmitDao.PaymentSubmit> submitList = new ArrayList<PaymentSubmitDao.PaymentSubmit>();

                    for (PaymentAppSubmitParamEntity.Apps app : apps) {
                        PaymentSubmitDao.PaymentSubmit submit = new PaymentSubmitDao.PaymentSubmit();
                        submit.setPackageName(app.pkgname);
                        // The signature hash string is stored in the record's label field.
                        submit.setLabel(app.signcode);
                        submitList.add(submit);
                    }

                    paymentAppDao.insertAll(submitList);
                    // Returns the number of apps sent, e.g. 3, which becomes the count in the
                    // success toast.
                    return apps.size();
                }

                return 0;
            }

            @Override
            protected void onPostExecute(Integer result) {
                loadingHelper.hide();

                // On failure the activity stays open so the user can try again; on success it
                // closes.
                if (result <= 0) {
                    showToast(getLocalizedString("pap_app_submit_failed_tips"));
                } else {
                    showToast(getFormattedString("pap_app_submit_success_tips", (result)));
                    finish();
                }
            }

        };
        submitTask.execute();
    }

    @Override
    public void onCheckedPositionChanged(int position) {
        LogUtils.logInfo("onItemSelectedPositionChanged: " + position);
    }

    /**
     * Any count above zero enables and recolours submit; dropping back to zero greys it again.
     */
    @Override
    public void onCheckedCountChanged(int selectedCount) {
        if (selectedCount > 0) {
            submitButton.setEnabled(true);
            submitButton.setTextColor(getThemeColor(R.color.B));
        } else {
            submitButton.setEnabled(false);
            submitButton.setTextColor(getThemeColor(R.color.o0));
        }
        LogUtils.logInfo("onItemSelectedCountChanged: " + selectedCount);
    }

    /**
     * Remembers the first package added of each type so bindItem shows a category header on that
     * row alone; since loading publishes submitted items first, the two headers open the two
     * groups.
     */
    private class AppListAdapter extends SelectableAdapter<PaymentProtectSubmitActivity.AppItem,
            PaymentProtectSubmitActivity.AppViewHolder> {

        String submittedPackage;
        String normalPackage;

        public AppListAdapter(Context context) {
            super(context);
        }

        @Override
        public void addItem(PaymentProtectSubmitActivity.AppItem item) {
            super.addItem(item);

            switch (item.type) {
                case PaymentProtectSubmitActivity.AppItem.TYPE_NORMAL:
                    // Only the first normal item is recorded; later ones leave it unchanged.
                    if (normalPackage == null || normalPackage.length() == 0) {
                        normalPackage = item.packageName;
                    }

                    break;
                case PaymentProtectSubmitActivity.AppItem.TYPE_SUBMITTED:
                    // Same rule for the first submitted item.
                    if (submittedPackage == null || submittedPackage.length() == 0) {
                        submittedPackage = item.packageName;
                    }

                    break;
            }
        }

        @Override
        public void bindItem(PaymentProtectSubmitActivity.AppViewHolder holder, int position, PaymentProtectSubmitActivity.AppItem item, boolean selected) {
            ViewUtils.setBackgroundDrawable(holder.iconImage, item.icon);
            holder.titleText.setText(item.appName);

            // Normal rows are selectable and show a check icon whose image follows selected;
            // submitted rows show a fixed submitted label, hide the check and disable their select
            // area.
            switch (item.type) {
                case PaymentProtectSubmitActivity.AppItem.TYPE_NORMAL:

                    if (TextUtils.equals(normalPackage, item.packageName)) {
                        holder.categoryText.setVisibility(View.VISIBLE);
                        holder.categoryText.setText(getLocalizedString("payment_guard_app_submmit_category_normal"));
                    } else {
                        holder.categoryText.setVisibility(View.GONE);
                    }

                    holder.selectArea.setEnabled(true);
                    holder.submittedButton.setVisibility(View.GONE);
                    holder.checkIcon.setVisibility(View.VISIBLE);

                    if (selected) {
                        holder.checkIcon.setImageResource(R.mipmap.w2);
                    } else {
                        holder.checkIcon.setImageResource(R.mipmap.v2);
                    }

                    break;
                case PaymentProtectSubmitActivity.AppItem.TYPE_SUBMITTED:

                    if (TextUtils.equals(submittedPackage, item.packageName)) {
                        holder.categoryText.setVisibility(View.VISIBLE);
                        holder.categoryText.setText(getLocalizedString("payment_guard_app_submmit_category_submmited"));
                    } else {
                        holder.categoryText.setVisibility(View.GONE);
                    }

                    holder.submittedButton.setVisibility(View.VISIBLE);
                    holder.checkIcon.setVisibility(View.GONE);
                    holder.submittedButton.setText(getLocalizedString("payment_app_submitted_tips"));
                    holder.selectArea.setEnabled(false);
                    break;
            }

        }

        @Override
        public PaymentProtectSubmitActivity.AppViewHolder createViewHolder(ViewGroup parent, int viewType, LayoutInflater inflater) {
            View view = inflater.inflate(R.layout.x2, parent, false);
            // Hands the holder the outer adapter field, which is the same instance created in
            // onCreate.
            return new PaymentProtectSubmitActivity.AppViewHolder(view, adapter);
        }

        @Override
        public void onItemClick(View view, int position) {
            // Clicks that arrive after finish has cleared the adapter are ignored.
            if (adapter == null) {
                return;
            }

            PaymentProtectSubmitActivity.AppItem item = adapter.getItem(position);

            // Only normal rows respond; submitted rows can never be selected.
            if (item.type == PaymentProtectSubmitActivity.AppItem.TYPE_NORMAL) {
                // Caps selection at 5: with 5 selected, tapping a sixth unselected row shows the
                // limit dialog, while tapping one of the 5 still goes to selectItem.
                if (!adapter.isSelected(position)
                        && adapter.getSelectedCount() >= 5) {
                    showMessageDialog(getLocalizedString("payment_guard_app_submmit_max_tip"));
                } else {
                    adapter.selectItem(position);
                }
            }
        }
    }

    /**
     * One list row; type is TYPE_NORMAL or TYPE_SUBMITTED and decides both click handling and how
     * the row is bound.
     */
    static class AppItem {

        Drawable icon;
        String appName;
        String packageName;
        int type;

        public static final int TYPE_NORMAL = 1;
        public static final int TYPE_SUBMITTED = 2;

        boolean checked;

        public AppItem(Drawable icon, String appName, String packageName, int type) {
            this.icon = icon;
            this.appName = appName;
            this.packageName = packageName;
            this.checked = false;
            this.type = type;
        }

    }

    /**
     * Looks up the row views once per holder; the arrow is hidden for good, and the submitted
     * button loses its background and gets 15sp text so it reads as a label.
     */
    static class AppViewHolder extends BaseRecyclerAdapter.BaseViewHolder {

        public ImageView iconImage;
        public TextView titleText;
        public TextView categoryText;
        public Button submittedButton;
        public ImageView checkIcon;
        public View selectArea;

        public AppViewHolder(View itemView, AppListAdapter adapter) {
            super(itemView, adapter);

            selectArea = findClickableView(itemView, R.id.w9);
            categoryText = (TextView) findView(itemView, R.id.e4);
            iconImage = (ImageView) findView(itemView, R.id.J6);
            titleText = (TextView) findView(itemView, R.id.k8);

            View arrowImage = findView(itemView, R.id.Q4);
            arrowImage.setVisibility(View.GONE);
            checkIcon = (ImageView) findView(itemView, R.id.g7);
            checkIcon.setVisibility(View.VISIBLE);

            submittedButton = (Button) findView(itemView, R.id.Z3);
            submittedButton.setTextSize(15);
            ViewUtils.setBackgroundDrawable(submittedButton, null);
        }

    }

}
