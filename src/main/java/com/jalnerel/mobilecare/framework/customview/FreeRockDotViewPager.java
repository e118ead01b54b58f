/*
 * Combines a ViewPager with a row of radio-button dots laid over its bottom edge, one dot per
 * adapter page, whose view ids are the page index plus baseId so a page number maps straight to a
 * dot. Page changes flow through internalPageListener, which checks the matching dot and then
 * forwards every callback to the optional external listener. scrollNext and scrollPrevious do not
 * call setCurrentItem directly; they run a ScrollAnimation that drags the pager by its own width
 * over duration milliseconds, moves the dot halfway through and commits the new page when the
 * animation ends. Dots are rebuilt only by setAdapter and setDotViewDrawable, so an adapter set
 * directly on getViewPager() gets no dots.
 */
package com.jalnerel.mobilecare.framework.customview;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager.widget.ViewPager.OnPageChangeListener;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.framework.util.DeviceUtils;
import com.jalnerel.mobilecare.main.view.DrawableCenterRadioButton;

/**
 * A ViewPager with dot view.
 */
public class FreeRockDotViewPager extends FrameLayout {
    /**
     * Animation that moves its ViewPager by pixels instead of transforming it: each frame scrolls
     * the pager by the change in offset since the previous frame, so the steps add up to the width
     * given to initialize. startScroll starts it on the pager itself, so that width is the pager's
     * width.
     */
    protected static class ScrollAnimation extends Animation {
        /**
         * Listener variant called once when the scroll passes half the width; the usual
         * onAnimationEnd still arrives through the base listener.
         */
        public interface OnScrollFinishedListener extends AnimationListener {
            void onScrollFinished(Animation animation);
        }
        private ViewPager viewPager;
        private int width;
        private int lastOffset;
        /**
         * 0 scrolls forward with a positive scrollBy; any other value negates each step and
         * scrolls backward.
         */
        private int direction;
        /**
         * Keeps the halfway callback to at most one call per run; reset clears it.
         */
        private boolean halfwayReached;
        private OnScrollFinishedListener listener;
        private int halfWidth;

        ScrollAnimation(ViewPager viewPager) {
            this.viewPager = viewPager;
            direction = 0;
            halfwayReached = false;
        }

        public int getDirection() {
            return direction;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation transformation) {
            // Worked example: width 1080, previous offset 500, interpolated time 0.5 gives offset
            // 540 and a step of 40 px, or -40 px when direction is non-zero. The
            // accelerate-decelerate interpolator set in startScroll makes the steps small at both
            // ends.
            int currentOffset = (int) (width * interpolatedTime);
            int diff = currentOffset - lastOffset;
            int scrollBy = 0;
            if (direction != 0){
                diff = -diff;
            }
            scrollBy = diff ;

            viewPager.scrollBy(scrollBy, 0);
            lastOffset = currentOffset; // store it and subtract next time
            // notify once the scroll has passed half of the width
            if (!halfwayReached && currentOffset >= halfWidth) {
                halfwayReached = true;
                if (listener != null) {
                    listener.onScrollFinished(this);
                }
            }
        }

        void setDirection(int direction) {
            this.direction = direction;
        }

        @Override
        public void initialize(int w, int h, int parentW, int parentH) {
            super.initialize(w, h, parentW, parentH);
            // The framework passes the animated view's size here before the first frame, and
            // offsets restart from zero; with width 1080 the halfway mark is 540.
            width = w;
            halfWidth = w / 2;
            lastOffset = 0;
        }

        @Override
        public void reset() {
            super.reset();
            lastOffset = 0;
            halfwayReached = false;
        }

        @Override
        public void setAnimationListener(AnimationListener listener) {
            super.setAnimationListener(listener);
            if (listener == null) {
                this.listener = null;
            } else if (listener instanceof OnScrollFinishedListener) {
                this.listener = (OnScrollFinishedListener) listener;
            }
        }
    }

