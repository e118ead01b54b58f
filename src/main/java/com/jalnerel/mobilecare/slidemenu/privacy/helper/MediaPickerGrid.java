/*
 * Drives a GridView that first lists scanned media groups, each shown with its first child's
 * thumbnail, name and child count, and on a tap switches to that group's items for picking. A
 * background ScanThread pulls groups from SdMediaEnumerator, while resultHandler on the main
 * thread clears the list, appends each delivered group and finally shows the empty text if nothing
 * came. ThumbnailLoader threads call back into findItemNeedingThumb and post decoded bitmaps to
 * thumbHandler, which caches them and patches the cell whose tag matches. Both adapters share the
 * items list and selectedPackages, and whichever adapter is current decides how clicks and
 * thumbnail lookups resolve positions. In single-pick mode a tap returns the item's key as the
 * activity result; otherwise taps toggle entries in selectedPackages.
 */
package com.jalnerel.mobilecare.slidemenu.privacy.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.clean.scan.engnie.SdMediaEnumerator;
import com.jalnerel.mobilecare.clean.scan.model.ModelItem;
import com.jalnerel.mobilecare.framework.helper.LoadingIndicator;
import com.jalnerel.mobilecare.framework.helper.LanguageResourceLoader;
import com.jalnerel.mobilecare.framework.util.ImageCache;
import com.jalnerel.mobilecare.framework.util.LogUtils;
import com.jalnerel.mobilecare.framework.util.ViewUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * @Des  图片选择器：网格视图，可以  (分组查看图片) (查看具体组图)(选中图片)
 */
public class MediaPickerGrid extends SelectionSource {
    private Activity activity;
    private GridView gridView;
    private int columnWidth, itemHeight;
    private int mediaType;//图片或视频
    private LoadingIndicator scanCallback;

    private View bottomBar;//底部工具栏
    private TextView emptyText;
    private CheckBox selectAllBox;//全部选择按钮

    private LayoutInflater inflater;
    private int placeholderRes;

    /**
     * Message codes for resultHandler: ScanThread sends STATE_DONE before scanning, which clears
     * the groups and shows the indicator, and STATE_LOADING after it, which hides the indicator
     * and shows the empty text if no group arrived; STATE_SELECTING delivers one group.
     */
    private final int STATE_IDLE = 1;
    private final int STATE_SELECTING = 2;
    private final int STATE_LOADING = 3;
    private final int STATE_DONE = 4;

    private GroupAdapter groupAdapter = new GroupAdapter();//组视图
    private ItemAdapter itemAdapter = new ItemAdapter();//具体项视图
    /**
     * Written on the main thread by resultHandler and read from thumbnail threads through
     * findItemNeedingThumb, hence the synchronized wrapper.
     */
    private List<ModelItem> items = Collections.synchronizedList(new ArrayList());//扫描后的分组数据
    private SdMediaEnumerator scanEngine;//扫描器
    /**
     * Shared memory cache keyed by item key; every cell bind and thumbnail lookup consults only
     * this cache.
     */
    private ImageCache imageCache = ImageCache.getInstance(null);
    private ThumbnailLoader thumbLoader;

    /**
     * True means single-pick: the checkmark and select-all box stay hidden and a tap on an item
     * finishes the activity with it.
     */
    private boolean selectMode = false;//是否是单选模式
    /**
     * Holds keys of checked items in the open group; it is cleared each time a group is opened or
     * left, so it never spans groups.
     */
    private ArrayList<String> selectedPackages = new ArrayList();//多选模式的选中集

    /**
     * One shared params object is set on every cell so each fills its grid slot; the image area
     * height comes from itemHeight instead.
     */
    private AbsListView.LayoutParams itemLayoutParams;

