/*
 * Shows installed apps as a list the user can tick, and returns the ticked package names.
 * AsyncListHelper calls loadItems, which scans apps with ItemScanner and drops any that
 * BoosterScanCache settings exclude. It then fills in each row's icon and label later, through
 * loadItem and onItemLoaded. onDestroy sets the destroyed flag, which stops a scan in progress.
 * The add button gathers the ticked rows; for the gamebox or soltezo source it also hands them to
 * StringListCache and sends an event, then finishes with RESULT_OK. An app-removal broadcast
 * deletes the matching row while the screen is open.
 */
package com.jalnerel.mobilecare.clean.booster.soltezo.ui;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.clean.booster.common.BoosterScanCache;
import com.jalnerel.mobilecare.clean.scan.engnie.ItemScanner;
import com.jalnerel.mobilecare.clean.scan.model.BaseScanItem;
import com.jalnerel.mobilecare.clean.scan.model.ModelItem;
import com.jalnerel.mobilecare.framework.customview.lollipop.RippleButton;
import com.jalnerel.mobilecare.framework.helper.LanguageResourceLoader;
import com.jalnerel.mobilecare.framework.helper.LoadingIndicator;
import com.jalnerel.mobilecare.framework.ui.BaseActivity;
import com.jalnerel.mobilecare.framework.util.AsyncListHelper;
import com.jalnerel.mobilecare.framework.util.LogUtils;
import com.jalnerel.mobilecare.message.EventCenter;
import soltezo.storage.GameAppSettings;
import app.listcache.StringListCache;

import java.util.ArrayList;
import java.util.List;

public class AppSelectorSingleInstanceModeActivity extends BaseActivity {

    /**
     * Result extra key; viewOnClick stores the ArrayList of ticked package names under it.
     */
    public final static String EXTRA_PAGE_NAME = "pagename";

    protected LoadingIndicator loader;

    protected RippleButton addButton;

    protected ListView listView;

    protected ItemScanner scanner;

    protected ArrayList<AppItem> items = new ArrayList<AppItem>();

    protected TextView emptyView;

    /**
     * onDestroy sets this first; loadApps checks it for each scanned app and inside the filter
     * loop, so a running scan stops adding rows.
     */
    protected boolean destroyed = false;

    /**
     * onCreate builds this as "" + extra, so a missing extra becomes the text "null"; it is
     * therefore never null when viewOnClick compares it.
     */
    protected String source;

    /**
     * Page name read from BoosterScanCache and handed to BaseActivity through getTitleData.
     */
    private String currentPackage = null;

    protected AsyncListHelper listHelper;

    /**
     * Drives AsyncListHelper. loadItems fills items through loadApps, and loadItem fills in
     * icon and label per row only when needed.
     */
    AsyncListHelper.ListCallback adapterListener = new AsyncListHelper.ListCallback() {
        @Override
        public void loadItems() {
            loadApps();
        }

        @Override
        public void bindView(int i, View view) {
            // The package-name tag lets onItemLoaded find this row again with findViewWithTag.
            AppItem item = items.get(i);
            bindItemView(view, item);
            view.setTag(item.packageName);
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            toggleItem(view, i);
        }

        @Override
        public Object loadItem(int i) {
            // Returning null means there is nothing to rebind: either icon and label are both
            // already set, or the row has no scan item to read them from. Otherwise the filled
            // item goes on to onItemLoaded.
            AppItem item = items.get(i);
            if (item.label != null && item.icon != null) {
                return null;
            }

            ModelItem scanItem = item.scanItem;
            if (scanItem == null) {
                return null;
            }

            // load icon and name
            item.icon = scanItem.extractDrawableIcon();
            item.label = item.scanItem.extractItemName();
            return item;
        }

        @Override
        public void onItemLoaded(Object o) {
            if (o instanceof AppItem) {
                AppItem data = (AppItem) o;
                // If the row has scrolled away or been rebound to another package, no view carries
                // this tag and the update is dropped; the stored icon and label stay on the item
                // for the next bindView.
                View view = listView.findViewWithTag(data.packageName);
                if (view != null) {
                    bindItemView(view, data);
                }
            }
        }

        void bindItemView(View view, AppItem item) {
            ImageView icon = (ImageView) view.findViewById(R.id.yi);
            TextView label = (TextView) view.findViewById(R.id.Qi);
            TextView lockIndicator = (TextView) view.findViewById(R.id.dj);

            if (item.icon != null) {
                icon.setImageDrawable(item.icon);
            } else {
                // Placeholder until loadItem has produced the real icon.
                icon.setImageResource(R.mipmap.A);
            }

            label.setText(item.label);

            updateSelectMark(view, item);

            // Hook for subclasses; the base version leaves these views as bound above.
            bindExtraViews(item, icon, label, lockIndicator);
        }

        @Override
        public void onLoadStart() {
            loader.show();
        }

        @Override
        public void onLoadFinish() {
            loader.hide();
            updateEmptyState();
        }

        @Override
        public void onViewCreated(View view) {

        }
    };

