/*
 * Lets the user pick images or videos from the device MediaStore and returns the chosen file paths
 * to the caller under RESULT_DATA_KEY. For images it first shows a grid with one cover per
 * writable folder; tapping a folder swaps in a fresh adapter and reruns the load for that bucket,
 * and back returns to the folder grid. Videos are always shown as one flat list. Each load runs in
 * a BackgroundTask that queries the MediaStore off the UI path and publishes items one at a time
 * into the adapter. The static showFolders flag is shared by the load task, the adapter and the
 * view holder, and it must be set before a new adapter is built because holders read it when they
 * size themselves.
 */
package com.jalnerel.mobilecare.slidemenu.pl.activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.framework.customview.recyclerview.BaseRecyclerAdapter;
import com.jalnerel.mobilecare.framework.customview.recyclerview.FreeRockRecyclerView;
import com.jalnerel.mobilecare.framework.customview.recyclerview.SelectableAdapter;
import com.jalnerel.mobilecare.framework.helper.LoadingIndicator;
import com.jalnerel.mobilecare.slidemenu.pl.model.PrivacyProtectionInfo;
import com.jalnerel.mobilecare.framework.util.BackgroundTask;
import com.jalnerel.mobilecare.framework.util.DeviceUtils;
import com.jalnerel.mobilecare.framework.util.IoUtils;
import com.jalnerel.mobilecare.framework.util.LogUtils;
import com.jalnerel.mobilecare.framework.util.MediaHelper;
import com.jalnerel.mobilecare.framework.util.ViewUtils;
import com.jalnerel.mobilecare.slidemenu.pl.adapter.BitmapCachingAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 隐私-选择媒体文件
 */
