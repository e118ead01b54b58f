/*
 * Viewer that pages through the privacy file entries in the base class's infoList with horizontal
 * swipes. A ViewSwitcher holds two pages made by makeView. A swipe moves currentIndex, flips to
 * the other page with direction-specific animations, and showFileInView fills that page and the
 * title with the entry's file name. List changes from the base class either refresh the current
 * page or, when the index is negative, ask to finish.
 */
package com.jalnerel.mobilecare.slidemenu.pl.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.jalnerel.mobilecare.R;

public class SeeFilesActivity extends BaseSeePrivacyItemActivity implements ViewSwitcher.ViewFactory, View.OnTouchListener {

	private ViewSwitcher switcher;

	private boolean firstView = true;

	private LayoutInflater inflater;

	private float touchDownX;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		inflater = (LayoutInflater) this.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

		switcher = (ViewSwitcher) findViewById(R.id.ej);
		try {
			switcher.setFactory(this);
			switcher.setOnTouchListener(this);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Reads the entry at currentIndex into currentInfo, so currentIndex must be valid before each
	 * call.
	 */
	private synchronized void showFileInView(View view) {
		currentInfo = infoList.get(currentIndex);
		view.findViewById(R.id.I8).setVisibility(View.VISIBLE);
		((TextView) view.findViewById(R.id.rj)).setText(currentInfo.getFileName());
		titleView.setText(currentInfo.getFileName());
	}

	@Override
	public View makeView() {
		View view = inflater.inflate(R.layout.e4, null);
		view.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		if (firstView) {
			firstView = false;
			showFileInView(view);
		}

		return view;
	}

	@Override
	public void onBackPressed() {
		onFinishRequested(3);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning true on ACTION_DOWN is what makes the matching ACTION_UP arrive here.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			touchDownX = event.getX();
			return true;
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			float touchUpX = event.getX();
			// swipe right shows the previous file, swipe left the next one
			if ((touchUpX - touchDownX) > 100) {
				if (currentIndex == 0) {
					return true;
				}
				currentIndex--;
				switcher.setInAnimation(thirdAnimation);
				switcher.setOutAnimation(fourthAnimation);
				switcher.showPrevious();
				showFileInView(switcher.getCurrentView());
			} else if ((touchDownX - touchUpX) > 100) {
				if (currentIndex == infoList.size() - 1) {
					return true;
				}
				currentIndex++;
				switcher.setInAnimation(firstAnimation);
				switcher.setOutAnimation(secondAnimation);
				switcher.showNext();
				showFileInView(switcher.getCurrentView());
			}
			return true;
		}
		return false;
	}

	@Override
	protected void onInfoListChanged() {
		// A negative index means no entry is left to show, so the screen asks to finish; otherwise
		// the visible page is refreshed.
		if (currentIndex < 0) {
			onFinishRequested(3);
		} else {
			showFileInView(switcher.getCurrentView());
		}
	}

	@Override
	public void finish() {
		// RESULT_OK is reported only when dataChanged is set; otherwise the result is left as it
		// was.
		if (dataChanged) {
			setResult(Activity.RESULT_OK);
		}
		super.finish();
	}
}
