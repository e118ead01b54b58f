/*
 * Backs a pinned-header expandable list of scan results, where each group is a ResultItem and its
 * children are that item's ScanItem list, all held in the list passed to the constructor.
 * getGroupView and bindGroupView pick a localized group title by category, then show the size and
 * a check image. getRealChildView picks each child's title and icon, formats its size and tags the
 * row with its group and child positions. Missing app icons are loaded on IconLoadThread workers
 * that store the drawable on the ScanItem and post message 0 to uiHandler, which refreshes the
 * list so the next bind shows the cached icon. Clicks go through the view holders to
 * ScanActionListener, and toggleChildChecked and toggleGroupChecked keep each child's needRepair
 * flag and its group's selected flag in step.
 */
package com.jalnerel.mobilecare.clean.scan.adapter;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.clean.scan.model.ResultItem;
import com.jalnerel.mobilecare.clean.scan.model.ScanCategory;
import com.jalnerel.mobilecare.clean.scan.model.ScanItem;
import com.jalnerel.mobilecare.framework.customview.FreeRockPinnedHeaderExpandableListView;
import com.jalnerel.mobilecare.framework.helper.LanguageResourceLoader;
import com.jalnerel.mobilecare.framework.util.LogUtils;
import com.jalnerel.mobilecare.framework.util.PackageUtils;
import com.jalnerel.mobilecare.framework.util.SizeFormatter;

import java.util.ArrayList;
import java.util.List;

