/*
 * Shows the paths of one scan result, either as a list of path rows or, when the display type is
 * "thumbnail_file_enum", as a grid of image thumbnails. onCreate reads the intent extras and picks
 * the view. DetailAdapter then fills rows and also listens to grid scrolling. In the grid, loading
 * starts once when the first visible items appear and again each time scrolling stops. Any other
 * scroll state cancels the tasks. Each ImageLoadTask decodes a thumbnail off the UI thread and
 * shares one LruCache, and each task removes itself from loadingTasks after it delivers its
 * bitmap.
 */
package com.jalnerel.mobilecare.clean.scan.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.framework.ui.BaseActivity;
import com.jalnerel.mobilecare.framework.util.DeviceUtils;
import com.jalnerel.mobilecare.framework.util.LogUtils;
import com.jalnerel.mobilecare.framework.util.MediaHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class OneScanResultDetailActivity extends BaseActivity {
    private GridView gridView;
    /**
     * Paths from the "param4" extra; the adapter indexes into this list directly, so it must stay
     * non-null once the adapter exists.
     */
    private ArrayList<String> imagePaths;
    private DetailAdapter adapter;
    private String displayType;
    private String title;
    private int thumbWidth;
    private int thumbHeight;
    private LayoutInflater inflater;
    /**
     * Created only in thumbnail mode by initCaches, together with loadingTasks; list mode never
     * touches either.
     */
    private LruCache<String, Bitmap> bitmapCache;
    private Set<ImageLoadTask> loadingTasks;
    /**
     * Set in onCreate before the adapter is attached, because getView chooses its row layout and
     * its binding from this flag.
     */
    private boolean thumbnailMode = false;

    @Override
    protected Object getTitleData() {
        return displayType;
    }

    @Override
    protected void onBackClick() {
        onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        displayType = getIntent().getStringExtra("param1");
        title = getIntent().getStringExtra("param3");
        initViews(R.layout.J1);
        gridView = (GridView) findViewById(R.id.Jc);
        ListView listView = (ListView) findViewById(R.id.Kc);
        titleView.setText(title);
        inflater = LayoutInflater.from(this);
        // With no path list, the method returns before any adapter is attached, so both views stay
        // empty.
        imagePaths = getIntent().getStringArrayListExtra("param4");
        if (imagePaths == null)
            return;
        adapter = new DetailAdapter(this);
        if ("thumbnail_file_enum".equals(displayType)) {
            thumbnailMode = true;
            // The caches must exist before the grid can fire onScroll, which may start
            // ImageLoadTasks that read bitmapCache and add to loadingTasks.
            initCaches();
            gridView.setAdapter(adapter);
            // Only the grid gets the scroll listener, so loadImages and cancelAllTasks run only in
            // thumbnail mode.
            gridView.setOnScrollListener(adapter);
            listView.setVisibility(View.GONE);
            gridView.setVisibility(View.VISIBLE);
        } else {
            listView.setAdapter(adapter);
            listView.setVisibility(View.VISIBLE);
            gridView.setVisibility(View.GONE);
        }
    }

    class DetailAdapter extends BaseAdapter implements AbsListView.OnScrollListener {
        private int firstVisible;
        private int lastVisible;
        //用来标识是否还需要首次加载图片，初始化时如果有可见项，则加载图片。
        private boolean pendingLoad = true;

        /**
         * Sizes a square thumbnail as a third of the screen width less 12 dp; for example, a 1080
         * px wide screen where 12 dp is 36 px gives 360 - 36 = 324 px on each side.
         */
        public DetailAdapter(Activity activity) {
            int screenWidth = DeviceUtils.getScreenSize(activity).x;
            thumbHeight = screenWidth / 3 - DeviceUtils.dpToPx(12.0F);
            thumbWidth = thumbHeight;
        }

        @Override
        public int getCount() {
            return imagePaths.size();
        }

        @Override
        public Object getItem(int position) {
            return imagePaths.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View view;
            if (convertView == null) {
                holder = new ViewHolder();
                if (thumbnailMode) {
                    view = inflater.inflate(R.layout.q4, parent, false);
                    holder.image = (ImageView) view
                            .findViewById(R.id.b0);
                } else {
                    view = inflater.inflate(R.layout.I1, parent,
                            false);
                    holder.typeLabel = (TextView) view
                            .findViewById(R.id.Hc);
                    holder.pathLabel = (TextView) view
                            .findViewById(R.id.Fc);
                }
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }
            // A recycled cell first falls back to the placeholder. Its tag then becomes the new
            // path, so a task started for the cell's old path no longer finds it through
            // findViewWithTag.
            if (thumbnailMode) {
                holder.image.setImageResource(R.mipmap.g5);
                holder.image.setTag(imagePaths.get(position));
            } else {
                holder.typeLabel.setText(title);
                holder.pathLabel.setText(imagePaths.get(position));
                holder.pathLabel.setVisibility(View.VISIBLE);
            }
            return view;
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            firstVisible = firstVisibleItem;
            // lastVisible is exclusive: first item 6 with 4 visible gives 10, and loadImages then
            // covers positions 6 to 9.
            lastVisible = firstVisibleItem + visibleItemCount;
            LogUtils.logInfoTagged("loadImageLog", "onScroll-->");
            //只在图片首次加载时才调用loadImages方法
            if (pendingLoad) {
                if (visibleItemCount > 0) {
                    loadImages(firstVisible, lastVisible);
                    pendingLoad = false;
                }
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            LogUtils.logInfoTagged("loadImageLog", "loadImageLog-->" + scrollState);
            if (scrollState == SCROLL_STATE_IDLE) {
                // 滚动停止时加载图片
                loadImages(firstVisible, lastVisible);
            } else {
                // cancel(false) lets a decode that is already running finish, but AsyncTask then
                // does not deliver its result through onPostExecute.
                cancelAllTasks();
            }
        }

        class ViewHolder {
            ImageView image;
            TextView typeLabel;
            TextView pathLabel;
        }
    }

    /**
     * 异步加载图片的任务。
     */
    class ImageLoadTask extends AsyncTask<String, Void, Bitmap> {
        private ImageView imageView;
        private String path;

        public ImageLoadTask(String path) {
            this.path = path;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            // Checking the cache first means that revisiting a position after scrolling back costs
            // no decode.
            Bitmap bitmap = bitmapCache.get(path);
            if (bitmap != null)
                return bitmap;
            LogUtils.logInfoTagged("loadImageLog", "mWidth-->" + thumbWidth + "  mHeight-->" + thumbHeight);
            bitmap = MediaHelper.createThumbnailFromFile(path, thumbWidth, thumbHeight);
            // LruCache rejects null keys and values, so only a non-empty path with a decoded
            // bitmap is stored.
            if (!TextUtils.isEmpty(path) && bitmap != null)
                bitmapCache.put(path, bitmap);
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            // The view is looked up by tag here rather than held from the start, because a
            // recycled cell may now show another path; in that case no view matches and the bitmap
            // is not set.
            imageView = (ImageView) gridView.findViewWithTag(path);
            if (imageView != null && bitmap != null) {
                imageView.setImageBitmap(bitmap);
            }
            loadingTasks.remove(this);
        }
    }

    /**
     * 加载GridView可视项中的图片。
     */
    private void loadImages(int firstVisible, int lastVisible) {
        // A new task is started for every visible position, even one already cached; the cache hit
        // just makes that task return quickly.
        for (int i = firstVisible; i < lastVisible; i++) {
            String path = imagePaths.get(i);
            ImageLoadTask task = new ImageLoadTask(path);
            task.execute();
            loadingTasks.add(task);
        }
    }

    /**
     * 取消所有正在加载或等待加载的任务。
     */
    private void cancelAllTasks() {
        if (loadingTasks != null) {
            for (ImageLoadTask task : loadingTasks) {
                task.cancel(false);
            }
        }
    }

    /**
     * 初始化缓存
     */
    private void initCaches() {
        loadingTasks = new HashSet<>();
        // The cache budget is a quarter of the heap limit in bytes; for example, a 256 MB heap
        // limit gives a 64 MB cache. sizeOf returns getByteCount so that entries are measured in
        // the same unit.
        int maxMemory = (int) Runtime.getRuntime().maxMemory();
        int cacheSize = maxMemory / 4;
        bitmapCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount();
            }
        };
    }
}
