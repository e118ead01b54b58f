/*
 * Image view that acts as an on/off switch, showing one image when checked and another when not.
 * It handles its own touches: a release inside the view flips the state, tells the check listener,
 * then the click listener. setChecked changes state and image without notifying either listener.
 */
package com.jalnerel.mobilecare.framework.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import androidx.annotation.Nullable;

import com.jalnerel.mobilecare.R;

public class ToggleButton extends AppCompatImageView implements View.OnTouchListener {
	private boolean checked;
	/**
	 * -1 means no image was given in XML; the constructor replaces it with the defaults.
	 */
	private int onImageRes = -1, offImageRes = -1;
	private OnClickListener clickListener;
	private OnCheckChangedListener checkListener;

	public interface OnCheckChangedListener {
		void onCheckChanged(boolean isChecked);
	}

	public ToggleButton(Context context) {
		this(context, null);
	}

	public ToggleButton(Context context, @Nullable AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ToggleButton(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		// read attributes
		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.O0, 0 , 0);
			try {
				if (a.hasValue(R.styleable.O0_toggleOnImage))
					onImageRes = a.getResourceId(R.styleable.O0_toggleOnImage, R.mipmap.e7);

				if (a.hasValue(R.styleable.O0_toggleOffImage))
					offImageRes = a.getResourceId(R.styleable.O0_toggleOffImage, R.mipmap.c7);

				if (a.hasValue(R.styleable.O0_toggleChecked))
					checked = a.getBoolean(R.styleable.O0_toggleChecked, false);
			} finally {
				a.recycle();
			}
		}

		// If either image is missing, both fall back to e7 and c7, so giving only one custom image
		// in XML has no effect.
		if (offImageRes == -1 || onImageRes == -1) {
			onImageRes = R.mipmap.e7;
			offImageRes = R.mipmap.c7;
		}

		if (checked)
			setImageResource(onImageRes);
		else
			setImageResource(offImageRes);

		setOnTouchListener(this);
	}

	private void toggle() {
		checked = !checked;
		if (checkListener != null) checkListener.onCheckChanged(checked);
		if (checked)
			setImageResource(onImageRes);
		else
			setImageResource(offImageRes);
	}

	public boolean isChecked() {
		return checked;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// When not clickable the touch is passed on; setting either listener makes the view
		// clickable.
		if (!isClickable()) return false;

		int x = (int) event.getX();
		int y = (int) event.getY();
		if (event.getAction() == MotionEvent.ACTION_UP) {
			// x + getLeft() < getRight() means x < width; e.g. width 100 accepts x 99 but not 100,
			// so lifting the finger outside the view does not toggle.
			if (x >= 0 && y >= 0 && x + getLeft() < getRight() && y + getTop() < getBottom()) {
				toggle();
				if (clickListener != null) clickListener.onClick(this);
			}
		}

		// Returning true consumes every event, so the view's own click handling never runs and the
		// stored clickListener is called by hand above.
		return true;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
		if (checked)
			setImageResource(onImageRes);
		else
			setImageResource(offImageRes);
	}

	public void setOnCheckChangedListener(OnCheckChangedListener listener) {
		// Clickable is required because onTouch ignores events otherwise.
		setClickable(true);
		this.checkListener = listener;
	}

	@Override
	public void setOnClickListener(@Nullable OnClickListener l) {
		clickListener = l;
		setClickable(true);
		super.setOnClickListener(l);
	}
}
