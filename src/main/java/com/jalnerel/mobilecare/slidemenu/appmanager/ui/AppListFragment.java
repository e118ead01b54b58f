/*
 * Lists the apps whose storage location can be changed, in two sections, internal storage and SD
 * card, each sorted by size in descending order. When the page is visible, a
 * PagedAppListController is built over the shared sections list and drives loading through
 * sectionListener. Its attachHandler callback runs scanApps, which sends one handler message per
 * movable app and then a done or empty message. onItemUpdated files each item into systemApps or
 * sdCardApps by its install location. After a successful scan, the base class's package hooks add,
 * remove or move items between the two lists and re-sort them. onDestroyView stops the scan loop
 * and clears everything, so the next visible page starts a new load.
 */
package com.jalnerel.mobilecare.slidemenu.appmanager.ui;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.clean.scan.model.ModelItem;
import com.jalnerel.mobilecare.framework.customview.FreeRockMorePagesListView;
import com.jalnerel.mobilecare.framework.helper.LanguageResourceLoader;
import com.jalnerel.mobilecare.framework.helper.LoadingIndicator;
import com.jalnerel.mobilecare.framework.util.AppEnvironment;
import com.jalnerel.mobilecare.framework.util.IntentLauncher;
import com.jalnerel.mobilecare.framework.util.LogUtils;
import com.jalnerel.mobilecare.framework.util.SizeFormatter;
import com.jalnerel.mobilecare.slidemenu.appmanager.helper.AppListManager;
import com.jalnerel.mobilecare.slidemenu.appmanager.helper.PagedAppListController;