    /**
     * Field initializers such as resultHandler and thumbHandler run before this body, so both
     * handlers exist when passed to the scanner and loader. The loader is built before ScanThread
     * starts because scan results lead to loadSingle calls. mediaType 2 selects the video
     * placeholder; any other value uses the image placeholder.
     */
    public MediaPickerGrid(Activity activity, GridView gridView, int columnWidth, int itemHeight, int mediaType, boolean mode, LoadingIndicator scanCallback, List<String> pathList) {
        itemLayoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT);
        this.activity = activity;
        this.gridView = gridView;
        this.columnWidth = columnWidth;
        this.itemHeight = itemHeight;
        this.mediaType = mediaType;
        this.selectMode = mode;
        this.scanCallback = scanCallback;
        gridView.setVisibility(View.VISIBLE);
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (mediaType == 2) {
            placeholderRes = R.mipmap.w3;
        } else {
            placeholderRes = R.mipmap.j3;
        }
        bindViews();
        scanEngine = new SdMediaEnumerator(resultHandler, 2, mediaType, pathList);
        thumbLoader = new ThumbnailLoader(mediaType, this, thumbHandler, 1, columnWidth, itemHeight);  //缩略图加载器
        new ScanThread().start();//开启异步线程扫描图片
    }

    /**
     * Looks up the bottom bar, empty text and select-all box in the activity's layout, so those
     * ids must exist there; the grid starts on the group adapter with the bar and box hidden.
     */
    private void bindViews() {
        bottomBar = activity.findViewById(R.id.V5);
        bottomBar.setVisibility(View.GONE);
        emptyText = (TextView) activity.findViewById(R.id.uf);

        selectAllBox = (CheckBox) activity.findViewById(R.id.ad);
        selectAllBox.setOnClickListener(selectAllListener);//设置全选按钮
        selectAllBox.setVisibility(View.GONE);
        setSelectAll(false);

        gridView.setColumnWidth(columnWidth);//设置每个item的宽度
        gridView.setAdapter(groupAdapter);//设置适配器
        gridView.setOnScrollListener(scrollListener);
        gridView.setOnItemClickListener(itemClickListener);
    }

    //全选按钮事件监听
    View.OnClickListener selectAllListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Locking on the activity serializes this with item toggles and hasSelection, which
            // lock the same object.
            synchronized (activity) {
                if (gridView.getAdapter() != itemAdapter) {
                    return;
                }
                List<ModelItem> allItem = itemAdapter.items;
                if (selectedPackages.size() == allItem.size()) {//全部选择的情况下，再次点击全选图片，取消全部选择
                    selectedPackages.clear();
                    setSelectAll(false);
                } else {//全选
                    selectedPackages.clear();
                    for (ModelItem item : allItem) {
                        selectedPackages.add(item.getPackageName());
                    }
                    setSelectAll(true);
                }
                itemAdapter.notifyDataSetChanged();//添加数据又有更新
            }
        }
    };

    //设置全选按钮状态
    public void setSelectAll(boolean all) {
        if (all) {
            selectAllBox.setChecked(true);
        } else {
            selectAllBox.setChecked(false);
        }
    }


    //视图适配器：组视图Adapter,分组查看时适配器
    class GroupAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.G0, null);
            }
            ImageView img = (ImageView) convertView.findViewById(R.id.yi);
            TextView pkgNmText = (TextView) convertView.findViewById(R.id.Qi);
            ViewGroup imgLayout = (ViewGroup) convertView.findViewById(R.id.H8);
            View playImg = convertView.findViewById(R.id.Vi);
            if (mediaType == 2) {
                playImg.setVisibility(View.VISIBLE);
            }else{
                playImg.setVisibility(View.GONE);
            }
            ModelItem item = items.get(position);//标题组
            ModelItem child = item.getChilds().get(0);
            String packageName = child.getPackageName();
            // The tag is the first child's key, which is how thumbHandler finds this cell when
            // that thumbnail finishes; recycled views are retagged here, so a late bitmap for a
            // previously bound group no longer matches.
            convertView.setTag(packageName);

            // A cache miss shows the placeholder until a loader fills the cache and thumbHandler
            // updates the cell.
            Bitmap bitmap = imageCache.getBitmapFromMemoryCache(packageName);
            if (bitmap != null && !bitmap.isRecycled()) {
                img.setImageBitmap(bitmap);
            } else {
                img.setImageResource(placeholderRes);
            }

            // Example: a group named Camera with 12 children shows "Camera(12)".
            pkgNmText.setText(item.getItemName() + "(" + item.getChildCount() + ")");//显示组名称+图片个数

            ViewGroup.LayoutParams imgLayoutParams = imgLayout.getLayoutParams();
            imgLayoutParams.height = itemHeight;
            imgLayout.setLayoutParams(imgLayoutParams);

            convertView.setLayoutParams(itemLayoutParams);
            return convertView;
        }
    }

    //适配器：含有图片item的视图
    class ItemAdapter extends BaseAdapter {
        List<ModelItem> items = new ArrayList();

        public void setItems(List<ModelItem> itmList) {
            items.clear();
            if (itmList != null) {
                items.addAll(itmList);
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.H0, null);
            }

            ModelItem item = items.get(position);
            convertView.setTag(item.getPackageName());
            ImageView imageView = (ImageView) convertView.findViewById(R.id.yi);
            ViewGroup imgLayout = (ViewGroup) convertView.findViewById(R.id.H8);
            TextView pkgNmText = (TextView) convertView.findViewById(R.id.Qi);
            ImageView selectImg = (ImageView) convertView.findViewById(R.id.Yh);
            View playImg = convertView.findViewById(R.id.Vi);

            // In single-pick mode no checkmark is drawn, because a tap returns the item
            // immediately.
            if (selectMode) {
                selectImg.setVisibility(View.GONE);
            } else {
                selectImg.setVisibility(View.VISIBLE);
            }
            if (mediaType == 2) {
                playImg.setVisibility(View.VISIBLE);
            }else{
                playImg.setVisibility(View.GONE);
            }


            Bitmap bitmap = imageCache.getBitmapFromMemoryCache(item.getPackageName());
            if (bitmap != null && !bitmap.isRecycled()) {
                imageView.setImageBitmap(bitmap);
            } else {
                imageView.setImageResource(placeholderRes);
            }

            pkgNmText.setText(item.getItemName());
            // The checked image is rebuilt from selectedPackages on every bind, so recycled cells
            // never keep a stale mark.
            if (!selectedPackages.contains(item.getPackageName())) {
                selectImg.setImageResource(R.drawable.q0);
            } else {
                selectImg.setImageResource(R.drawable.p0);
            }

            ViewGroup.LayoutParams imgLayoutParams = imgLayout.getLayoutParams();
            imgLayoutParams.height = itemHeight;
            imgLayout.setLayoutParams(imgLayoutParams);//设置图片区域的高度

            convertView.setLayoutParams(itemLayoutParams);
            return convertView;
        }
    }

    //子线程：负责扫描图片
    class ScanThread extends Thread {
        public void run() {
            long start = System.currentTimeMillis();//开始时间
            // Sent first so the main thread empties the group list and shows the indicator before
            // new groups arrive; loadedCount is reset so the first 15 groups again get direct
            // thumbnail loads.
            resultHandler.sendEmptyMessage(STATE_DONE);
            loadedCount = 0;
            try {
                scanEngine.start();

                // Pulls groups until the enumerator returns null or the activity is finishing,
                // passing each back to attachItem.
                while (activity != null && !activity.isFinishing()) {
                    ModelItem group = scanEngine.get();
                    if (group == null) {
                        break;
                    } else {
                        scanEngine.attachItem(group);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Error e) {//Error is a subclass of Throwable , too.
                e.printStackTrace();
            }
            long end = System.currentTimeMillis();
            // Integer division gives whole seconds: 2500 ms logs 2.
            long time = (end - start) / 1000;
            LogUtils.logInfo("time:" + time);
            scanEngine.reset();
            // Sent once the loop ends, hiding the indicator and, when no group was added,
            // replacing the grid with a media-type specific empty message.
            resultHandler.sendEmptyMessage(STATE_LOADING);
        }
    }


    //主线程：加载缩略图（可用来显示图片）
    Handler thumbHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what != 1) {
                return true;
            }
            if (msg.obj == null || gridView == null || activity == null || activity.isFinishing()) {
                return true;
            }
            ThumbnailLoader.ThumbnailResult result = (ThumbnailLoader.ThumbnailResult) msg.obj;
            //放入内存
            imageCache.putBitmapToMemory(result.item.getPackageName(), result.bitmap);
            View imageItem = gridView.findViewWithTag(result.item.getPackageName());
            if (imageItem != null) {
                ImageView imageView = (ImageView) imageItem.findViewById(R.id.yi);
                imageView.setImageBitmap(result.bitmap);
                ViewUtils.setImageSafely(imageView, result.bitmap);
            }
            return true;
        }
    });


    //设置item点击事件
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Opening a group clears the old selection, switches adapters and reloads thumbnails
            // for the new visible range; the select-all box is shown only when multi-select is
            // allowed.
            if (gridView.getAdapter() == groupAdapter) {
                selectedPackages.clear();
                setSelectAll(false);
                bottomBar.setVisibility(View.VISIBLE);
                gridView.setAdapter(itemAdapter);
                itemAdapter.setItems((items.get(position)).getChilds());//组中子项
                thumbLoader.cancelTask();
                refreshThumbnails();
                if (!selectMode) {
                    selectAllBox.setVisibility(View.VISIBLE);
                }
            } else {
                if (gridView.getAdapter() == itemAdapter) {
                    String packageName = itemAdapter.items.get(position).getPackageName();
                    // Single-pick returns the tapped item's key under "result_data_key" with
                    // RESULT_OK and closes the activity.
                    if (selectMode) {
                        thumbLoader.cancelTask();
                        Intent intent = new Intent();
                        intent.putExtra("result_data_key", packageName);
                        activity.setResult(Activity.RESULT_OK, intent);
                        activity.finish();
                    } else {
                        // Toggles the key and its checkmark directly on the tapped view, then
                        // checks the select-all box only when the set size equals the group size,
                        // e.g. 5 of 5.
                        synchronized (activity) {
                            ImageView checkBox = (ImageView) view.findViewById(R.id.Yh);
                            if (!selectedPackages.contains(packageName)) {
                                selectedPackages.add(packageName);
                                checkBox.setImageResource(R.drawable.p0);
                            } else {
                                selectedPackages.remove(packageName);
                                checkBox.setImageResource(R.drawable.q0);
                            }

                            //设置全选按钮状态
                            boolean isSelectAll = (selectedPackages.size() == itemAdapter.items.size()) ? true : false;
                            setSelectAll(isSelectAll);
                        }
                    }
                }
            }
        }
    };

    //获取所选图片
    @Override
    public ArrayList<String> getItems() {
        return selectedPackages;
    }

    //从具体项视图返回组视图
    @Override
    public boolean hasSelection() {
        synchronized (activity) {
            boolean flag = false;
            if (gridView.getAdapter() == itemAdapter) {
                bottomBar.setVisibility(View.GONE);
                thumbLoader.cancelTask();
                gridView.setAdapter(groupAdapter);
                selectedPackages.clear();
                selectAllBox.setVisibility(View.GONE);
                refreshThumbnails();
                flag = true;
            }
            return flag;
        }
    }

    //清空所有图片资源
    @Override
    public void clearSelection() {
        if(thumbLoader!=null){
            thumbLoader.cancelTask();
        }
        if(imageCache!=null) {
            imageCache.clearMemory();
        }
        if(scanEngine!=null) {
            scanEngine.stop();
        }
        items.clear();
    }

    /**
     * Asks the loader to fill thumbnails for the visible positions of whichever adapter is
     * current; nothing happens once the activity is finishing or before any group exists.
     */
    private void refreshThumbnails() {
        if (activity.isFinishing() || items.size() == 0) {
            return;
        }
        int first = gridView.getFirstVisiblePosition();
        int last = gridView.getLastVisiblePosition();
        // Before the grid has laid out any child it reports first 0 and last -1, so the range
        // becomes 0..15 to cover a first screen.
        if (first > last) {
            last = 15;
        }
        thumbLoader.loadRange(first, last);

    }

    //获取需要加载缩略图(子项，第一个)
    public ModelItem findItemNeedingThumb(int idx) {
        if (idx < 0) {
            return null;
        }
        ModelItem item = null;
        Bitmap thumbnail = null;
        if (gridView.getAdapter() == groupAdapter) {//组视图取第一个子项
            if (items.size() > idx) {
                item = items.get(idx).getChilds().get(0);
            }
        } else if (gridView.getAdapter() == itemAdapter) {
            if (itemAdapter.items.size() > idx) {
                item = itemAdapter.items.get(idx);
            }
        }
        if (item != null) {
            thumbnail = imageCache.getBitmapFromMemoryCache(item.getPackageName());
            if ((thumbnail == null) || (thumbnail.isRecycled())) {
                return item;
            }
        }
        return null;
    }

    AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        }

        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Thumbnails load only once scrolling stops, and any running load is cancelled while
            // scrolling.
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                refreshThumbnails();
            } else {
                thumbLoader.cancelTask();
            }
        }
    };
    /**
     * Counts groups delivered in the current scan; only the first 15 get an immediate thumbnail
     * load, the rest wait for a refresh after scrolling stops.
     */
    private int loadedCount = 0;
    /**
     * Created without a looper argument, so it is bound to the thread that constructs the picker,
     * and its cases update views there.
     */
    Handler resultHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (activity == null || activity.isFinishing()) {
                return;
            }
            switch (msg.what) {
                case STATE_SELECTING:
                    // Each such message carries one scanned group; its arrival hides the
                    // indicator.
                    if (msg.obj != null && (msg.obj instanceof ModelItem)) {
                        scanCallback.hide();
                        ModelItem item = (ModelItem) msg.obj;//扫描到的单个数据
                        items.add(item);//添加数据

                        groupAdapter.notifyDataSetChanged();//添加数据又有更新

                        // Direct loads happen only while the group view is showing and for the
                        // first 15 groups of this scan.
                        if (gridView.getAdapter() == groupAdapter && loadedCount < 15) {
                            thumbLoader.loadSingle(item.getChilds().get(0));//直接加载缩略图
                        }
                        loadedCount++;
                    }
                    break;
                case STATE_LOADING:
                    scanCallback.hide();
                    if (items.size() == 0) {
                        emptyText.setVisibility(View.VISIBLE);
                        gridView.setVisibility(View.GONE);
                        // Types 1 and 2 select the image and video messages; any other type leaves
                        // the text as it is.
                        if (mediaType == 1) {
                            emptyText.setText(LanguageResourceLoader.getString("privacy_meida_no_image"));
                        } else if (mediaType == 2) {
                            emptyText.setText(LanguageResourceLoader.getString("privacy_meida_no_video"));
                        }
                    }
                    break;
                case STATE_DONE:
                    items.clear();//清空数据
                    scanCallback.show();//扫描正在加载
                    break;
            }
        }
    };


}
