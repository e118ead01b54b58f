/*
 * Shows a list of drawables as an endlessly scrolling, optionally auto-advancing banner with a row
 * of indicator dots. The FrameLayout stacks an inner BannerGallery under a horizontal dot strip
 * pinned to the bottom centre. The gallery's adapter reports Integer.MAX_VALUE items and wraps
 * positions with a modulo, so the images repeat. Selections flow from Gallery to BannerGallery,
 * which rearms the auto-scroll timer and maps the position to an image index before the outer view
 * highlights that dot. Aspect ratio and dot count are applied in the first pre-draw pass, so set
 * them before the first draw.
 */
package com.jalnerel.mobilecare.framework.customview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.Collection;
import java.util.List;

public class FreeRockBannerView extends FrameLayout {

    private BannerGallery gallery;

    private LinearLayout dotContainer;

    /**
     * The dot currently shown as selected, or null after the dots are rebuilt; tracked so that
     * only this dot is cleared on the next selection change.
     */
    private View selectedDot;

    /**
     * Height divided by width; -1, or any value not above zero, leaves the height to the layout
     * params. Read only in the first pre-draw passes.
     */
    private float aspectRatio;

    /**
     * Background resource for each dot; 0 means the dots get no background. It is only applied
     * when dots are built, so set it before they are.
     */
    private int dotBackgroundResource;

    public FreeRockBannerView(Context context) {
        super(context);
        initViews();
    }