    /**
     * Empty PageChangeListener
     */
    public static class EmptyPageChangeListener implements OnPageChangeListener {
        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageSelected(int position) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset,
                                   int positionOffsetPixels) {
        }
    }

    /**
     * Made fresh for each scroll with that scroll's direction, so its dot and page step (+1 for 0,
     * -1 otherwise) match the animation it listens to.
     */
    private class PageAnimationListener implements ScrollAnimation.OnScrollFinishedListener {
        private int direction;

        PageAnimationListener(int direction) {
            this.direction = direction;
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onScrollFinished(Animation animation) {
            // At the halfway point the pager's current item has not changed yet, so the target dot
            // is the current index plus baseId plus or minus one; on page 2 scrolling forward this
            // checks id 1003.
            radioGroup.check(viewPager.getCurrentItem() + baseId + (direction == 0 ? 1 : -1));
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // The animation has already moved the pager by scrollBy; setting the item turns that
            // into a real page change, which also reaches onPageSelected in internalPageListener,
            // and the dot is then checked from the updated item.
            viewPager.setCurrentItem(viewPager.getCurrentItem()
                    + (direction == 0 ? 1 : -1));
            radioGroup.check(viewPager.getCurrentItem() + baseId);
        }
    }
    private OnPageChangeListener pageListener;
    /**
     * Offset between a page index and its dot's view id; every dot lookup adds it to a page index.
     */
    private final int baseId = 1000;
    // duration
    private long duration;
    // ViewPager
    private ViewPager viewPager;
    private ScrollAnimation scrollAnimation;
    // dot view
    private RadioGroup radioGroup;
    /**
     * Drawable resource id for each dot; 0 or less means the dots get no button drawable.
     */
    private int dotDrawable;

    /**
     * Registered on the pager in initViews, so the dots follow page changes even with no external
     * listener; pageListener only receives forwarded calls.
     */
    private OnPageChangeListener internalPageListener = new OnPageChangeListener() {

        @Override
        public void onPageScrollStateChanged(int state) {
            if (pageListener != null) {
                pageListener.onPageScrollStateChanged(state);
            }
        }

        @Override
        public void onPageSelected(int position) {
            radioGroup.check(position + baseId);
            if (pageListener != null) {
                pageListener.onPageSelected(position);
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset,
                                   int positionOffsetPixels) {
            if (pageListener != null) {
                pageListener.onPageScrolled(position, positionOffset,
                        positionOffsetPixels);
            }
        }
    };

    public FreeRockDotViewPager(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    public FreeRockDotViewPager(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FreeRockDotViewPager(Context context) {
        super(context);
        initViews(context);
    }

    /**
     * Rebuilds the dots from the adapter's count. Nothing changes when there is no adapter or the
     * count is 0, so dots from an earlier adapter stay in place. Each dot has equal weight, a 7 dp
     * left margin, id index plus baseId and a click that jumps to its page; the first dot is
     * checked at the end.
     */
    private void populateDots() {
        PagerAdapter adapter = viewPager.getAdapter();
        if (adapter == null) {
            return;
        }

        if (adapter.getCount() > 0) {
            radioGroup.removeAllViews();
            final ViewGroup.MarginLayoutParams params = new RadioGroup.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1);
            params.setMargins(DeviceUtils.dpToPx(7), 0, 0, 0);
            for (int i = 0; i < adapter.getCount(); i++) {
                RadioButton rb = new DrawableCenterRadioButton(getContext());
                bindDotClick(rb, i);
                rb.setId(i + baseId);
                if (dotDrawable > 0) {
                    // A missing resource falls back to the default dot drawable, and dotDrawable
                    // is overwritten so later dots and later rebuilds use the fallback too.
                    try {
                        rb.setButtonDrawable(dotDrawable);
                    } catch (Resources.NotFoundException e) {
                        dotDrawable = R.drawable.dot_indicator;
                        rb.setButtonDrawable(dotDrawable);
                    }
                } else {
                    rb.setButtonDrawable(null);
                }
                rb.setCompoundDrawables(getResources().getDrawable(dotDrawable), null, null, null);
                radioGroup.addView(rb, params);
            }
            radioGroup.check(baseId);
        }
    }

    /**
     * Sets defaults (1000 ms duration, offscreen limit 2, default dot drawable) and adds the pager
     * and then the dot group as children, the group anchored bottom-center over the pager.
     */
    private void initViews(Context context) {
        duration = 1000L;
        viewPager = new ViewPager(context);
        viewPager.setId(900);
        viewPager.setOffscreenPageLimit(2);
        radioGroup = new RadioGroup(context);

        // In the layout editor no child is added and no listener is attached, so the preview has
        // no children.
        if (isInEditMode())
            return;

        viewPager.setOnPageChangeListener(internalPageListener);

        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.FILL_PARENT, Gravity.CENTER);
        viewPager.setLayoutParams(params);
        addView(viewPager);

        radioGroup.setOrientation(RadioGroup.HORIZONTAL);
        params = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, Gravity.BOTTOM
                | Gravity.CENTER_HORIZONTAL);
        params.topMargin = getResources().getDimensionPixelOffset(R.dimen.dot_margin_top);
        radioGroup.setLayoutParams(params);
        addView(radioGroup);
        dotDrawable = R.drawable.dot_indicator;
    }

    private void bindDotClick(RadioButton rb, final int position) {
        if (rb != null) {
            rb.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != viewPager)
                        viewPager.setCurrentItem(position);
                }
            });
        }
    }

    /**
     * Reuses a single ScrollAnimation. An existing one has its listener detached before cancel, so
     * the cancelled run does not deliver an end callback that would advance the page, and reset
     * clears its offset and halfway flag for the new run.
     */
    private synchronized void startScroll(int direction) {
        if (scrollAnimation != null) {
            scrollAnimation.setAnimationListener(null);
            scrollAnimation.cancel();
            scrollAnimation.reset();
        } else {
            scrollAnimation = new ScrollAnimation(viewPager);
            scrollAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        }
        scrollAnimation.setDuration(duration);
        scrollAnimation.setDirection(direction);
        scrollAnimation
                .setAnimationListener(new PageAnimationListener(direction));
        viewPager.clearAnimation();
        viewPager.startAnimation(scrollAnimation);
    }

    /**
     * Does nothing without an adapter, with no pages, or on the last page; otherwise animates
     * forward with direction 0.
     */
    public void scrollNext() {
        PagerAdapter adapter = viewPager.getAdapter();
        if (adapter == null) {
            return;
        }
        if (adapter.getCount() > 0) {
            if (viewPager.getCurrentItem() >= adapter.getCount() - 1) {
                return;
            }
            startScroll(0);
        }
    }

    public void scrollPrevious() {
        // A backward scroll (direction 1) is skipped only on page 0.
        if (viewPager.getCurrentItem() == 0) {
            return;
        }
        startScroll(1);
    }

    /**
     * @return the adapter
     */
    public PagerAdapter getAdapter() {
        return viewPager.getAdapter();
    }

    /**
     * @return the currentItem
     */
    public int getCurrentItem() {
        return viewPager.getCurrentItem();
    }

    /**
     * @return the layoutParams of dot view
     */
    public LayoutParams getDotViewLayoutParams() {
        // The cast holds for the FrameLayout params set in initViews or passed to
        // setDotViewLayoutParams.
        return (LayoutParams) radioGroup.getLayoutParams();
    }

    /**
     * @return the duration
     */
    public long getDuration() {
        return duration;
    }

    /**
     * @return count of the pages
     */
    public int getPageCount() {
        PagerAdapter adapter = viewPager.getAdapter();
        if (adapter == null) {
            return 0;
        }
        return adapter.getCount();
    }

    /**
     * @return the viewPager
     */
    public ViewPager getViewPager() {
        return viewPager;
    }

    /**
     * @param adapter the adapter to set
     */
    public void setAdapter(PagerAdapter adapter) {
        viewPager.setAdapter(adapter);
        // Dots are built after the adapter is set because populateDots reads the count from the
        // pager's adapter.
        populateDots();
    }

    /**
     * @param item the item to set
     */
    public void setCurrentItem(int item) {
        viewPager.setCurrentItem(item);
    }

    /**
     * @param drawableId set the button drawable for dot
     */
    public void setDotViewDrawable(int drawableId) {
        // Non-positive ids and the current id are ignored, so repeating the same id does not
        // rebuild the dots.
        if (drawableId > 0 && dotDrawable != drawableId) {
            dotDrawable = drawableId;
            populateDots();
        }
    }

    /**
     * @param params LayoutParams of dot view
     */
    public void setDotViewLayoutParams(LayoutParams params) {
        radioGroup.setLayoutParams(params);
    }

    /**
     * @param visibility visibility to set
     */
    public void setDotViewVisibility(int visibility) {
        radioGroup.setVisibility(visibility);
    }

    /**
     * @param duration duration to set
     */
    public void setDuration(long duration) {
        // Zero is accepted; a negative value throws and keeps the old duration.
        if (duration >= 0) {
            this.duration = duration;
        } else {
            throw new IllegalArgumentException(
                    "Animation duration cannot be negative");
        }
    }

    /**
     * @param listener the listener to set
     */
    public void setOnPageChangeListener(OnPageChangeListener listener) {
        // Replaces the forwarding target only; the internal listener stays on the pager, so dot
        // updates continue.
        pageListener = listener;
    }

    /**
     * @param color color of dot background
     */
    public void setRadioColor(int color) {
        radioGroup.setBackgroundColor(color);
    }

    /**
     * @param limit limit of offscreen page number
     */
    public void setScreenPageLimit(int limit) {
        viewPager.setOffscreenPageLimit(limit);
    }
}