public class PrivacyLoackerSelectorActivity extends BasePrivacyActivity
        implements FreeRockRecyclerView.OnItemClickListener, SelectableAdapter.OnChoiceListener {

    /**
     * Intent extra keys and the two select-mode values read in registerEvents; RESULT_DATA_KEY
     * carries the path list back through setResult.
     */
    public static final String EXTRA_FILE_TYPE = "file_type";
    public static final String EXTRA_IS_PL = "extra_is_pl";
    public static final String RESULT_DATA_KEY = "result_data_key";
    public static final String EXTRA_SELECT_MODE = "select_mode";
    public static final int SELECT_MODE_SINGLE = 1;
    public static final int SELECT_MODE_MULTIPLE = 2;

    /**
     * Static, so its value outlives this activity: registerEvents recomputes it from the intent,
     * and viewOnClick sets it back to true before finishing. MediaViewHolder reads it when each
     * holder is constructed.
     */
    private static boolean showFolders = true;
    private FreeRockRecyclerView recyclerView;
    private TextView emptyTipsView;
    private CheckBox selectAllCheckBox;
    private Button addButton;
    private MediaAdapter adapter;
    private View folderHeaderView;
    private int fileType;
    /**
     * Index into folderIds of the tapped folder; doInBackground uses it to query that bucket's
     * images.
     */
    private int folderPosition;
    private int selectMode;
    /**
     * Rebuilt by every onAfterCreate call; resetAdapter cancels it and sets it to null.
     */
    private BackgroundTask<Void, MediaItem, Void> loadTask;
    /**
     * Passed to appendItemWithSelection so that items still arriving while select-all is on are
     * added already checked.
     */
    private boolean checkAll;
    /**
     * folderNames, folderCounts, folderIds and folderCovers are index-aligned, so entry i of each
     * describes the same folder; bindItem looks them up by adapter position.
     */
    private ArrayList<String> folderNames;/** 文件夹名字 */
    private ArrayList<Integer> folderCounts;/** 文件夹内文件个数 */
    private ArrayList<Integer> folderIds;/** 文件夹id记录 */
    private LoadingIndicator loadingIndicator; // 加载进度
    private ArrayList<MediaItem> folderCovers; /** 文件夹封面 */
    /**
     * Taken from the "bucketName" extra; when present the folder grid is skipped and only images
     * with this bucket display name are listed.
     */
    private String bucketName; // 指定显示某个文件夹下的文件

    {
        msgShowLoading = 0;
        msgHideLoading = 1;
        thumbnailColumns = 3;
        folderColumns = 2;

    }

    private final int msgShowLoading;
    private final int msgHideLoading;
    /**
     * With thumbnailColumns at 3, the padding arithmetic in bindItem for image cells assumes three
     * columns.
     */
    private int thumbnailColumns;// 文件夹内缩略图的列数
    private int folderColumns;// 文件夹列表及视频的列数

    /**
     * Sets only the select mode, so registerEvents falls back to images, and with no EXTRA_IS_PL
     * shouldVerify returns false.
     */
    public static Intent createSingleSelectIntent(Context context) {
        Intent intent = new Intent(context, PrivacyLoackerSelectorActivity.class);
        intent.putExtra("select_mode", SELECT_MODE_SINGLE);
        return intent;
    }

    @Override
    protected Object getTitleData() {
        if (fileType == PrivacyProtectionInfo.FILE_TYPE_ISIMAGE) {
            return getLocalizedString("classified_image");
        } else {
            return getLocalizedString("classified_video");
        }
    }

    @Override
    protected void onHandleMessage(Message msg) {
        super.onHandleMessage(msg);
        switch (msg.what) {
            case 0://显示loading
                loadingIndicator.show();
                break;
            case 1://隐藏loading
                loadingIndicator.hide();
                break;
        }
    }

    @Override
    protected void registerEvents() {
        super.registerEvents();
        Intent intent = getIntent();
        if (intent != null) {
            fileType = intent.getIntExtra(EXTRA_FILE_TYPE, PrivacyProtectionInfo.FILE_TYPE_ISIMAGE);//视频还是图片
            selectMode = intent.getIntExtra(EXTRA_SELECT_MODE, SELECT_MODE_MULTIPLE);//单选还是多选
            bucketName = intent.getStringExtra("bucketName");
            showFolders = (bucketName != null ? false : true);
        } else {
            fileType = PrivacyProtectionInfo.FILE_TYPE_ISIMAGE;
            selectMode = SELECT_MODE_SINGLE;
        }
        checkAll = false;
    }

    @Override
    protected boolean shouldVerify() {
        return getIntent().getBooleanExtra(EXTRA_IS_PL, false);
    }

    @Override
    protected void onInitData(Bundle savedInstanceState) {
        initViews(R.layout.A3);
        folderHeaderView = findViewById(R.id.b4);
        emptyTipsView = (TextView) findViewById(R.id.pa);
        recyclerView = (FreeRockRecyclerView) findViewById(R.id.Vb);

        if (fileType == PrivacyProtectionInfo.FILE_TYPE_ISIMAGE) {
            folderHeaderView.setVisibility(View.GONE);
            emptyTipsView.setText(getLocalizedString("privacy_locker_add_image_empty_tips"));
            recyclerView.setLayoutManager(new GridLayoutManager(this, folderColumns));
        } else {
            showFolders = false;
            emptyTipsView.setText(getLocalizedString("privacy_locker_add_video_empty_tips"));
            recyclerView.setLayoutManager(new GridLayoutManager(this, folderColumns));
        }

        adapter = new MediaAdapter(this, recyclerView);
        recyclerView.setAdapter(adapter);
        recyclerView.setOnItemClickListener(this);
        adapter.setChoiceListener(this);

        findViewById(R.id.ac).setVisibility(View.GONE);
        addButton = (Button) findClickableView(R.id.O4);
        addButton.setText(getLocalizedString("add"));
        addButton.setBackgroundResource(R.drawable.Q);
        addButton.setEnabled(false);

        selectAllCheckBox = (CheckBox) findClickableView(R.id.ad);
        selectAllCheckBox.setChecked(false);

        loadingIndicator = new LoadingIndicator(PrivacyLoackerSelectorActivity.this);

        /** 单选 */
        if (selectMode == SELECT_MODE_SINGLE) {
            adapter.setChoiceMode(SelectableAdapter.ChoiceMode.CHOICE_MODE_SINGLE);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) selectAllCheckBox.getLayoutParams();
            layoutParams.width = 0;
            layoutParams.leftMargin = 0;
            addButton.setText(getLocalizedString("ok"));
        }

        /** 显示指定文件夹文件 */
        if (bucketName != null) {
            showFolders = false;
            folderHeaderView.setVisibility(View.VISIBLE);
            ViewUtils.setTextSafely(titleView, bucketName);
            recyclerView.setLayoutManager(new GridLayoutManager(this, thumbnailColumns));

        }
    }

    @Override
    protected void onAfterCreate() {
        loadTask = new BackgroundTask<Void, MediaItem, Void>() {

            // The image projection includes BUCKET_ID and BUCKET_DISPLAY_NAME because queryFolders
            // groups rows by them; the video projection has no bucket columns.
            private String[] getColumns() {
                String[] columns;
                if (fileType == PrivacyProtectionInfo.FILE_TYPE_ISIMAGE) {
                    columns = new String[]{MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID, MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME};
                } else {
                    columns = new String[]{MediaStore.Video.Media.DATA, MediaStore.Video.Media._ID, MediaStore.Video.Media.DISPLAY_NAME};
                }
                return columns;
            }

            private Uri getUri() {

                Uri uri;
                if (fileType == PrivacyProtectionInfo.FILE_TYPE_ISIMAGE) {
                    uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else {
                    uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                }
                return uri;
            }


            @Override
            protected void onPreExecute() {
                addButton.setEnabled(false);
                emptyTipsView.setVisibility(View.GONE);
            }

            // Picks the query for the current view. Thumbnails are half the screen width for
            // folders and videos and a third inside a folder, e.g. a 1080 px wide screen gives 540
            // px or 360 px. The folder query keeps images of at least 20480 bytes. A folder's own
            // images are matched by bucket display name when bucketName is set, otherwise by
            // folderIds.get(folderPosition). All queries sort by DATE_ADDED ascending.
            @Override
            protected Void doInBackground(Void... params) {
                Cursor cursor = null;
                Point displaySize = DeviceUtils.getScreenSize(PrivacyLoackerSelectorActivity.this);
                int thumbnailSize;
                try {
                    if (fileType == PrivacyProtectionInfo.FILE_TYPE_ISIMAGE) {
                        if (showFolders) {
                            thumbnailSize = displaySize.x / 2;
                            // size过滤掉小于20K
                            cursor = PrivacyLoackerSelectorActivity.this.getContentResolver().query(getUri(), getColumns(), MediaStore.Images.Media.SIZE + ">=20480",
                                    null, MediaStore.Images.ImageColumns.DATE_ADDED);
                        } else {
                            thumbnailSize = (displaySize.x) / 3;
                            if (bucketName != null) {
                                cursor = PrivacyLoackerSelectorActivity.this.getContentResolver().query(getUri(), getColumns(), MediaStore.Images.Media.BUCKET_DISPLAY_NAME + "=?",
                                        new String[]{bucketName}, MediaStore.Images.ImageColumns.DATE_ADDED);
                            } else {
                                cursor = PrivacyLoackerSelectorActivity.this.getContentResolver().query(getUri(), getColumns(), MediaStore.Images.Media.BUCKET_ID + "=?",
                                        new String[]{folderIds.get(folderPosition) + ""}, MediaStore.Images.ImageColumns.DATE_ADDED);
                            }
                        }
                    } else {
                        thumbnailSize = displaySize.x / 2;
                        cursor = PrivacyLoackerSelectorActivity.this.getContentResolver().query(getUri(), getColumns(),
                                null, null, MediaStore.Video.VideoColumns.DATE_ADDED);
                    }
                    if (cursor != null) {

                        // When folderCovers is already filled, as it is after onBackPressed
                        // returns to the folder grid, the saved covers are republished and the
                        // folder cursor goes unread; it is closed below.
                        if (fileType == PrivacyProtectionInfo.FILE_TYPE_ISIMAGE && showFolders) {
                            if (folderCovers != null) {  //已获取过文件夹不必再去查一遍
                                for (MediaItem mediaItem : folderCovers) {
                                    loadTask.publishProgress(mediaItem);
                                }
                            } else {
                                queryFolders(cursor, thumbnailSize, thumbnailSize);
                            }

                        } else if (fileType == PrivacyProtectionInfo.FILE_TYPE_ISVIDEO) {
                            // Video files must also pass MediaHelper.canWriteDir. Images listed
                            // inside a folder skip that check.
                            queryMediaFiles(cursor, thumbnailSize, thumbnailSize, true);
                        } else {
                            // Images inside a folder pass false, so they skip the canWriteDir
                            // check.
                            queryMediaFiles(cursor, thumbnailSize, thumbnailSize, false);
                        }
                    }


                } catch (Exception e) {
                    // queryFolders and queryMediaFiles close the cursor themselves, so both close
                    // sites check isClosed first.
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                    e.printStackTrace();
                }

                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }

                return null;
            }


            @Override
            protected void onPostExecute(Void aVoid) {
                if (showFolders) {
                    selectAllCheckBox.setEnabled(false);
                } else {
                    selectAllCheckBox.setEnabled(true);
                }
                if (adapter.getItemCount() <= 0) {
                    selectAllCheckBox.setEnabled(false);
                    emptyTipsView.setVisibility(View.VISIBLE);
                } else {
                    emptyTipsView.setVisibility(View.GONE);
                }
            }

            @Override
            protected void onProgressUpdate(MediaItem... values) {
                adapter.appendItemWithSelection(values[0], checkAll);
            }
        };

        loadTask.execute();
    }

    /**
     * 查询图片文件夹
     */
    private void queryFolders(Cursor cursor, int thumbnailWidth, int thumbnailHeight) {
        handler.sendEmptyMessage(msgShowLoading);/** 显示loading */
        MediaItem item;
        // move(0) leaves the cursor where it is, before the first row, so the first moveToNext
        // reads row 0.
        cursor.move(0);
        folderIds = new ArrayList<>();
        folderNames = new ArrayList<>();
        folderCounts = new ArrayList<>();
        folderCovers = new ArrayList<>();  //保存所有封面
        int count;
        List<File> files = new ArrayList<>();

        while (cursor.moveToNext()) {
            int bucketId = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID));
            String bucketName = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
            if (!folderIds.contains(bucketId)) {
                String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                if (!path.endsWith(".jpg") && !path.endsWith("png") && !path.endsWith("jpeg"))
                    continue;
                File file = new File(path);
                File parentFile = file.getParentFile();
                // 已排除的文件夹不再检查
                if (files.contains(parentFile)) {
                    continue;
                }
                if (!MediaHelper.canWriteDir(parentFile)) {
                    files.add(parentFile);
                    continue;
                }
                int videoId = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                folderIds.add(bucketId);
                folderNames.add(bucketName);
                item = new MediaItem();
                item.path = path;
                item.id = videoId;
                item.name = file.getName();
                item.width = thumbnailWidth;
                item.height = thumbnailHeight;
                folderCovers.add(item);
            }
        }
        IoUtils.closeQuietly(cursor);
        count = folderCovers.size();
        Cursor countCursor;
        for (int i = 0; i < count; i++) {
            countCursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Images.Media.DATA}, MediaStore.Images.Media.BUCKET_ID + "=?",
                    new String[]{folderIds.get(i) + ""}, MediaStore.Images.Media.DATE_ADDED);
            // The count is added before the cover is published so that folderCounts has entry i by
            // the time bindItem shows cover i.
            folderCounts.add(countCursor.getCount());
            loadTask.publishProgress(folderCovers.get(i));
            IoUtils.closeQuietly(countCursor);
        }
        handler.sendEmptyMessage(msgHideLoading);/** 隐藏loading */
    }

    /**
     * 查询媒体文件
     */
    private void queryMediaFiles(Cursor cursor, int thumbnailWidth, int thumbnailHeight, boolean checkPath) {
        MediaItem item;
        while (cursor.moveToNext()) {
            item = new MediaItem();
            item.id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID));
            item.path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
            File file = new File(item.path);
            if (checkPath) {
                if (!MediaHelper.canWriteDir(file)) continue;
            }
            if (!file.exists() || !file.canRead() || !file.canWrite())
                continue;
            item.name = file.getName();
            item.width = thumbnailWidth;
            item.height = thumbnailHeight;
            item.thumbnail = null;
            loadTask.publishProgress(item);
        }
        IoUtils.closeQuietly(cursor);
    }


    @Override
    public void onItemClick(FreeRockRecyclerView parent, View view, int position, long id) {

        if (showFolders) {
            showFolders = false;
            folderPosition = position;
            resetAdapter();
            folderHeaderView.setVisibility(View.VISIBLE);
            if (folderNames != null && folderPosition < folderNames.size())
                ViewUtils.setTextSafely(titleView, folderNames.get(folderPosition));
            recyclerView.setLayoutManager(new GridLayoutManager(this, thumbnailColumns));
            adapter = new MediaAdapter(this, recyclerView);
            recyclerView.setAdapter(adapter);
            adapter.setChoiceListener(this);
            if (selectMode == SELECT_MODE_SINGLE) {
                adapter.setChoiceMode(SelectableAdapter.ChoiceMode.CHOICE_MODE_SINGLE);
            }
            onAfterCreate();
        } else {

            if (position >= 0 && position < adapter.getItemCount()) {
                adapter.selectItem(position);
            }

        }
    }

    @Override
    public void onCheckedPositionChanged(int position) {
    }

    @Override
    public void onCheckedCountChanged(int count) {

        if (count == adapter.getItemCount()) {
            selectAllCheckBox.setChecked(true);
        } else {
            selectAllCheckBox.setChecked(false);
        }
        if (count <= 0) {
            if (adapter.getChoiceMode() == SelectableAdapter.ChoiceMode.CHOICE_MODE_MULTIPLE) {
                addButton.setText(getLocalizedString("add"));
            }
            addButton.setEnabled(false);
        } else {
            if (adapter.getChoiceMode() == SelectableAdapter.ChoiceMode.CHOICE_MODE_MULTIPLE) {
                addButton.setText(getLocalizedString("add") + "(" + count + ")");
            }
            addButton.setEnabled(true);
        }
    }

    @Override
    public void onBackPressed() {

        if (fileType == PrivacyProtectionInfo.FILE_TYPE_ISIMAGE && !showFolders && bucketName == null) {
            addButton.setText(getLocalizedString("add"));
            checkAll = false;
            adapter.clearSelection();
            showFolders = true;
            resetAdapter();
            folderHeaderView.setVisibility(View.GONE);
            ViewUtils.setTextSafely(titleView, getLocalizedString("classified_image"));
            recyclerView.setLayoutManager(new GridLayoutManager(this, folderColumns));
            adapter = new MediaAdapter(this, recyclerView);
            recyclerView.setAdapter(adapter);
            adapter.setChoiceListener(this);
            onAfterCreate();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        recyclerView.setOnItemClickListener(null);
        adapter.setChoiceListener(null);
        resetAdapter();
        super.onDestroy();
    }

    /**
     * Works on the current adapter, so callers must call it before replacing the adapter field. It
     * cancels the load, recycles every item's thumbnail through recycleItem, then releases the
     * adapter.
     */
    private void resetAdapter() {
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        List<MediaItem> temp = adapter.getItems();
        if (temp != null && !temp.isEmpty()) {
            for (MediaItem item : temp) adapter.recycleItem(item);
        }
        adapter.release();
    }

    @Override
    protected void viewOnClick(View v) {
        final int id = v.getId();

        if (id == R.id.O4) {
            // Every path in the list returned by getAllItems goes into the result, in list order.
            List<MediaItem> list = adapter.getAllItems();
            if (list != null && !list.isEmpty()) {

                ArrayList<String> selectedFiles = new ArrayList<>();
                for (MediaItem mediaItem : list) {
                    selectedFiles.add(mediaItem.path);
                }
                Intent intent = new Intent();
                intent.putStringArrayListExtra(RESULT_DATA_KEY, selectedFiles);
                setResult(RESULT_OK, intent);
                // Resets the static flag so the next selector opened without a bucketName starts
                // in folder mode.
                showFolders = true;
                finish();
            } else {
                if (fileType == PrivacyProtectionInfo.FILE_TYPE_ISIMAGE)
                    showToast(getLocalizedString("privacy_no_choice_image_tip"));
                else
                    showToast(getLocalizedString("privacy_no_choice_video_tip"));
            }

        } else if (id == R.id.ad) {
            // isChecked already reflects the state after this click.
            if (selectAllCheckBox.isChecked()) {
                checkAll = true;
                adapter.selectAll();
            } else {
                checkAll = false;
                adapter.clearSelection();
            }
        }
    }

    /**
     * Thumbnails are produced by loadBitmap and delivered through onBitmapEvicted, which stores
     * them on the item; recycleItem frees them again.
     */
    class MediaAdapter extends BitmapCachingAdapter<MediaItem, MediaViewHolder> {

        /**
         * Gap between grid cells, in pixels converted from 2 dp.
         */
        private int thumbnailPadding = DeviceUtils.dpToPx(2.0F);

        public MediaAdapter(Context context, FreeRockRecyclerView recyclerView) {
            super(context, recyclerView);
        }

        @Override
        public Bitmap loadBitmap(int position) {
            MediaItem mi = getItem(position);
            if (mi.thumbnail != null && !mi.thumbnail.isRecycled()) return null;
            Bitmap bitmap = null;
            try {
                if (fileType == PrivacyProtectionInfo.FILE_TYPE_ISIMAGE) {
                    bitmap = MediaHelper.createThumbnailFromFile(mi.path, mi.width, mi.height);
                } else {
                    bitmap = MediaHelper.createVideoThumbnail(mi.path, mi.width, mi.height);
                }

            } catch (Throwable e) {
                e.printStackTrace();
            }
            return bitmap;
        }

        @Override
        public void onBitmapEvicted(int taskId, Bitmap bitmap) {
            if (bitmap != null) {
                MediaItem item = getItem(taskId);
                if (item != null) {
                    LogUtils.logDebug("pl->thumbailLoadResult: " + taskId + ",is null:" + (item.thumbnail == null));
                    item.thumbnail = bitmap;
                    notifyItemChanged(taskId);
                }
            }
        }

        @Override
        public void bindItem(MediaViewHolder holder, int position, MediaItem item, boolean isChecked) {
            LogUtils.logDebug("position: " + position + ", isSelected:" + isChecked);
            if (isChecked) {
                holder.checkView.setVisibility(View.VISIBLE);
            } else {
                holder.checkView.setVisibility(View.GONE);
            }
            if (item.thumbnail != null && !item.thumbnail.isRecycled()) {
                if (fileType == PrivacyProtectionInfo.FILE_TYPE_ISIMAGE && showFolders && position < (folderIds == null ? 0 : folderIds.size())) {
                    holder.titleCountView.setText(folderNames.get(position) + "(" + folderCounts.get(position) + ")");
                    holder.largeThumbnailView.setImageBitmap(item.thumbnail);
                } else {
                    holder.thumbnailView.setImageBitmap(item.thumbnail);
                }
            } else {
                if (fileType == PrivacyProtectionInfo.FILE_TYPE_ISIMAGE) {
                    if (showFolders) {
                        holder.largeThumbnailView.setImageResource(R.mipmap.g5);
                    } else {
                        holder.thumbnailView.setImageResource(R.mipmap.g5);
                    }
                } else {
                    holder.thumbnailView.setImageResource(R.mipmap.C4);
                }
                releaseBitmap(position);
            }

            int bottomPadding = 0;
            int topPadding = 0;
            int rightPadding = 0;
            int leftPadding = 0;

            // Image cells pad only inner edges of a three-column grid: position 0 gets top 0, left
            // 0 and right 2 dp; position 4 (row 1, middle column) gets 2 dp on all four sides;
            // position 5 gets right 0.
            if (fileType == PrivacyProtectionInfo.FILE_TYPE_ISIMAGE) {

                bottomPadding = thumbnailPadding;
                leftPadding = (position % thumbnailColumns == 0 ? 0 : thumbnailPadding);
                topPadding = (position < thumbnailColumns ? 0 : thumbnailPadding);
                rightPadding = (position % thumbnailColumns == thumbnailColumns - 1 ? 0 : thumbnailPadding);
            } else {
                // Video cells sit in two columns: even positions get right padding and odd
                // positions left padding, so the gap appears only between the two columns.
                holder.titleView.setText(item.name);
                leftPadding = ((position % folderColumns) == folderColumns - 1 ? thumbnailPadding : 0);
                rightPadding = ((position % folderColumns) == 0 ? thumbnailPadding : 0);

            }
            holder.itemView.setPadding(leftPadding, topPadding, rightPadding, bottomPadding);

        }


        @Override
        public MediaViewHolder createViewHolder(ViewGroup parent,
                                                int viewType, LayoutInflater inflater) {
            View v = inflater.inflate(R.layout.t3, parent, false);
            return new MediaViewHolder(v, this, fileType);
        }

        @Override
        public void recycleItem(MediaItem item) {

            Bitmap bitmap = item.thumbnail;
            if (bitmap != null) {
                if (!bitmap.isRecycled()) {
                    item.thumbnail.recycle();
                }
                item.thumbnail = null;
            }

        }
    }

    /**
     * Cell sizes are fixed once at construction from the screen width and the static showFolders
     * flag, so holders built in one mode keep that size.
     */
    static class MediaViewHolder extends BaseRecyclerAdapter.BaseViewHolder {

        public ImageView thumbnailView;
        public TextView titleView;
        public ImageView checkView;
        public ImageView largeThumbnailView;
        public FrameLayout bottomContainer;
        public TextView titleCountView;

        public MediaViewHolder(View itemView, MediaAdapter adapter, int type) {
            super(itemView, adapter);
            thumbnailView = (ImageView) findView(itemView, R.id.b0);
            checkView = (ImageView) findView(itemView, R.id.Nd);
            largeThumbnailView = (ImageView) findView(itemView, R.id.j5);
            bottomContainer = (FrameLayout) findView(itemView, R.id.ia);
            titleCountView = (TextView) findView(itemView, R.id.ha);

            // With a 1080 px screen and 2 dp equal to 4 px, a folder cell is 540 px wide and 540
            // px plus the caption bar high, and a thumbnail cell is (1080 − 16) / 3 = 354 px
            // square.
            if (type == 1) { // 显示缩略图
                Point displaySize = DeviceUtils.getScreenSize(itemView.getContext());
                int ww = 0;
                ViewGroup.LayoutParams lp = itemView.getLayoutParams();
                if (showFolders) {
                    ww = displaySize.x / 2;
                    largeThumbnailView.setVisibility(View.VISIBLE);
                    thumbnailView.setVisibility(View.GONE);
                } else {
                    ww = (displaySize.x - DeviceUtils.dpToPx(2.0F) * 4) / 3;
                }
                lp.width = ww;
                if (!showFolders) {
                    lp.height = ww;
                    bottomContainer.setVisibility(View.GONE);
                } else {

                    lp.height = ww + bottomContainer.getLayoutParams().height;
                }


                itemView.setLayoutParams(lp);

            } else { //显示视频文件

                // The other branch makes half-width cells with height 0.8 of the width, e.g. 540 ×
                // 432 on a 1080 px screen. titleView is bound to R.id.ha, the same view as
                // titleCountView.
                bottomContainer.setVisibility(View.VISIBLE);
                titleView = (TextView) findView(itemView, R.id.ha);
                itemView.setPadding(0, 0, 0, 0);
                Point displaySize = DeviceUtils.getScreenSize(itemView.getContext());
                ViewGroup.LayoutParams lp = itemView.getLayoutParams();
                int ww = lp.width = displaySize.x / 2;
                lp.height = (int) (ww * 0.8);
                itemView.setLayoutParams(lp);
            }
        }
    }

    /**
     * One list entry: id and path come from the MediaStore _ID and DATA columns, width and height
     * are the target thumbnail size, and thumbnail is filled in after the item is shown.
     */
    class MediaItem {

        public long id;
        public String path;

        public String name;
        public Bitmap thumbnail;

        public int width;
        public int height;

    }
}
