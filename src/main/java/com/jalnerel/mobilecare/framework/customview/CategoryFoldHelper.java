/*
 * Animates a vertical stack of category headers, each optionally followed by a content view,
 * inside an absolute-position container. Once the container first reports a nonzero height,
 * stackCategoryViews places every header and child and saves their layout in viewBounds. While
 * nothing is expanded, touches drag headers through moveCategory, and lifting the finger calls
 * toggleCategory. That either runs layoutExpanded to stack all headers at the top with the chosen
 * child below, or runs layoutCollapsed to move everything back to the saved positions. animateTo
 * commits each animation's end position to the layout params, and the animation started for the
 * last category clears animating and calls the onExpanded or onCollapsed hook.
 */
package com.jalnerel.mobilecare.framework.customview;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsoluteLayout;

import com.jalnerel.mobilecare.framework.model.FreeRockFoldParams;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * 列表分类折叠动画效果
 *
 * 实际view需要是放在AbsoluteLayout里，通过控制View的LayoutParams和宽等等来达到效果
 */
public class CategoryFoldHelper {
    /**
     * Pixel step between stacked headers: after expanding, header i sits at i * spacing, and
     * dragging up never places header i above that line.
     */
    private final int spacing = 5;
    /**
     * Static, so the one-time layout step is serialized across every instance of this class, not
     * only within one.
     */
    private static final Object lock = new Object();
    private int width;
    private int height;
    /**
     * Categories in the order addCategory received them, which is also their top-to-bottom order
     * on screen.
     */
    private ArrayList<FreeRockFoldParams> categories = new ArrayList();
    /**
     * Layout each view received in stackCategoryViews; layoutCollapsed returns views to these
     * positions, and animateTo and createAnimation use the saved width to restore or scale the
     * view.
     */
    private Hashtable<View, CategoryViewBounds> viewBounds = new Hashtable();
    private FreeRockAbsoluteLayout container;
    /**
     * Header of the expanded category, or null. While it is set, touches pass through to the
     * children and no dragging happens.
     */
    private View expandedView;
    /**
     * Set by toggleCategory and cleared only by the end of the animation that carries resetState;
     * while set, all touches are intercepted and further toggles are ignored.
     */
    protected boolean animating = false;