    public FreeRockBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public FreeRockBannerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    private void initViews() {
        aspectRatio = -1f;
        gallery = new BannerGallery(getContext());
        addView(gallery);
        gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
                // The position has already been reduced to an image index by
                // BannerGallery.onItemSelected, so it matches a dot index.
                setIndexViewState(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
        dotBackgroundResource = 0;
        dotContainer = new LinearLayout(getContext());
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        // The margin is in raw pixels, not dp.
        params.bottomMargin = 10;
        dotContainer.setLayoutParams(params);
        dotContainer.setOrientation(LinearLayout.HORIZONTAL);
        addView(dotContainer);

        getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

            @Override
            public boolean onPreDraw() {
                // The listener removes itself first so that the sizing below runs only once, on
                // the first draw.
                getViewTreeObserver().removeOnPreDrawListener(this);

                if (aspectRatio > 0) {
                    // Example: a ratio of 0.5 on a 720 px wide view gives a height of 360 px.
                    getLayoutParams().height = (int) (aspectRatio * getWidth());
                }

                // Builds the dots from whatever list was stored before the first draw, for example
                // through setImages.
                setDotView(gallery.getImageCount());

                // Pins the gallery to this view's current pixel size.
                gallery.setLayoutParams(new LayoutParams(getWidth(), getHeight()));

                return true;
            }
        });
    }

    private void setDotView(int count) {
        // Old dots are dropped, so a rebuild always yields exactly count dots, with the first one
        // selected.
        dotContainer.removeAllViews();
        for (int i = 0; i < count; i++) {
            ImageView imageView = new ImageView(getContext());
            if (dotBackgroundResource > 0) {
                imageView.setBackgroundResource(dotBackgroundResource);
            }
            if (i == 0) {
                imageView.setSelected(true);
            } else {
                imageView.setSelected(false);
            }
            dotContainer.addView(imageView, i);
        }
        // The old reference pointed at a removed dot, so it is cleared rather than deselected.
        selectedDot = null;
        dotContainer.invalidate();
    }

    private void setIndexViewState(int position) {
        if (selectedDot != null) {
            selectedDot.setSelected(false);
        }
        // getChildAt returns null for an index outside the dot range, for example before any dots
        // exist, which leaves no dot selected.
        selectedDot = dotContainer.getChildAt(position);
        if (selectedDot != null) {
            selectedDot.setSelected(true);
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        // Uses delay true, so the first advance is scheduled one interval from now.
        setAutoPlayDelayed(autoPlay, true);
    }

    public void setAutoPlayDelayed(boolean autoPlay, boolean delay) {
        gallery.setAutoPlayEnabled(autoPlay, delay);
    }

    public void startAutoPlay(){
        gallery.startAutoPlay();
    }

    public void stopAutoPlay(){
        gallery.stopAutoPlay();
    }

    public void setImagesAndRefresh(List<Drawable> images) {
        // Dots are rebuilt only when the count changes; a list of the same size reuses the
        // existing dots.
        if (gallery.getImageCount() != images.size()) {
            setDotView(images.size());
        }
        setIndexViewState(0);
        // This also resets the gallery to position 0 and restarts the timer.
        gallery.setImages(images);
    }

    public void setAnimationDuration(int animationDuration) {
        gallery.setAnimationDuration(animationDuration);
    }

    public void setDotViewBackgroundResource(int resid) {
        dotBackgroundResource = resid;
    }

    public void setFixXY(float unionXY) {
        // Only takes effect if called before the first draw, because the ratio is read only in the
        // pre-draw listeners.
        aspectRatio = unionXY;
    }

    public void setImages(List<Drawable> images) {
        // Stores the list without refreshing the adapter, the dots or the selection; the first
        // pre-draw pass builds the dots from it.
        gallery.setImagesSilently(images);
    }

    public void setIndexViewLayoutParams(LayoutParams params) {
        dotContainer.setLayoutParams(params);
    }

    public void setIntervalTime(long intervalTime) {
        // Applies to the next scheduling; a task already posted keeps its old delay.
        gallery.setIntervalTime(intervalTime);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        // The listener receives the image index, not the raw adapter position.
        gallery.setOnItemClickListener(listener);
    }

    /**
     * Gallery that keeps itself registered as its own item listener with the base class. It
     * forwards events to the listeners stored through the overridden setters, translating adapter
     * positions into image indices.
     */
    private class BannerGallery extends Gallery implements AdapterView.OnItemSelectedListener, AdapterView.OnItemClickListener {

        private BannerAdapter adapter;
        private List<Drawable> images;
        private boolean touching;
        private boolean autoScroll;
        private long intervalTime;
        private OnItemSelectedListener selectedListener;
        private OnItemClickListener clickListener;

        /**
         * Advances one item by simulating a right key press; the selection that follows reposts
         * this task, which keeps the loop going. While a finger is down it only waits another
         * interval.
         */
        private Runnable autoScrollTask = new Runnable() {

            @Override
            public void run() {
                if (touching) {
                    postDelayed(this, intervalTime);
                } else {
                    onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
                }
            }
        };


        public BannerGallery(Context context) {
            super(context);
            init();
            setSoundEffectsEnabled(false);
        }

        private void init() {
            // default interval time is 5 second, you can change it via method {@link setIntervalTime(long intervalTime)}
            intervalTime = 5000;
            touching = false;
            autoScroll = true;

            // Each item scroll animates for 1 s, a fifth of the default 5 s interval.
            setAnimationDuration(1000);

            adapter = new BannerAdapter(getContext());
            setAdapter(adapter);
            // Selection callbacks, and with them the timer rearm, fire only once a fling settles,
            // not for each item passed over.
            setCallbackDuringFling(false);
            // Registers through super because the overridden setters only store the outside
            // listeners.
            super.setOnItemSelectedListener(this);
            super.setOnItemClickListener(this);

            getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

                @Override
                public boolean onPreDraw() {
                    getViewTreeObserver().removeOnPreDrawListener(this);

                    if (aspectRatio > 0) { // user set
                        // Same ratio rule as the outer view, applied to the gallery's own width.
                        getLayoutParams().height = (int) (aspectRatio * getWidth());
                    }

                    return true;
                }
            });
        }

        public void setAutoPlayEnabled(boolean autoPlay, boolean startDelay) {
            autoScroll = autoPlay;
            if (autoPlay) {
                // With startDelay false only the flag is set; the loop then begins at the next
                // selection or at a startAutoPlay call.
                if (startDelay) {
                    postDelayed(autoScrollTask, intervalTime);
                }
            } else {
                removeCallbacks(autoScrollTask);
            }
        }

        public int getImageCount() {
            return images == null ? 0 : images.size();
        }

        public void startAutoPlay() {
            // Does nothing while autoplay is disabled.
            if (autoScroll) {
                postDelayed(autoScrollTask, intervalTime);
            }
        }


        public void stopAutoPlay() {
            removeCallbacks(autoScrollTask);
        }

        public void setImages(List<Drawable> images) {
            // Cancels the pending advance so that it cannot fire against the old list.
            removeCallbacks(autoScrollTask);
            this.images = images;
            adapter.notifyDataSetChanged();
            // Adapter position 0 maps to image 0.
            setSelection(0);
            if (autoScroll) {
                postDelayed(autoScrollTask, intervalTime);
            }
        }

        public void setImagesSilently(List<Drawable> images) {
            this.images = images;
        }

        public void setIntervalTime(long intervalTime) {
            this.intervalTime = intervalTime;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Each fling moves exactly one item: a rightward swipe (positive velocity) goes to the
            // previous image, and a leftward one goes to the next.
            if (velocityX > 0) {
                onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, null);
            } else {
                onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
            }
            return false;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (clickListener != null) {
                // Example: with 3 images, adapter position 7 is reported as image 1.
                clickListener.onItemClick(parent, view, adapter.getRealPosition(position), id);
            }
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Every selection, manual or automatic, restarts the auto-scroll countdown while
            // auto-play is enabled.
            if (autoScroll) {
                postDelayed(autoScrollTask, intervalTime);
            }
            if (selectedListener != null) {
                selectedListener.onItemSelected(parent, view, adapter.getRealPosition(position), id);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            if (selectedListener != null) {
                selectedListener.onNothingSelected(parent);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Read by autoScrollTask, which postpones advancing while this is true.
                touching = true;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touching = false;
                break;
            }
            return super.onTouchEvent(event);
        }

        @Override
        public boolean postDelayed(Runnable action, long delayMillis) {
            // Dropping any pending copy first means each runnable is queued at most once, so
            // repeated selections reset the countdown instead of stacking advances.
            removeCallbacks(action);
            return super.postDelayed(action, delayMillis);
        }

        @Override
        public void setOnItemClickListener(OnItemClickListener listener) {
            this.clickListener = listener;
        }

        @Override
        public void setOnItemSelectedListener(OnItemSelectedListener listener) {
            this.selectedListener = listener;
        }

        public class BannerAdapter extends BaseAdapter {
            private Context context;

            public BannerAdapter(Context context) {
                this.context = context;
            }

            private boolean isEmpty(Collection<?> from) {
                return (from == null || from.isEmpty());
            }

            @Override
            public int getCount() {
                // Reports the largest int so the gallery can keep scrolling right; positions wrap
                // onto the real list through getRealPosition.
                return Integer.MAX_VALUE;
            }

            public int getRealPosition(int position) {
                // Example: with 4 images, position 10 gives 2; with no images every position maps
                // to 0.
                return isEmpty(images) ? 0 : position % images.size();
            }

            @Override
            public Drawable getItem(int position) {
                // Returns null when no images are set, which makes getView clear the background.
                return isEmpty(images) ? null : images.get(getRealPosition(position));
            }

            @Override
            public long getItemId(int position) {
                return getRealPosition(position);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses a recycled view when the gallery passes one; only new views need layout
                // params.
                ImageView imageView = (ImageView) convertView;
                if (imageView == null) {
                    imageView = new ImageView(context);
                    imageView.setLayoutParams(new Gallery.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                            android.view.ViewGroup.LayoutParams.MATCH_PARENT));
                }
                // The drawable is set as the background, so it is stretched to fill the view.
                imageView.setBackgroundDrawable(getItem(position));
                return imageView;
            }
        }
    }
}
