/*
 * Builds a horizontally scrolling strip of icon-and-title items, each one third of the screen
 * width once 21 dp of padding is taken off both sides. Tapping an item marks it selected,
 * deselects the previous one, briefly shows and then fades its R.id.Vh label, and reports the item
 * to the SlideOverListener. A shared showAllowed flag links a press-and-hold timer, movement and
 * scrolling: holding an item still for 500 ms shows its label, releasing fades it, and any move or
 * scroll hides every label. onClick calls the SlideOverListener without a null check, so
 * setSlideOverLisener must be called before items can be tapped.
 */
package com.jalnerel.mobilecare.framework.customview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.framework.util.DeviceUtils;

import java.util.ArrayList;
import java.util.List;

public class FreeRockSlideBar extends HorizontalScrollView implements
        android.view.View.OnClickListener {
    private Context context;
    /**
     * Every added item in order, walked to hide all labels at once.
     */
    private List<View> items = new ArrayList<View>();
    /**
     * The item currently shown as selected, or null after clearSelection.
     */
    private View selectedView;
    private View clickedView;
    private LayoutInflater inflater;
    private Paint paint;

    private SlideOverListener slideOverListener;
    private ScrollListener scrollListener;

    /**
     * One screen is 3 columns，define by {COLUMN_COUNT}
     */
    private static final int COLUMN_COUNT = 3;

    /**
     * Width of an item.
     */
    private int itemWidth;

    private int padding;

    public FreeRockSlideBar(Context context) {
        super(context);
        init(context);
    }

    public FreeRockSlideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public FreeRockSlideBar(Context context, AttributeSet attrs,
            int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        this.context = context;

        setHorizontalScrollBarEnabled(false);
        setHorizontalFadingEdgeEnabled(false);

        clickedView = null;
        selectedView = null;

        inflater = (LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        paint = new Paint();
        paint.setAntiAlias(true);
        padding = DeviceUtils.dpToPx(21.0F);
        int screenWidth = DeviceUtils.getScreenSize(context).x;
        // For example, if dpToPx gives 63 px and the screen is 1080 px wide, each item is (1080 -
        // 126) / 3 = 318 px.
        itemWidth = (screenWidth - padding * 2) / COLUMN_COUNT;
    }

    /**
     * Returns early unless the label is currently visible, so a fade starts only from a shown
     * label. The end listener sets INVISIBLE because an animation alone does not change
     * visibility.
     */
    private void fadeOutLabel(View item) {
        final View label = item.findViewById(R.id.Vh);
        if (label == null || label.getVisibility() != View.VISIBLE) {
            return;
        }
        Animation animation = AnimationUtils.loadAnimation(context,
                R.anim.y);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation arg0) {
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {
            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                label.setVisibility(View.INVISIBLE);
            }
        });
        label.startAnimation(animation);
    }

    /**
     * Inflating with this as root gives the view layout params that the width is then written
     * into, while false leaves it unattached so it can be added to the given parent instead. The
     * title resource id is kept as the view tag.
     */
    public void addItem(ViewGroup parent, int titleRes, int drawableRes) {
        View view = inflater.inflate(R.layout.b0, this,
                false);

        TextView label = (TextView) view.findViewById(R.id.tj);
        label.setText(getResources().getString(titleRes));

        ImageView icon = (ImageView) view.findViewById(R.id.zi);
        icon.setImageResource(drawableRes);

        view.setOnClickListener(this);
        view.setOnTouchListener(touchListener);
        view.getLayoutParams().width = itemWidth;
        view.setTag(titleRes);
        parent.addView(view);
        items.add(view);
    }

    /**
     * The first child is the content container, so its measured width is the full scrollable
     * length; it is meaningful only after a measure pass.
     */
    public int getMaxLength() {
        return getChildAt(0).getMeasuredWidth();
    }

    public void clearSelection() {
        if (selectedView == null) {
            return;
        }
        selectedView.setSelected(false);
        selectedView = null;
    }

    @Override
    public void onClick(View v) {
        View label = v.findViewById(R.id.Vh);
        if (label != null) {
            label.setVisibility(View.VISIBLE);
            fadeOutLabel(v);
        }
        // Hides every other item's label and cancels its fade, so only the tapped item's label is
        // shown.
        for (View ii : items) {
            View iiLabel = ii.findViewById(R.id.Vh);
            if (iiLabel != null && iiLabel != label) {
                iiLabel.clearAnimation();
                iiLabel.setVisibility(View.INVISIBLE);
            }
        }

        clickedView = v;
        clickedView.setSelected(true);
        // Selects the new item before clearing the old one; tapping the already selected item just
        // keeps it selected.
        if (selectedView != null && selectedView != clickedView) {
            selectedView.setSelected(false);
        }

        // The listener runs before selectedView is updated, so during the callback selectedView
        // still refers to the previous item.
        slideOverListener.onSlideOver(v);
        selectedView = v;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        items.size();
    }

    /**
     * Set true on press and cleared by move, release or scroll; the delayed runnable shows a label
     * only if it is still true after 500 ms.
     */
    private boolean showAllowed = true;

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollListener != null) {
            scrollListener.onScrolled(l, t, oldl, oldt);
        }

        // Any scroll, including one started in code, cancels a pending hold and hides all labels.
        showAllowed = false;
        for (View ii : items) {
            View iiLabel = ii.findViewById(R.id.Vh);
            if (iiLabel != null) {
                iiLabel.clearAnimation();
                iiLabel.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Always returns false, so the item's click handling and the scroll view's drag handling still
     * receive the events.
     */
    View.OnTouchListener touchListener = new View.OnTouchListener() {
        @SuppressLint("CutPasteId")
        @Override
        public boolean onTouch(final View view, MotionEvent event) {
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                showAllowed = true;
                final View label = view.findViewById(R.id.Vh);
                if (label != null) {
                    // Posted to a Handler made on the thread handling the touch; if a move,
                    // release or scroll happens within the 500 ms, the label stays hidden.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (showAllowed) {
                                label.clearAnimation();
                                label.setVisibility(View.VISIBLE);
                            }
                        }
                    }, 500);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                showAllowed = false;
                break;
            // A label shown by a long hold starts fading on release. onClick also shows and fades
            // the label on a tap.
            case MotionEvent.ACTION_UP:
                showAllowed = false;
                View label1 = view.findViewById(R.id.Vh);
                if (label1 != null) {
                    if (label1.getVisibility() == VISIBLE) {
                        fadeOutLabel(view);
                    }
                }

                break;
            }

            return false;
        }
    };

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Dragging the strip itself hides every label, as scrolling does.
        if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            for (View ii : items) {
                View iiLabel = ii.findViewById(R.id.Vh);
                if (iiLabel != null) {
                    iiLabel.clearAnimation();
                    iiLabel.setVisibility(View.INVISIBLE);
                }
            }
        }

        return super.onTouchEvent(ev);
    }

    public interface SlideOverListener {
        void onSlideOver(View item);
    }

    public interface ScrollListener {
        void onScrolled(int l, int t, int oldl, int oldt);
    }

    public void setScrollListener(ScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    public void setSlideOverLisener(SlideOverListener slideOverListener) {
        this.slideOverListener = slideOverListener;
    }
}