    public CategoryFoldHelper(final FreeRockAbsoluteLayout container) {
        this.container = container;

        ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener() {
            // Lets the setup below run only on the first layout pass with a nonzero height; later
            // passes do not restack, so categories added after that pass are not positioned here.
            private boolean laidOut = false;
            public void onGlobalLayout() {
                synchronized(CategoryFoldHelper.lock) {
                    if(container.getHeight() > 0 && !this.laidOut) {
                        this.laidOut = true;
                        CategoryFoldHelper.this.width = container.getMeasuredWidth();
                        CategoryFoldHelper.this.height = container.getMeasuredHeight();
                        // The hook runs before stacking, so a subclass can still adjust the
                        // heights or margins in the list that stackCategoryViews reads.
                        CategoryFoldHelper.this.onSizeChanged(CategoryFoldHelper.this.categories, CategoryFoldHelper.this.height, CategoryFoldHelper.this.width);
                        CategoryFoldHelper.this.stackCategoryViews();
                        CategoryFoldHelper.this.onCategoriesChanged(CategoryFoldHelper.this.categories);
                    }

                }
            }
        };
        container.getViewTreeObserver().addOnGlobalLayoutListener(listener);
        container.setMotionEventListener(new FreeRockAbsoluteLayout.MotionEventListener() {
            // Category grabbed by the current gesture, or -1 when the touch started above every
            // enabled header.
            private int index = -1;
            private float lastY = 0.0F;
            // Direction of the last move that moveCategory accepted; endTouch uses it to choose
            // which category to toggle.
            private boolean movingDown = false;
            private void startTouch(float y) {
                // lastY is reset to 0 here; the intercept path sets it to the touch y right after,
                // so the first move's dy is measured from the down point.
                this.lastY = 0.0F;
                this.movingDown = false;
                this.index = CategoryFoldHelper.this.findCategoryIndex(y);
            }

            // Drags only when idle, with nothing expanded and a category grabbed; a move that
            // moveCategory rejects leaves movingDown unchanged.
            private void moveTouch(float y) {
                if(!CategoryFoldHelper.this.animating) {
                    if(expandedView == null) {
                        if(this.index >= 0) {
                            if(y == this.lastY) {
                                return;
                            }

                            int dy = (int)(y - this.lastY);
                            if(!CategoryFoldHelper.this.moveCategory(this.index, dy)) {
                                return;
                            }

                            this.movingDown = dy > 0;
                        }

                    }
                }
            }

            private void endTouch(float y) {
                if(this.index >= 0) {
                    // After a downward drag the category above the grabbed one is the candidate.
                    // Example: index 3 dragged down toggles category 2 if it is enabled, else
                    // category 3. Index 0 skips this choice.
                    if(this.index >= 1 && expandedView == null) {
                        int updateIndex;
                        if(this.movingDown) {
                            updateIndex = this.index - 1;
                        } else {
                            updateIndex = this.index;
                        }

                        this.index = categories.get(updateIndex).enabled?updateIndex:this.index;
                    }

                    // A gesture with no movement also ends here, so a tap on a header toggles it
                    // too.
                    CategoryFoldHelper.this.toggleCategory(categories.get(this.index).categroyView);
                }

                this.lastY = 0.0F;
                this.index = -1;
            }

            public boolean onInterceptTouch(MotionEvent event) {
                // While animating, every event is intercepted so the child views get none of them.
                if(CategoryFoldHelper.this.animating) {
                    return true;
                } else if(expandedView != null) {
                    return false;
                } else {
                    float y = event.getRawY();
                    switch(event.getAction()) {
                        // getAction is not masked, so multi-touch actions carrying a pointer
                        // index match no case.
                        case MotionEvent.ACTION_DOWN:
                            this.startTouch(y);
                            break;
                        case MotionEvent.ACTION_UP:
                            this.endTouch(y);
                            break;
                        case MotionEvent.ACTION_MOVE:
                            this.moveTouch(y);
                            break;
                    }

                    // Interception starts only once a down event landed on an enabled header;
                    // lastY then holds this event's y for the next dy.
                    if(this.index < 0) {
                        return false;
                    } else {
                        this.lastY = y;
                        return true;
                    }
                }
            }

            public boolean onTouchEvent(MotionEvent event) {
                float y = event.getRawY();
                switch(event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        this.startTouch(y);
                        // Claims the rest of the gesture only when the down event landed on an
                        // enabled header.
                        return this.index >= 0;
                    case MotionEvent.ACTION_UP:
                        this.endTouch(y);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        this.moveTouch(y);
                        break;
                }

                this.lastY = y;
                return false;
            }
        });
    }

    /**
     * Scans from the last category upward and returns the lowest enabled header whose top in the
     * window is at or above y, or -1 when y is above all of them.
     */
    private int findCategoryIndex(float y) {
        for(int i = this.categories.size() - 1; i >= 0; --i) {
            FreeRockFoldParams param = this.categories.get(i);
            if(param.enabled) {
                int[] location = new int[2];
                param.categroyView.getLocationInWindow(location);
                if(y >= (float)location[1]) {
                    return i;
                }
            }
        }

        return -1;
    }

