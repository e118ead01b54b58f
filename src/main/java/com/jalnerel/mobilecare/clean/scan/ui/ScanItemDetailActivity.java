/*
 * Shows a scan item's details in a RecyclerView, using a three-column grid when the display type
 * is "thumbnail_file_enum" and a vertical list otherwise. onCreate reads the intent extras, picks
 * the layout manager and attaches an ItemAdapter built on BitmapCachingAdapter. ItemViewHolder
 * binds either the thumbnail view or the name and size labels, depending on the mode it is given.
 */
package com.jalnerel.mobilecare.clean.scan.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.framework.customview.recyclerview.BaseRecyclerAdapter;
import com.jalnerel.mobilecare.framework.customview.recyclerview.FreeRockRecyclerView;
import com.jalnerel.mobilecare.framework.ui.BaseActivity;
import com.jalnerel.mobilecare.framework.util.DeviceUtils;
import com.jalnerel.mobilecare.slidemenu.pl.adapter.BitmapCachingAdapter;

public class ScanItemDetailActivity extends BaseActivity {

    private String displayType;
    private String title;
    private ItemAdapter adapter;
    private FreeRockRecyclerView recyclerView;
    private boolean thumbnailMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews(R.layout.I3);
        displayType = getIntent().getStringExtra("param1");
        title = getIntent().getStringExtra("param3");
        recyclerView = (FreeRockRecyclerView) findViewById(R.id.Ub);
        titleView.setText(title);
        // The layout manager has to be chosen before the adapter is attached, so that the
        // RecyclerView lays out cells in the right arrangement.
        if ("thumbnail_file_enum".equals(displayType)){
            thumbnailMode = true;
            recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        }else {
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
        }
        adapter = new ItemAdapter(this, recyclerView);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Supplies the binding, holder creation, bitmap loading, eviction and recycling hooks that
     * BitmapCachingAdapter calls for each position.
     */
    class ItemAdapter extends BitmapCachingAdapter<Bitmap, ItemViewHolder> {

        public ItemAdapter(Context context, FreeRockRecyclerView recyclerView) {
            super(context, recyclerView);
        }

        @Override
        public void bindItem(ItemViewHolder holder, int position, Bitmap bitmap, boolean selected) {

        }

        @Override
        public ItemViewHolder createViewHolder(ViewGroup parent, int viewType, LayoutInflater inflater) {
            return null;
        }

        @Override
        protected Bitmap loadBitmap(int position) {
            return null;
        }

        @Override
        protected void onBitmapEvicted(int position, Bitmap bitmap) {

        }
        @Override
        protected void recycleItem(Bitmap bitmap) {
        }
    }

    class ItemViewHolder extends BaseRecyclerAdapter.BaseViewHolder {

        ImageView thumbnail;
        TextView nameText;
        TextView sizeText;
        int thumbWidth;
        int thumbHeight;
        /**
         * isThumbnail selects which views exist: a thumbnail holder leaves nameText and sizeText
         * null, and a list holder leaves thumbnail null and both sizes at zero.
         */
        public ItemViewHolder(View itemView, ItemAdapter adapter,boolean isThumbnail) {
            super(itemView, adapter);
            if (isThumbnail) {
                thumbnail = (ImageView) itemView.findViewById(R.id.b0);
                // The square cell is a third of the screen width, matching the three grid columns;
                // a 1080 px wide screen gives 360 px.
                thumbWidth = thumbHeight = DeviceUtils.getScreenSize(ScanItemDetailActivity.this).x / 3;
            } else {
                nameText = (TextView) itemView.findViewById(R.id.Hc);
                sizeText = (TextView) itemView.findViewById(R.id.Fc);
            }
        }
    }

}