    /**
     * Shows the ticked or unticked image according to item.selected, or hides the mark entirely
     * when showSelectMark returns false.
     */
    private void updateSelectMark(View view, AppItem item) {

        ImageView selectMark = (ImageView) view.findViewById(R.id.U0);
        if (showSelectMark()) {
            // select mark
            selectMark.setVisibility(View.VISIBLE);
            if (item.selected) {
                selectMark.setImageResource(R.mipmap.w2);
            } else {
                selectMark.setImageResource(R.mipmap.v2);
            }
        } else {
            selectMark.setVisibility(View.GONE);
        }
    }

    @Override
    protected Object getTitleData() {
        return currentPackage;
    }

    @Override
    public void onMessageReceived(Intent intent) {
        // Only app-removal broadcasts are handled. The search runs from the end and then breaks,
        // so each message removes at most one row: the last one with that package.
        if ("com.jalnerel.mobilecare.event.app_remove".equals(intent.getAction())) {
            String pkgName = intent.getStringExtra("param1");
            if (!"".equals(pkgName) && pkgName != null) {
                // Row clicks are blocked while items and the adapter change.
                listView.setEnabled(false);
                for (int i = items.size() - 1; i >= 0; i--) {
                    if (pkgName.equals(items.get(i).packageName)) {
                        items.remove(i);
                        listHelper.notifyDataChanged();
                        break;
                    }
                }
                listView.setEnabled(true);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentPackage = BoosterScanCache.getInstance().getPageName();
        initViews(R.layout.a0);
        registerMessage("com.jalnerel.mobilecare.event.app_remove");
        // Stored as a string so later equals calls in viewOnClick cannot meet null.
        source = "" + getIntent().getStringExtra("param1");

        addButton = (RippleButton) findViewById(R.id.H3);
        addButton.setOnClickListener(clickListener);

        addButton.setText(LanguageResourceLoader.getString("game_booster_add_game"));

        // Stays disabled until updateEmptyState finds at least one row after loading.
        addButton.setEnabled(false);

        loader = new LoadingIndicator(this);

        emptyView = (TextView) findViewById(R.id.C5);
        emptyView.setText(getLocalizedString("apps_load_failed_tips"));

        listView = (ListView) findViewById(R.id.Oi);

        // The helper shares the items list that loadApps fills and onMessageReceived shrinks, and
        // calls back into adapterListener.
        listHelper = new AsyncListHelper(this, listView, items, R.layout.Z, adapterListener);
        listHelper.loadData();
    }

    @Override
    protected void onDestroy() {
        // Set before the scanner is stopped, so loadApps stops adding rows even if get still
        // returns an item.
        destroyed = true;
        if (scanner != null) {
            scanner.stop();
        }
        if (items != null) {
            items.clear();
        }
        unregisterMessage("com.jalnerel.mobilecare.event.app_remove");
        StringListCache.getInstance().clearAll();
        if (listHelper != null) {
            listHelper.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        leftImage.setVisibility(View.GONE);
    }

    /**
     * Subclasses can return false to hide the selection mark on every row.
     */
    protected boolean showSelectMark() {
        return true;
    }

    protected void bindExtraViews(AppItem item, ImageView icon, TextView label, TextView lockIndicator) {

    }

    /**
     * Flips the selection and redraws only the mark, not the whole row.
     */
    protected void toggleItem(View view, int i) {
        AppItem item = items.get(i);
        item.selected = !item.selected;
        updateSelectMark(view, item);
    }

    /**
     * Pulls apps from ItemScanner until get returns null or the activity is destroyed, and keeps a
     * row only if it passes every filter below. For example, when requireLaunchable is set, an app
     * with no launch intent is skipped, and so is any package already listed in BoosterScanCache's
     * items.
     */
    protected void loadApps() {
        List<BaseScanItem> filters = BoosterScanCache.getInstance().getItems();

        scanner = new ItemScanner();
        scanner.setQueryFlags(0);
        scanner.start();
        scanLoop:
        while (!destroyed) {
            ModelItem item = scanner.get();
            if (item == null) {
                break;
            }

            String packageName = item.getPackageName();
            if (packageName == null || packageName.trim().length() == 0) {
                continue;
            }

            if (BoosterScanCache.getInstance().isRequireLaunchable() &&
                    getPackageManager().getLaunchIntentForPackage(packageName) == null) {
                // filter un-launchable apps
                continue;
            }
            if (BoosterScanCache.getInstance().isExcludeSelf() &&
                    packageName.equals(getApplicationInfo().packageName)) {
                continue;
            }

            // This one fixed package is always left out of the list.
            if (packageName.equals("com.glu.carszombies")) {
                continue;
            }

            if (filters != null) {
                for (BaseScanItem filter : filters) {
                    if (destroyed) {
                        return;
                    }

                    if (packageName.equals(filter.getPackageName())) {
                        // The labeled continue moves on to the next scanned app, not the next
                        // filter, so a package that matches any filter is skipped outright.
                        continue scanLoop;
                    }
                }
            }

            // Checked again just before the add, so no row is appended after onDestroy has cleared
            // items.
            if (destroyed) {
                return;
            }

            AppItem listItem = new AppItem();
            listItem.packageName = packageName;
            listItem.scanItem = item;
            items.add(listItem);
        }
    }

    /**
     * Runs from onLoadFinish; an empty result shows the load-failure text and keeps the add button
     * disabled.
     */
    protected void updateEmptyState() {
        LogUtils.logError("loadEnd");
        if (items == null || items.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            addButton.setEnabled(false);
        } else {
            emptyView.setVisibility(View.GONE);
            addButton.setEnabled(true);
        }
    }

    @Override
    protected void viewOnClick(View v) {
        if (v == addButton) {
            ArrayList<String> list = new ArrayList<String>();
            for (AppItem item : items) {
                if (item.selected) {
                    list.add(item.packageName);
                }
            }

            // If nothing is ticked, a toast shows the cache's page title and the screen stays
            // open.
            if (list.size() == 0) {
                showToast(BoosterScanCache.getInstance().getPageTitle());
                return;
            }
            if (source.equals("gamebox") || source.equals("soltezo")) {
                LogUtils.logInfo("mSelectValue:" + source);
                // When every row is ticked, GameAppSettings gets setAddEmpty(true) before the list
                // is cached; for example, 4 of 4 ticked sets it, while 3 of 4 does not.
                if (list.size() == items.size()){
                    GameAppSettings gameAppSettings = new GameAppSettings();
                    gameAppSettings.setAddEmpty(true);
                }
                // Only these two sources put the selection into StringListCache and send an event;
                // which event is sent depends on the source that opened the screen.
                StringListCache.getInstance().addItems(list);
                if (source.equals("gamebox")) {
                    EventCenter.getInstance().sendEvent("com.jalnerel.mobilecare.event.game_box_add");
                } else if (source.equals("soltezo")) {
                    EventCenter.getInstance().sendEvent("com.jalnerel.mobilecare.event.game_booster_add");
                }
            }

            // Every source, these two included, receives the selection as the activity result.
            Intent returnIntent = new Intent();
            returnIntent.putStringArrayListExtra(EXTRA_PAGE_NAME, list);
            setResult(RESULT_OK, returnIntent);
            finish();
        }
    }

    /**
     * One row. icon and label stay null until loadItem fills them; selected is toggled by row
     * clicks.
     */
    class AppItem {
        public Drawable icon;
        public String label;
        public String packageName;
        public boolean selected = false;
        public ModelItem scanItem;
    }
}
