/*
 * An AbsoluteLayout whose touch handling and measure results can be handed to listeners. A
 * MotionEventListener, once set, replaces the base interception and touch handling, and its return
 * values are used as they are. An OnMeasureListener is told the sizes carried by the incoming
 * measure specs after each measure pass. Either listener can be replaced, or cleared with null, at
 * any time.
 */
package com.jalnerel.mobilecare.framework.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AbsoluteLayout;

public class FreeRockAbsoluteLayout extends AbsoluteLayout {

	private MotionEventListener motionListener;

	private OnMeasureListener measureListener;

	public FreeRockAbsoluteLayout(Context context) {
		super(context);
	}

	public FreeRockAbsoluteLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public FreeRockAbsoluteLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Any exception thrown by the base drawing is caught and discarded, so it does not
		// propagate out of onDraw.
		try{
			super.onDraw(canvas);
		}catch(Exception e){}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (motionListener != null) {
			// super is not called here, so the listener's return value alone decides whether the
			// gesture is taken from the children.
			return motionListener.onInterceptTouch(ev);
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// These are the sizes offered by the parent, not the measured dimensions; with an
		// UNSPECIFIED spec they can be 0.
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		if (measureListener != null) {
			// This can fire several times for one layout, because a parent may measure a child
			// more than once.
			measureListener.onMeasured(width, height);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (motionListener != null) {
			// When a listener is set, the base AbsoluteLayout touch handling is skipped entirely.
			return motionListener.onTouchEvent(event);
		}
		return super.onTouchEvent(event);
	}

	public void setMotionEventListener(MotionEventListener listener) {
		motionListener = listener;
	}

	public void setOnMeasureListener(OnMeasureListener listener) {
		measureListener = listener;
	}

	public interface MotionEventListener {
		boolean onInterceptTouch(MotionEvent event);

		boolean onTouchEvent(MotionEvent event);
	}

	public interface OnMeasureListener {
		public void onMeasured(int w, int h);
	}
}
