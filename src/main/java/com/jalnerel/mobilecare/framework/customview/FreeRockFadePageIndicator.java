/*
 * Shows one child view per adapter item, each placed at x 0 in an AbsoluteLayout, and fades and
 * shifts the children as a FreeRockViewPager scrolls. setAdapter stores the adapter and builds the
 * children through refreshViews, which passes existing children back to the adapter as
 * convertViews. setFreeRockViewPager registers pageListener. On each scroll, that listener sets
 * each child's alpha from its page's distance to scrollX and moves the child by that distance
 * divided by twice the margin.
 */
package com.jalnerel.mobilecare.framework.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.BaseAdapter;

import com.jalnerel.mobilecare.framework.util.ViewUtils;

public class FreeRockFadePageIndicator extends AbsoluteLayout {

	private BaseAdapter adapter;
	FreeRockViewPager.PageScrollListener pageListener = new FreeRockViewPager.PageScrollListener() {

		@Override
		public void onPageScrolled(int scrollX, int pageCount, int width, int margin) {
			// Example with width 1000, margin 10 and scrollX 700: the child at base 1000 gets
			// alpha 255 - 300*255/1000 = 179 and x 300/20 = 15, and the child at base 0 gets alpha
			// 255 - 178 = 77.
			int visible = 255;
			int base = 0;

			for (int i = 0; i < getChildCount(); i++) {
				View v = getChildAt(i);
				if (scrollX == base) {
					visible = 255;
				} else {
					if (scrollX + width > base && scrollX < base + width) {
						visible = 255 - Math.abs(scrollX - base) * 255 / width;
					} else {
						visible = 0;
					}
				}

				// An alpha of 70 or below hides the child instead of drawing it faintly.
				if (visible <= 70) {
					v.setVisibility(View.INVISIBLE);
				} else {
					v.setVisibility(View.VISIBLE);
					ViewUtils.setViewAlpha(v, visible);
				}

				// 調整索引的位置
				LayoutParams lp = (LayoutParams) v.getLayoutParams();
				int dx = base - scrollX;
				dx = dx / (margin * 2);
				lp.x = dx;
				v.setLayoutParams(lp);

				base += width;
			}
		}
	};

	public FreeRockFadePageIndicator(Context context) {
		this(context, null);
	}

	public FreeRockFadePageIndicator(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public FreeRockFadePageIndicator(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void refreshViews() {
		if (null == adapter) {
			return;
		}

		final int indicatorCount = adapter.getCount();
		// 需增加索引
		for (int i = 0; i < indicatorCount; i++) {
			View v = i < getChildCount() ? getChildAt(i) : null;
			boolean addNew = v == null;
			// For an existing child the returned view is not attached, so changes must be made to
			// the view passed in. Only the view for a new index is added.
			v = adapter.getView(i, v, this);
			LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 0, 0);
			if (addNew) {
				this.addView(v, lp);
			}
		}

		// 需移除索引
		for (int i = getChildCount() - 1; i >= indicatorCount; i--) {
			this.removeView(getChildAt(i));
		}
	}

	public void setAdapter(BaseAdapter adapter) {
		this.adapter = adapter;
		refreshViews();
	}

	public void setFreeRockViewPager(FreeRockViewPager viewPager) {
		viewPager.setPageScrollListener(pageListener);
	}
}