import app.storage.SdCardMoveScanner;
import appmodel.AppItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AppListFragment extends AppListBaseFragment {


    /**
     * Keeps onVisibleToUser from starting a second load for the same view; onDestroyView resets
     * it.
     */
    private boolean dialogShown;
    private AppListManager listHelper;

    private SdCardMoveScanner appScanner;
    /**
     * Read by the scan loop and set by onDestroyView; true ends the scan.
     */
    private boolean viewDestroyed = false;

    private boolean moveInProgress;
    /**
     * The last value given to setUserVisibleHint; loading starts only while it is true.
     */
    private boolean visibleToUser;


    /**
     * Result of appScanner.start(); the package hooks ignore broadcasts until it is true.
     */
    private boolean scanReady;
    private FreeRockMorePagesListView appListView;

    /**
     * Section 0 is systemApps and section 1 is sdCardApps; this list is handed to the controller,
     * and flat list positions index across its sections in order.
     */
    private ArrayList<List<AppItem>> sections = new ArrayList<List<AppItem>>();
    private ArrayList<AppItem> systemApps = new ArrayList<AppItem>();
    private ArrayList<AppItem> sdCardApps = new ArrayList<AppItem>();
    private PagedAppListController sectionedListHelper;

    private boolean sectionsBuilt;

    /**
     * Whether the app last opened from the list was on the SD card.
     */
    private boolean selectedOnSd;


    public AppListFragment() {
        super();
        this.moveInProgress = false;
        this.sectionsBuilt = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.W, container,
                false);
    }

    /**
     * Handles an external-apps broadcast. It looks for the package in systemApps first and, if
     * found, moves it to sdCardApps and marks it as installed on SD; otherwise it looks in
     * sdCardApps and moves it back. For example, "com.a" at index 2 of systemApps is removed,
     * appended to sdCardApps and placed by the re-sort in refreshLists. A package found in neither
     * list changes nothing and triggers no refresh.
     */
    synchronized private void moveAppBetweenStorage(String packageName) {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        rebuildSections();
        boolean changed = false;
        int position = indexOfPackage(packageName, systemApps);
        // indexOfPackage returns -1 for an absent package, which fails this range check.
        if (position >= 0 && position < systemApps.size()) {
            AppItem removed = systemApps.remove(position);
            removed.modelItem.setInstallSd(true);
            removed.onSdCard = true;
            sdCardApps.add(removed);
            changed = true;
        } else {
            position = indexOfPackage(packageName, sdCardApps);
            if (position >= 0 && position < sdCardApps.size()) {
                AppItem removed = sdCardApps.remove(position);
                removed.modelItem.setInstallSd(false);
                removed.onSdCard = false;
                systemApps.add(removed);
                changed = true;
            }
        }
        if (changed) {
            refreshLists();
        }

        LogUtils.logDebug("----app is move :" + packageName);
    }

    /**
     * Resets sections to exactly [systemApps, sdCardApps], but only when sectionsBuilt is true.
     */
    private void rebuildSections() {
        if (sectionsBuilt) {
            sections.clear();
            sections.add(systemApps);
            sections.add(sdCardApps);
        }
    }

    /**
     * Adds a newly installed app, ignoring it when no ModelItem can be made for the name or when
     * the scanner says it cannot be moved. The item goes into the section that matches its install
     * location, and then both lists are re-sorted.
     */
    synchronized private void addScannedApp(String packageName) {
        ModelItem scanned = ModelItem.instance(packageName);
        if (scanned == null) {
            return;
        }
        if (!appScanner.updateMoveState(scanned).canMove()) {
            return;
        }

        AppItem item = createAppItem(scanned);
        if (scanned.isInstallSd()) {
            sdCardApps.add(item);
            item.onSdCard = true;
        } else {
            systemApps.add(item);
        }

        refreshLists();
    }

    /**
     * Removes the first item with a matching package name, searching the sections in order, and
     * stops there. refreshLists runs even when nothing matched.
     */
    synchronized private void removeAppFromList(String packageName) {
        rebuildSections();
        boolean removed = false;
        int size = sections.size();
        for (int i = 0; i < size; i++) {
            Iterator<AppItem> iterator = sections.get(i).iterator();
            while (iterator.hasNext()) {
                AppItem next = iterator.next();
                if (next.packageName.equals(packageName)) {
                    iterator.remove();
                    removed = true;
                    break;
                }
            }
            if (removed) {
                break;
            }
        }

        refreshLists();
    }

    /**
     * When both lists are empty, the empty text is shown and sorting and the controller refresh
     * are skipped.
     */
    private void refreshLists() {
        if (updateEmptyState()) {
            return;
        }
        listHelper.sortBySizeDescending(systemApps);
        listHelper.sortBySizeDescending(sdCardApps);
        sectionedListHelper.refresh();
    }

    /**
     * Linear search by the model item's package name; returns -1 when the name is absent.
     */
    private int indexOfPackage(String packageName, List<AppItem> apps) {
        for (int i = 0, size = apps.size(); i < size && i < apps.size(); ++i) {
            String currentName = apps.get(i).modelItem.getPackageName();
            if (packageName.equals(currentName)) {
                return i;
            }
        }

        return -1;
    }


    /**
     * Does not touch the lists itself. It sends each movable app to the handler as a
     * messageItemAdded message carrying a new AppItem, then sends messageDone. If the scanner
     * fails to start, it sends messageEmpty instead.
     */
    private void scanApps(Handler handler) {

        // create the scanner
        appScanner = new SdCardMoveScanner();

        scanReady = appScanner.start();
        if (scanReady) {

            // Sets up the two sections only after the scanner has started.
            sections.add(systemApps);
            sections.add(sdCardApps);

            // scan for the apps

            while (!viewDestroyed) {
                // A null item from the scanner marks the end of the scan.
                ModelItem scanned = appScanner.get();
                if (scanned == null) {
                    break;
                }

                // activity null or finishing check
                if (getActivity() == null || getActivity().isFinishing()) {
                    break;
                }

                if (appScanner.updateMoveState(scanned).canMove()) {
                    String packageName = scanned.getPackageName();
                    // Skips blank names and this application's own package.
                    if (packageName != null && packageName.trim().length() != 0 && !packageName.equals(AppEnvironment.getContext().getPackageName())) {
                        if (viewDestroyed) {
                            // If the view was destroyed mid-scan, the method returns without
                            // sending messageDone.
                            return;
                        }
                        handler.sendMessage(
                                handler.obtainMessage(messageItemAdded,
                                        createAppItem(scanned)));
                    }

                }
            }

            // finished
            handler.sendEmptyMessage(messageDone);
        } else {
            handler.sendEmptyMessage(messageEmpty);
        }

    }

    /**
     * Dismisses the loading dialog on every call, then shows the empty message and returns true
     * only when both lists are empty.
     */
    private boolean updateEmptyState() {
        // dismiss the progress dialog if present
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        boolean empty = systemApps.size() == 0 && sdCardApps.size() == 0;
        if (empty) {
            emptyView.setVisibility(View.VISIBLE);
            emptyView.setText(getStringByKey("no_app_can_move_tip"));
            return true;
        } else {
            emptyView.setVisibility(View.GONE);
            return false;
        }
    }


    /**
     * The size is the length of the file at the app's source dir. The decimals depend on the
     * integer digits of a first, zero-decimal format: one digit gets 2 decimals, two digits get 1,
     * and three or more stay at 0. For example, a whole part "5" is re-formatted with two
     * decimals, such as "5.27", "42" becomes something like "42.3", and "512" stays as it is.
     */
    private AppItem createAppItem(ModelItem scanned) {
        AppItem appItem = new AppItem();
        appItem.packageName = scanned.getPackageName();
        appItem.modelItem = scanned;
        appItem.icon = scanned.extractDrawableIcon();
        appItem.name = scanned.extractItemName();
        File sourceDir = new File(appItem.modelItem.getSourceDir());
        long size = sourceDir.length();
        appItem.modelItem.setSize(size);

        // formatSizeParts returns the number in element 0 and the unit in element 1, which are
        // joined below.
        String[] formatedSize = SizeFormatter.formatSizeParts(size, 0);
        if (formatedSize[0].length() == 1) {
            // 如果有1位的话,只显示2位小数
            formatedSize = SizeFormatter.formatSizeParts(size, 2);
        } else if (formatedSize[0].length() == 2) {
            // 如果有2位的话,只显示1位小数

            formatedSize = SizeFormatter.formatSizeParts(size, 1);
        }

        appItem.sizeText = formatedSize[0] + formatedSize[1];
        return appItem;
    }

    /**
     * Fills one row, using a fallback icon when the item has none and choosing the storage badge
     * by onSdCard.
     */
    private void bindItemView(View view, AppItem item) {
        ImageView iconView = (ImageView) view.findViewById(R.id.yi);
        TextView title = (TextView) view.findViewById(R.id.Qi);

        TextView size = (TextView) view.findViewById(R.id.O0);

        ImageView storageBlade = (ImageView) view.findViewById(R.id.e7);

        Drawable icon = item.icon;
        if (icon != null) {
            iconView.setImageDrawable(icon);
        } else {
            iconView.setImageResource(R.mipmap.A);
        }

        if (item.onSdCard) {
            storageBlade.setImageResource(R.mipmap.A4);
        } else {

            storageBlade.setImageResource(R.mipmap.B4);
        }

        title.setText(item.name);
        // The size text is inserted into the localized "apk_size" format string.
        size.setText(String.format((getStringByKey("apk_size")), item.sizeText));

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPackageRemoved(String packageName) {
        // Broadcasts that arrive before a successful scan are ignored.
        if (sections != null && scanReady) {
            removeAppFromList(packageName);
        }
    }

    @Override
    protected void onPackageAdded(String packageName) {
        if (sections != null && scanReady) {
            addScannedApp(packageName);
        }
    }

    /**
     * Called both by the base class and by this class's setUserVisibleHint override. visibleToUser
     * and dialogShown make sure loading starts once per view and only while visible.
     */
    @Override
    protected void onVisibleToUser() {
        if (!dialogShown && visibleToUser) {
            moveInProgress = false;

            // create the list helper
            if (listHelper == null) {
                listHelper = new AppListManager();
            }

            if (sectionedListHelper == null) {
                // A new controller means a new scan, so the stop flag from a previous view is
                // cleared.
                viewDestroyed = false;
                sectionedListHelper = new PagedAppListController(getActivity(),
                        sections, R.layout.V,
                        R.layout.U, appListView,
                        sectionListener);
            }

            sectionedListHelper.startLoading();
            // Full-screen translucent dialog shown during loading; updateEmptyState dismisses it.
            progressDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
            progressDialog.show();
            dialogShown = true;
        }
    }

    @Override
    protected void onPackageUpdated(String packageName) {
        if (sections != null && scanReady) {

            moveAppBetweenStorage(packageName);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        appListView = (FreeRockMorePagesListView) findViewInView(view,
                R.id.Oi);
        emptyView = (TextView) findViewInView(view, R.id.hj);
        pageStateHelper = new LoadingIndicator(view);
    }

    private PagedAppListController.ListEventListener sectionListener = new PagedAppListController.ListEventListener() {


        @Override
        public void bindItemView(View itemView, AppItem AppItem) {
            AppListFragment.this.bindItemView(itemView, AppItem);
        }

        // Maps a flat position to a section and an index inside it. For example, with 3 internal
        // apps and 2 on SD, position 4 is section 1, index 4 - 3 = 1.
        @Override
        public void onAppItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            AppItem item = null;
            int section = getSectionForPosition(position);
            if (section == 0) {
                item = sections.get(section).get(position);
            } else if (section == 1) {
                int size = sections.get(0).size();
                item = sections.get(section).get(position - size);
            } else if (section == 2) {
                int size = sections.get(0).size() + sections.get(1).size();
                item = sections.get(section).get(position - size);
            }

            // Apps for which no details intent can be built are ignored.
            Intent appDetailsIntent = IntentLauncher.createAppDetailsIntent(item.packageName);
            if (appDetailsIntent == null) {
                return;
            }

            selectedOnSd = item.onSdCard;
            moveInProgress = true;
            startActivity(appDetailsIntent);
        }

        @Override
        public void onLoadStarted() {

            pageStateHelper.show();
        }

        @Override
        public void attachHandler(Handler handler) {

            // The whole scan runs inside this callback.
            scanApps(handler);
        }

        @Override
        public void onLoadFinished() {
            viewDestroyed = false;

        }

        @Override
        public void onDataReady() {
            // Sorts only when at least one list has items.
            if (updateEmptyState()) {
                return;
            }

            listHelper.sortBySizeDescending(systemApps);
            listHelper.sortBySizeDescending(sdCardApps);

        }

        @Override
        public void onPageReady() {

            updateEmptyState();
        }

        @Override
        public int getSectionForPosition(int position) {
            // Walks cumulative ranges: with sizes 3 and 2, positions 0-2 map to 0, positions 3-4
            // map to 1, and anything past the end gives -1.
            int size = sections.size();

            int index = 0;
            for (int i = 0; i < size; i++) {
                if (position >= index && position < index + sections.get(i).size()) {
                    return i;
                }
                index += sections.get(i).size();
            }

            return -1;
        }

        @Override
        public String[] getSections() {
            // Each section is titled by the install location of its first item, so an empty
            // section leaves a null entry.
            String sectionNames[] = new String[sections.size()];
            for (int i = 0; i < sections.size(); ++i) {
                List<AppItem> section = sections.get(i);
                if (section.size() > 0) {
                    if (section.get(0).onSdCard) {
                        sectionNames[i] = LanguageResourceLoader
                                .getString("install_sdcard_apps");
                    } else {
                        sectionNames[i] = LanguageResourceLoader
                                .getString("install_phone_apps");
                    }
                }
            }

            return sectionNames;
        }

        @Override
        public void onSectionsReady() {
            pageStateHelper.hide();

        }

        // Sets the header's title and item count for the section that contains the position.
        @Override
        public void onHeaderBound(View headerView, int position) {
            ((ViewGroup) headerView).setBackgroundColor(getResources().getColor(R.color.x0));
            ((TextView) headerView.findViewById(R.id.oj)).setText(getSections()[getSectionForPosition(position)]);
            ((TextView) headerView.findViewById(R.id.oj)).setTextColor(getResources().getColor(R.color.w0));
            ((TextView) headerView.findViewById(R.id.pj)).setText(String.valueOf(sections.get(getSectionForPosition(position)).size()));
            ((TextView) headerView.findViewById(R.id.pj)).setTextColor(getResources().getColor(R.color.w0));


        }

        @Override
        public void onItemUpdated(AppItem appItem) {
            // Files the item by its model's install location; nothing is re-sorted here.
            if (appItem.modelItem.isInstallSd()) {
                appItem.onSdCard = true;
                sdCardApps.add(appItem);
            } else {
                systemApps.add(appItem);
            }
        }

        @Override
        public void onItemChecked(View itemView, int position, boolean isChecked) {
            // Shows the R.id.xi view, filled with the section name and count, when checked, and
            // hides it otherwise.
            if (isChecked) {
                itemView.findViewById(R.id.xi).setVisibility(View.VISIBLE);
                ((TextView) itemView.findViewById(R.id.oj)).setText(getSections()[getSectionForPosition(position)]);
                ((TextView) itemView.findViewById(R.id.pj)).setText(String.valueOf(sections.get(getSectionForPosition(position)).size()));
            } else {
                itemView.findViewById(R.id.xi).setVisibility(View.GONE);
            }
        }
    };

    @Override
    public void onDestroyView() {
        // Set first so a running scan loop stops before the lists below are cleared.
        viewDestroyed = true;

        if (sectionedListHelper != null) {
            sectionedListHelper.release();
            sectionedListHelper = null;
        }
        dialogShown = false;

        if (appScanner != null) {
            appScanner.stop();
        }

        // Emptying the lists, together with the dialogShown reset, makes the next visible page
        // load again from scratch.
        if (sections != null) {
            sections.clear();
        }

        if (systemApps != null) {
            systemApps.clear();
        }

        if (sdCardApps != null) {
            sdCardApps.clear();
        }
        super.onDestroyView();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Order matters. super calls onVisibleToUser while visibleToUser still holds the old
        // value, so on the first true nothing starts there; the field is then updated and the
        // second call starts loading.
        super.setUserVisibleHint(isVisibleToUser);
        this.visibleToUser = isVisibleToUser;
        onVisibleToUser();
    }


}
