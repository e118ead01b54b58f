/*
 * Shows a password's protected items as a two-column grid of square thumbnails, each with a file
 * name. onViewCreated installs the GridLayoutManager that the visible-position overrides read, so
 * those overrides must not run before the view exists. The base list class binds cells through
 * bindItem and sizes thumbnails through getThumbnailSize. When an item has no usable bitmap,
 * bindItem shows a placeholder and calls resizeThumbnailCache. startScan reloads the list through
 * the base class.
 */
package com.jalnerel.mobilecare.slidemenu.privacy.fragment;

import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.framework.customview.lollipop.MarqueeTextView;
import com.jalnerel.mobilecare.framework.customview.recyclerview.BaseRecyclerAdapter;
import com.jalnerel.mobilecare.framework.util.DeviceUtils;
import com.jalnerel.mobilecare.slidemenu.pl.model.PasswordInfo;
import com.jalnerel.mobilecare.slidemenu.pl.model.PrivacyProtectionInfo;

public class PhotoGridFragment extends BasePrivacyListFragment<PhotoGridFragment.PhotoViewHolder>{
    /**
     * Column count shared by the layout manager, the thumbnail size and the per-column padding in
     * bindItem.
     */
    private final int spanCount = 2;
    private GridLayoutManager gridLayoutManager;

    /**
     * Builds the fragment with arguments from PasswordFragmentBase.createArguments, passing the
     * password and the fixed value 2.
     */
    public static PhotoGridFragment newInstance(@NonNull PasswordInfo password) {
        PhotoGridFragment fragment = new PhotoGridFragment();
        Bundle bundle = PasswordFragmentBase.createArguments(password, 2);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected int getFirstVisiblePosition() {
        // Valid only after onViewCreated has assigned gridLayoutManager; the same holds for
        // getLastVisiblePosition.
        return gridLayoutManager.findFirstVisibleItemPosition();
    }

    @Override
    protected int getLastVisiblePosition() {
        return gridLayoutManager.findLastVisibleItemPosition();
    }

    @Override
    protected int[] getThumbnailSize() {
        // Thumbnails are square and one column wide, so a 1080-pixel-wide screen gives 1080 / 2 =
        // 540 for both width and height.
        int[] size = new int[2];

        final Point displaySize = DeviceUtils.getScreenSize(getContext());
        int columnWidth = displaySize.x / spanCount;
        size[0] = columnWidth;
        size[1] = columnWidth;

        return size;
    }

    @Override
    protected void bindItem(PhotoViewHolder holder, final int position, PrivacyProtectionInfo item, final boolean editMode) {
        // A missing or recycled bitmap cannot be drawn, so the placeholder is shown and
        // resizeThumbnailCache is called for this position instead.
        if (item.mThumbnailBitmap == null || item.mThumbnailBitmap.isRecycled()) {
            holder.thumbnailView.setImageResource(R.mipmap.C4);
            resizeThumbnailCache(position);
        } else {
            holder.thumbnailView.setImageBitmap(item.mThumbnailBitmap);
        }
        // Check marks appear on every cell in edit mode and are taken out of the layout otherwise.
        if (editMode) {
            holder.checkMarkView.setVisibility(View.VISIBLE);
        } else {
            holder.checkMarkView.setVisibility(View.GONE);
        }

        holder.nameView.setText(item.getFileName());

        // Set the spacing between two items in one line
        int space = DeviceUtils.dpToPx(2.0F);
        // Even positions form the left column and get padding on the right, odd ones get it on the
        // left, so a 2dp strip sits on each side of the gap; position 5 is column 1 and gets left
        // padding only.
        int columnIndex = position % spanCount;
        int leftMargin = (columnIndex == 1) ? space : 0;
        int rightMargin = (columnIndex == 0) ? space : 0;
        holder.itemView.setPadding(leftMargin, 0, rightMargin, 0);
    }

    @Override
    protected PhotoViewHolder createItemHolder(ViewGroup parent, int viewType, LayoutInflater inflater) {
        View itemView = inflater.inflate(R.layout.t3, parent, false);
        return new PhotoViewHolder(itemView, adapter);
    }

    @Override
    public void startScan() {
        reloadList(false, true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        gridLayoutManager = new GridLayoutManager(getActivity(), spanCount);
        recyclerView.setLayoutManager(gridLayoutManager);
    }

    /**
     * Holds the thumbnail, check mark and marquee name views of one grid cell, and sizes the cell
     * when it is created.
     */
    static class PhotoViewHolder extends BaseRecyclerAdapter.BaseViewHolder {
        ImageView thumbnailView;
        ImageView checkMarkView;
        MarqueeTextView nameView;

        public PhotoViewHolder(View itemView, BasePrivacyListFragment<PhotoViewHolder>.PrivacyItemAdapter adapter) {
            super(itemView, adapter);

            // Update the view size
            itemView.setPadding(0, 0, 0, 0);
            // Padding is cleared first and bindItem later sets it per column; the cell is half the
            // screen wide and 0.8 of that high, so a 1080-pixel screen gives 540 by 432.
            Point displaySize = DeviceUtils.getScreenSize(itemView.getContext());
            final ViewGroup.LayoutParams layoutParams = itemView.getLayoutParams();
            layoutParams.width = displaySize.x / 2;
            layoutParams.height = (int) (layoutParams.width * 0.8);
            itemView.setLayoutParams(layoutParams);

            thumbnailView = (ImageView) findView(itemView, R.id.b0);
            checkMarkView = (ImageView) findView(itemView, R.id.Nd);
            // The view with id ia is made visible for every cell, whatever its content.
            findView(itemView, R.id.ia).setVisibility(View.VISIBLE);
            nameView = (MarqueeTextView) findView(itemView, R.id.ha);
        }
    }
}
