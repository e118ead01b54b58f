/*
 * Shows the user's installed apps as a selectable list, sorted by size, with a button that
 * uninstalls the selected ones. Loading starts the first time the fragment is both visible and
 * attached: onVisibleToUser builds a PagedAppListController over sections and sectionListener, and
 * the controller's attachHandler call runs scanApps, which posts each entry to the handler. The
 * first list in sections is the same object as items, so entries added to items show up in the
 * list. Package added, removed and changed events then edit items and sections in place. An
 * uninstall goes one package at a time: each removal event starts the next selected app's
 * uninstall.
 */
package com.jalnerel.mobilecare.slidemenu.appmanager.ui;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.clean.scan.engnie.ItemScanner;
import com.jalnerel.mobilecare.clean.scan.model.ModelItem;
import com.jalnerel.mobilecare.framework.customview.FreeRockMorePagesListView;
import com.jalnerel.mobilecare.framework.customview.lollipop.RippleButton;
import com.jalnerel.mobilecare.framework.helper.LoadingIndicator;
import com.jalnerel.mobilecare.framework.helper.LanguageResourceLoader;
import com.jalnerel.mobilecare.framework.util.AppEnvironment;
import com.jalnerel.mobilecare.framework.util.LogUtils;
import com.jalnerel.mobilecare.framework.util.PackageUtils;
import com.jalnerel.mobilecare.framework.util.SizeFormatter;
import com.jalnerel.mobilecare.message.EventCenter;
import com.jalnerel.mobilecare.slidemenu.appmanager.helper.AppListManager;
import com.jalnerel.mobilecare.slidemenu.appmanager.helper.PagedAppListController;

