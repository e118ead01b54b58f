/*
 * Manages a grid of up to three image slots for a feedback form, three columns wide. Each slot
 * keeps a chosen path and a thumbnail loader. imagePaths holds the attached paths with no
 * duplicates. Tapping a slot's image stores its position as the request code and starts a storage
 * permission check, and openImagePicker later starts the picker with that code. onImagePicked
 * writes the returned path into that slot and adds an empty slot while there is room. Deleting a
 * slot frees its bitmap and path and keeps an empty slot at the end.
 */
package com.jalnerel.mobilecare.feedback;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.framework.customview.recyclerview.BaseRecyclerAdapter;
import com.jalnerel.mobilecare.framework.customview.recyclerview.FreeRockRecyclerView;
import com.jalnerel.mobilecare.framework.helper.LanguageResourceLoader;
import com.jalnerel.mobilecare.framework.permission.PermissionChecker;
import com.jalnerel.mobilecare.framework.ui.BaseActivity;
import com.jalnerel.mobilecare.framework.util.MediaHelper;
import com.jalnerel.mobilecare.framework.util.ViewUtils;
import com.jalnerel.mobilecare.slidemenu.pl.activity.PrivacyLoackerSelectorActivity;

import java.util.ArrayList;

public class FeedbackImageGrid {
    /**
     * Thumbnails are decoded at the placeholder drawable's intrinsic size so they fit the slot.
     */
    private int thumbWidth;
    private int thumbHeight;
    /**
     * Position of the slot being filled. openImagePicker sends it as the activity request code,
     * and onImagePicked reads it back as the slot index.
     */
    private int requestCode;

    private ImageAdapter imageAdapter;
    /**
     * Attached image paths without duplicates, kept in step with the slots' paths.
     */
    private ArrayList<String> imagePaths;
    private BaseActivity baseActivity;
    private Activity activity;

    public FeedbackImageGrid(Activity activity) {
        this.activity = activity;
        this.baseActivity = (BaseActivity) activity;
        requestCode = 0;

        Drawable addBackground = ViewUtils.getDrawableCompat(R.mipmap.g6, activity.getTheme());
        thumbWidth = addBackground.getIntrinsicWidth();
        thumbHeight = addBackground.getIntrinsicHeight();

        FreeRockRecyclerView recyclerView = activity.findViewById(R.id.T6);
        recyclerView.setLayoutManager(new GridLayoutManager(activity, 3));
        // The grid starts with a single empty slot.
        imageAdapter = new ImageAdapter(activity, new ImageItem[] { new ImageItem() });
        recyclerView.setAdapter(imageAdapter);

        imagePaths = new ArrayList<>();
    }

    public ArrayList<String> getImagePaths() {
        return imagePaths;
    }

    /**
     * The requestCode parameter is the slot index sent by openImagePicker, and only the first
     * returned path is used. A path already attached shows a repeat toast, unless it is this
     * slot's own path, in which case nothing changes.
     */
    public void onImagePicked(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null) {
            return;
        }

        ArrayList<String> result = data.getStringArrayListExtra("result_data_key");
        if (result == null || result.isEmpty()) {
            return;
        }

        String imagePath = result.get(0);
        if (TextUtils.isEmpty(imagePath)) {
            return;
        }

