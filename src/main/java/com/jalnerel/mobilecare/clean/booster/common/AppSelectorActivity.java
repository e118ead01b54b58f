/*
 * Shows the installed apps as a checkable list and returns the package names the user picks.
 * AsyncListHelper drives the list through adapterListener: loadItems runs loadInstalledApps, which
 * pulls ModelItems from an ItemScanner and drops blank names, apps the cache's flags rule out, one
 * fixed package and any package already in BoosterScanCache's item list. loadItem then fills each
 * entry's icon and label, and onItemLoaded rebinds that row. Taps flip AppEntry.selected; the add
 * button gathers the selected names, may store them and send an event, broadcasts them and
 * finishes with them as the result.
 */
package com.jalnerel.mobilecare.clean.booster.common;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.clean.scan.engnie.ItemScanner;
import com.jalnerel.mobilecare.clean.scan.model.BaseScanItem;
import com.jalnerel.mobilecare.clean.scan.model.ModelItem;
import com.jalnerel.mobilecare.framework.customview.lollipop.RippleButton;
import com.jalnerel.mobilecare.framework.helper.LoadingIndicator;
import com.jalnerel.mobilecare.framework.helper.LanguageResourceLoader;
import com.jalnerel.mobilecare.framework.ui.BaseActivity;
import com.jalnerel.mobilecare.framework.util.AsyncListHelper;
import com.jalnerel.mobilecare.framework.util.LogUtils;
import com.jalnerel.mobilecare.message.EventCenter;
import app.listcache.StringListCache;
import soltezo.storage.GameAppSettings;

import java.util.ArrayList;
import java.util.List;

/**
 * 子类若想要自定义app列表布局，请实现 {@link #bindExtraViews}方法以绑定数据
 */
public class AppSelectorActivity extends BaseActivity {
    /**
     * Extra key under which viewOnClick puts the ArrayList of selected package names in the result
     * Intent.
     */
    public static final String PAGE_NAME_KEY = "pagename";

    /**
     * Created afresh by each loadInstalledApps call; onDestroy calls stop on it when it is
     * non-null.
     */
    protected ItemScanner scanEngine;
    /**
     * Never null: onCreate appends an empty string, so a missing "param1" extra becomes the text
     * "null" and the equals checks in viewOnClick cannot throw.
     */
    protected String sourceTag;
    /**
     * Backing list shared with listAdapter: filled by loadInstalledApps and shrunk by
     * onMessageReceived, and each AppEntry carries its own selected flag.
     */
    protected ArrayList<AppEntry> appItems = new ArrayList<AppEntry>();
    protected LoadingIndicator appLoader;
    protected ListView listView;
    protected RippleButton addButton;
    protected TextView emptyView;
    protected AsyncListHelper listAdapter;
    /**
     * Set first thing in onDestroy; loadInstalledApps checks it in both its loops so it stops
     * adding entries once the page is gone.
     */
    protected boolean isDestroyed = false;
    /**
     * Read from BoosterScanCache in onCreate and handed to the base class through getTitleData.
     */
    private String cleanPageName = null;

    /**
     * 重写此方法，即可定制数据在app列表中的显示位置
     */
    protected void bindExtraViews(AppEntry data, ImageView iconImage, TextView
            appnameText, TextView descText){

    }

    /**
     * Static bridge that the anonymous adapterListener uses to reach the private
     * updateSelectionIcon.
     */
    static void updateCheckState(AppSelectorActivity context, View view, AppEntry data) {
        context.updateSelectionIcon(view, data);
    }

    /**
     * The check icon shows only when shouldShowSelectIcon allows it, with one of two mipmaps
     * chosen by the selected flag; when hidden it is GONE and takes no space.
     */
    private void updateSelectionIcon(View view, AppEntry data) {
        ImageView checkImage = (ImageView) view.findViewById(R.id.U0);
        if (shouldShowSelectIcon()) {
            checkImage.setVisibility(View.VISIBLE);
            if (data.selected) {
                checkImage.setImageResource(R.mipmap.w2);
            } else {
                checkImage.setImageResource(R.mipmap.v2);
            }
        } else {
            checkImage.setVisibility(View.GONE);
        }
    }

    @Override
    protected Object getTitleData() {
        return cleanPageName;
    }

