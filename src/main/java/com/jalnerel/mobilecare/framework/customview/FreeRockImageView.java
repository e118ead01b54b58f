/*
 * Image that swaps between a normal and a pressed drawable on touch. setImages must run first to
 * store both resource ids and build a 200 ms fade from alpha 1 to 0. ACTION_DOWN shows the pressed
 * image and consumes the event. ACTION_UP starts the fade and restores the normal image before
 * handing the event to ImageView. Every touch action is logged.
 */
package com.jalnerel.mobilecare.framework.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.jalnerel.mobilecare.framework.util.LogUtils;

public class FreeRockImageView extends ImageView implements Animation.AnimationListener {

	private int normalResId;
	private int pressedResId;
	private Animation fadeAnimation;

	public FreeRockImageView(Context context) {
		super(context);
	}

	public FreeRockImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setImages(int normalId, int pressedId) {
		normalResId = normalId;
		pressedResId = pressedId;
		setImageResource(normalId);
		// Without fillAfter, the view goes back to full opacity when the 200 ms fade ends.
		fadeAnimation = new AlphaAnimation(1, 0);// to 用此透明度控制
		fadeAnimation.setDuration(200);
		fadeAnimation.setAnimationListener(this);
	}

	@Override
	public void onAnimationEnd(Animation animation) {

	}

	@Override
	public void onAnimationRepeat(Animation animation) {

	}

	@Override
	public void onAnimationStart(Animation animation) {
		if (animation == fadeAnimation) {
			setImageResource(normalResId);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		final int action = event.getAction();
		LogUtils.logInfo("touch: " + action);
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			setImageResource(pressedResId);
			super.onTouchEvent(event);
			// Returning true after the down event keeps the rest of the gesture coming to this
			// view.
			return true;

		case MotionEvent.ACTION_UP:
			startAnimation(fadeAnimation);
			setImageResource(normalResId);
			break;
		}

		return super.onTouchEvent(event);
	}
}
