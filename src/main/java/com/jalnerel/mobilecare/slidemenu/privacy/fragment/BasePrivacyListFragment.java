/*
 * Shows a password-protected list of privacy items for one pageType (images, videos or files) in a
 * recycler view, with a select mode for deleting or unlocking items and an add flow that encodes
 * newly picked files. queryItems loads records from the PrivacyFileDao cache or database and
 * showItems pushes them into the adapter and sets the empty-state views. On image and video pages
 * a BatchAsyncTask builds thumbnails, and when scrolling stops, bitmaps outside a window of
 * preloadRange items around the visible rows are released. Import (FileEncodeHelper) and delete or
 * unlock (PrivacyRestoreTask) report back through the listener callbacks, which update the DAO
 * cache and change views only while the activity is still present. onDestroy stops that work,
 * recycles every bitmap and clears the view references.
 */
package com.jalnerel.mobilecare.slidemenu.privacy.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.framework.customview.MessageDialog;
import com.jalnerel.mobilecare.framework.customview.lollipop.LollipopDialog;
import com.jalnerel.mobilecare.framework.customview.lollipop.PagerSlidingTabStrip;
import com.jalnerel.mobilecare.framework.customview.lollipop.RippleButton;
import com.jalnerel.mobilecare.framework.customview.recyclerview.BaseRecyclerAdapter;
import com.jalnerel.mobilecare.framework.customview.recyclerview.FreeRockRecyclerView;
import com.jalnerel.mobilecare.framework.customview.recyclerview.SelectableAdapter;
import com.jalnerel.mobilecare.framework.helper.BatchAsyncTask;
import com.jalnerel.mobilecare.framework.helper.LoadingIndicator;
import com.jalnerel.mobilecare.framework.util.IoUtils;
import com.jalnerel.mobilecare.framework.util.LogUtils;
import com.jalnerel.mobilecare.framework.util.MediaHelper;
import com.jalnerel.mobilecare.slidemenu.pl.activity.FreeRockFileBrowseActivity;
import com.jalnerel.mobilecare.slidemenu.pl.activity.PrivacyLoackerSelectorActivity;
import com.jalnerel.mobilecare.slidemenu.pl.activity.PrivacyLockerActivity;
import com.jalnerel.mobilecare.slidemenu.pl.activity.SeeFilesActivity;
import com.jalnerel.mobilecare.slidemenu.pl.activity.SeeVideoActivity;
import com.jalnerel.mobilecare.slidemenu.privacylocker.dao.PrivacyFileDao;
import com.jalnerel.mobilecare.slidemenu.privacy.helper.FileEncodeHelper;
import com.jalnerel.mobilecare.slidemenu.privacy.helper.PrivacyFileCrypter;
import com.jalnerel.mobilecare.slidemenu.privacy.helper.PrivacyFileImporter;
import com.jalnerel.mobilecare.slidemenu.privacy.helper.PrivacyRestoreTask;
import com.jalnerel.mobilecare.slidemenu.pl.model.PrivacyProtectionInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Subclasses fix the row holder type and supply row creation, binding, thumbnail size and the
 * visible range; everything else is shared.
 */