import appmodel.AppItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class UserAppUninstallFragment extends AppListBaseFragment {
    private FreeRockMorePagesListView appListView;
    private RippleButton uninstallButton;
    private ItemScanner scanner;
    /**
     * Set in onDestroyView and checked by the scan loop so a running scan stops; cleared again
     * before a new adapter loads and in onLoadFinished.
     */
    private boolean cancelled = false;

    private AppListManager appHelper;
    private PagedAppListController adapter;

    /**
     * The lists the adapter shows, in order; positions run across them end to end. After a scan
     * starts, entry 0 is items itself unless onPackageChanged swaps in a filtered list.
     */
    private ArrayList<List<AppItem>> sections = new ArrayList<>();
    /**
     * Every scanned or added entry; sorted in place by size.
     */
    private ArrayList<AppItem> items = new ArrayList<>();
    /**
     * Result of scanner.start(); package events are ignored until it is true.
     */
    private boolean scanReady;

    /**
     * Held only by uninstallSelected; addApp and removeApp lock the fragment instance instead.
     */
    private Object listLock = new Object();
    /**
     * loaded makes loading run once; userVisible keeps the last visibility hint so onStart can
     * start a load that the hint could not start because no activity was attached yet.
     */
    private boolean loaded, userVisible;

    View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.Y, container, false);
        if (getActivity() != null) {
            appListView = (FreeRockMorePagesListView) rootView.findViewById(R.id.Oi);
            uninstallButton = (RippleButton) rootView.findViewById(R.id.H3);
            uninstallButton.setText(LanguageResourceLoader.getString("uninstall"));
            // Stays disabled until updateUninstallButton finds a selected entry.
            uninstallButton.setEnabled(false);
            uninstallButton.setOnClickListener(this);

            emptyView = (TextView) rootView.findViewById(R.id.hj);
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        if (scanner != null) {
            scanner.stop();
            scanner = null;
        }

        // Once these are null, the package callbacks and refreshList see sections == null and do
        // nothing.
        if (sections != null) {
            sections.clear();
            sections = null;
        }
        if (items != null) {
            items.clear();
            items = null;
        }

        if (appHelper != null) {
            appHelper.clear();
            appHelper = null;
        }

        if (appListView != null) {
            appListView.setOnItemClickListener(null);
            appListView = null;
        }

        sectionListener = null;

        super.onDestroy();
    }

    @Override
    protected void onPackageAdded(String packageName) {
        // Skipped if the scan never started or the fragment is destroyed.
        if (sections != null && scanReady) {
            addApp(packageName);
        }
    }

    @Override
    protected void onPackageRemoved(String packageName) {
        LogUtils.logInfo("remove app");

        if (sections != null && scanReady) {
            // The removed app is gone from items, so uninstallSelected now starts the first
            // still-selected app, which makes a multi-selection uninstall one by one.
            removeApp(packageName);
            uninstallSelected();
        }
    }

    /**
     * Refreshes the list once the sort menu has reordered the items.
     */
    private final Handler sortHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(android.os.Message msg) {
            // Null until the fragment has first become visible.
            if (adapter != null) {
                adapter.refresh();
            }
            return true;
        }
    });

    @Override
    public void onMessageReceived(Intent message) {
        super.onMessageReceived(message);
        // The sort button of the app manager's title bar opens the sort menu under it.
        if (EventCenter.APP_MANAGER_SORT_CLICK.equals(message.getAction()) && items != null && getActivity() != null) {
            // The menu is given items, the same list as the first section, so the refresh in
            // sortHandler shows the new order.
            new AppListManager(sortHandler).showSortMenu(getActivity().findViewById(R.id.og), items);
        }
    }

    @Override
    protected void onPackageChanged(String action, String packageName) {
        // Only action "0" is handled; packageName is used as a filter pattern, not as a package.
        if (!"0".equals(action)) {
            return;
        }

        if (!scanReady || sections == null) {
            return;
        }

        // Empty until scanApps has added items as the first section.
        if (sections.size() <= 0) {
            return;
        }

        showEmptyIfNeeded();

        // reset sections
        sections.clear();
        // Resets to the full list first, so a null filter result shows every app. A non-null
        // result replaces it, and only the shown section changes, not items.
        sections.add(items);

        AppListManager helper = new AppListManager();
        ArrayList<AppItem> filter = helper.filterByPattern(packageName, items);

        if (filter != null) {
            sections.clear();
            sections.add(filter);
        }

        adapter.refresh();
    }


    @Override
    public void onClick(View v) {
        // Only the uninstall button is handled; other clicks are ignored.
        switch (v.getId()) {
            case R.id.H3:
                uninstallSelected();
                break;

            default:
                break;
        }
    }

    private synchronized void addApp(String packageName) {
        ModelItem item = ModelItem.instance(packageName);
        AppItem appEntry = createAppEntry(item, true);

        // Appended at the end; refreshList then re-sorts items by size.
        items.add(appEntry);

        // resort the items
        refreshList();
    }

    /**
     * Removes only the first entry with this package name across all sections and from items, then
     * refreshes the button and list.
     */
    private synchronized void removeApp(String packageName) {
        // Any loading dialog is closed, because the removal this waited for has arrived.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }

        boolean found = false;
        int total = sections.size();

        // remove the first matching entry
        for (int i = 0; i < total; i++) {
            Iterator<AppItem> iterator = sections.get(i).iterator();
            while (iterator.hasNext()) {
                AppItem next = iterator.next();
                if (next.packageName.equals(packageName)) {
                    iterator.remove();
                    found = true;
                    break;
                }
            }
            if (found) {
                break;
            }
        }

        // the full list may differ from the shown section while filtered
        Iterator<AppItem> all = items.iterator();
        while (all.hasNext()) {
            if (all.next().packageName.equals(packageName)) {
                all.remove();
                break;
            }
        }

        // Recounted after the removal so an uninstalled selected app no longer adds to the size on
        // the button.
        updateUninstallButton();

        refreshList();

        LogUtils.logDebug("--app remove success!" + packageName);
    }

    private void refreshList() {
        if (sections == null) {
            return;
        }

        // With no apps left, the empty text is shown and the list is refreshed without sorting.
        if (showEmptyIfNeeded()) {
            adapter.refresh();
            return;
        }

        // Sorts items only; a filtered first section is a separate list and keeps its order.
        appHelper.sortBySizeDescending(items);

        // update adapter
        adapter.refresh();
    }


    /**
     * Totals the modelItem sizes of the selected entries in the shown first section and writes
     * that total into the button label. When nothing is selected the label falls back to the plain
     * text and the button is disabled.
     */
    private void updateUninstallButton() {
        List<AppItem> list = sections.get(0);
        int count = list.size();
        boolean selected = false;
        long selectedSize = 0;

        AppItem appItem;
        for (int i = 0; i < count; i++) {
            appItem = list.get(i);
            if (appItem.selected) {
                selected = true;
                selectedSize += appItem.modelItem.getSize();
            }
        }

        uninstallButton.setEnabled(true);
        String[] parts = SizeFormatter.formatSizeParts(selectedSize, 0);
        int len = parts[0].length();
        // The second argument depends on the length of the first part of a first format pass: 1
        // character gives 2, 2 characters give 1, any other length keeps the first result.
        // createAppEntry uses the same rule.
        if (len == 1) {
            parts = SizeFormatter.formatSizeParts(selectedSize, 2);
        } else if (len == 2) {
            parts = SizeFormatter.formatSizeParts(selectedSize, 1);
        }

        String sizeString = parts[0] + parts[1];

        StringBuilder builder = new StringBuilder(LanguageResourceLoader.getString("uninstall"));
        builder.append("(");
        builder.append(sizeString);
        builder.append(")");
        uninstallButton.setText(builder.toString());

        // Applied after the size label, so with nothing selected the plain label and disabled
        // state win.
        if (!selected) {
            uninstallButton.setEnabled(false);
            uninstallButton.setText(LanguageResourceLoader.getString("uninstall"));
        }
    }

    /**
     * Runs the scan inline on the calling thread. It posts message 6 with each AppItem, 3 when the
     * loop ends, and 4 if the scanner fails to start.
     */
    private void scanApps(Handler handler) {
        /* prepare */
        scanner = new ItemScanner();
        scanReady = scanner.start();

        // On failure items is never added to sections, so the list stays empty and the package
        // callbacks stay inactive.
        if (!scanReady) {
            handler.sendEmptyMessage(4);
            return;
        }

        ModelItem item;
        String pkgName;
        ApplicationInfo appInfo;
        PackageManager pm;
        Intent intent;
        AppItem appEntry;

        // Added before any entries exist, so entries later appended to items appear in this
        // section.
        sections.add(items);

        // Ends when the scanner returns null, the activity is gone or finishing, or cancelled is
        // set.
        while (!cancelled) {
            item = scanner.get();
            if (item == null) {
                break;
            }

            if (getActivity() == null || getActivity().isFinishing()) {
                break;
            }

            if (!scanner.accept(item)) {

                continue;
            }

            pkgName = item.getPackageName();
            // Entries with no package name and this app's own package are left out.
            if (TextUtils.isEmpty(pkgName) || pkgName.equals("com.jalnerel.mobilecare")) {

                continue;
            }

            appInfo = item.getAppInfo();
            if (appInfo == null) {
                // Used when the scanned item carries no ApplicationInfo.
                appInfo = PackageUtils.findApplicationInfo(pkgName);
            }

            // skip apps on external storage that have no launcher entry
            if ((appInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0) {
                pm = AppEnvironment.getContext().getPackageManager();
                intent = pm.getLaunchIntentForPackage(pkgName);
                if (intent == null) {

                    continue;
                }
            }

            // A cancel while an entry is being checked returns at once, so message 3 is not sent.
            if (cancelled) {

                return;
            }

            appEntry = createAppEntry(item, false);

            handler.sendMessage(handler.obtainMessage(6, appEntry));

        }

        // Also sent when the loop broke because the activity went away.
        handler.sendEmptyMessage(3);

    }

    /**
     * Closes the progress dialog each time, and reports true after showing the empty text when
     * items has no entries. It looks at items, not at a filtered section.
     */
    private boolean showEmptyIfNeeded() {
        boolean empty;
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        if (items.size() == 0) {
            empty = true;
        } else {
            empty = false;
        }

        if (!empty) {
            return false;
        }

        emptyView.setVisibility(View.VISIBLE);
        emptyView.setText(R.string.Va);

        return true;
    }

    /**
     * Starts the uninstall of only the first selected entry in items; onPackageRemoved calls this
     * again to reach the next one.
     */
    private void uninstallSelected() {
        synchronized (listLock) {
            int count = items.size();
            for (int i = 0; i < count; i++) {
                AppItem appItem = items.get(i);
                if (appItem.selected) {
                    PackageUtils.uninstallPackage(appItem.packageName);
                    break;
                }
            }
        }
    }

    PagedAppListController.ListEventListener sectionListener = new PagedAppListController.ListEventListener() {

        @Override
        public void onPageReady() {
            showEmptyIfNeeded();
        }

        // Labels each section by its first entry: a non-system app launched fewer than 7 times,
        // for example 3 times, gets the "app_uninstall_not_use" text, and any other gets the
        // "app_uninstall_common" text. Empty sections leave a null label.
        @Override
        public String[] getSections() {
            String[] sec = new String[sections.size()];
            List<AppItem> list;
            for (int i = 0, len = sections.size(); i < len; i++) {
                list = sections.get(i);
                if (list.size() > 0) {
                    AppItem item = list.get(0);

                    if ((item.modelItem.getLaunchCount()) < 7 && !item.isSystemApp) {
                        sec[i] = LanguageResourceLoader.getString("app_uninstall_not_use");
                    } else {
                        sec[i] = LanguageResourceLoader.getString("app_uninstall_common");
                    }
                }
            }
            return sec;
        }

        // Walks the sections, adding up their sizes. With sizes 5 and 3, position 6 is past the
        // first 5 and inside 5 to 7, so it maps to section 1. Positions past the total give -1.
        @Override
        public int getSectionForPosition(int position) {
            int sectionIndex = -1;

            for (int i = 0, sum = 0, len = sections.size(); i < len; i++) {
                if (position >= sum && position < sum + sections.get(i).size()) {
                    sectionIndex = i;
                    break;
                }

                sum += sections.get(i).size();
                sectionIndex = -1;
            }

            return sectionIndex;
        }

        @Override
        public void attachHandler(Handler handler) {
            scanApps(handler);
        }

        @Override
        public void bindItemView(View view, AppItem item) {
            UserAppUninstallFragment.this.bindItemView(view, item);
        }

        @Override
        public void onItemUpdated(AppItem item) {
            // Appends to items, which the first section shares.
            items.add(item);
        }

        @Override
        public void onSectionsReady() {
            pageStateHelper.hide();
        }

        @Override
        public void onDataReady() {
            if (showEmptyIfNeeded()) {
                return;
            }
            // Sorted once the data is ready; the empty case skips sorting.
            appHelper.sortBySizeDescending(items);
        }

        @Override
        public void onLoadStarted() {
            pageStateHelper.show();
        }

        @Override
        public void onLoadFinished() {
            cancelled = false;
        }


        @Override
        public void onAppItemClick(AdapterView<?> l, View v, int position, long id) {
            AppItem entry = null;

            // Only sections 0 and 1 are mapped. For section 1 the index is shifted by the size of
            // section 0: with 4 apps in section 0, position 6 becomes index 2 of section 1.
            int section = getSectionForPosition(position);
            if (section == 0) {
                entry = sections.get(0).get(position);
            } else if (section == 1) {
                int startPos = sections.get(0).size();
                entry = sections.get(1).get(position - startPos);
            }

            // Toggles the selection, then updates this row's check icon and the button total.
            entry.selected = !entry.selected;

            updateCheckIcon(v, entry);

            updateUninstallButton();
        }


        @Override
        public void onHeaderBound(View v, int position) {
            ViewGroup titleLayout = (ViewGroup) v;

            titleLayout.setBackgroundColor(getResources()
                    .getColor(R.color.x0));
            TextView titleView = (TextView) v.findViewById(R.id.oj);
            titleView.setText(getSections()[getSectionForPosition(position)]);
            titleView.setTextColor(getResources().getColor(R.color.w0));

            // the number of apps in the section
            TextView numView = (TextView) v.findViewById(R.id.pj);
            numView.setText(String.valueOf(sections.get(getSectionForPosition(position)).size()));

            numView.setTextColor(getResources().getColor(R.color.w0));

            // The title and count are filled in, but the header view is then hidden.
            titleLayout.setVisibility(View.GONE);
        }

        @Override
        public void onItemChecked(View itemView, int position, boolean checked) {
            if (checked) {
                // The xi view is hidden whether or not the row is checked; only a checked row gets
                // the "label(count)" title.
                itemView.findViewById(R.id.xi).setVisibility(View.GONE);

                ((TextView) (itemView.findViewById(R.id.oj)))
                        .setText(getSections()[getSectionForPosition(position)]
                                + "("
                                + sections.get(getSectionForPosition(position)).size() + ")");

                ((TextView) (itemView.findViewById(R.id.pj)))
                        .setText(String.valueOf(sections.get(getSectionForPosition(position)).size()));
            } else {
                itemView.findViewById(R.id.xi).setVisibility(View.GONE);
            }
        }

    };

    private AppItem createAppEntry(ModelItem item, boolean isAddApp) {
        AppItem entry = new AppItem();
        entry.packageName = item.getPackageName();
        entry.modelItem = item;
        entry.icon = item.extractDrawableIcon();
        entry.name = item.extractItemName();
        // The size is the length of the app's source file, which File.length gives as 0 when the
        // file is missing. It is stored on modelItem so that updateUninstallButton can total it.
        File sourceFile = new File(entry.modelItem.getSourceDir());
        long size = sourceFile.length();
        entry.modelItem.setSize(size);
        String[] parts = SizeFormatter.formatSizeParts(size, 0);

        int len = parts[0].length();
        if (len == 1) {
            parts = SizeFormatter.formatSizeParts(size, 2);
        } else if (len == 2) {
            parts = SizeFormatter.formatSizeParts(size, 1);
        }

        entry.sizeText = parts[0] + parts[1];

        entry.installTime = PackageUtils.getInstallTime(entry.packageName);

        return entry;
    }

    private void bindItemView(View view, AppItem entry) {
        ImageView iconView = (ImageView) view.findViewById(R.id.yi);
        TextView nameView = (TextView) view.findViewById(R.id.Qi);
        TextView sizeView = (TextView) view.findViewById(R.id.O0);
        TextView installDateView = (TextView) view.findViewById(R.id.N0);

        Drawable icon;
        icon = entry.icon;
        // Entries without an icon get the default mipmap image.
        if (icon != null) {
            iconView.setImageDrawable(icon);
        } else {
            iconView.setImageResource(R.mipmap.A);
        }

        nameView.setText(entry.name);
        sizeView.setText(entry.sizeText);
        installDateView.setText(entry.installTime);

        updateCheckIcon(view, entry);
    }

    private void updateCheckIcon(View view, AppItem entry) {
        ImageView check = (ImageView) view.findViewById(R.id.U0);
        // Always made visible; w2 marks a selected entry and v2 an unselected one.
        check.setVisibility(View.VISIBLE);
        if (entry.selected) { // checked
            check.setImageResource(R.mipmap.w2);
        } else {
            // unchecked
            check.setImageResource(R.mipmap.v2);
        }
    }

    @Override
    public void onStart() {
        // Starts a load whose visibility hint arrived before the activity was attached.
        if (!loaded && userVisible) {
            onVisibleToUser();
            super.onStart();
            return;
        }
        super.onStart();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        userVisible = isVisibleToUser;
        // Loads only once, and only when an activity is attached; otherwise onStart does it later.
        if (!loaded && isVisibleToUser) {
            if (getActivity() != null) {
                onVisibleToUser();
            }
        }
    }

    @Override
    protected void onVisibleToUser() {
        // A new indicator is made on each call, but the adapter below is built only once.
        pageStateHelper = new LoadingIndicator(getActivity(), false);


        if (appHelper == null) {
            appHelper = new AppListManager();
        }

        if (adapter == null) {
            // Cleared before startLoading so a scan cancelled by an earlier onDestroyView does not
            // stop at once.
            cancelled = false;
            adapter = new PagedAppListController(getActivity(), sections,
                    R.layout.T, R.layout.U, appListView, sectionListener);
            adapter.startLoading();
        }
        loaded = true;
    }

    @Override
    public void onDestroyView() {
        // Makes a scan that is still looping stop before the adapter is released.
        cancelled = true;
        if (adapter != null) {
            adapter.release();
        }
        super.onDestroyView();
    }
}
