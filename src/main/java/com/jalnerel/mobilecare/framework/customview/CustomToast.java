/*
 * Toast whose view is inflated from layout n1, with a message text, an icon and a container that
 * callers can refill with their own layout. The placement helpers set gravity and offset and then
 * show it, and show itself does nothing when there is no context or the context is an Activity
 * that is finishing.
 */
package com.jalnerel.mobilecare.framework.customview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnerel.mobilecare.R;

public class CustomToast extends Toast {
	protected ViewGroup container;
	protected TextView messageView;
	protected ImageView iconView;
	protected Context context;
	protected View toastView;
	protected LayoutInflater inflater;

	public CustomToast(Context context) {
		super(context);
		this.context = context;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// initViews uses inflater, so it must run after inflater is assigned.
		initViews();
	}

	private void initViews() {
		toastView = inflater.inflate(R.layout.n1, null);
		container = (ViewGroup) toastView.findViewById(R.id.h9);
		messageView = (TextView) toastView.findViewById(R.id.vj);
		iconView = (ImageView) toastView.findViewById(R.id.uj);

		// Default placement, used when show is called directly: bottom, centered horizontally, 50
		// pixels up from the edge.
		setGravity(Gravity.BOTTOM, 0, 50);
		setView(toastView);
	}

	public ViewGroup inflateLayout(int layoutId) {
		// Earlier children are removed first, so only the newest inflated layout remains; the
		// container, not the new view, is returned.
		container.removeAllViews();

		View view = inflater.inflate(layoutId, null);

		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		container.addView(view, params);
		return container;
	}

	public void showBottom(int offset) {
		setGravity(Gravity.BOTTOM, 0, offset);
		show();
	}
	
	public void showCenter() {
		setGravity(Gravity.CENTER, 0, 0);
		show();
	}

	public View getToastView() {
		return toastView;
	}

	public void setIconResource(int resId) {
		// Each icon setter also makes the icon visible, so it shows once any image is given.
		iconView.setVisibility(View.VISIBLE);
		iconView.setImageResource(resId);
	}

	public void setIconBitmap(Bitmap bmp) {
		iconView.setVisibility(View.VISIBLE);
		iconView.setImageBitmap(bmp);
	}

	public void setIconDrawable(Drawable drawable) {
		iconView.setVisibility(View.VISIBLE);
		iconView.setImageDrawable(drawable);
	}

	public void setMessageRes(int resId) {
		// messageView is null when the inflated layout lacks that id, in which case the text
		// setters do nothing.
		if (messageView != null) messageView.setText(resId);
	}
	
	public void setMessage(CharSequence msg) {
		if (messageView != null) messageView.setText(msg);
	}

	public void setMessageText(String msg) {
		if (messageView != null) messageView.setText(msg);
	}

	public void setMessageColor(int color) {
		if (messageView != null) messageView.setTextColor(color);
	}

	public void centerMessage() {
		if (messageView != null) messageView.setGravity(Gravity.CENTER);
	}

	public void showTop(int offset) {
		setGravity(Gravity.TOP, 0, offset);
		show();
	}

	@Override
	public void show() {
		// Calls made while the Activity is finishing are dropped instead of showing.
		if (context == null) {
			return;
		} else if (context instanceof Activity) {
			if (((Activity) context).isFinishing()) 
			return;
		}
		
		super.show();
	}
}