public class ScanResultAdapter
        extends FreeRockPinnedHeaderExpandableListView.PinnedHeaderAdapter {

    /**
     * The caller's list, kept by reference and changed in place by binding, removal and toggling,
     * so the caller sees every change; getResultItems hands out the same list.
     */
    private ArrayList<ResultItem> items;
    private Context ctx;
    private final int viewType = 0;
    private PackageManager pm;
    private LayoutInflater inflater = null;
    private LayoutInflater childInflater = null;
    /**
     * May be null, in which case both view holders ignore clicks.
     */
    private ScanActionListener listener;


    /**
     * Bound to the main looper so that IconLoadThread, which runs on a worker thread, can still
     * trigger notifyDataSetChanged on the UI thread; only message code 0 does anything.
     */
    Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                notifyDataSetChanged();
            }
        }
    };

    /**
     * Resolves both inflaters and the PackageManager once from the given context, so every later
     * bind and icon load reuses them.
     */
    public ScanResultAdapter(Context context, ArrayList<ResultItem> items, ScanActionListener actionListener) {
        super();
        listener = actionListener;
        ctx = context;
        inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        childInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = items;
        pm = ctx.getPackageManager();

    }


    /**
     * True only for the big-file, residual-file and thumbnail categories.
     */
    public boolean isFileCategory(ScanCategory sc) {
        return sc.equals(ScanCategory.CATEGORY_BIG_FILES) || sc.equals(ScanCategory.CATEGORY_RESIDUAL_FILES) || sc.equals(ScanCategory.CATEGORY_THUM_FILES);
    }

    @Override
    public View getRealChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup parent) {
        // Rows are recycled: a new row gets a ChildViewHolder stored in its tag, and a reused row
        // reads the holder back from that tag.
        ChildViewHolder viewholder;
        if (view == null) {
            view = childInflater.inflate(R.layout.O3, parent, false);
            viewholder = new ChildViewHolder(view);
            view.setTag(viewholder);
        } else {
            viewholder = (ChildViewHolder) view.getTag();
        }
        LogUtils.logInfoTagged("viewholder", "groupPosition-->" + groupPosition + "  childPosition-->" + childPosition);
        ResultItem groupItem = items.get(groupPosition);
        ArrayList<ScanItem> childrenItems = groupItem.getItems();
        // A group with no child list leaves the row unbound and returns it as it is.
        if (childrenItems != null) {
            ScanItem scanItem = childrenItems.get(childPosition);
            ScanCategory scanCategory = groupItem.getCategory();
            String category = scanItem.getCategory();
            // The default icon is set first so that a recycled row never keeps the previous item's
            // icon while a new one loads or when no branch below sets one.
            viewholder.icon.setImageResource(R.mipmap.g5);
            // For cache, process and APK groups the item's own label is shown; the icon comes from
            // the drawable cached on the item, and if none is cached yet a loader thread starts
            // and the default icon stays until the refresh. Every bind that still finds no
            // drawable starts another thread.
            if (scanCategory.equals(ScanCategory.CATEGORY_CACHE) || scanCategory.equals(ScanCategory.CATEGORY_PROCESS) || scanCategory.equals(ScanCategory.CATEGORY_APK_FILES)) {
                viewholder.title.setText(scanItem.getLabel());
                if (scanItem.getIconDrawable() == null) {
                    new IconLoadThread(scanItem, scanCategory).start();
                } else {
                    viewholder.icon.setImageDrawable(scanItem.getIconDrawable());
                }
            } else {
               // In other groups an APK file found as a big file or a download gets the same label
               // and icon handling as an app entry.
               if (scanItem.isApkFile() && (category.equals("big_file_enum") || category.equals("download_file"))) {
                    viewholder.title.setText(scanItem.getLabel());
                    if (scanItem.getIconDrawable() == null) {
                        new IconLoadThread(scanItem, scanCategory).start();
                    } else {
                        viewholder.icon.setImageDrawable(scanItem.getIconDrawable());
                    }
                } else {
                    // The returned array holds the icon resource at index 0 and the title key at
                    // index 2.
                    Object[] categoryInfo = getCategoryInfo(category);
                    if (categoryInfo != null) {

                        String title;
                        // Big, residual and download entries keep the label already on the item;
                        // every other category gets its title from the key at index 2, and that
                        // title is written onto the item so it stays with the data.
                        if (category.equals("big_file_enum") || category.equals("residual_files_enum") || category.equals("download_file")) {
                            title = scanItem.getLabel();
                        } else {
                            title = LanguageResourceLoader.getString((String) categoryInfo[2]);
                            scanItem.setLabel(title);
                        }
                        // These writes put the same objects back at the same positions in the
                        // child list, the group and the shared list.
                        childrenItems.set(childPosition, scanItem);
                        groupItem.setItems(childrenItems);
                        items.set(groupPosition, groupItem);
                        viewholder.title.setText(title);
                        viewholder.icon.setImageResource((int) categoryInfo[0]);
                    }
                }
            }
            long size = scanItem.getSize();
            // The number part is first formatted with argument 0, and its length then picks the
            // argument for a second call. For example, a number text of "5" is formatted again
            // with 2, "47" with 1, while "512" keeps the first result.
            String sizeStrs[] = SizeFormatter.formatSizeParts(size, 0);
            int sl = sizeStrs[0].length();
            if (sl == 1) {
                sizeStrs = SizeFormatter.formatSizeParts(size, 2);
            } else if (sl == 2) {
                sizeStrs = SizeFormatter.formatSizeParts(size, 1);
            }
            viewholder.sizeText.setText(sizeStrs[0] + sizeStrs[1]);
            // Only APK groups show the version tag; other groups hide it with GONE, so a recycled
            // row never shows a stale version.
            if (scanCategory.equals(ScanCategory.CATEGORY_APK_FILES)) {
                viewholder.tagText.setVisibility(View.VISIBLE);
                viewholder.tagText.setText(scanItem.getVersionName());
            } else {
                viewholder.tagText.setVisibility(View.GONE);
            }
            // The row carries [groupPosition, childPosition], which ChildViewHolder.onClick reads
            // back. It is reset on every bind because rows are recycled across positions.
            int tag[] = new int[2];
            tag[0] = groupPosition;
            tag[1] = childPosition;
            viewholder.row.setTag(tag);
            // The check image shows the item's needRepair flag.
            updateCheckIcon(view, scanItem.isNeedRepair());
        }
        return view;
    }

    /**
     * Returns a new three-slot array: icon resource id, description key and title key. An
     * unrecognized category leaves all three slots null. Only slots 0 and 2 are read here.
     */
    public Object[] getCategoryInfo(String category) {
        Object info[] = new Object[3];
        switch (category) {
            case "big_file_enum":
                info[0] = R.mipmap.W1;
                info[1] = "junkfile_type_app_big_file_desc_str";
                info[2] = "junkfile_type_app_big_file_desc_str";
                break;
            case "residual_files_enum":
                info[0] = R.mipmap.k4;
                info[1] = "junkfile_type_app_residual_file_desc_str";
                info[2] = "junkfile_type_app_residual_file_str";
                break;
            case "lost_file_enum":
                info[0] = R.mipmap.M2;
                info[1] = "junkfile_type_lost_file_desc_str";
                info[2] =  "junkfile_type_lost_filestr";
                break;
            case "thumbnail_file_enum":
                info[0] = R.mipmap.k7;
                info[1] = "junkfile_type_thumbnail_desc_str";
                info[2] = "junkfile_type_thumbnail_file_str";
                break;
            case "download_file":
                info[0] = R.mipmap.e6;
                info[1] = "junkfile_type_download_file_str";
                info[2] =  "junkfile_type_download_file_str";
                break;
            case "empty_folder_enum":
                info[0] = R.mipmap.L2;
                info[1] = "junkfile_type_app_empty_folder_desc_str";
                info[2] = "junkfile_type_app_empty_folder_desc_str";
                break;
            case "temp_file_enum":
                info[0] = R.mipmap.k4;
                info[1] = "junkfile_type_temp_file_desc_str";
                info[2] = "junkfile_type_temp_file_str";
                break;
            case "log_file_enum":
                info[0] = R.mipmap.s4;
                info[1] = "junkfile_type_log_file_desc_str";
                info[2] = "junkfile_type_log_file_str";
                break;
            case "browser_history_enum":
                info[0] = R.mipmap.g2;
                info[1] = "junkfile_type_browser_history_desc_str";
                info[2] = "junkfile_type_browser_history_str";
                break;
            case "clipboard_history_enum":
                info[0] = R.mipmap.y2;
                info[1] = "junkfile_type_clipboard_history_desc_str";
                info[2] = "junkfile_type_clipboard_history_str";
                break;
            default:
                break;
        }
        return info;
    }

    /**
     * Runs off the UI thread, writes the icon (and, for the system cache entry, the label) onto
     * the shared ScanItem, then asks uiHandler to refresh the list.
     */
    class IconLoadThread extends Thread {
        ScanItem item;
        ScanCategory category;

        public IconLoadThread(ScanItem scanItem, ScanCategory scanCategory) {
            item = scanItem;
            category = scanCategory;
        }

        @Override
        public void run() {
            Drawable d = null;
            String pkgName = item.getPkgName();
            // With no package name the thread ends without setting an icon or notifying, so the
            // item keeps a null drawable and each later bind starts a new thread.
            if (TextUtils.isEmpty(pkgName)) {
                return;
            }
            // For APK, download and big-file entries the ApplicationInfo comes from the installed
            // package when one exists, and otherwise from parsing the archive at the item's path.
            // If neither yields info, the thread ends with no icon and no refresh.
            if (category.equals(ScanCategory.CATEGORY_APK_FILES) || category.equals(ScanCategory.CATEGORY_DOWNLOAD_FILES) || category.equals(ScanCategory.CATEGORY_BIG_FILES)) {
                ApplicationInfo info = null;
                if (PackageUtils.hasPackage(pm, pkgName)) {
                    info = PackageUtils.findApplicationInfo(pkgName);
                } else {
                    info = PackageUtils.parseApplicationInfo(item.getPath());
                }
                if (info == null) {
                    return;
                }
                d = PackageUtils.getIconDrawable(info);

            } else if (category.equals(ScanCategory.CATEGORY_PROCESS) || category.equals(ScanCategory.CATEGORY_CACHE)) {

                // This package name marks the system cache entry, which gets a localized label and
                // the i7 icon in place of an app icon.
                if (pkgName.equals("com.jalnerel.systemcache")) {
                    item.setLabel(LanguageResourceLoader.getString("scan_system_cache"));
                    d = ctx.getResources().getDrawable(R.mipmap.i7);
                } else {
                    ApplicationInfo info = PackageUtils.findApplicationInfo(pkgName);
                    if (info != null) {
                        d = PackageUtils.getIconDrawable(info);
                    }
                }
            }
            // Any path that reaches here without a drawable, including categories not handled
            // above, stores the i7 icon, so the item is not reloaded on later binds.
            item.setIconDrawable(d == null ? ctx.getResources().getDrawable(R.mipmap.i7) : d);
            uiHandler.sendEmptyMessage(0);
        }
    }


    /**
     * One listener serves both the whole row and the check image, and onClick tells them apart by
     * the view clicked.
     */
    class ChildViewHolder implements View.OnClickListener {
        ImageView icon;
        TextView title, tagText;
        ImageView checkIcon;
        TextView sizeText;
        View row;


        public ChildViewHolder(View row) {
            icon = (ImageView) row.findViewById(R.id.J6);
            title = (TextView) row.findViewById(R.id.bh);
            tagText = (TextView) row.findViewById(R.id.Pg);
            checkIcon = (ImageView) row.findViewById(R.id.h7);
            sizeText = (TextView) row.findViewById(R.id.Ah);
            // The root view passed in gets the click listener, while the field row is the inner
            // R.id.we view that carries the position tag set in getRealChildView.
            this.row = row.findViewById(R.id.we);
            row.setOnClickListener(this);
            checkIcon.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if( listener ==null ){
                return;
            }
            // The positions come from the last bind of this row, so they always match the item now
            // on screen.
            int[] tag = (int[]) row.getTag();
            ResultItem resultItem = items.get(tag[0]);
            // A click on the check image passes the whole [group, child] array and the clicked
            // view. A click anywhere else passes the two positions separately.
            if (v == checkIcon) {
                listener.onChildIconClicked(tag, v, resultItem.getCategory());

            } else {
                listener.onChildClicked(tag[0], tag[1], resultItem.getCategory());
            }
        }
    }

    /**
     * Looks up R.id.h7 inside the given view and shows w2 when selected and v2 otherwise,
     * returning null when no such view exists. In group rows this same id is the arrow image.
     */
    public ImageView updateCheckIcon(View contentView, boolean selected) {
        ImageView view = (ImageView) contentView.findViewById(R.id.h7);
        if (view == null) {
            return null;
        }
        if (selected) {
            view.setImageResource(R.mipmap.w2);
        } else {
            view.setImageResource(R.mipmap.v2);
        }
        return view;

    }

    /**
     * Returns null when the group has no child list. The child index is not range-checked.
     */
    public ScanItem getChild(int groupPosition, int childPosition) {
        List<ScanItem> childrenItems = items.get(groupPosition).getItems();
        if (childrenItems != null) {
            return childrenItems.get(childPosition);
        }
        return null;
    }

    /**
     * A group without a child list counts as empty.
     */
    @Override
    public int getRealChildrenCount(int groupPosition) {
        List<ScanItem> childrenItems = items.get(groupPosition).getItems();
        if (childrenItems != null) {
            return childrenItems.size();
        }
        return 0;
    }

    /**
     * Child and group ids are simply their positions.
     */
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    public boolean hasStableIds() {
        return true;
    }

    public int getGroupCount() {
        return items.size();
    }


    /**
     * The check area and the whole row both route to onClick, where a click on the check area
     * reports a check toggle and any other click reports a group click.
     */
    public class GroupViewHolder implements View.OnClickListener {
        public TextView title;
        public ImageView icon, arrow;
        public TextView sizeText;
        public View row;
        private LinearLayout checkArea;


        public GroupViewHolder(View row) {
            this.title = (TextView) row.findViewById(R.id.A6);
            this.icon = (ImageView) row.findViewById(R.id.V0);
            this.arrow = (ImageView) row.findViewById(R.id.h7);
            this.sizeText = (TextView) row.findViewById(R.id.Ah);
            this.row = row.findViewById(R.id.we);
            this.checkArea = (LinearLayout) row.findViewById(R.id.l4);
            row.setOnClickListener(this);
            checkArea.setOnClickListener(this);

        }

        @Override
        public void onClick(View v) {
            if( listener ==null )
                return;
            // bindGroupView stores the group position as an Integer tag on this view, and it is
            // unboxed here.
            int position = (int) row.getTag();
            if (v == checkArea) {
                ResultItem resultItem = items.get(position);
                listener.onGroupCheckClicked(v, resultItem, position);
            } else {
                listener.onGroupClicked(position);
            }
        }
    }


    /**
     * The icon shows x3 when expanded and y3 when collapsed before the rest of the group binding
     * runs.
     */
    @Override
    public View getGroupView(int position, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        GroupViewHolder viewholder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.P3, parent, false);
            viewholder = new GroupViewHolder(convertView);
            convertView.setTag(viewholder);
        } else {
            viewholder = (GroupViewHolder) convertView.getTag();
        }
        if (isExpanded) {
            viewholder.icon.setImageResource(R.mipmap.x3);
        } else {
            viewholder.icon.setImageResource(R.mipmap.y3);
        }
        bindGroupView(convertView, position, viewholder);
        return convertView;
    }

    /**
     * Builds a holder and wires its click listeners but does not store it as the view's tag or
     * bind any data.
     */
    public ScanResultAdapter.GroupViewHolder createGroupHolder(View convertView) {
        return new GroupViewHolder(convertView);
    }

    /**
     * Removes one child, updates the group's count to the new list size and refreshes the list. It
     * returns the child's size only if it was marked for repair, and returns 0 otherwise or when
     * the group is empty or the index is past the end. For example, removing a marked 2048-byte
     * item returns 2048.
     */
    public long removeChild(int groupPosition, int childPosition) {
        ResultItem groupItem = items.get(groupPosition);
        if (groupItem == null) return 0;
        ArrayList<ScanItem> childItems = groupItem.getItems();
        if (groupItem != null && childItems != null && childItems.size() > 0) {
            if (childPosition >= childItems.size()) {
                return 0;
            }
        } else {
            return 0;
        }
        ScanItem item = childItems.get(childPosition);
        childItems.remove(item);
        groupItem.setItems(childItems);
        groupItem.setCount(childItems.size());
        items.set(groupPosition, groupItem);

        notifyDataSetChanged();
        long releaseSpace = 0;
        if (item.isNeedRepair()) {
            releaseSpace += item.getSize();
        }
        return releaseSpace;
    }

    /**
     * A position past the end of the list leaves the row unbound.
     */
    public void bindGroupView(View view, int position,
                              GroupViewHolder viewholder) {
        if (items.size() < position + 1) {
            return;
        }
        // Each known category sets its localized title. For any other category, title stays null,
        // that null is stored on the item and the TextView keeps its earlier text.
        String title = null;
        ResultItem item = items.get(position);
        ScanCategory category = item.getCategory();
        if (ScanCategory.CATEGORY_PROCESS.equals(category)) {
            title = LanguageResourceLoader.getString("scan_type_memory_str");
            viewholder.title.setText(title);
        } else if (ScanCategory.CATEGORY_CACHE.equals(category)) {
            title = LanguageResourceLoader.getString("scan_type_cache_str");
            viewholder.title.setText(title);
        } else if (ScanCategory.CATEGORY_PRIVACY_RECOEDS.equals(category)) {

            title = LanguageResourceLoader.getString("scan_type_privacy_record");
            viewholder.title.setText(title);
        } else if (ScanCategory.CATEGORY_RESIDUAL_FILES.equals(category)) {
            title = LanguageResourceLoader.getString("junkfile_type_app_residual_file_str");
            viewholder.title.setText(title);
        } else if (ScanCategory.CATEGORY_APK_FILES.equals(category)) {
            title = LanguageResourceLoader.getString("app_manager_categroy_apk");
            viewholder.title.setText(title);

        } else if (ScanCategory.CATEGORY_BIG_FILES.equals(category)) {
            title = LanguageResourceLoader.getString("junkfile_type_app_big_file_desc_str");
            viewholder.title.setText(title);
        } else if (ScanCategory.CATEGORY_JUNK_FILES.equals(category)) {

            title = LanguageResourceLoader.getString("scan_type_junkfiles_str");
            viewholder.title.setText(title);
        } else if (ScanCategory.CATEGORY_THUM_FILES.equals(category)) {
            title = LanguageResourceLoader.getString("junkfile_type_thumbnail_file_str");
            viewholder.title.setText(title);
        } else if (ScanCategory.CATEGORY_DOWNLOAD_FILES.equals(category)) {
            title = LanguageResourceLoader.getString("junkfile_type_download_file_str");
            viewholder.title.setText(title);
        }
        item.setTitle(title);
        items.set(position, item);
        // The Integer position stored here is what GroupViewHolder.onClick reads back.
        viewholder.row.setTag(position);
        // A non-empty group shows its formatted total size and the check image for its selected
        // flag. An empty group hides the size and sets the h7 image to c6.
        if (item.getCount() > 0) {
            viewholder.sizeText.setText(SizeFormatter.formatSize(item.getSize(), 1));
            viewholder.sizeText.setVisibility(View.VISIBLE);
            viewholder.icon.setVisibility(View.VISIBLE);
            updateCheckIcon(view, item.isSelected());

        } else {
            viewholder.sizeText.setVisibility(View.INVISIBLE);
            viewholder.sizeText.setVisibility(View.INVISIBLE);
            viewholder.arrow.setImageResource(R.mipmap.c6);
        }

    }


    @Override
    public ResultItem getGroup(int groupPosition) {
        // Range-checked, so a negative or too-large position gives null rather than an exception.
        if (groupPosition >= 0 && items.size() > groupPosition) {
            return items.get(groupPosition);
        }
        return null;
    }

    public long getGroupId(int groupPosition) {
        return groupPosition;
    }


    /**
     * The live list shared with the adapter, not a copy.
     */
    public ArrayList<ResultItem> getResultItems() {
        return items;
    }

    /**
     * 更新删除状态
     */
    public void toggleChildChecked(int[] gp, View childView) {
        // gp is the [group, child] array taken from a child row's tag. The child's needRepair flag
        // flips, and the check image inside childView is updated at once.
        ResultItem resultItem = items.get(gp[0]);
        ArrayList<ScanItem> scanItems = resultItem.getItems();
        if (scanItems == null) return;
        ScanItem scanItem = scanItems.get(gp[1]);
        if (scanItem == null) return;
        scanItem.setNeedRepair(!scanItem.isNeedRepair());
        updateCheckIcon(childView, scanItem.isNeedRepair());
        scanItems.set(gp[1], scanItem);
        resultItem.setItems(scanItems);
        items.set(gp[0], resultItem);

        // Marking a child selects the group only when every child in it is now marked. Unmarking
        // any child clears the group's selection. The list is refreshed only when the group flag
        // actually changes; for example, marking the last of three children in a group where two
        // are already marked selects the group.
        if (scanItem.isNeedRepair()) {
            boolean itemsNeedRepair = true;
            for (ScanItem item : scanItems
                    ) {
                if (!item.isNeedRepair()) {
                    itemsNeedRepair = false;
                    break;
                }

            }
            if (itemsNeedRepair) {
                resultItem.setSelected(true);
                notifyDataSetChanged();
            }
        } else {
            if (resultItem.isSelected()) {
                resultItem.setSelected(false);
                notifyDataSetChanged();
            }
        }


    }

    /**
     * Flips the group's selected flag and applies it to every child, and returns the signed change
     * in marked size. Selecting counts only children that were not yet marked, and deselecting
     * subtracts only those that were. For example, with children of 100 (marked), 200 and 300,
     * selecting returns 500 and a later deselect returns -600.
     */
    public long toggleGroupChecked(View view, ResultItem resultItem, int group) {
        resultItem.setSelected(!resultItem.isSelected());
        updateCheckIcon(view, resultItem.isSelected());
        long size = 0;

        ArrayList<ScanItem> scanItems = resultItem.getItems();
        for (int i = 0; i < scanItems.size(); i++) {
            ScanItem scanItem = scanItems.get(i);
            if (resultItem.isSelected()) {
                if (!scanItem.isNeedRepair()) {
                    size += scanItem.getSize();
                    scanItem.setNeedRepair(true);
                }
            } else {
                if (scanItem.isNeedRepair()) {
                    size -= scanItem.getSize();
                    scanItem.setNeedRepair(false);
                }

            }
            scanItems.set(i, scanItem);

        }
        resultItem.setItems(scanItems);

        items.set(group, resultItem);
        notifyDataSetChanged();
        return size;
    }


    /**
     * Callbacks fired by the two view holders, each carrying the positions read from the clicked
     * row's tag.
     */
    public interface ScanActionListener {

        void onGroupCheckClicked(View view, ResultItem resultItem, int groupPosition);

        void onGroupClicked(int gp);

        void onChildIconClicked(int[] gp, View view, ScanCategory category);

        void onChildClicked(int groupPosition, int childPosition, ScanCategory category);
    }
}
