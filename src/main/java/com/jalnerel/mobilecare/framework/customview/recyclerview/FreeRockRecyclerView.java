/*
 * Sets up a vertical list and moves a separately placed view along the Y axis as the list scrolls.
 * The scroll listener accumulates scroll deltas, and a three-state machine turns that total into
 * the view's translation. Gravity decides the sign: BOTTOM adds dy and pushes the view down, while
 * TOP subtracts it and pushes the view up. Item clicks from a BaseRecyclerAdapter pass through a
 * bridge listener created in setupRecyclerView and set on the adapter in setAdapter. They then
 * reach the public OnItemClickListener with this view as the first argument.
 */
package com.jalnerel.mobilecare.framework.customview.recyclerview;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Slides a separate returning view out of sight as the list scrolls and brings it back on reverse
 * scroll. Gravity BOTTOM and TOP select the direction.
 */
public class FreeRockRecyclerView extends RecyclerView {
    /**
     * In IDLE the translation follows the running offset. SCROLLED_AWAY means the offset has
     * passed the view's height and the furthest offset is tracked. LOCKED_SCROLL follows a
     * reversal: the translation is measured from the furthest point, so the view comes back by the
     * distance scrolled back.
     */
    private static final int STATE_IDLE = 0;
    private static final int STATE_LOCKED_SCROLL = 2;
    private static final int STATE_SCROLLED_AWAY = 1;
    private BaseRecyclerAdapter.OnItemClickListener itemClickListener;
    private OnItemClickListener onItemClickListener;
    private View returningView;
    private int returningViewHeight;
    private int state = STATE_IDLE;
    /**
     * Holds the furthest offset while away, or in the locked state the reference point the
     * translation is measured from. It is negative for TOP.
     */
    private int savedOffset = 0;
    private int gravity = Gravity.BOTTOM;

    private class ReturnViewScrollListener extends RecyclerView.OnScrollListener {
        /**
         * A running total since this listener was installed, not the list's real scroll position;
         * a new listener from setReturningView starts again at 0.
         */
        private int offset;

        private ReturnViewScrollListener() {
            this.offset = 0;
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // Gravity is compared with ==, so a value carrying extra bits, such as BOTTOM combined
            // with a horizontal flag, matches neither branch and the offset stays 0.
            if (FreeRockRecyclerView.this.gravity == Gravity.BOTTOM) {
                this.offset += dy;
            } else if (FreeRockRecyclerView.this.gravity == Gravity.TOP) {
                this.offset -= dy;
            }
            if (FreeRockRecyclerView.this.returningView == null) {
                return;
            }
            int offset = this.offset;
            int topHeight = 0;
            switch (FreeRockRecyclerView.this.state) {
                // In this state the translation equals the offset, so the view moves one pixel for
                // each pixel scrolled until it has travelled its full height.
                case STATE_IDLE:
                    if (FreeRockRecyclerView.this.gravity == Gravity.BOTTOM) {
                        if (offset > FreeRockRecyclerView.this.returningViewHeight) {
                            FreeRockRecyclerView.this.state = STATE_SCROLLED_AWAY;
                            FreeRockRecyclerView.this.savedOffset = offset;
                        }
                    } else if (FreeRockRecyclerView.this.gravity == Gravity.TOP
                            && offset < (-FreeRockRecyclerView.this.returningViewHeight)) {
                        FreeRockRecyclerView.this.state = STATE_SCROLLED_AWAY;
                        FreeRockRecyclerView.this.savedOffset = offset;
                    }
                    break;
                case STATE_SCROLLED_AWAY:
                    // While scrolling continues the same way, the furthest offset keeps being
                    // recorded. The first step back switches to locked, and for that frame the
                    // view is still translated by the raw offset.
                    if (FreeRockRecyclerView.this.gravity == Gravity.BOTTOM) {
                        if (offset >= FreeRockRecyclerView.this.savedOffset) {
                            FreeRockRecyclerView.this.savedOffset = offset;
                        } else {
                            FreeRockRecyclerView.this.state = STATE_LOCKED_SCROLL;
                        }
                    } else if (FreeRockRecyclerView.this.gravity == Gravity.TOP) {
                        if (offset <= FreeRockRecyclerView.this.savedOffset) {
                            FreeRockRecyclerView.this.savedOffset = offset;
                        } else {
                            FreeRockRecyclerView.this.state = STATE_LOCKED_SCROLL;
                        }
                    }
                    break;
                case STATE_LOCKED_SCROLL:
                    if (FreeRockRecyclerView.this.gravity == Gravity.BOTTOM) {
                        // The view returns by the distance scrolled back from savedOffset.
                        // Example: height 100 and savedOffset 500; offset 480 gives top 80, so 20
                        // pixels are showing. At offset 350 top would be -50, so it is clamped to
                        // 0 and savedOffset moves to 450. A later forward scroll to 400 then gives
                        // top 50.
                        int top = (offset + FreeRockRecyclerView.this.returningViewHeight) - FreeRockRecyclerView.this.savedOffset;
                        if (top < 0) {
                            FreeRockRecyclerView.this.savedOffset = offset + FreeRockRecyclerView.this.returningViewHeight;
                            top = 0;
                        }
                        // Reaching offset 0, where the listener started, returns to idle with
                        // translation 0.
                        if (offset == 0) {
                            FreeRockRecyclerView.this.state = STATE_IDLE;
                        } else {
                            topHeight = top;
                        }
                        // Scrolling forward past the view's height again switches back to scrolled
                        // away from this offset. Example: savedOffset 450 and offset 560 give top
                        // 210, which is more than 100.
                        if (topHeight > FreeRockRecyclerView.this.returningViewHeight) {
                            FreeRockRecyclerView.this.state = STATE_SCROLLED_AWAY;
                            FreeRockRecyclerView.this.savedOffset = offset;
                        }
                    } else if (FreeRockRecyclerView.this.gravity == Gravity.TOP) {
                        // Mirrors the BOTTOM case with negative values. Height 100, savedOffset
                        // -500 and offset -480 give top 500 - 480 - 100 = -80. Positive results
                        // are clamped to 0, and savedOffset is reset to offset minus the height.
                        int top = (Math.abs(FreeRockRecyclerView.this.savedOffset) + offset) - FreeRockRecyclerView.this.returningViewHeight;
                        if (top > 0) {
                            FreeRockRecyclerView.this.savedOffset = offset - FreeRockRecyclerView.this.returningViewHeight;
                            top = 0;
                        }
                        if (offset == 0) {
                            FreeRockRecyclerView.this.state = STATE_IDLE;
                        } else {
                            topHeight = top;
                        }
                        if (topHeight < (-FreeRockRecyclerView.this.returningViewHeight)) {
                            FreeRockRecyclerView.this.state = STATE_SCROLLED_AWAY;
                            FreeRockRecyclerView.this.savedOffset = offset;
                        }
                    }
                    // In the locked state the translation comes from topHeight rather than from
                    // the raw offset.
                    offset = topHeight;
                    break;
                default:
                    offset = topHeight;
                    break;
            }
            FreeRockRecyclerView.this.returningView.setTranslationY(offset);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(FreeRockRecyclerView freeRockRecyclerView, View view, int position, long id);
    }

