/*
 * Shows the images in infoList one at a time in a two-page ViewSwitcher. makeView builds each page
 * and collects its drag image view; after the first layout those views get the switcher's size and
 * the current page is bound. Binding tags the page with the item key, hides the image and starts
 * an asynchronous thumbnail load; the callback fills the image only while the current page still
 * carries that key. Edge drags on the image move currentIndex and flip pages, and finish returns
 * the list to the caller.
 */
package com.jalnerel.mobilecare.slidemenu.pl.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ViewSwitcher;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.framework.customview.FreeRockDragImageView;
import com.jalnerel.mobilecare.framework.util.ViewUtils;
import com.jalnerel.mobilecare.slidemenu.privacy.helper.PrivacyThumbnailLoader;
import com.jalnerel.mobilecare.slidemenu.pl.model.PrivacyProtectionInfo;

import java.util.ArrayList;

/**
 * 查看图片
 * 
 */
public class SeeImageActivity extends BaseSeePrivacyItemActivity implements
		ViewSwitcher.ViewFactory {

	private ViewSwitcher viewSwitcher;
	private LayoutInflater inflater;
	/**
	 * View-tag slot holding the key of the item bound to a page; the load callback compares
	 * against it.
	 */
	private final int tagKey = R.id.Di;

	private PrivacyThumbnailLoader pageLoader;

	/**
	 * Image views from makeView waiting for the switcher size, which is only known after the first
	 * layout.
	 */
	private ArrayList<FreeRockDragImageView> imageViews = new ArrayList<FreeRockDragImageView>();

	/**
	 * Returning true means the edge event moved to another item; false leaves it to the view. Only
	 * directions 3 and 1 change the page.
	 */
	FreeRockDragImageView.OnMoveStateListener moveStateListener = new FreeRockDragImageView.OnMoveStateListener() {

		@Override
		public boolean onEdgeReached(int direction) {
			switch (direction) {
			case 3:
				// go back to the previous item
				if (currentIndex == 0) {
					return false;
				}
				currentIndex--;
				// Both directions flip with showNext; only the animation pair differs,
				// third/fourth here and first/second when advancing.
				viewSwitcher.setInAnimation(thirdAnimation);
				viewSwitcher.setOutAnimation(fourthAnimation);
				showNextPage();

				break;

			case 1:
				// advance to the next item
				if (currentIndex == infoList.size() - 1) {
					// With 5 items, index 4 is the last, so the event is left unhandled.
					return false;
				}
				currentIndex++;
				viewSwitcher.setInAnimation(firstAnimation);
				viewSwitcher.setOutAnimation(secondAnimation);
				showNextPage();
				break;
			default:
				return false;
			}
			return true;
		}

	};

	PrivacyThumbnailLoader.ThumbnailCallback loadCallback = new PrivacyThumbnailLoader.ThumbnailCallback() {

		private void applyThumbnail(PrivacyProtectionInfo info, Bitmap bitmap) {
			if (SeeImageActivity.this != null
					&& !SeeImageActivity.this.isFinishing()) {
				// bindView is synchronized on the activity too, so this check and image update
				// cannot interleave with a rebind.
				synchronized (SeeImageActivity.this) {
					View curView = viewSwitcher.getCurrentView();
					// Results for an item the user has already swiped away no longer match the tag
					// and are dropped.
					if (info.getKey().equals(curView.getTag(tagKey))) {
						FreeRockDragImageView imageView = (FreeRockDragImageView) curView
								.findViewById(R.id.zi);
						loader.hide();
						imageView.setVisibility(View.VISIBLE);
						// A missing or recycled bitmap clears the image, so no earlier picture
						// stays visible.
						if (bitmap == null || bitmap.isRecycled())
							ViewUtils.setImageSafely(imageView, null);
						else
							ViewUtils.setImageSafely(imageView, bitmap);
					}

				}
			}
		}

		@Override
		public void onThumbnailLoaded(PrivacyProtectionInfo info, Bitmap bitmap) {
			applyThumbnail(info, bitmap);

		}

		@Override
		public void onThumbnailFailed(PrivacyProtectionInfo info) {
			// Failure goes through the same path with a null bitmap, so the loader still hides and
			// the image is cleared.
			applyThumbnail(info, null);
		}
	};

	private void initViewSwitcher() {
		viewSwitcher = (ViewSwitcher) findViewById(R.id.ej);

		if (viewSwitcher == null) {
			return;
		}

		// setFactory calls makeView to create the switcher's pages.
		viewSwitcher.setFactory(this);

		ViewUtils.runOnceOnLayout(viewSwitcher, new Runnable() {
			@Override
			public void run() {
				// A zero height means no real layout yet, so sizing and binding are skipped.
				if (viewSwitcher.getHeight() == 0)
					return;
				for (FreeRockDragImageView imageView : imageViews) {
					imageView.setViewSize(viewSwitcher.getWidth(),
							viewSwitcher.getHeight());
				}
				imageViews.clear();
				// The first binding happens here, after the image views know their size.
				bindView(viewSwitcher.getCurrentView());
			}
		});
	}

	private void showNextPage() {
		// The hidden page is bound before the flip so it arrives already tagged and loading.
		bindView(viewSwitcher.getNextView());
		viewSwitcher.showNext();
	}

	private synchronized void bindView(View view) {
		// Requires currentIndex to be a valid index into infoList.
		currentInfo = infoList.get(currentIndex);
		view.setTag(tagKey, currentInfo.getKey());
		titleView.setText(currentInfo.getFileName());
		// The image stays hidden with the loader shown until the callback for this key arrives.
		view.findViewById(R.id.zi).setVisibility(View.GONE);
		pageLoader.loadThumbnail(currentInfo);
		loader.show();
	}

	@Override
	protected void onInfoListChanged() {
		// A negative currentIndex requests finish with code 1 instead of binding.
		if (currentIndex < 0) {
			onFinishRequested(1);
		} else {
			bindView(viewSwitcher.getCurrentView());

		}
	}

	@Override
	public void finish() {
		Intent intent = new Intent();
		// The cast throws ClassCastException unless infoList is an ArrayList.
		intent.putParcelableArrayListExtra("itemList",
				(ArrayList<PrivacyProtectionInfo>) infoList);
		setResult(Activity.RESULT_OK, intent);
		super.finish();
	}

	@SuppressLint("InflateParams")
	@Override
	public View makeView() {

		View view = inflater.inflate(R.layout.f4, null);
		view.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		final FreeRockDragImageView imageView = (FreeRockDragImageView) view
				.findViewById(R.id.zi);
		imageView.setOnMoveStateListener(moveStateListener);
		// Disabled and unfocusable, the image gets touches only through the page listener below
		// that forwards them.
		imageView.setEnabled(false);
		imageView.setFocusable(false);

		view.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return imageView.onTouchEvent(event);
			}
		});
		imageViews.add(imageView);
		return view;
	}

	@Override
	public void onBackPressed() {
		onFinishRequested(1);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		pageLoader = new PrivacyThumbnailLoader(this, loadCallback);
		initViewSwitcher();
	}

	@Override
	protected void onDestroy() {
		// Resets the loader before the activity goes away.
		pageLoader.reset();
		super.onDestroy();
	}

}
