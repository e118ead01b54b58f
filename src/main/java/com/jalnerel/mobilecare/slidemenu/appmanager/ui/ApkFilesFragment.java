/*
 * Lists APK archive files found by a scan in three sections (installed, not installed, damaged)
 * and lets the user check items to delete or install them. When the fragment becomes visible it
 * builds a PagedAppListController over the shared sections list. That controller's listener drives
 * loading: loadApps scans on a handler it is given and posts each built AppItem, onItemUpdated
 * routes items into one of three lists, and the other callbacks sort, label and draw them. Package
 * add and remove events move matching items between the installed and not-installed lists.
 * Selection lives in each AppItem's checked flag, which updateButtons and toggleSelectAll read to
 * set the buttons and the select-all icon.
 */
package com.jalnerel.mobilecare.slidemenu.appmanager.ui;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ApplicationInfo;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.clean.scan.engnie.ApkScanner;
import com.jalnerel.mobilecare.clean.scan.model.ModelItem;
import com.jalnerel.mobilecare.framework.customview.CustomToast;
import com.jalnerel.mobilecare.framework.customview.FreeRockMorePagesListView;
import com.jalnerel.mobilecare.framework.customview.MessageDialog;
import com.jalnerel.mobilecare.framework.customview.lollipop.MarqueeTextView;
import com.jalnerel.mobilecare.framework.customview.lollipop.RippleButton;
import com.jalnerel.mobilecare.framework.helper.LoadingIndicator;
import com.jalnerel.mobilecare.framework.helper.PackageManagerHelper;
import com.jalnerel.mobilecare.framework.helper.LanguageResourceLoader;
import com.jalnerel.mobilecare.framework.permission.PermissionCallback;
import com.jalnerel.mobilecare.framework.util.AppEnvironment;
import com.jalnerel.mobilecare.framework.util.FileUtils;
import com.jalnerel.mobilecare.framework.util.IntentLauncher;
import com.jalnerel.mobilecare.framework.util.LogUtils;
import com.jalnerel.mobilecare.framework.util.PackageUtils;
import com.jalnerel.mobilecare.framework.util.SizeFormatter;
import com.jalnerel.mobilecare.slidemenu.appmanager.helper.AppListManager;
import com.jalnerel.mobilecare.slidemenu.appmanager.helper.PagedAppListController;

