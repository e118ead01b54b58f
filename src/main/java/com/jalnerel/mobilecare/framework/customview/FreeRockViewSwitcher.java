/*
 * Turns horizontal finger movement over a ViewSwitcher into swipe callbacks. Both touch methods
 * store the down X and, on release, compare it with the up X against a 100-pixel threshold. The
 * gesture is reported as onSwipeRight or onSwipeLeft to the listener set with
 * setOnGestureListener. Neither method switches views itself.
 */
package com.jalnerel.mobilecare.framework.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ViewSwitcher;

public class FreeRockViewSwitcher extends ViewSwitcher {
	private float downX;
	private float upX;
	private OnGestureListener gestureListener;

	public FreeRockViewSwitcher(Context context) {
		super(context);
	}

	public FreeRockViewSwitcher(Context context, AttributeSet set) {
		super(context, set);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			downX = ev.getX();
		} else if (ev.getAction() == MotionEvent.ACTION_UP) {
			upX = ev.getX();
			// The threshold is in raw pixels. Example: down at 50 and up at 200 gives 150 > 100, a
			// right swipe.
			if (upX - downX > 100) {
				// left to right swipe action
				if (gestureListener != null) {
					gestureListener.onSwipeRight();
				}

			} else if (downX - upX > 100) {
				if (gestureListener != null) {
					gestureListener.onSwipeLeft();
				}
			}
		}

		// Detection never intercepts by itself; the decision is left to ViewSwitcher.
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent touchevent) {
		if (touchevent.getAction() == MotionEvent.ACTION_DOWN) {
			downX = touchevent.getX();
			// Claiming the down event makes sure the matching up event arrives here.
			return true;
		} else if (touchevent.getAction() == MotionEvent.ACTION_UP) {
			upX = touchevent.getX();
			if (upX - downX > 100) {
				// left to right swipe action
				if (gestureListener != null) {
					gestureListener.onSwipeRight();
				}
			} else if (downX - upX > 100) {
				if (gestureListener != null) {
					gestureListener.onSwipeLeft();
				}
			}
		}
		return super.onTouchEvent(touchevent);
	}

	public void setOnGestureListener(OnGestureListener onGestureListener) {
		this.gestureListener = onGestureListener;
	}
	
	public interface OnGestureListener {
		void onSwipeRight();
		void onSwipeLeft();
	}

}
