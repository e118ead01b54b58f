/*
 * A ScrollView that reports each scroll-position change to one registered OnScrollViewListener,
 * passing itself with the new and old x and y offsets.
 */
package com.jalnerel.mobilecare.account.ui.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class CustomScrollView extends ScrollView {

    public CustomScrollView(Context context) {
        super(context);
    }

    public CustomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private OnScrollViewListener listener;

    public void setOnScrollViewListener(OnScrollViewListener listener) {
        this.listener = listener;
    }

    public interface OnScrollViewListener {
        void onScrollChanged2(CustomScrollView scrollView, int x, int y, int oldX, int oldY);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // A listener must be set before the view first scrolls; it is told of the change before
        // the ScrollView's own handling runs.
        listener.onScrollChanged2(this, l, t, oldl, oldt);
        super.onScrollChanged(l, t, oldl, oldt);
    }
}
