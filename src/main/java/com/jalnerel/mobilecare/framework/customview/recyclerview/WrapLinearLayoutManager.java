/*
 * Makes a LinearLayoutManager size itself to its content by measuring every adapter item during
 * onMeasure and summing the sizes along the orientation. Each item view is taken from the
 * recycler, measured and handed back, with its margins added into the shared childSize array. An
 * empty adapter uses the default measuring.
 */
package com.jalnerel.mobilecare.framework.customview.recyclerview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class WrapLinearLayoutManager extends LinearLayoutManager {
    /**
     * A scratch buffer reused across calls: index 0 holds the width and index 1 the height of the
     * last measured item, margins included.
     */
    private int[] childSize;

    public WrapLinearLayoutManager(Context context) {
        super(context);
        this.childSize = new int[2];
    }

    /**
     * The parent's padding is taken from the available size when building the child specs, and the
     * margins are added to the measured size. The view goes back to the recycler right after
     * measuring.
     */
    private void measureChild(RecyclerView.Recycler recycler, int position, int widthSpec, int heightSpec, int[] dims) {
        View view = recycler.getViewForPosition(position);
        if (view != null) {
            RecyclerView.LayoutParams p = (RecyclerView.LayoutParams) view.getLayoutParams();
            view.measure(ViewGroup.getChildMeasureSpec(widthSpec, getPaddingLeft() + getPaddingRight(), p.width), ViewGroup.getChildMeasureSpec(heightSpec, getPaddingTop() + getPaddingBottom(), p.height));
            dims[0] = view.getMeasuredWidth() + p.leftMargin + p.rightMargin;
            dims[1] = view.getMeasuredHeight() + p.bottomMargin + p.topMargin;
            recycler.recycleView(view);
        }
    }

    @Override
    public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {
        // When getItemCount() is 0 the default measuring is used.
        if (getItemCount() == 0) {
            super.onMeasure(recycler, state, widthSpec, heightSpec);
            return;
        }
        int widthMode = View.MeasureSpec.getMode(widthSpec);
        int heightMode = View.MeasureSpec.getMode(heightSpec);
        int widthSize = View.MeasureSpec.getSize(widthSpec);
        int heightSize = View.MeasureSpec.getSize(heightSpec);
        int width = 0;
        int height = 0;
        // Every item is measured on each pass, so the cost grows with the item count. Example:
        // vertical orientation and three items 40 px tall sum to 120; an AT_MOST spec of 100 gives
        // 100, and UNSPECIFIED gives 120.
        for (int i = 0; i < getItemCount(); i++) {
            measureChild(recycler, i, View.MeasureSpec.makeMeasureSpec(i, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(i, View.MeasureSpec.UNSPECIFIED), this.childSize);
            // When the orientation is HORIZONTAL, widths are summed and the height comes from the first child only.
            // Otherwise heights are summed and the width comes from the first child.
            if (getOrientation() == HORIZONTAL) {
                width += this.childSize[0];
                if (i == 0) {
                    height = this.childSize[1];
                }
            } else {
                height += this.childSize[1];
                if (i == 0) {
                    width = this.childSize[0];
                }
            }
        }
        // An exact spec overrides the summed size.
        setMeasuredDimension(widthMode == View.MeasureSpec.EXACTLY ? widthSize : (widthMode == View.MeasureSpec.AT_MOST ? Math.min(width, widthSize) : width), heightMode == View.MeasureSpec.EXACTLY ? heightSize : (heightMode == View.MeasureSpec.AT_MOST ? Math.min(height, heightSize) : height));
    }
}