    /**
     * Moves every header to i * spacing and every child just below its header. Once the expanded
     * category's child is placed, later views move by the container height instead.
     */
    private void layoutExpanded(View expandedView) {
        this.onExpanding(expandedView);
        boolean exceed = false;
        int size = this.categories.size();
        boolean last = false;

        for(int i = 0; i < size; ++i) {
            FreeRockFoldParams param = this.categories.get(i);
            View childView = param.categroyView;
            View subChildView = param.categroyChildView;
            AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams)childView.getLayoutParams();
            // categories after the expanded one are pushed out by the container height
            int deltaY = exceed?this.height:-lp.y + i * this.spacing;
            // Only the last category's final animation (its child's, or its header's when it has
            // no child) carries resetState, so only that animation clears animating and fires onExpanded.
            this.animateTo(childView, deltaY, 0, true, i == size - 1 && subChildView == null);
            if(subChildView != null) {
                if(i == size - 1) {
                    last = true;
                }

                lp = (AbsoluteLayout.LayoutParams)subChildView.getLayoutParams();
                // Child target is its header's height plus i * spacing; example: i = 2, header
                // height 60, child at 360 gives deltaY -360 + 60 + 10 = -290, ending at 70.
                deltaY = exceed?this.height:-lp.y + childView.getHeight() + i * this.spacing;
                this.animateTo(subChildView, deltaY, 0, true, last);

                // exceed is set only after this child is queued, so the expanded category itself
                // stays on screen; a category with no child never sets it.
                if(childView == expandedView) {
                    exceed = true;
                }
            }
        }

    }

    /**
     * Returns views to the positions saved in viewBounds, working from the layout that
     * layoutExpanded produced.
     */
    private void layoutCollapsed(View expandedView) {
        this.onCollapsing(expandedView);
        int size = this.categories.size();
        boolean last = false;

        for(int i = 0; i < size; ++i) {
            FreeRockFoldParams param = this.categories.get(i);
            View childView = param.categroyView;
            View subChildView = param.categroyChildView;
            AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams)childView.getLayoutParams();
            // A view at or above its saved position is taken to sit at i * spacing, so deltaY is
            // posY - i * spacing; example: posY 300 and i = 2 give 290, moving y 10 back to 300. A
            // view below it, such as one pushed down by the container height, moves by posY -
            // lp.y.
            boolean finalOverlap = this.viewBounds.get(childView).posY >= lp.y;
            int deltaY = finalOverlap?this.viewBounds.get(childView).posY - i * this.spacing:this.viewBounds.get(childView).posY - lp.y;
            this.animateTo(childView, deltaY, 0, false, i == size - 1 && subChildView == null);
            if(subChildView != null) {
                if(i == size - 1) {
                    last = true;
                }

                lp = (AbsoluteLayout.LayoutParams)subChildView.getLayoutParams();
                finalOverlap = this.viewBounds.get(subChildView).posY >= lp.y;
                // Same rule for the child, whose expanded position also includes the header's
                // measured height.
                deltaY = finalOverlap?this.viewBounds.get(subChildView).posY - childView.getMeasuredHeight() - i * this.spacing:this.viewBounds.get(subChildView).posY - lp.y;
                this.animateTo(subChildView, deltaY, 0, false, last);
            }
        }

    }

    /**
     * The animation only moves the view visually; the real position change is applied to the
     * layout params when it ends. Callers here pass visibility 0, which is View.VISIBLE.
     */
    private void animateTo(final View view, final int deltaY, final int visibility, final boolean expand, final boolean resetState) {
        // Hidden views are shown so their animation can be seen.
        view.setVisibility(View.VISIBLE);
        Animation animation = this.createAnimation(view, this.viewBounds.get(view), expand, deltaY, this.width, this.height);
        // Overrides whatever duration createAnimation set, so a subclass's animation still lasts
        // 500 ms.
        animation.setDuration(500L);
        animation.setAnimationListener(new Animation.AnimationListener() {
            // Makes the end handling run once. A second run would shift lp.y by deltaY again.
            boolean finished = false;

            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                if(!this.finished) {
                    this.finished = true;
                    // The translation is dropped and the same deltaY is added to lp.y, so the view
                    // stays where the animation left it.
                    view.clearAnimation();
                    view.setVisibility(visibility);
                    AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams)view.getLayoutParams();
                    lp.y += deltaY;
                    CategoryViewBounds bounds = CategoryFoldHelper.this.viewBounds.get(view);
                    // Only the expanded header, when expanding, takes the full container width at
                    // x 0, matching the horizontal scale it animated with; every other case
                    // restores the saved width and x.
                    if(expand && view == CategoryFoldHelper.this.expandedView) {
                        lp.width = CategoryFoldHelper.this.width;
                        lp.x = 0;
                    } else {
                        lp.width = bounds.width;
                        lp.x = bounds.posX;
                    }

                    view.setLayoutParams(lp);
                    if(resetState) {
                        if(expand) {
                            CategoryFoldHelper.this.onExpanded(CategoryFoldHelper.this.expandedView);
                        } else {
                            CategoryFoldHelper.this.onCollapsed(CategoryFoldHelper.this.expandedView);
                            // expandedView is cleared only after onCollapsed has received it.
                            CategoryFoldHelper.this.expandedView = null;
                        }

                        CategoryFoldHelper.this.animating = false;
                    }

                }
            }
        });
        view.startAnimation(animation);
    }

    /**
     * Saves the layout so collapsing can return the view to it, then applies it as absolute layout
     * params.
     */
    private void applyViewBounds(View view, int width, int height, int x, int y, int visibility) {
        CategoryViewBounds bounds = new CategoryViewBounds();
        bounds.width = width;
        bounds.height = height;
        bounds.posX = x;
        bounds.posY = y;
        this.viewBounds.put(view, bounds);
        view.setLayoutParams(new AbsoluteLayout.LayoutParams(bounds.width, bounds.height, bounds.posX, bounds.posY));
        view.setVisibility(visibility);
    }

    /**
     * Places headers top to bottom, each after the previous header plus its own top margin,
     * narrowed by its left margin and centered with half that margin on the left. A child sits
     * right under its header at full width with the container height minus the header height, and
     * does not advance y. Example: two categories with top margin 10 and height 60 put header 0 at
     * 10, child 0 at 70, header 1 at 80 and child 1 at 140.
     */
    private void stackCategoryViews() {
        int y = 0;
        int size = this.categories.size();

        for(int i = 0; i < size; ++i) {
            FreeRockFoldParams param = this.categories.get(i);
            int width = this.width - param.mCategroyMarginLeft;
            // A preset height wins over the measured one, and the chosen value is written back
            // into the params.
            int height = param.mCategroyHeight > 0?param.mCategroyHeight:param.categroyView.getMeasuredHeight();
            param.mCategroyHeight = height;
            y += param.mCategroyMarginTop;
            this.applyViewBounds(param.categroyView, width, height, param.mCategroyMarginLeft / 2, y, param.mCategoryInitVisible);
            y += height;
            View childView = param.categroyChildView;
            if(childView != null) {
                this.applyViewBounds(childView, this.width, this.height - height, 0, y, param.mCategoryChildInitVisible);
            }
        }

    }

    /**
     * Applies one drag step of deltaY pixels to the header at selected and to the headers it
     * pushes, returning whether the step was taken. Zero steps, steps of 100 pixels or more, and
     * downward steps on a category whose mArrowMoveDown is false are refused.
     */
    private boolean moveCategory(int selected, int deltaY) {
        if(deltaY != 0 && !this.animating) {
            if(Math.abs(deltaY) < 100) {
                if(!this.categories.get(selected).mArrowMoveDown && deltaY > 0) {
                    return false;
                } else {
                    int size = this.categories.size();
                    int nexty;
                    AbsoluteLayout.LayoutParams lp;
                    FreeRockFoldParams param;
                    if(deltaY > 0) {
                        nexty = 0;

                        for(int i = selected; i < size; ++i) {
                            param = this.categories.get(i);
                            lp = (AbsoluteLayout.LayoutParams)param.categroyView.getLayoutParams();
                            // Dragging down pushes each following header to sit just below the
                            // previous one; the first header that already lies lower ends the
                            // push.
                            if(i != selected && nexty < lp.y) {
                                return true;
                            }

                            if(i == selected) {
                                lp.y += deltaY;
                            } else {
                                lp.y = nexty;
                            }

                            // The bottom limit reserves this header's lp.height once for itself
                            // and once per later index. Example: container height 1000, a 60-pixel
                            // header and two later categories cap y at 820.
                            int allMinHeight = lp.height;

                            for(int j = i + 1; j < size; ++j) {
                                allMinHeight += ((AbsoluteLayout.LayoutParams)param.categroyView.getLayoutParams()).height;
                            }

                            int maxHeight = this.height - allMinHeight;
                            if(lp.y > maxHeight) {
                                lp.y = maxHeight;
                            }

                            nexty = lp.y + lp.height;
                            param.categroyView.setLayoutParams(lp);
                            // The child follows its header so it stays directly underneath.
                            if(param.categroyChildView != null) {
                                lp = (AbsoluteLayout.LayoutParams)param.categroyChildView.getLayoutParams();
                                lp.y = nexty;
                                param.categroyChildView.setLayoutParams(lp);
                            }
                        }
                    } else {
                        nexty = 0;

                        // Dragging up pulls earlier headers so each ends just above the next one,
                        // stopping at the first header with a gap below it; index 0 is never
                        // moved.
                        for(int i = selected; i > 0; --i) {
                            param = this.categories.get(i);
                            lp = (AbsoluteLayout.LayoutParams)param.categroyView.getLayoutParams();
                            if(i != selected && nexty > lp.y + lp.height) {
                                break;
                            }

                            if(i == selected) {
                                lp.y += deltaY;
                            } else {
                                lp.y = nexty - lp.height;
                            }

                            // Header i never goes above i * spacing, the same place layoutExpanded
                            // puts it.
                            if(lp.y < i * this.spacing) {
                                lp.y = i * this.spacing;
                            }

                            nexty = lp.y;
                            int next = lp.y + lp.height;
                            param.categroyView.setLayoutParams(lp);
                            if(param.categroyChildView != null) {
                                lp = (AbsoluteLayout.LayoutParams)param.categroyChildView.getLayoutParams();
                                lp.y = next;
                                param.categroyChildView.setLayoutParams(lp);
                            }
                        }
                    }

                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Ignores calls while an animation runs. With a category expanded, any call collapses it
     * whatever view is passed; otherwise expandedView is set before layoutExpanded runs, because
     * animateTo and createAnimation compare against it.
     */
    private synchronized void toggleCategory(View categoryView) {
        if(!this.animating) {
            this.animating = true;
            if(this.expandedView != null) {
                this.layoutCollapsed(this.expandedView);
            } else {
                this.expandedView = categoryView;
                this.layoutExpanded(categoryView);
            }

        }
    }

    /**
     * Empty hook called after the first stacking; the other protected hooks below are likewise
     * empty for subclasses to fill.
     */
    protected void onCategoriesChanged(ArrayList<FreeRockFoldParams> categories) {
    }

    protected void onExpanded(View expandedView) {
    }

    /**
     * Called before the expand animations start; onExpanded runs when the one carrying resetState
     * ends.
     */
    protected void onExpanding(View expandedView) {
    }

    /**
     * A category without a child view is disabled, so findCategoryIndex never selects it. Null
     * params or a null header throw IllegalArgumentException.
     */
    public void addCategory(FreeRockFoldParams foldParams) {
        if(foldParams != null && foldParams.categroyView != null) {
            this.container.addView(foldParams.categroyView);
            if(foldParams.categroyChildView == null) {
                foldParams.enabled = false;
            } else {
                this.container.addView(foldParams.categroyChildView);
            }

            this.categories.add(foldParams);
        } else {
            throw new IllegalArgumentException("child view is not null");
        }
    }

    protected void onCollapsed(View expandedView) {
    }

    protected void onCollapsing(View expandedView) {
    }

    /**
     * Translates the view by targetY. Only the expanded header is also scaled horizontally around
     * its centre, because the pivots are RELATIVE_TO_SELF. Expanding from 680 to 720 scales to about
     * 1.059; collapsing uses 680/720.
     */
    protected Animation createAnimation(View view, CategoryViewBounds initialBounds, boolean expand, int targetY, int targetWidth, int targetHeight) {
        // false keeps each child animation's own interpolator rather than sharing the set's.
        AnimationSet set = new AnimationSet(false);
        TranslateAnimation translateAnimation = new TranslateAnimation(0.0F, 0.0F, 0.0F, (float)targetY);
        translateAnimation.setFillEnabled(true);
        set.addAnimation(translateAnimation);
        float scaleX = 1.0F;
        float scaleY = 1.0F;
        Animation scaleAnimation;
        if(expand) {
            if(view == this.expandedView) {
                scaleX = (float)targetWidth / (float)initialBounds.width;
            }

            scaleAnimation = new ScaleAnimation(1.0F, scaleX, scaleY, scaleY, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
        } else {
            if(view == this.expandedView) {
                scaleX = (float)initialBounds.width / (float)this.width;
            }

            scaleAnimation = new ScaleAnimation(1.0F, scaleX, scaleY, scaleY, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
        }

        set.addAnimation(scaleAnimation);
        set.setDuration(500L);
        return set;
    }

    /**
     * Total of the spacing steps between stacked headers: 15 for four categories, and -5 when none
     * are added.
     */
    public int getTotalGap() {
        return (this.categories.size() - 1) * this.spacing;
    }

    protected void onSizeChanged(ArrayList<FreeRockFoldParams> categories, int height, int width) {
    }

    /**
     * Returns true only when nothing is expanded and nothing is animating, telling the caller to
     * handle back itself; otherwise it starts collapsing or ignores the press, and returns false.
     */
    public boolean handleBack() {
        if(this.animating) {
            return false;
        } else if(this.expandedView != null) {
            this.toggleCategory(this.expandedView);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Saved position and size of one view from the initial stacking.
     */
    private class CategoryViewBounds {
        public int width;
        public int height;
        public int posX;
        public int posY;

        private CategoryViewBounds() {
        }
    }
}