public abstract class BasePrivacyListFragment<VH extends BaseRecyclerAdapter.BaseViewHolder> extends PrivacyPasswordListFragment<PrivacyProtectionInfo, VH>
        implements SelectableAdapter.OnChoiceListener, PrivacyRestoreTask.RestoreListener, FileEncodeHelper.EncodeCallback {
    /**
     * Values compared with pageType. Image and video pages get thumbnails and scroll-based
     * release; TYPE_FILE pages skip both, open a file browser to add items and open
     * SeeFilesActivity on click.
     */
    private final int TYPE_IMAGE = 1;
    private final int TYPE_VIDEO = 2;
    final int TYPE_FILE = 3;
    // number of items beyond the visible window whose thumbnails stay in memory
    private final int preloadRange = 20;
    /**
     * While true the select toolbar replaces the normal one, item clicks toggle selection instead
     * of opening a viewer, and back leaves the mode rather than the page.
     */
    protected boolean selectMode;
    protected FreeRockRecyclerView recyclerView;
    protected View normalToolbar;
    protected RippleButton addButton, editButton;
    protected View selectToolbar;
    protected RippleButton deleteButton, unlockButton;
    protected CheckBox selectAllBox;
    /**
     * Makes onResume start the first load only once per instance; onCreate resets it.
     */
    private boolean hasLoaded;
    protected BasePrivacyListFragment<VH>.PrivacyItemAdapter adapter;
    private LoadingIndicator listStateHelper;
    /**
     * Kept so cancelBackgroundWork and onSaveInstanceState can reach the running import.
     */
    private FileEncodeHelper importTask;
    protected PrivacyRestoreTask fileTask;
    /**
     * Created only when pageType is not TYPE_FILE, so it stays null on file pages.
     */
    private BatchAsyncTask<Integer, Bitmap> thumbnailCache;
    protected PrivacyLockerActivity activity;

    private PagerSlidingTabStrip tabStrip;
    private ImageView leftIcon;
    private ImageView rightIcon;
    private TextView titleText;
    protected TextView emptyText, scanTipText;

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);
        selectMode = false;
        hasLoaded = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.v2, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The cast requires the host to be a PrivacyLockerActivity; any other host throws
        // ClassCastException here.
        activity = (PrivacyLockerActivity)getActivity();
        // The tab strip, title and icons belong to the host activity's layout; toggleSelectMode
        // hides and restores them.
        tabStrip = ((PagerSlidingTabStrip)getActivity().
                findViewById(R.id.Ld));
        titleText = ((TextView)getActivity().findViewById(R.id.sg));
        leftIcon = ((ImageView)getActivity().findViewById(R.id.lg));
        rightIcon = ((ImageView)getActivity().findViewById(R.id.ng));
        recyclerView = (FreeRockRecyclerView) findViewInView(view, R.id.Vb);
        adapter = new PrivacyItemAdapter(getActivity());
        recyclerView.setAdapter(adapter);
        recyclerView.setOnItemClickListener(this);
        adapter.setChoiceListener(this);

        emptyText = (TextView) findViewInView(view, R.id.pa);
        emptyText.setText(getStringByKey("privacy_no_records_found"));

        scanTipText = (TextView) findViewInView(view, R.id.Lc);
        scanTipText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        scanTipText.setText(getStringByKey("privacy_tv_scan_tip"));
        // Starts a fresh scan with the current password info; results go to the activity's
        // scanCallback, not to this fragment.
        scanTipText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.scanCount = 0;
                activity.scanTask = new PrivacyFileImporter(passwordInfo, activity.scanCallback);
                activity.scanTask.start();
            }
        });
        normalToolbar = findViewInView(view, R.id.Q8);
        addButton = (RippleButton) findClickableInView(view, R.id.V3);
        addButton.setText(getStringByKey("add"));
        editButton = (RippleButton) findClickableInView(view, R.id.W3);
        editButton.setText(getStringByKey("edit"));

        selectToolbar = findViewInView(view, R.id.Y3);
        deleteButton = (RippleButton) findClickableInView(view, R.id.O4);
        deleteButton.setText(getStringByKey("delete"));
        unlockButton = (RippleButton) findClickableInView(view, R.id.ac);
        unlockButton.setText(getStringByKey("unlock"));
        selectAllBox = (CheckBox) findClickableInView(view, R.id.ad);

        // Starts hidden so the views match selectMode being false.
        selectToolbar.setVisibility(View.GONE);

        listStateHelper = new LoadingIndicator(view);

        // File pages have no thumbnails, so they get neither the scroll listener nor the thumbnail
        // cache.
        if (pageType != TYPE_FILE) {
            recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    // Work is done only once scrolling stops: release bitmaps outside the window,
                    // then rebind rows so the visible ones are redrawn.
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        int first = getFirstVisiblePosition(), last = getLastVisiblePosition();
                        recycleOutsideWindow(BasePrivacyListFragment.this, first, last);
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            });

            // Read once; index 0 is used as the width and index 1 as the height, so subclasses
            // must return at least two values.
            final int[] thumbnailSize = getThumbnailSize();

            // process builds one bitmap for each queued position and onItemDone stores it on the
            // matching item.
            thumbnailCache = new BatchAsyncTask<Integer, Bitmap>(preloadRange) {
                private Timer timer;
                @Override
                public Bitmap process(Integer position) {
                    // Read once into a local so the null check and getItem use the same reference
                    // even if onDestroy clears the field in between.
                    BasePrivacyListFragment<VH>.PrivacyItemAdapter itemAdapter = adapter;
                    if (itemAdapter == null) {
                        return null;
                    }
                    // createThumbnail returns null when the item already has a live bitmap, and
                    // onItemDone then ignores the result.
                    return createThumbnail(itemAdapter.getItem(position),
                            thumbnailSize[0], thumbnailSize[1]);
                }

                @Override
                public void onItemDone(Integer position, Bitmap bitmap) {
                    if (adapter == null) {
                        return;
                    }
                    PrivacyProtectionInfo info = adapter.getItem(position);
                    if (info == null || bitmap == null) {
                        return;
                    }
                    info.mThumbnailBitmap = bitmap;

                    // Debounces refreshes: each finished thumbnail cancels the pending timer and
                    // schedules a new one, so bitmaps done at 0, 300 and 600 ms cause a single
                    // notifyDataSetChanged at about 1600 ms.
                    if (timer != null) {
                        timer.cancel();
                    }

                    timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            if (recyclerView != null) {
                                // The TimerTask runs on the timer's own thread; post moves the
                                // adapter refresh onto the view's UI thread.
                                recyclerView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                        }
                                    }
                                });
                            }
                        }
                    }, 1000);
                }
            };
        }
    }

    /**
     * Static entry used by the scroll listener; it forwards to the private release method of the
     * given fragment.
     */
    static void recycleOutsideWindow( BasePrivacyListFragment who , int first , int last ) {
        who.releaseOffscreenThumbnails( first , last );
    }

    /**
     * Keeps bitmaps only from first - preloadRange up to last + preloadRange - 1. With
     * preloadRange 20, first 50, last 60 and 100 items, items 0–29 and 80–99 are recycled and
     * 30–79 are kept; with first at 20 or less nothing before is released.
     */
    private void releaseOffscreenThumbnails(int first, int last) {
        BaseRecyclerAdapter adapter = this.adapter;
        if (adapter == null) {
            return;
        }
        if (first > preloadRange) {
            for (int i = 0; i < first - preloadRange; ++i) {
                this.recycleThumbnail((PrivacyProtectionInfo) adapter.getItem(i));
            }
        }
        // A last position of zero or below skips the tail pass.
        if (last > 0) {
            int count = adapter.getItemCount();
            if (last + preloadRange < count) {
                for (int j = last + preloadRange; j < count; ++j) {
                    this.recycleThumbnail((PrivacyProtectionInfo) adapter.getItem(j));
                }
            }
        }
        // Only a request to the VM to collect the freed bitmaps.
        Runtime.getRuntime().gc();
    }

    /**
     * Either task may never have been started, hence the null checks; called from stopScan and
     * onDestroy.
     */
    private void cancelBackgroundWork() {
        if (this.importTask != null) {
            this.importTask.cancelTask();
        }

        if (this.fileTask != null) {
            this.fileTask.stopTask();
        }
    }

    /**
     * Called by the adapter's createViewHolder for every new row.
     */
    protected abstract VH createItemHolder(ViewGroup parent, int viewType, LayoutInflater inflater);

    /**
     * Called by the adapter for each bound row, with that row's current selection state.
     */
    protected abstract void bindItem(VH holder, int position, PrivacyProtectionInfo info, boolean selected);

    /**
     * Must return {width, height} for the thumbnails built by createThumbnail.
     */
    protected abstract int[] getThumbnailSize();

    /**
     * With getLastVisiblePosition, defines the window used when scrolling stops.
     */
    protected abstract int getFirstVisiblePosition();

    protected abstract int getLastVisiblePosition();

    @Override
    protected void showItems(List<PrivacyProtectionInfo> items) {
        adapter.setItems(items);
        if (listStateHelper.isShowing()) {
            listStateHelper.hide();
            addButton.setEnabled(true);
        }

        if (isCollectionEmpty(items)) {
            editButton.setEnabled(false);
            emptyText.setVisibility(View.VISIBLE);
            scanTipText.setVisibility(View.VISIBLE);
        } else {
            emptyText.setVisibility(View.GONE);
            scanTipText.setVisibility(View.GONE);
            editButton.setEnabled(true);
        }
    }

    @Override
    public void onRestoredFiles(ArrayList<File> files, ArrayList<Integer> fileTypes) {

    }

    /**
     * The DAO cache is updated even if the activity is gone, so a later load does not list the
     * removed item.
     */
    @Override
    public void onDeleted(PrivacyProtectionInfo info) {
        passwordDao.removeFromCache(info);
        if (!isActivityGone())
        {
            adapter.remove(info);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Reloads with both flags false, as onActivityResult does when a viewer returns.
     */
    @Override
    public void onFinished() {
        reloadList(false, false);
    }

    @Override
    public void onFileEncoded(PrivacyProtectionInfo info) {
        // Adds the item to this page type's cache, then scrolls to the end and hides the
        // empty-state views, but only if the activity is still present.
        passwordDao.addToCache(pageType, info);
        if (!isActivityGone()) {
            scrollToLastItem();
            emptyText.setVisibility(View.GONE);
            scanTipText.setVisibility(View.GONE);
            editButton.setEnabled(true);
        }
    }

    @Override
    protected List<PrivacyProtectionInfo> queryItems(boolean forceReload) {
        ArrayList<PrivacyProtectionInfo> infos = passwordDao.getCachedPrivacyInfo(pageType);
        if (isCollectionEmpty(infos) || forceReload) {
            try {
                if (forceReload) {
                    passwordDao.clearCache();
                }
                ArrayList<PrivacyProtectionInfo> result = passwordDao.queryPrivacyInfoOfType(passwordInfo, pageType);
                infos = new ArrayList<>();
                if (!isCollectionEmpty(result)) {
                    File file;
                    for (final PrivacyProtectionInfo info : result) {
                        file = new File(info.mDecodeFile);
                        if (!file.exists() || !file.canRead()) {
                            passwordDao.deletePrivacyInfo(info);
                        } else {
                            // Drops the stored thumbnail bytes to keep the list small;
                            // createThumbnail fetches them again by id for items below version 4.
                            info.mThumbnail = null;
                            infos.add(info);
                        }
                    }
                    result.clear();
                    passwordDao.putCache(pageType, infos);
                }
            } catch (Exception e) {
                PrivacyFileDao.logMessage("query all privacy ids error:\r\n" +
                        LogUtils.stackTraceToString(e));
                return null;
            }
        }
        return infos;
    }

    @Override
    public void onItemClick(FreeRockRecyclerView view, View itemView, int position, long id) {
        // In select mode a click only toggles selection. Otherwise file pages open
        // SeeFilesActivity, video pages SeeVideoActivity, and any other page type returns without
        // opening anything. Request code 2 makes onActivityResult reload the list when the viewer
        // returns.
        final Intent intent;
        if (selectMode) {
            this.adapter.selectItem(position);
        } else {
            PrivacyProtectionInfo item = this.adapter.getItem(position);
            intent = new Intent();
            if (this.pageType == TYPE_FILE) {
                intent.setClass(this.getActivity(), SeeFilesActivity.class);
            }else if (this.pageType != TYPE_VIDEO){
              return;
            }else {
                intent.setClass(this.getActivity(), SeeVideoActivity.class);
            }

            if (item == null) {
              return;
           }

            intent.putExtra("clickinfo_index", position);
            intent.putExtra("info_type", item.mFiletype);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            this.startActivityForResult(intent, 2);
            this.getActivity().overridePendingTransition(R.anim.J, R.anim.K);
        }
    }

    /**
     * Passes the value to thumbnailCache.enqueue, which later hands it to process as an adapter
     * position. The cache exists only on non-file pages.
     */
    protected void resizeThumbnailCache(int itemCount) {
        this.thumbnailCache.enqueue(itemCount);
    }

    @Override
    public void onDecoded(PrivacyProtectionInfo info) {
        // An unlocked item leaves both the cache and the visible list.
        passwordDao.removeFromCache(info);
        if (!isActivityGone()) {
            adapter.remove(info);
            adapter.notifyDataSetChanged();
        }
    }

    protected Bitmap createThumbnail(PrivacyProtectionInfo info, int width, int height) {
        // An item that already has a live bitmap gets null, so it is not rebuilt. Version 4 and
        // later items need mDef3 and return null without it. Any read error is printed and leaves
        // the bytes null, which is still passed to MediaHelper.
        if (info.mThumbnailBitmap != null && !info.mThumbnailBitmap.isRecycled()) {
            return null;
        }

        byte[] thumbnail = null;
        // Items of version 4 or later read the thumbnail from the file in mDef3; older items load
        // it through passwordDao.queryPrivacyInfoById.
        if (info.mVersion >= 4) {
            if (info.mDef3 == null) {
                return null;
            }
            ByteArrayOutputStream outputStream = null;
            RandomAccessFile randomAccessFile = null;
            try {
                File file = new File(info.mDef3);
                String header = PrivacyFileCrypter.
                        readPrivacyHeader(file).get("info");

                randomAccessFile = new RandomAccessFile(file, "r");
                outputStream = new ByteArrayOutputStream(1024);

                // the thumbnail bytes follow the header text
                randomAccessFile.seek(0);
                // Skips as many bytes as the header string has characters, then copies the rest of
                // the file into memory in 1 KB chunks.
                randomAccessFile.skipBytes(header.length());
                byte[] buffer = new byte[1024];
                int read;
                while ((read = randomAccessFile.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, read);
                }
                thumbnail = outputStream.toByteArray();
            }catch (Throwable throwable) {
                throwable.printStackTrace();
            }finally {
                IoUtils.closeQuietly(randomAccessFile);
                IoUtils.closeQuietly(outputStream);
            }
        } else {
            // Older items load the stored record, because queryItems cleared the bytes on the
            // listed copy.
            PrivacyProtectionInfo storedInfo = passwordDao.queryPrivacyInfoById(info);
            if (storedInfo != null) {
                thumbnail = storedInfo.mThumbnail;
            }
        }
        return MediaHelper.createThumbnailFromBytes(thumbnail,
                width, height);
    }

    @Override
    public void onFinished(String message) {
        // Does nothing while items remain. toggleSelectMode flips the flag, so this leaves select
        // mode only if it was on and enters it otherwise.
        if (adapter.getItemCount() > 0) {
            return;
        }
        emptyText.setVisibility(View.VISIBLE);
        scanTipText.setVisibility(View.VISIBLE);
        toggleSelectMode();
    }

    @Override
    public void onError(String message) {
        if (!isActivityGone()) {
            showShortToast(message);
        }
    }

    @Override
    public void stopScan() {
        // Cancels the import and the delete or unlock task if either is running.
        cancelBackgroundWork();
    }

    /**
     * Entering disables delete and unlock until onCheckedCountChanged reports a selection, and
     * hides the activity's tabs and icons. Leaving clears the selection and enables edit only when
     * items exist.
     */
    protected void toggleSelectMode() {
        selectMode = !selectMode;
        if (selectMode) {
            titleText.setText(getStringByKey("back"));
            normalToolbar.setVisibility(View.GONE);
            selectToolbar.setVisibility(View.VISIBLE);
            deleteButton.setEnabled(false);
            unlockButton.setEnabled(false);
            selectAllBox.setChecked(false);
            tabStrip.setVisibility(View.GONE);
            leftIcon.setVisibility(View.GONE);
            rightIcon.setVisibility(View.GONE);
        } else {
            adapter.clearSelection();
            titleText.setText(getStringByKey("privacy"));
            normalToolbar.setVisibility(View.VISIBLE);
            selectToolbar.setVisibility(View.GONE);
            editButton.setEnabled((adapter.getItemCount() > 0));
            tabStrip.setVisibility(View.VISIBLE);
            leftIcon.setVisibility(View.VISIBLE);
            rightIcon.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDecodeFailed(PrivacyProtectionInfo info, String message) {
        if (!isActivityGone()) {
            showShortToast(message);
        }
    }

    protected void openAddFilesPage() {
        // Request code 1 returns the chosen paths to onActivityResult. On image pages outside
        // album mode, the last segment of PrivacyPhotoFragment.currentParentPath is sent as
        // bucketName, so "/a/b/Camera" gives "Camera".
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (pageType == TYPE_FILE) {
            intent.setClass(getActivity(), FreeRockFileBrowseActivity.class);
            intent.putExtra("file_type", pageType);
        } else {
            intent.setClass(getActivity(), PrivacyLoackerSelectorActivity.class);
            intent.putExtra("file_type", pageType);
            intent.putExtra("extra_is_pl", true);
            if (pageType == TYPE_IMAGE && !PrivacyPhotoFragment.isAlbumMode) {
                String path = PrivacyPhotoFragment.currentParentPath;
                intent.putExtra("bucketName", path.substring(path.lastIndexOf(File.separator) + 1));
            }
        }
        startActivityForResult(intent, 1);
    }

    @Override
    public void onDeleteFailed(PrivacyProtectionInfo info, String message) {
        if (!isActivityGone()) {
            showShortToast(message);
        }
    }

    protected void confirmDeleteSelected() {
        // On image pages in album mode with select mode on, each listed row is replaced by every
        // entry of PrivacyPhotoFragment.allItems with the same parent path, so two album rows of 3
        // and 5 photos give 8 items. Rows that share a path add those entries once per row.
        List<PrivacyProtectionInfo> list = adapter.getAllItems();
        if (pageType == TYPE_IMAGE && PrivacyPhotoFragment.isAlbumMode && selectMode) {
            List<PrivacyProtectionInfo> privacyProtectionInfos = new ArrayList<>();
            for (PrivacyProtectionInfo data : list) {
                for (PrivacyProtectionInfo mPrivacyProtectionInfo : PrivacyPhotoFragment.allItems) {
                    if (mPrivacyProtectionInfo.getParentPath().equals(data.getParentPath())) {
                        privacyProtectionInfos.add(mPrivacyProtectionInfo);
                    }
                }
            }
            list = privacyProtectionInfos;
        }

        if (isCollectionEmpty(list)) {
            showShortToast(getStringByKey("no_choice_delete_tip"));
        } else {
            LollipopDialog dialog = new LollipopDialog(getActivity());

            dialog.setMessage(getStringByKey("delete_privacy_locker_files_tip"));
            final List<PrivacyProtectionInfo> selected = list;
            dialog.setPositiveButton(getStringByKey("yes"), new MessageDialog.OnButtonClickListener() {
                        @Override
                        public void onButtonClick(Button button) {
                            // Progress and results come back through onDeleted, onDeleteFailed and
                            // the onFinished callbacks.
                            fileTask = new PrivacyRestoreTask(getActivity(), BasePrivacyListFragment.this, selected, false, false);
                            fileTask.start();
                        }
                    });
            dialog.setNegativeButton(getStringByKey("no"), null);
            dialog.showDialog();
        }
    }

    /**
     * Builds the list the same way as confirmDeleteSelected; the task differs only in passing true
     * as its third constructor argument.
     */
    protected void confirmUnlockSelected() {
        List<PrivacyProtectionInfo> list = adapter.getAllItems();
        if (pageType == TYPE_IMAGE && PrivacyPhotoFragment.isAlbumMode && selectMode) {
            List<PrivacyProtectionInfo> privacyProtectionInfos = new ArrayList<>();
            for (PrivacyProtectionInfo data : list) {
                for (PrivacyProtectionInfo mPrivacyProtectionInfo : PrivacyPhotoFragment.allItems) {
                    if (mPrivacyProtectionInfo.getParentPath().equals(data.getParentPath())) {
                        privacyProtectionInfos.add(mPrivacyProtectionInfo);
                    }
                }
            }
            list = privacyProtectionInfos;
        }

        if (isCollectionEmpty(list)) {
            showShortToast(getStringByKey("no_choice_unlocker_tip"));
        } else {
            LollipopDialog dialog = new LollipopDialog(getActivity());

            dialog.setMessage(getStringByKey("unlock_privacy_locker_files_tip"));
            final List<PrivacyProtectionInfo> selected = list;
            dialog.setPositiveButton(getStringByKey("yes"), new MessageDialog.OnButtonClickListener() {
                @Override
                public void onButtonClick(final Button button) {
                    fileTask = new PrivacyRestoreTask(getActivity(), BasePrivacyListFragment.this, selected, true, false);
                    fileTask.start();
                }
            });
            dialog.setNegativeButton(getStringByKey("no"), null);
            dialog.showDialog();
        }
    }

    /**
     * Null-safe and can be called repeatedly; clearing the field lets createThumbnail build the
     * bitmap again when the item returns to the window.
     */
    protected void recycleThumbnail(PrivacyProtectionInfo info) {
        if (info != null && info.mThumbnailBitmap != null &&
                !info.mThumbnailBitmap.isRecycled()) {
            info.mThumbnailBitmap.recycle();
            info.mThumbnailBitmap = null;
        }
    }

    protected void scrollToLastItem() {
        recyclerView.scrollToPosition(adapter.getItemCount() - 1);
    }

    @Override
    public void onCheckedPositionChanged(int position) {
    }

    @Override
    public void onCheckedCountChanged(int count) {
        // The select-all box mirrors whether every item is selected, so an empty list with a count
        // of 0 also checks it. Delete and unlock are enabled only with at least one selection.
        if (count == adapter.getItemCount()) {
            selectAllBox.setChecked(true);
        } else {
            selectAllBox.setChecked(false);
        }

        if (count > 0) {
            deleteButton.setEnabled(true);
            unlockButton.setEnabled(true);
        } else {
            deleteButton.setEnabled(false);
            unlockButton.setEnabled(false);
        }
    }

    @Override
    protected void showLoading(boolean show) {
        if (show) {
            listStateHelper.show();
            selectToolbar.setVisibility(View.GONE);
            normalToolbar.setVisibility(View.VISIBLE);
            addButton.setEnabled(false);
            editButton.setEnabled(false);
        }
    }

    @Override
    protected void onViewClick(View view) {
        // The select-all box is handled before the fast-click check, so quick repeated taps are
        // not dropped; it clears the selection when every item is selected and selects all
        // otherwise.
        if (view.getId() == R.id.ad) {
            if (adapter.getSelectedCount() ==
                    adapter.getItemCount()) {
                adapter.clearSelection();
            } else {
                adapter.selectAll();
            }
            return;
        }

        if (isFastClick()) {
            return;
        }
        int id = view.getId();
        if (id == R.id.V3) {
            openAddFilesPage();
        } else if (id == R.id.W3) {
            toggleSelectMode();
        } else if (id == R.id.O4) {
            confirmDeleteSelected();
        } else if (id == R.id.ac) {
            confirmUnlockSelected();
        }
    }

    @Override
    public void onActivityResult( int requestCode , int resultCode , Intent data ) {
        // -1 is Activity.RESULT_OK; cancelled results are ignored.
        if ( resultCode != -1 )
            return;

        ArrayList<String> arrayList;
        // Request 1 comes from the add page and encodes the returned paths; request 2 comes from a
        // viewer and reloads the list.
        if ( requestCode == 1 ) {
            if (pageType == TYPE_FILE) {
                arrayList = data.getStringArrayListExtra("result_data_key");
            } else {
                arrayList = data.getStringArrayListExtra("result_data_key");
            }

            if (!isCollectionEmpty(arrayList)) {
                importTask = new FileEncodeHelper(this.getActivity(), pageType,
                        passwordInfo, this, arrayList, false );
                importTask.startEncoding();
            }
        } else if ( requestCode == 2 ) {
            reloadList(false, false);
        }
    }

    @Override
    public boolean onBackPressed() {
        if (selectMode) {
            toggleSelectMode();
            return true;
        }
        return super.onBackPressed();
    }

    @Override
    public boolean onKeyDown( int keyCode, KeyEvent event ) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (selectMode) {
                toggleSelectMode();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event );
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only the first resume loads; later resumes keep the current list.
        if ( !hasLoaded ) {
            hasLoaded = true;
            reloadList(true, false);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Asks the running import to dismiss its dialog when state is saved.
        if (importTask != null)
            importTask.dismissDialog();
    }

    @Override
    public void onDestroy() {
        cancelBackgroundWork();
        if (thumbnailCache != null) {
            thumbnailCache.stopProcessing();
        }

        if ( adapter != null) {
            List<PrivacyProtectionInfo> list = adapter.getItems();
            if (list != null) {
                for (PrivacyProtectionInfo pr : list) {
                    recycleThumbnail(pr);
                }
                Runtime.getRuntime().gc();
            }
            adapter = null;
        }

        listStateHelper = null;
        importTask = null;
        fileTask = null;
        recyclerView = null;
        tabStrip = null;
        thumbnailCache = null;
        titleText = null;
        leftIcon = null;
        emptyText = null;
        scanTipText = null;
        deleteButton = null;
        selectAllBox = null;
        super.onDestroy();
    }

    /**
     * Forwards row creation and binding to the fragment's abstract hooks and logs each bind with
     * its position and selection state.
     */
    class PrivacyItemAdapter extends SelectableAdapter<PrivacyProtectionInfo, VH> {
        PrivacyItemAdapter(Context context) {
            super(context);
        }

        @Override
        public void bindItem(VH holder, int position, PrivacyProtectionInfo info, boolean selected) {
            LogUtils.logInfo("position: " + position + ", isSelected: " + selected);
            BasePrivacyListFragment.this.bindItem(holder, position, info, selected);
        }

        @Override
        public VH createViewHolder(ViewGroup parent, int viewType, LayoutInflater layoutInflater) {
            return createItemHolder(parent, viewType, layoutInflater);
        }
    }
}