    @Override
    public void onMessageReceived(Intent intent) {
        // Handles the removal event registered in onCreate; the package name comes in extra
        // "param1", and an empty or null name is ignored.
        if ("com.jalnerel.mobilecare.event.app_remove".equals(intent.getAction())) {
            String mPkgName = intent.getStringExtra("param1");
            if (!"".equals(mPkgName) && mPkgName != null) {
                // The search runs from the end and stops at the first hit, so only the last entry
                // with that package name is removed, and notifyDataChanged runs only when
                // something was removed.
                listView.setEnabled(false);
                for (int i = appItems.size()-1; i >= 0; i--) {
                    if (mPkgName.equals(appItems.get(i).packageName)) {
                        appItems.remove(i);
                        listAdapter.notifyDataChanged();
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
        cleanPageName = BoosterScanCache.getInstance().getPageName();
        initViews(R.layout.a0);

        // Paired with the unregisterMessage call in onDestroy; onMessageReceived acts only on this
        // action.
        registerMessage("com.jalnerel.mobilecare.event.app_remove");

        sourceTag = getIntent().getStringExtra("param1") + "";
        addButton = findViewById(R.id.H3);
        addButton.setOnClickListener(clickListener);
        addButton.setText(LanguageResourceLoader.getString("game_booster_add_game"));
        // Stays disabled until onLoadFinish calls updateButtonState, which enables it only when
        // the list has entries.
        addButton.setEnabled(false);

        appLoader = new LoadingIndicator(this);

        emptyView = (TextView) findViewById(R.id.C5);
        emptyView.setText(getLocalizedString("apps_load_failed_tips"));

        listView = (ListView) findViewById(R.id.Oi);

        // adapterListener supplies the helper's callbacks for loading, binding, clicks, and load
        // start and finish.
        listAdapter = new AsyncListHelper(this, listView, appItems, R.layout.Z, adapterListener);
        listAdapter.loadData();
    }

    @Override
    protected void onDestroy() {
        // Set before the scanner is stopped, so loadInstalledApps sees it and leaves its loop.
        isDestroyed = true;
        if (scanEngine != null) {
            scanEngine.stop();
        }
        if (appItems != null) {
            appItems.clear();
        }
        unregisterMessage("com.jalnerel.mobilecare.event.app_remove");

        StringListCache.getInstance().clearAll();
        if (listAdapter != null) {
            listAdapter.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        leftImage.setVisibility(View.GONE);
    }

    /**
     * Hook for subclasses: returning false hides the check icon on every row.
     */
    protected boolean shouldShowSelectIcon() {
        return true;
    }

    AsyncListHelper.ListCallback adapterListener = new AsyncListHelper.ListCallback() {

        @Override
        public void onViewCreated(View rootView) {

        }

        // Lazy detail loader: returns null when the entry already has both a label and an icon, or
        // has no ModelItem; otherwise it fills both from the ModelItem and returns the entry,
        // which onItemLoaded then rebinds.
        @Override
        public Object loadItem(int position) {
            AppEntry entry = appItems.get(position);
            if (entry.label != null && entry.icon != null) {
                return null;
            }
            ModelItem item = entry.item;
            if (item == null) {
                return null;
            }

            entry.icon = item.extractDrawableIcon();
            entry.label = entry.item.extractItemName();
            return entry;
        }

        @Override
        public void bindView(int position, View view) {
            AppEntry data = appItems.get(position);
            bindItemView(view, data);
            // The package name tag lets onItemLoaded find this row again with findViewWithTag.
            view.setTag(data.packageName);
        }

        @Override
        public void loadItems() {
            loadInstalledApps();
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            AppSelectorActivity.this.onItemToggled(view, position);
        }

        @Override
        public void onLoadStart() {
            appLoader.show();
        }

        @Override
        public void onLoadFinish() {
            appLoader.hide();
            // Enables the add button and hides the empty text only if the scan produced entries.
            updateButtonState();
        }

        @Override
        public void onItemLoaded(Object data) {
            if (data instanceof AppEntry) {
                AppEntry entry = (AppEntry) data;
                // When no view in the list carries this tag, nothing is rebound.
                View view = listView.findViewWithTag(entry.packageName);
                if (view != null) {
                    bindItemView(view, entry);
                }
            }
        }

        void bindItemView(View view, AppEntry data) {
            ImageView iconImage = (ImageView) view.findViewById(R.id.yi);
            TextView appnameText = (TextView) view.findViewById(R.id.Qi);
            TextView descText = (TextView) view.findViewById(R.id.dj);

            Drawable icon = data.icon;
            if (icon != null) {
                iconImage.setImageDrawable(icon);
            } else {
                // Default mipmap used while loadItem has not yet filled the icon.
                iconImage.setImageResource(R.mipmap.A);
            }
            appnameText.setText(data.label);
            updateCheckState(AppSelectorActivity.this, view, data);
            // Called last, so a subclass can overwrite the icon and name that were just set, and
            // fill the description.
            bindExtraViews(data, iconImage, appnameText, descText);
        }
    };

    protected void onItemToggled(View view, int position) {
        AppEntry data = appItems.get(position);
        // Flips the flag and redraws only this row's check icon; the add button reads the flags
        // later.
        data.selected = (data.selected == false);
        updateSelectionIcon(view, data);
    }

    protected void loadInstalledApps() {
        // This is the cache's live list, read during the scan; apps whose package name appears in
        // it are left out.
        List<BaseScanItem> ignores = BoosterScanCache.getInstance().getItems();

        scanEngine = new ItemScanner();
        scanEngine.setQueryFlags(0);
        scanEngine.start();
        // Each pass takes one ModelItem; a null from get ends the scan, and isDestroyed ends it
        // early.
        while (isDestroyed == false) {
            ModelItem item = scanEngine.get();
            if (item == null) {
                break;
            }
            String mPkgName = item.getPackageName();
            if (mPkgName == null || mPkgName.trim().length() == 0) {
                continue;
            }
            // 需要时忽略那些没有可启动入口的应用
            if(BoosterScanCache.getInstance().isRequireLaunchable()){
                // While requireLaunchable is set (the default), apps the PackageManager gives no
                // launch Intent for are skipped.
                Intent launchIntent = getPackageManager().getLaunchIntentForPackage(mPkgName);
                if(launchIntent == null) {
                    continue;
                }
            }

            // 排除本应用
            if(BoosterScanCache.getInstance().isExcludeSelf()
                    && mPkgName.equals(getApplicationInfo().packageName)){
                continue;
            }else if(mPkgName.equals("com.glu.carszombies")){
                continue;
            }

            // Linear search of the cache list by package name, which also stops if the page is
            // destroyed partway through.
            boolean foundInIgnore = false;
            if(ignores != null){
                for(BaseScanItem boostware: ignores ){
                    if(isDestroyed){
                        break;
                    }
                    if(mPkgName.equals(boostware.getPackageName())){
                        foundInIgnore = true;
                        break;
                    }
                }
            }

            // Rechecked so that no entry is added after destruction.
            if(isDestroyed){
                break;
            }
            // 如果未在忽略列表里面，才添加进来
            if(!foundInIgnore){
                AppEntry entry = new AppEntry();
                entry.packageName = mPkgName;
                entry.item = item;
                appItems.add(entry);
            }
        }
    }

    protected void updateButtonState(){
        // A null or empty list disables the add button and shows the empty text; otherwise the
        // reverse.
        if(appItems == null || appItems.size() == 0){
            addButton.setEnabled(false);
            emptyView.setVisibility(View.VISIBLE);
        }else{
            addButton.setEnabled(true);
            emptyView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void viewOnClick(View v) {
        if (v == addButton) {
            ArrayList<String> tmpData = new ArrayList<String>();
            for (AppEntry entry : appItems) {
                if (entry.selected) {
                    tmpData.add(entry.packageName);
                }
            }
            if (tmpData.size() == 0) {
                // With nothing selected, the cache's page title becomes the toast text and the
                // page stays open.
                showToast(BoosterScanCache.getInstance().getPageTitle());
                return;
            }
            // 从游戏入口进来时，把选中的应用加入缓存并发送事件
            if (sourceTag.equals("gamebox") || sourceTag.equals("soltezo")) {
                LogUtils.logInfo("mSelectValue:" + sourceTag);
                // When every listed app is selected, a GameAppSettings is made and
                // setAddEmpty(true) is called on it.
                if (tmpData.size() == appItems.size()) {
                    GameAppSettings settings = new GameAppSettings();
                    settings.setAddEmpty(true);
                }
                // Only for the two game sources: the names go into StringListCache, and one of two
                // events is sent according to the source.
                StringListCache.getInstance().addItems(tmpData);
                if (sourceTag.equals("gamebox")) {
                    EventCenter.getInstance().sendEvent("com.jalnerel.mobilecare.event.game_box_add");
                } else if (sourceTag.equals("soltezo")) {
                    EventCenter.getInstance().sendEvent("com.jalnerel.mobilecare.event.game_booster_add");
                }
            }
            // 广播通知内存加速页忽略所选应用
            Intent ignoreIntent = new Intent();
            // setPackage limits the broadcast to this app; the names travel under the extra
            // "ignore".
            ignoreIntent.setPackage(getPackageName());
            ignoreIntent.setAction("com.jalnerel.mobilecare.event.action_ignore_refresh_booster");
            ignoreIntent.putStringArrayListExtra("ignore", tmpData);
            sendBroadcast(ignoreIntent);

            Intent data = new Intent();
            data.putStringArrayListExtra(PAGE_NAME_KEY, tmpData);
            // The same names are returned under PAGE_NAME_KEY with RESULT_OK before the page
            // finishes.
            setResult(Activity.RESULT_OK, data);
            finish();
        }
    }

    /**
     * Row model: item is the scanned ModelItem; icon and label start null and are filled by
     * loadItem; selected starts false.
     */
    class AppEntry {
        public ModelItem item;
        public Drawable icon;
        public String label;
        public String packageName;
        public boolean selected = false;
    }
}
