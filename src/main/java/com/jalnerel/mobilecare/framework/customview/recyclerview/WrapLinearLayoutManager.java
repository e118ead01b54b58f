package com.jalnerel.mobilecare.framework.customview.recyclerview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Sizes itself from its children in any dimension whose spec is not EXACTLY.
 */
public class WrapLinearLayoutManager extends LinearLayoutManager {
    private int[] childSize;

    public WrapLinearLayoutManager(Context context) {
        super(context);
        this.childSize = new int[2];
    }

    private void measureChild(RecyclerView.w_2 recycler, int position, int widthSpec, int heightSpec, int[] dims) {
        View view = recycler.p(position);
        if (view != null) {
            RecyclerView.LayoutParams p = (RecyclerView.LayoutParams) view.getLayoutParams();
            view.measure(ViewGroup.getChildMeasureSpec(widthSpec, o0() + p0(), p.width), ViewGroup.getChildMeasureSpec(heightSpec, r0() + m0(), p.height));
            // Child sizes include margins.
            dims[0] = view.getMeasuredWidth() + p.leftMargin + p.rightMargin;
            dims[1] = view.getMeasuredHeight() + p.bottomMargin + p.topMargin;
            recycler.C(view);
        }
    }

    @Override
    public void q1(RecyclerView.w_2 recycler, RecyclerView.b0_2 state, int widthSpec, int heightSpec) {
        // When g0() is 0 the default measuring is used.
        if (g0() == 0) {
            super.q1(recycler, state, widthSpec, heightSpec);
            return;
        }
        int widthMode = View.MeasureSpec.getMode(widthSpec);
        int heightMode = View.MeasureSpec.getMode(heightSpec);
        int widthSize = View.MeasureSpec.getSize(widthSpec);
        int heightSize = View.MeasureSpec.getSize(heightSpec);
        int width = 0;
        int height = 0;
        for (int i = 0; i < g0(); i++) {
            measureChild(recycler, i, View.MeasureSpec.makeMeasureSpec(i, 0), View.MeasureSpec.makeMeasureSpec(i, 0), this.childSize);
            // When M2() is 0, widths are summed and the height comes from the first child only.
            // Otherwise heights are summed and the width comes from the first child.
            if (M2() == 0) {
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
        // 1073741824 is MeasureSpec.EXACTLY; an exact spec overrides the summed size.
        X1(widthMode == 1073741824 ? widthSize : width, heightMode == 1073741824 ? heightSize : height);
    }
}
