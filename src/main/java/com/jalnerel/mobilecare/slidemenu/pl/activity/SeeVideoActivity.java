/*
 * Shows the videos in infoList one page at a time in a ViewSwitcher. Horizontal swipes over 100
 * pixels move between items. Each bound page starts an asynchronous thumbnail load, and a matching
 * result reveals the page with the file name and a clickable play image. Tapping play checks the
 * decoded file and the system-video flag before running DecodeVideoTask, whose errors become
 * toasts. The first page is bound inside makeView, and finish sets RESULT_OK only when dataChanged
 * is true.
 */
package com.jalnerel.mobilecare.slidemenu.pl.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.framework.util.ViewUtils;
import com.jalnerel.mobilecare.slidemenu.privacy.helper.DecodeVideoTask;
import com.jalnerel.mobilecare.slidemenu.privacy.helper.PrivacyThumbnailLoader;
import com.jalnerel.mobilecare.slidemenu.pl.model.PrivacyProtectionInfo;

import java.io.File;

/**
 * 查看私密视频
 * 
 */
public class SeeVideoActivity extends BaseSeePrivacyItemActivity implements
		ViewSwitcher.ViewFactory, View.OnTouchListener, DecodeVideoTask.DecodeListener {
	/**
	 * X positions at ACTION_DOWN and ACTION_UP, compared in onTouch to detect a swipe.
	 */
	private float touchDownX, touchUpX;
	private ViewSwitcher viewSwitcher;
	private LayoutInflater inflater;
	private final int tagKey = R.id.Di;

	private PrivacyThumbnailLoader pageLoader;

	/**
	 * True until the first makeView call, so only the first page created is bound there.
	 */
	private boolean firstView = true;

	PrivacyThumbnailLoader.ThumbnailCallback loadCallback = new PrivacyThumbnailLoader.ThumbnailCallback() {

		private void applyThumbnail(PrivacyProtectionInfo info, Bitmap bitmap) {
			if (SeeVideoActivity.this != null
					&& !SeeVideoActivity.this.isFinishing()) {
				synchronized (SeeVideoActivity.this) {
					View curView = viewSwitcher.getCurrentView();
					Object tag = curView.getTag(tagKey);
					// Pages never bound have no tag; a different key means the result is for an
					// item no longer shown.
					if (tag == null || !tag.equals(info.getKey())) {
						return;
					}
					// Reveals the part that bindView hid while loading.
					curView.findViewById(R.id.I8).setVisibility(View.VISIBLE);
					loader.hide();
					TextView showFileName = (TextView) curView
							.findViewById(R.id.rj);
					showFileName.setVisibility(View.VISIBLE);
					showFileName.setText(info.getFileName());
					ImageView playView = (ImageView) curView
							.findViewById(R.id.W6);
					if (bitmap == null || bitmap.isRecycled()) {
						// A failed or recycled thumbnail shows a fixed drawable, so a play target
						// still appears.
						ViewUtils.setImageSafely(playView, R.drawable.o0);
					} else {
						ViewUtils.setImageSafely(playView, bitmap);
					}
					// Play becomes clickable only after a thumbnail result for this page.
					playView.setOnClickListener(playClickListener);
				}
			}
		}

		@Override
		public void onThumbnailLoaded(PrivacyProtectionInfo info, Bitmap bitmap) {
			applyThumbnail(info, bitmap);

		}

		@Override
		public void onThumbnailFailed(PrivacyProtectionInfo info) {
			applyThumbnail(info, null);
		}
	};

	private void showNextPage() {
		bindView(viewSwitcher.getNextView());
		viewSwitcher.showNext();
	}

	private synchronized void bindView(View view) {
		currentInfo = infoList.get(currentIndex);
		view.setTag(tagKey, currentInfo.getKey());
		view.findViewById(R.id.I8).setVisibility(View.GONE);
		// The loader is shown before the load starts so a quick callback can hide it.
		loader.show();
		pageLoader.loadThumbnail(currentInfo);
		titleView.setText(currentInfo.getFileName());
	}

	@Override
	protected void onInfoListChanged() {
		if (currentIndex < 0) {
			// A negative index requests finish with code 2 instead of binding.
			onFinishRequested(2);
		} else {
			bindView(viewSwitcher.getCurrentView());
		}
	}

	@Override
	public void onError(String errMsg) {
		// Decode failures are reported as a short toast.
		showShortToast(errMsg);
	}

	@Override
	public void onDone() {

	}

	@Override
	public void finish() {
		// Without data changes the result is left unset.
		if (dataChanged) {
			setResult(Activity.RESULT_OK);
		}

		super.finish();
	}

	@Override
	public View makeView() {
		View itemView = inflater.inflate(R.layout.h4, null);
		itemView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));

		// setFactory in onCreate triggers makeView, so the first page is bound during onCreate.
		if (firstView) {
			firstView = false;
			bindView(itemView);
		}

		return itemView;
	}

	View.OnClickListener playClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			synchronized (SeeVideoActivity.this) {
				// Nothing bound yet, so there is nothing to play.
				if (currentInfo == null)
					return;
				// The decoded file must exist on disk before playback is attempted.
				if (!new File(currentInfo.mDecodeFile).exists()) {
					showShortToast(getLocalizedString("play_video_decoder_error"));
					return;
				}
				// Only items flagged as system videos are played; others get a toast.
				if (!currentInfo.isSystemVideo) {
					showShortToast(getLocalizedString("privacy_system_not_support_video"));
					return;
				}
				// Runs asynchronously and reports back through onError or onDone.
				new DecodeVideoTask(SeeVideoActivity.this,
						SeeVideoActivity.this, currentInfo)
						.execute(new Void[] { null, null });
			}
		}
	};

	@Override
	public void onBackPressed() {
		onFinishRequested(2);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		pageLoader = new PrivacyThumbnailLoader(this, loadCallback);
		inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		viewSwitcher = (ViewSwitcher) findViewById(R.id.ej);
		// Without a switcher the screen cannot work, so it closes right away.
		if (viewSwitcher == null) {
			finish();
			return;
		}
		viewSwitcher.setFactory(this);
		// Swipes are read from the switcher itself, not from the page views.
		viewSwitcher.setOnTouchListener(this);
	}

	@Override
	protected void onDestroy() {
		pageLoader.reset();
		super.onDestroy();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			touchDownX = event.getX();
			// Consuming ACTION_DOWN keeps the following ACTION_UP coming to this listener.
			return true;
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			touchUpX = event.getX();

			// Down at 50 and up at 200 gives 150 > 100, so the previous item; down at 300 and up
			// at 120 goes to the next.
			if (touchUpX - touchDownX > 100) {
				if (currentIndex == 0)
					return true;
				currentIndex--;
				viewSwitcher.setInAnimation(thirdAnimation);
				viewSwitcher.setOutAnimation(fourthAnimation);
				showNextPage();
				return true;

			} else if (touchDownX - touchUpX > 100) {
				if (currentIndex == infoList.size() - 1)
					return true;
				currentIndex++;
				viewSwitcher.setInAnimation(firstAnimation);
				viewSwitcher.setOutAnimation(secondAnimation);
				showNextPage();
				return true;
			}
			// A move of 100 pixels or less is consumed without changing the page.
			return true;
		}
		// Other actions, such as ACTION_MOVE, are not consumed.
		return false;
	}
}
