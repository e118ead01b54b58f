/*
 * Handles gestures on a horizontal strip of native ad images. A fling snaps the scroll view to an
 * image, and a single tap opens the click URL if one was set. The fling direction picks the target
 * from the images currently visible on screen, and the scroll view moves to that image's left
 * edge.
 */
package com.smaato.soma.nativead;

import android.content.Context;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;

import com.smaato.soma.ClickHandler;

import java.util.List;

class ImageScrollGestureListener extends GestureDetector.SimpleOnGestureListener {
    private static final String LEFT_DIRECTION = "left";
    private static final String RIGHT_DIRECTION = "right";
    private final Context context;
    private final HorizontalScrollView scrollView;
    private final List<ImageView> images;
    /**
     * Null until setClickUrl is called; taps are ignored while it is null.
     */
    private String clickUrl;

    ImageScrollGestureListener(final Context context, final HorizontalScrollView scrollView, final List<ImageView> images) {
        this.context = context;
        this.scrollView = scrollView;
        this.images = images;
    }

    // Left: first visible image. Right: second visible image, or the last visible one if fewer are visible.
    private int findVisibleImageIndex(final String direction) {
        final Rect hitRect = new Rect();
        int i = 0;
        int index = 0;
        int lastVisibleIndex = 0;
        // Example for the right direction: if images 2, 3 and 4 are visible, the second visible
        // one, 3, is returned; if only image 5 is visible, the loop ends and 5 is returned. With
        // no image visible the result is 0.
        while (this.images != null && i < this.images.size()) {
            final ImageView imageView = this.images.get(i);
            // getLocalVisibleRect returns whether any part of the view is visible; the rectangle
            // it fills is not used afterwards.
            final boolean isVisible = imageView.getLocalVisibleRect(hitRect);
            if (isVisible) {
                if (direction.equals(LEFT_DIRECTION)) {
                    return i;
                } else if (direction.equals(RIGHT_DIRECTION)) {
                    index++;
                    if (index == 2) {
                        return i;
                    }
                    lastVisibleIndex = i;
                }
            }
            i++;
        }
        return lastVisibleIndex;
    }

    void setClickUrl(String clickUrl) {
        this.clickUrl = clickUrl;
    }

    @Override
    public boolean onFling(final MotionEvent motionEvent1, final MotionEvent motionEvent2, final float velocityX, final float velocityY) {
        int scrollToIndex;
        // A finger moving right (start x smaller than end x) snaps back to the first visible
        // image; any other fling, including one with equal x, advances to the second.
        if (motionEvent1.getX() < motionEvent2.getX()) {
            scrollToIndex = findVisibleImageIndex(LEFT_DIRECTION);
        } else {
            scrollToIndex = findVisibleImageIndex(RIGHT_DIRECTION);
        }
        if (scrollView != null && images != null) {
            // Scrolls horizontally so the chosen image's left edge becomes the scroll position.
            scrollView.smoothScrollTo(images.get(scrollToIndex).getLeft(), 0);
        }
        return true;
    }

    @Override
    public boolean onSingleTapUp(final MotionEvent e) {
        if (clickUrl != null) {
            ClickHandler.openUrl(clickUrl, context);
        }
        // Returns false, so the tap is not reported as consumed.
        return false;
    }
}