import appmodel.AppItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ApkFilesFragment extends AppListBaseFragment implements PermissionCallback {
    private RippleButton deleteButton;
    private RippleButton installButton;
    private FreeRockMorePagesListView apkListView;
    /**
     * Last value passed to setUserVisibleHint; onVisibleToUser only starts a load while it is
     * true.
     */
    private boolean visibleToUser;
    private ImageView selectAllIcon;
    private PagedAppListController adapter;
    /**
     * Holds the three item lists themselves, not copies, in the order installed, not installed,
     * damaged. Sorting or editing one of those lists changes what the adapter shows, and loadApps
     * adds them only after a successful scanner start.
     */
    private ArrayList<List<AppItem>> sections = new ArrayList();
    private AppListManager listNotifier;
    private View footerView;
    /**
     * Set in onDestroyView to stop the scan loop in loadApps, and reset to false when a fresh
     * adapter is built or loading finishes.
     */
    protected boolean cancelled;
    private ArrayList<AppItem> installedApps = new ArrayList();
    private ArrayList<AppItem> notInstalledApps = new ArrayList();
    private ArrayList<AppItem> damagedApps = new ArrayList();
    /**
     * True only after scanner.start succeeds; package add and remove events are ignored while it
     * is false.
     */
    private boolean scanReady;
    /**
     * Created on the first failed delete and reused for later failures.
     */
    private CustomToast deleteErrorToast;
    private ApkScanner scanner;
    /**
     * Set once loading has started and cleared by clearData, so repeated visibility calls don't
     * start a second load.
     */
    private boolean dataLoaded;

    /**
     * Synchronized with markApksNotInstalled, so an add and a remove never move items between the
     * same two lists at once.
     */
    private synchronized void markApksInstalled(String packageName) {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }

        // Walks backwards so that remove(i) only shifts items already visited; with three items
        // where index 2 matches, it is removed and indices 1 and 0 are still checked correctly.
        // Every archive whose package matches moves, so two copies of the same app both become
        // installed, and each moved item is unchecked.
        int i = notInstalledApps.size() - 1;
        while (i >= 0) {
            AppItem appItem = notInstalledApps.get(i);
            LogUtils.logError("install apk name " + appItem.path);
            String itemPackageName = PackageUtils.getPackageNameFromSource(appItem.path);
            if (itemPackageName.equals(packageName)) {
                appItem.checked = false;
                appItem.installed = true;
                installedApps.add(appItem);
                notInstalledApps.remove(i);
            }

            i--;
        }

        // Button state and the list are recomputed because the moved items were unchecked and the
        // list sizes changed.
        updateButtons();
        refreshList();
        LogUtils.logDebug("--app install success!" + packageName);
    }

    /**
     * Mirror of markApksInstalled: each installed-list archive whose package equals the removed
     * one is unchecked, marked not installed and moved, iterating backwards for the same index
     * reason.
     */
    private synchronized void markApksNotInstalled(String packageName) {
        int i = installedApps.size() - 1;
        while (i >= 0) {
            AppItem item = installedApps.get(i);
            String itemPackage = PackageUtils.getPackageNameFromSource(item.path);
            if (itemPackage.equals(packageName)) {
                item.checked = false;
                item.installed = false;
                notInstalledApps.add(item);
                installedApps.remove(i);
            }
            i--;
        }

        updateButtons();
        refreshList();
    }

    /**
     * Counts checked items across all sections and sets both action buttons and the select-all
     * icon. Every item checked gives enabled buttons and the w2 image that updateCheckIcon also
     * uses for a checked row; none checked disables both; some checked enables both with the v2
     * image.
     */
    private void updateButtons() {
        // Returns early when all lists are empty. After this, totalCount is at least 1, so the
        // all-selected branch means at least one item is checked.
        if(updateEmptyState()) {
            return;
        }
        int selectCount = 0;
        int totalCount = 0;
        int sectionCount = sections.size();
        for (int i = 0; i < sectionCount; i++) {
            List<AppItem> section = sections.get(i);
            int itemCount = section.size();
            for (int j = 0; j < itemCount; j++) {
                AppItem appItem = section.get(j);
                if (appItem.checked) selectCount++;
                totalCount++;
            }
        }
        // With 4 items and 4 checked this branch runs; with 4 items and 2 checked the partial
        // branch below enables the buttons; with none checked both are disabled.
        if (selectCount == totalCount) {
            //全选
            deleteButton.setEnabled(true);
            installButton.setEnabled(true);
            selectAllIcon.setImageResource(R.mipmap.w2);
        } else {
            //非全选
            if (selectCount <= 0) {
                deleteButton.setEnabled(false);
                installButton.setEnabled(false);
                selectAllIcon.setImageResource(R.mipmap.v2);
            } else {
                deleteButton.setEnabled(true);
                installButton.setEnabled(true);
                selectAllIcon.setImageResource(R.mipmap.v2);
            }
        }
    }

    /**
     * Resets the scanner and empties the shared sections list and all three item lists in place,
     * then clears dataLoaded so onVisibleToUser will load again. It is called from both
     * onDestroyView and onDestroy.
     */
    private void clearData() {
        if (scanner != null) {
            scanner.reset();
        }

        if (sections != null) {
            sections.clear();
        }

        if (installedApps != null) {
            installedApps.clear();
        }

        if (notInstalledApps != null) {
            notInstalledApps.clear();
        }

        if (damagedApps != null) {
            damagedApps.clear();
        }

        dataLoaded = false;
    }

    /**
     * Asks for confirmation before deleting the checked archive files. The deleting listener sits
     * in the negative button slot with the "yes" label, while the positive slot carries "no" with
     * no listener.
     */
    private void showDeleteDialog() {
        MessageDialog dialog = new MessageDialog(getActivity());
        dialog.applyThemeColor();
        dialog.setTitle(getStringByKey("delete"));
        dialog.setMessageText(getStringByKey("delete_apk_file_dialog_tip"));
        dialog.setNegativeButton(getStringByKey("yes"), new MessageDialog.OnButtonClickListener() {

            @Override
            public void onButtonClick(Button btn) {
                // Deletion walks each section through its iterator so iterator.remove can drop an
                // item mid-walk; only items whose file delete reports success are removed from
                // their list.
                int sectionSize = sections.size();
                for (int i = 0; i < sectionSize; i++) {
                    List<AppItem> list = sections.get(i);
                    Iterator<AppItem> iterator = list.iterator();
                    while (iterator.hasNext()) {
                        AppItem appItem = iterator.next();
                        if (appItem.checked) {
                            String filePath = appItem.path;
                            if (FileUtils.deleteFile(new File(filePath))) {
                                iterator.remove();
                            } else { //delete error
                                // Stops at the first file that fails to delete, after showing a
                                // toast. Checked items after it are left untouched, and the list
                                // is refreshed before returning.
                                if (deleteErrorToast == null) {
                                    deleteErrorToast = new CustomToast(AppEnvironment.getContext());
                                }
                                deleteErrorToast.setMessageRes(R.string.P5);
                                deleteErrorToast.show();
                                updateButtons();
                                refreshList();
                                return;
                            }
                        }
                    }
                }

                // If every list is now empty, updateButtons returns early without touching the
                // buttons, so these two lines are what leave them disabled in that case.
                installButton.setEnabled(false);
                deleteButton.setEnabled(false);
                updateButtons();
                refreshList();
            }
        });

        dialog.setPositiveButton(getStringByKey("no"), null);
        dialog.show();
    }

    /**
     * Installs every checked archive by launching one install intent per file. From API 26 the app
     * must be allowed to request package installs; if it is not, this asks for that permission
     * with request code 1000 and returns, and onRequestPermissionsResult calls this method again
     * once it is granted.
     */
    private void installSelected() {
        int sdkVersion = Build.VERSION.SDK_INT;

        boolean permissioned = true;
        if (sdkVersion >= Build.VERSION_CODES.O && !PackageManagerHelper.getPackageManager().canRequestPackageInstalls()) {
            requestPermissionsWithRationale(new String[]{Manifest.permission.REQUEST_INSTALL_PACKAGES}, 1000, this);
            permissioned = false;
        }

        if (!permissioned) {
            return;
        }

        int sectionCount = sections.size();
        for (int i = 0; i < sectionCount; i++) {
            List<AppItem> section = sections.get(i);
            int itemCount = section.size();
            for (int j = 0; j < itemCount; j++) {
                AppItem appItem = section.get(j);
                if (appItem.checked) {
                    String filePath = appItem.path;
                    LogUtils.logError("file Dir " + filePath);
                    IntentLauncher.installApk(filePath);
                }
            }
        }

        // Checked flags stay set after the intents are launched; only the adapter is refreshed.
        adapter.refresh();
    }

    /**
     * Runs the scan and turns each scanned entry into an AppItem, posting it to the given handler
     * as message 6 with the item as its object. A failed scanner start posts message 4 and returns
     * before the sections are filled; a normal end posts message 3.
     */
    private void loadApps(Handler handler) {
        scanner = new ApkScanner();
        scanner.setMaxDepth(3);
        scanReady = scanner.start();
        if (!scanReady) {
            handler.sendEmptyMessage(4);
            return;
        }

        // section order: installed, not installed, damaged
        sections.add(installedApps);
        sections.add(notInstalledApps);
        sections.add(damagedApps);

        // The loop ends when cancelled is set, when the scanner returns no more entries, or when
        // the activity is gone or finishing; each of these exits still posts the closing message
        // below.
        while (true) {
            if (cancelled) {
                break;
            }

            ModelItem modelItem = scanner.get();
            if (modelItem == null || getActivity() == null || getActivity().isFinishing()) {
                break;
            }

            // Only entries accepted by attachItem with a non-blank getPackageName value are kept;
            // that value serves as the item's path and the source of its file name.
            if (scanner.attachItem(modelItem)) {
                String packageName = modelItem.getPackageName();
                if (packageName != null && packageName.trim().length() != 0) {
                    // A cancel seen here returns without posting the closing message, unlike the
                    // break at the top of the loop.
                    if (cancelled) {
                        return;
                    }

                    AppItem appItem = new AppItem();
                    appItem.path = packageName;
                    appItem.modelItem = modelItem;

                    appItem.fileName = new File(packageName).getName();
                    // The size is first formatted with zero decimals. If the first part is one
                    // character long it is re-formatted with two decimals, and if two characters
                    // long with one, so a first part of "7" gains two decimals, "42" gains one,
                    // and "512" is kept.
                    String[] sizeText = SizeFormatter.formatSizeParts(modelItem.getSize(), 0);
                    int length = sizeText[0].length();
                    if (length == 1) {
                        sizeText = SizeFormatter.formatSizeParts(modelItem.getSize(), 2);
                    } else if (length == 2) {
                        sizeText = SizeFormatter.formatSizeParts(modelItem.getSize(), 1);
                    }
                    appItem.sizeText = sizeText[0] + sizeText[1];
                    // Installed state is checked against the package name read from the archive at
                    // that path, not against the scan value itself.
                    appItem.installed = PackageUtils.isPackageInstalled(PackageUtils.getPackageNameFromSource(packageName));
                    // Application info missing from the scan is parsed from the archive and stored
                    // back on the ModelItem. Items still without it keep hasAppInfo false, which
                    // later routes them to the damaged section.
                    ApplicationInfo applicationInfo = appItem.modelItem.getAppInfo();
                    if (applicationInfo == null) {
                        applicationInfo = PackageUtils.parseApplicationInfo(appItem.modelItem.getPackageName());
                        appItem.modelItem.setAppInfo(applicationInfo);
                    }
                    if (applicationInfo != null) {
                        appItem.hasAppInfo = true;
                        appItem.icon = PackageUtils.getIconDrawableSafe(applicationInfo);
                        appItem.label = PackageUtils.getAppLabel(applicationInfo);
                    }

                    // Both branches read the version from the same archive path: by version name
                    // for installed items and by version code otherwise.
                    if (appItem.installed) {
                        LogUtils.logError("" + appItem.modelItem.getAppInfo().packageName);
                        appItem.version = PackageUtils.getArchiveVersionName(appItem.path);
                    } else {
                        appItem.version = PackageUtils.getArchiveVersionCode(packageName);
                    }

                    Message msg = handler.obtainMessage(6, appItem);
                    handler.sendMessage(msg);
                }
            }
        }

        handler.sendEmptyMessage(3);
    }

    /**
     * Returns true when all three lists are empty, after showing the empty-state text and
     * disabling the buttons and select-all icon. Otherwise it hides the empty view, re-enables the
     * list and returns false. It dismisses the progress dialog on every call.
     */
    private boolean updateEmptyState() {
        LogUtils.logInfo("no data show");

        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        if (installedApps.size() == 0
                && notInstalledApps.size() == 0
                && damagedApps.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            emptyView.setText(getStringByKey("no_apk_file_tip"));
            deleteButton.setEnabled(false);
            installButton.setEnabled(false);
            selectAllIcon.setEnabled(false);

            return true;
        }

        emptyView.setVisibility(View.GONE);
        if (installedApps.size() == 0
                && notInstalledApps.size() == 0
                && damagedApps.size() == 0) {
            apkListView.setEnabled(false);
            apkListView.setClickable(false);
            apkListView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
        } else {
            // A touch listener returning false leaves touch handling to the list itself.
            apkListView.setEnabled(true);
            apkListView.setClickable(true);
            apkListView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return false;
                }
            });
        }

        return false;
    }

    /**
     * Sorts each of the three lists in place, largest first; because sections holds these same
     * list objects, the adapter refresh shows the new order. When everything is empty it only
     * refreshes.
     */
    private void refreshList() {
        if (updateEmptyState()) {
            adapter.refresh();
            return;
        }

        listNotifier.sortBySizeDescending(installedApps);
        listNotifier.sortBySizeDescending(notInstalledApps);
        listNotifier.sortBySizeDescending(damagedApps);
        adapter.refresh();
    }

    /**
     * Flips selection for everything. If every item is checked, which also holds with no items
     * since 0 equals 0, all become unchecked and the buttons are disabled. Otherwise all become
     * checked and the buttons enabled; with 3 items and 1 checked, all three end up checked.
     */
    private void toggleSelectAll() {
        if (sections == null) return;

        int sectionCount = sections.size();
        int selectCount = 0;
        int totalCount = 0;
        for (int i = 0; i < sectionCount; i++) {
            List<AppItem> section = sections.get(i);
            for (AppItem appItem : section) {
                if (appItem.checked) selectCount++;
                totalCount++;
            }
        }
        boolean isSelectAll = false;
        if (selectCount == totalCount) {
            //全选
            deleteButton.setEnabled(false);
            installButton.setEnabled(false);
            selectAllIcon.setImageResource(R.mipmap.v2);
            isSelectAll = true;
        } else {
            //非全选
            deleteButton.setEnabled(true);
            installButton.setEnabled(true);
            selectAllIcon.setImageResource(R.mipmap.w2);
            isSelectAll = false;
        }

        for (int i = 0; i < sectionCount; i++) {
            int itemCount = sections.get(i).size();
            for (int j = 0; j < itemCount; j++) {
                sections.get(i).get(j).checked = !isSelectAll;
            }
        }

        adapter.refresh();
    }

    /**
     * Fills one row with the item's icon or a default image, its label and size text, and a
     * version line only for installed items that have a version; the check image comes from
     * updateCheckIcon.
     */
    private void bindItemView(View convertView, AppItem appItem) {
        ImageView icon = convertView.findViewById(R.id.yi);

        MarqueeTextView title = convertView.findViewById(R.id.Qi);
        TextView size = convertView.findViewById(R.id.O0);

        MarqueeTextView version = convertView.findViewById(R.id.P0);
        Drawable drawable = appItem.icon;
        if (drawable != null) {
            icon.setImageDrawable(drawable);
        } else {
            icon.setImageResource(R.mipmap.A);
        }

        if (appItem.installed && appItem.version != null) {
            version.setVisibility(View.VISIBLE);
            version.setText(LanguageResourceLoader.getString("app_version_code") + ":" + appItem.version);
        } else {
            version.setVisibility(View.GONE);
        }
        title.setText(appItem.label);
        size.setText(appItem.sizeText);
        updateCheckIcon(convertView, appItem);
    }

    /**
     * Shows w2 for a checked item and v2 for an unchecked one; updateButtons and toggleSelectAll
     * reuse these images for the select-all icon.
     */
    private void updateCheckIcon(View view, AppItem appItem) {
        ImageView checkIcon = (ImageView) view.findViewById(R.id.U0);
        if (appItem.checked) {
            checkIcon.setImageResource(R.mipmap.w2);
        } else {
            checkIcon.setImageResource(R.mipmap.v2);
        }
    }

    /**
     * Ignored until a scan has started successfully, so an event outside the view's life does not
     * touch the lists.
     */
    @Override
    protected void onPackageAdded(String packageName) {
        if (sections == null || !scanReady) {
            return;
        }

        markApksInstalled(packageName);
    }

    @Override
    protected void onVisibleToUser() {
        // Loads only once until clearData resets dataLoaded. The adapter is built once per view,
        // and the lists are emptied in place before being handed to it.
        if (dataLoaded) {
            return;
        }
        // Loading only starts while the fragment is visible; listNotifier and pageStateHelper are
        // created here only if they are not set yet.
        if (visibleToUser) {
            if (listNotifier == null) {
                listNotifier = new AppListManager();
            }

            if (pageStateHelper == null) {
                pageStateHelper = new LoadingIndicator(getActivity());
            }

            if (adapter == null) {
                cancelled = false;
                if (sections != null) {
                    sections.clear();
                }
                if (installedApps != null) {
                    installedApps.clear();
                }
                if (notInstalledApps != null) {
                    notInstalledApps.clear();
                }

                if (damagedApps != null) {
                    damagedApps.clear();
                }

                adapter =
                        new PagedAppListController(getActivity(), sections, R.layout.R,
                                R.layout.U, apkListView, itemListener);
            }

            // startLoading runs each time the guards pass, even when the adapter already exists.
            adapter.startLoading();
            dataLoaded = true;
        }
    }

    /**
     * Same guard as onPackageAdded: without a successful scan there are no lists to update.
     */
    @Override
    protected void onPackageRemoved(String packageName) {
        if (sections == null || !scanReady) {
            return;
        }

        markApksNotInstalled(packageName);
    }

    @Override
    public void onNegative() {
    }

    /**
     * A positive answer to the permission rationale opens the unknown-app-sources settings screen
     * with request code 1001, the same code used on the denial path below.
     */
    @Override
    public void onPositive() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
            startActivityForResult(intent, 1001);
        }
    }

    /**
     * Dispatches the three clickable views registered in onViewCreated: delete, install and select
     * all.
     */
    @Override
    public void onViewClick(View view) {
        int id = view.getId();
        if (id == R.id.H3) {
            showDeleteDialog();
        } else if (id == R.id.I3) {
            installSelected();
        } else if (id == R.id.N3) {
            toggleSelectAll();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.S, container, false);
    }

    @Override
    public void onDestroy() {
        clearData();
        super.onDestroy();
    }

    /**
     * The teardown order matters. Setting cancelled stops an active scan loop, and releasing and
     * nulling the adapter makes the next onVisibleToUser build a new one. With scanReady false,
     * package events are ignored, and clearData resets dataLoaded so a new view loads again.
     */
    @Override
    public void onDestroyView() {
        LogUtils.logInfo("onDestroyView");
        cancelled = true;
        if (adapter != null) {
            adapter.release();
            adapter = null;
        }
        scanReady = false;
        clearData();
        if (pageStateHelper != null) {
            pageStateHelper.hide();
        }
        super.onDestroyView();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        int sdkVersion = Build.VERSION.SDK_INT;
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 1000 matches the one sent by installSelected; on a grant the install is
        // retried with the same checked items.
        if (requestCode == 1000) {
            // On denial, from API 26 the unknown-sources settings
            // screen is opened with request code 1001 instead.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                installSelected();
            } else if (sdkVersion >= Build.VERSION_CODES.O) {
                startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES), 1001);
            }
        }
    }

    /**
     * Binds the views and starts with both buttons and the select-all icon disabled. onDataReady
     * enables the icon and list once items exist, and item clicks enable the buttons through
     * updateButtons. The install button is hidden here, so later code only changes its enabled
     * state.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        apkListView = (FreeRockMorePagesListView) findViewInView(view, R.id.Oi);
        emptyView = (TextView) findViewInView(view, R.id.hj);
        footerView = findViewInView(view, R.id.t8);
        footerView.setVisibility(View.GONE);

        deleteButton = (RippleButton) findClickableInView(view, R.id.H3);
        deleteButton.setText(getStringByKey("delete"));
        deleteButton.setEnabled(false);

        installButton = (RippleButton) findClickableInView(view, R.id.I3);
        installButton.setText(getStringByKey("btn_install"));
        installButton.setEnabled(false);
        installButton.setVisibility(View.GONE);

        selectAllIcon = (ImageView) findClickableInView(view, R.id.N3);
        selectAllIcon.setVisibility(View.VISIBLE);
        selectAllIcon.setImageResource(R.mipmap.v2);
        selectAllIcon.setEnabled(false);

        // pageStateHelper is set to one bound to this view, so onVisibleToUser does not create its
        // activity-based one.
        pageStateHelper = new LoadingIndicator(view);
    }

    /**
     * Each visibility change is recorded and passed on; onVisibleToUser loads on the first visible
     * call.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        visibleToUser = isVisibleToUser;
        onVisibleToUser();
    }

    /**
     * Callbacks through which PagedAppListController drives loading, row binding, section headers
     * and clicks; they all read the shared sections list.
     */
    PagedAppListController.ListEventListener itemListener =
            new PagedAppListController.ListEventListener() {
                @Override
                public void onLoadStarted() {
                    pageStateHelper.show();
                }

                // The controller supplies the handler, and the whole scan runs inside this call.
                @Override
                public void attachHandler(Handler handler) {
                    loadApps(handler);
                }

                // Clears the cancel flag so a later load is not stopped at once.
                @Override
                public void onLoadFinished() {
                    cancelled = false;
                }

                @Override
                public void bindItemView(View convertView, AppItem appItem) {
                    ApkFilesFragment.this.bindItemView(convertView, appItem);
                }

                // Maps the flat list position to a section, then to an index within it by
                // subtracting the sizes of earlier sections. It flips that item's checked flag and
                // redraws its check image and the buttons. With section sizes 2, 3 and 1, position
                // 4 lands in section 1 at index 4 - 2 = 2.
                @Override
                public void onAppItemClick(AdapterView<?> parent, View view, int position, long id) {
                    int sectionIndex = getSectionForPosition(position);
                    int size = 0;
                    int size2 = 0;
                    AppItem appItem = null;
                    LogUtils.logInfo("getPositionForSection:" + sectionIndex);
                    if (sectionIndex == 0) {
                        appItem = sections.get(sectionIndex).get(position);
                    } else if (sectionIndex == 1) {
                        size = sections.get(0).size();
                        appItem = sections.get(sectionIndex).get(position - size);
                    } else if (sectionIndex == 2) {
                        size2 = sections.get(0).size() + sections.get(1).size();
                        appItem = sections.get(sectionIndex).get(position - size2);
                    }

                    if (appItem != null) appItem.checked = appItem.checked ^ true;
                    updateCheckIcon(view, appItem);
                    updateButtons();
                }

                // Stops if everything is empty; otherwise sorts each list by size and enables the
                // select-all icon, the list and the footer.
                @Override
                public void onDataReady() {
                    if (updateEmptyState()) return;
                    listNotifier.sortBySizeDescending(installedApps);
                    listNotifier.sortBySizeDescending(notInstalledApps);
                    listNotifier.sortBySizeDescending(damagedApps);
                    selectAllIcon.setEnabled(true);
                    apkListView.setEnabled(true);
                    footerView.setVisibility(View.VISIBLE);
                }

                // Rechecks the empty state once a page is shown, which also dismisses the progress
                // dialog.
                @Override
                public void onPageReady() {
                    updateEmptyState();
                }

                // Returns the section whose range of flat positions holds position, or -1 past the
                // last item. With sizes 2, 3 and 1 the ranges are 0–1, 2–4 and 5, so position 5
                // gives 2 and position 6 gives -1. Empty sections have an empty range and are
                // skipped.
                @Override
                public int getSectionForPosition(int position) {
                    int size = sections.size();
                    int offset = 0;
                    for (int i = 0; i < size; i++) {
                        if (position >= offset
                                && position < (offset + sections.get(i).size())) {
                            return i;
                        }
                        offset += sections.get(i).size();
                    }

                    return -1;
                }

                // Builds one title per section from its first item's flags rather than from its
                // index: installed, damaged when there is no app info, otherwise not installed. An
                // empty section leaves a null entry in the array.
                @Override
                public String[] getSections() {
                    String[] strings = new String[sections.size()];
                    int i = 0;
                    while (i < sections.size()) {
                        List<AppItem> section = sections.get(i);
                        if (section.size() > 0) {
                            AppItem appItem = section.get(0);
                            if (appItem.installed) {
                                strings[i] = LanguageResourceLoader.getString("apk_file_isinstall");
                            } else if (!appItem.hasAppInfo) {
                                strings[i] = LanguageResourceLoader.getString("apk_file_damage");
                            } else {
                                strings[i] = LanguageResourceLoader.getString("apk_file_noinstall");
                            }
                        }
                        i++;
                    }

                    return strings;
                }

                @Override
                public void onSectionsReady() {
                    pageStateHelper.hide();
                }

                // Fills a section header with its title followed by the formatted total size of
                // its items, plus the item count. For two items of 1 MB and 2 MB the title ends
                // with the formatted 3 MB sum and the count shows 2.
                @Override
                public void onHeaderBound(View view, int position) {
                    ViewGroup viewGroup = (ViewGroup) view;
                    viewGroup.setBackgroundColor(AppEnvironment.getContext().getResources().getColor(R.color.x0));

                    TextView headText = view.findViewById(R.id.oj);
                    TextView headTextCount = (TextView) view.findViewById(R.id.pj);
                    long aLong = 0;
                    for (AppItem appItem : sections.get(getSectionForPosition(position))) {
                        aLong += appItem.modelItem.getSize();
                    }

                    headText.setText(getSections()[getSectionForPosition(position)] + Formatter.formatFileSize(AppEnvironment.getContext(), aLong));
                    headText.setTextColor(AppEnvironment.getContext().getResources().getColor(R.color.w0));
                    headTextCount.setText(String.valueOf(sections.get(getSectionForPosition(position)).size()));
                }

                // Routes each new item by its flags: installed items to the first section,
                // not-installed items without app info to the damaged section with their file name
                // as label, and the rest to the not-installed section.
                @Override
                public void onItemUpdated(AppItem appItem) {
                    if (appItem.installed) {
                        installedApps.add(appItem);
                    } else {
                        if (!appItem.hasAppInfo) {
                            appItem.label = appItem.fileName;
                            damagedApps.add(appItem);
                        } else {
                            notInstalledApps.add(appItem);
                        }
                    }
                }

                // When checked, shows the header's indicator and refreshes its title, total size
                // and count as onHeaderBound does; otherwise hides the indicator.
                @Override
                public void onItemChecked(View view, int position, boolean checked) {
                    if (checked) {
                        View indicatorView = view.findViewById(R.id.xi);
                        indicatorView.setVisibility(View.VISIBLE);

                        TextView headText = view.findViewById(R.id.oj);
                        long aLong = 0;
                        for (AppItem appItem : sections.get(getSectionForPosition(position))) {
                            aLong += appItem.modelItem.getSize();
                        }
                        headText.setText(getSections()[getSectionForPosition(position)] + Formatter.formatFileSize(AppEnvironment.getContext(), aLong));
                        TextView headTextCount = (TextView) view.findViewById(R.id.pj);
                        headTextCount.setText(String.valueOf(sections.get(getSectionForPosition(position)).size()));
                    } else {
                        View indicatorView = view.findViewById(R.id.xi);
                        indicatorView.setVisibility(View.GONE);
                    }
                }
            };
}