        ImageItem imageItem = imageAdapter.getItem(requestCode);
        if (!imagePaths.contains(imagePath)) {
            imagePaths.add(imagePath);
            // A new path replaces the slot's previous one in imagePaths.
            if (imageItem.path != null) {
                imagePaths.remove(imageItem.path);
            }
            imageItem.setPath(imagePath);
            imageAdapter.refreshItem(requestCode);

            // An empty slot is appended only when the filled slot was the last one and fewer than
            // three exist. For example, filling slot 1 of [0,1] gives lastPosition 1 < 2 and adds
            // a third slot, while filling slot 2 of three adds none.
            int lastPosition = imageAdapter.getDataCount() - 1;
            if (requestCode == lastPosition && lastPosition < 2) {
                imageAdapter.addItem(new ImageItem());
            }
        } else if (!TextUtils.equals(imageItem.path, imagePath)) {
            Toast.makeText(activity, LanguageResourceLoader.getString("feedback_image_repeat_add_tips"), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The picker is launched for a single image. Its result comes back to the activity with the
     * stored slot index as the request code.
     */
    public void openImagePicker() {
        Intent intent = PrivacyLoackerSelectorActivity.createSingleSelectIntent(activity);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * One grid slot: its chosen path, null while the slot is empty, and a thumbnail loader created
     * on first bind.
     */
    private class ImageItem {
        private String path;
        private ThumbnailLoader thumbnailLoader;
        private Resources resources;

        public ImageItem() {
            this.resources = activity.getResources();
        }

        /**
         * The loader is reused on later binds so the file is decoded once. Whether the load
         * succeeded decides between the delete controls and the add placeholder.
         */
        public void bind(ImageViewHolder holder) {
            if(thumbnailLoader == null){
                thumbnailLoader = new ThumbnailLoader(resources, path);
            }
            boolean isLoadSuccess = thumbnailLoader.load(holder.imageView, R.drawable.m0);
            holder.deleteButton.setVisibility(isLoadSuccess ? View.VISIBLE : View.GONE);
            // The delete button's word goes with it; the empty slot's placeholder says "Add image".
            holder.removeWord.setVisibility(isLoadSuccess ? View.VISIBLE : View.GONE);
            holder.addWord.setVisibility(isLoadSuccess ? View.GONE : View.VISIBLE);
        }

        /**
         * Changing the path recycles and drops the old loader, so the next bind decodes the new
         * file.
         */
        public void setPath(String path){
            this.path = path;
            if(thumbnailLoader != null){
                thumbnailLoader.recycle();
                thumbnailLoader = null;
            }
        }
    }

    private class ImageAdapter extends BaseRecyclerAdapter<ImageItem, FeedbackImageGrid.ImageViewHolder> {
        public ImageAdapter(Context context, ImageItem[] items) {
            super(context, items);
        }

        @Override
        public ImageViewHolder createViewHolder(ViewGroup viewGroup, int i, LayoutInflater layoutInflater) {
            View view = layoutInflater.inflate(R.layout.d1,viewGroup,false);
            return new ImageViewHolder(view, this);
        }

        @Override
        public void bindItem(ImageViewHolder holder, int position, ImageItem item) {
            item.bind(holder);
        }

        /**
         * Tapping the image stores the slot position and starts a storage permission check with
         * request 0. Tapping delete removes the slot and frees its bitmap and path.
         */
        @Override
        public void onItemClick(View view, int position) {
            int viewId = view.getId();
            if(viewId == R.id.S6){
                requestCode = position;
                baseActivity.onPermissionsCheck(PermissionChecker.getStoragePermissions(), 0);
            }else if(viewId == R.id.O4){
                ImageItem item = getItem(position);
                removeItem(position);
                if(item.thumbnailLoader != null){
                    item.thumbnailLoader.recycle();
                }
                if(!TextUtils.isEmpty(item.path)){
                    imagePaths.remove(item.path);
                }
                // After removal, no slots left gets one empty slot, and fewer than three gets an
                // empty slot only if the last one is filled. For example, [A,B,C] minus B leaves
                // [A,C] and appends an empty slot, while [A,empty] minus A leaves [empty] and adds
                // nothing.
                int imageCount = getDataCount();
                if(imageCount == 0){
                    addItem(new ImageItem());
                }else if(imageCount < 3){
                    if(!TextUtils.isEmpty(getItem(imageCount - 1).path)){
                        addItem(new ImageItem());
                    }
                }
            }
        }
    }

    static class ImageViewHolder extends BaseRecyclerAdapter.BaseViewHolder {
        private ImageView imageView;
        private ImageView deleteButton;
        private View addWord;
        private View removeWord;
        public ImageViewHolder(View itemView, BaseRecyclerAdapter<?, ?> adapter) {
            super(itemView, adapter);
            // These two view ids are the ones onItemClick dispatches on.
            imageView = (ImageView) findClickableView(itemView, R.id.S6);
            deleteButton = (ImageView) findClickableView(itemView, R.id.O4);
            addWord = itemView.findViewById(R.id.shell_feedback_add_word);
            removeWord = itemView.findViewById(R.id.shell_feedback_remove_word);
        }
    }

    private class ThumbnailLoader {
        private String path;
        private Bitmap bitmap;
        private Resources resources;
        private ImageView imageView;
        public ThumbnailLoader(Resources resources, String path){
            this.resources = resources;
            this.path = path;
        }

        /**
         * The view's background is cleared before the bitmap is recycled, so the view stops
         * referencing it. Once the bitmap is gone, further calls only clear the stored view.
         */
        public void recycle() {
            if (bitmap != null && !bitmap.isRecycled()) {
                ViewUtils.setBackgroundDrawable(imageView, null);
                bitmap.recycle();
                bitmap = null;
            }
            imageView = null;
        }

        /**
         * Decodes at most once per loader, and only for a non-empty path. The view is remembered
         * so recycle can clear it later. On success it sets the bitmap as the background and
         * returns true. Otherwise it shows defaultPicRes and returns false.
         */
        public boolean load(ImageView imageView, int defaultPicRes) {
            this.imageView = imageView;
            if (bitmap == null && !TextUtils.isEmpty(path)) {
                bitmap = MediaHelper.createThumbnailFromFile(path, thumbWidth, thumbHeight);
            }
            if (bitmap != null) {
                BitmapDrawable bitmapDrawable = new BitmapDrawable(resources, bitmap);
                ViewUtils.setBackgroundDrawable(imageView, bitmapDrawable);
                return true;
            } else {
                imageView.setBackgroundResource(defaultPicRes);
                return false;
            }
        }
    }
}