    public FreeRockRecyclerView(Context context) {
        this(context, null);
    }

    public FreeRockRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FreeRockRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupRecyclerView();
    }

    /**
     * Measures the view once to learn its height. A positive layout height is used exactly, while
     * MATCH_PARENT and WRAP_CONTENT both measure unbounded, so the view reports its content
     * height. Missing params are treated as full width and wrapped height.
     */
    private void measureReturningView(View child) {
        ViewGroup.LayoutParams layoutParams = child.getLayoutParams();
        if (layoutParams == null) {
            layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        int horizontalSpec = ViewGroup.getChildMeasureSpec(0, 0, layoutParams.width);
        int verticalSpec = layoutParams.height;
        if (verticalSpec > 0) {
            verticalSpec = View.MeasureSpec.makeMeasureSpec(layoutParams.height, View.MeasureSpec.EXACTLY);
        } else {
            verticalSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        }
        child.measure(horizontalSpec, verticalSpec);
    }

    /**
     * Skipped in the layout editor, where the bridge listener also stays null.
     */
    private void setupRecyclerView() {
        if (isInEditMode()) {
            return;
        }
        setHasFixedSize(true);
        setLayoutManager(new LinearLayoutManager(getContext()));
        setItemAnimator(new androidx.recyclerview.widget.DefaultItemAnimator());
        this.itemClickListener = new BaseRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int pos, long id) {
                if (FreeRockRecyclerView.this.onItemClickListener != null) {
                    FreeRockRecyclerView.this.onItemClickListener.onItemClick(FreeRockRecyclerView.this, view, pos, id);
                }
            }
        };
    }

    /**
     * Only items of a BaseRecyclerAdapter can be read; any other adapter gives null.
     */
    public Object getItem(int position) {
        RecyclerView.Adapter adapter = getAdapter();
        if (adapter instanceof BaseRecyclerAdapter) {
            return ((BaseRecyclerAdapter) adapter).getItem(position);
        }
        return null;
    }

    /**
     * Any Throwable thrown while drawing is printed and not rethrown.
     */
    @Override
    public void draw(Canvas c) {
        try {
            super.draw(c);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public final OnItemClickListener getOnItemClickListener() {
        return this.onItemClickListener;
    }

    /**
     * Only a BaseRecyclerAdapter gets the bridge listener; other adapters get no click routing
     * from this view.
     */
    @Override
    public void setAdapter(RecyclerView.Adapter adapter) {
        super.setAdapter(adapter);
        if (adapter instanceof BaseRecyclerAdapter) {
            ((BaseRecyclerAdapter) adapter).setItemClickListener(this.itemClickListener);
        }
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public void setOverScrollMode(int overScrollMode) {
        super.setOverScrollMode(overScrollMode);
    }

    /**
     * The view must have FrameLayout params, and other params fail with a RuntimeException. Its
     * height is measured once here, so later size changes are not seen. Calling this again
     * installs a fresh listener in place of the one set earlier through setOnScrollListener, but
     * state and savedOffset keep their values.
     */
    public void setReturningView(View child) {
        this.returningView = child;
        try {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) child.getLayoutParams();
            this.gravity = params.gravity;
            // Unset gravity is treated as top.
            if (this.gravity == FrameLayout.LayoutParams.UNSPECIFIED_GRAVITY) {
                this.gravity = Gravity.TOP;
            }
        } catch (ClassCastException ex) {
            throw new RuntimeException("The return view need to be put in a FrameLayout");
        }
        measureReturningView(this.returningView);
        this.returningViewHeight = this.returningView.getMeasuredHeight();
        setOnScrollListener(new ReturnViewScrollListener());
    }
}
