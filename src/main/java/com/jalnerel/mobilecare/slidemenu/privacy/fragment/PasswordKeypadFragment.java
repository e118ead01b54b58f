/*
 * Draws a numeric password keypad with a row of dots for the digits typed so far, and hands the
 * input to a PasswordSubmitListener. Each digit press goes through onViewClick, which calls
 * updateDisplay to show the new digit as plain text after the filled dots and then appends it to
 * input. A one-second Timer then redraws the row so that digit becomes a dot. In verify mode,
 * judged from the host activity, input is submitted automatically from four digits on; otherwise
 * the OK button submits it after a minimum length check.
 */
package com.jalnerel.mobilecare.slidemenu.privacy.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.framework.customview.lollipop.RippleButton;
import com.jalnerel.mobilecare.framework.customview.lollipop.RippleImageView;
import com.jalnerel.mobilecare.framework.customview.lollipop.RippleResponseMode;
import com.jalnerel.mobilecare.framework.ui.BaseFragment;
import com.jalnerel.mobilecare.framework.util.ViewUtils;
import com.jalnerel.mobilecare.security.antitheft.ui.AntitheftPasswordActivity;
import com.jalnerel.mobilecare.slidemenu.pl.activity.PrivacyPasswordActivity;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class PasswordKeypadFragment extends BaseFragment {

	private Activity hostActivity;

	private Timer clearTimer;

	public boolean canSubmit;
	private PasswordSubmitListener listener;
	private LinearLayout dotContainer;
	private RippleImageView deleteButton;
	private View deleteButtonWord;
	private TextView tipsView;
	private String input;
	private ArrayList<ImageView> filledDots;
	private ArrayList<ImageView> emptyDots;
	private TextView inputPreview;

	private PasswordRules passwordRules;

	/**
	 * Verify mode holds when the host is a PrivacyPasswordActivity opened in mode 1 that already
	 * has password data, or an AntitheftPasswordActivity verifying a current or old password.
	 */
	private boolean isPasswordCheckMode() {
		if (hostActivity instanceof PrivacyPasswordActivity && ((PrivacyPasswordActivity) hostActivity).openMode == 1) {
			return ((PrivacyPasswordActivity) hostActivity).passwordInfo != null;
		} else if (hostActivity instanceof AntitheftPasswordActivity && (((AntitheftPasswordActivity) hostActivity).mode == AntitheftPasswordActivity.MODE_VERIFY || ((AntitheftPasswordActivity) hostActivity).mode == AntitheftPasswordActivity.MODE_VERIFY_OLD)) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	protected void onViewClick(View clickedView) {
		int viewId = clickedView.getId();
		// R.id.y3 clears all input; R.id.K3, held in deleteButton, is the OK button that submits.
		if (viewId == R.id.y3) {
			clearAllInput();
		} else if (viewId == R.id.K3) {
			// The pending timer is dropped and the row is redrawn at once, so the last typed digit
			// shows as a dot before submitting.
			cancelClearTimer();
			updateDisplay(null);
			if (isPasswordLongEnough()) {
				if (listener != null) {
					listener.onPasswordSubmitted(input);
				}
			}
		} else {
			// Further digits are ignored once input has reached the maximum length from
			// passwordRules.
			if (input != null && input.length() >= passwordRules.getMaxLength()) {
				return;
			}

			String text = null;
			if (clickedView instanceof Button) {
				text = ((Button) clickedView).getText().toString();
			}

			// Only Buttons with text count as digits; any other clicked view is ignored.
			if (TextUtils.isEmpty(text)) {
				return;
			}

			updateDisplay(text);

			// At this point input already holds the new digit, so in verify mode every press from
			// the fourth on submits the whole input, for example after 1234 and again after 12345.
			canSubmit = isPasswordCheckMode();
			if (canSubmit && input.length() >= 4) {
				if (listener != null) {
					listener.onPasswordSubmitted(input);
				}
			}

			// Restarting the timer keeps the plain-text digit visible for one second after the
			// latest press only.
			startClearTimer();
		}
	}

	private void startClearTimer() {
		cancelClearTimer();
		clearTimer = new Timer();
		// TimerTask runs on the Timer's own thread, so the redraw is posted to dotContainer to run
		// on the UI thread.
		clearTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				dotContainer.post(new Runnable() {
					@Override
					public void run() {
						updateDisplay(null);
					}
				});
			}
		}, 1000);
	}

	private void cancelClearTimer() {
		if (clearTimer != null) {
			clearTimer.cancel();
		}
	}

	/**
	 * Rebuilds the dot row from scratch, draws addInput (if any) as text after the filled dots,
	 * and only then appends it to input. The row keeps at least four slots. With input of length 2
	 * and a new digit it shows two filled dots, the digit and one empty dot; with no new digit it
	 * shows two filled and two empty. From four digits on no empty dots are drawn. At six or more
	 * the filled dots stop at six, or at five plus the digit, since only six dot views exist.
	 */
	private void updateDisplay(String addInput) {
		dotContainer.removeAllViews();
		boolean hasInput = !TextUtils.isEmpty(addInput);
		int filledDotCount = input == null ? 0 : input.length();
		int emptyDotCount = 0;
		if (filledDotCount < 4) {
			if (hasInput) {
				emptyDotCount = 4 - filledDotCount - 1;
			} else {
				emptyDotCount = 4 - filledDotCount;
			}
		} else if (filledDotCount >= 6) {
			if (hasInput) {
				filledDotCount = 5;
			} else {
				filledDotCount = 6;
			}
		} else {
			emptyDotCount = 0;
		}

		for (int i = 0; i < filledDotCount; i++) {
			View dot = filledDots.get(i);
			// Dot views are reused across redraws, so each is detached from any parent first;
			// addView throws for a view that still has one.
			detachFromParent(dot);
			dotContainer.addView(dot);
		}

		if (hasInput) {
			detachFromParent(inputPreview);
			inputPreview.setText(addInput);
			dotContainer.addView(inputPreview);
		}

		for (int i = 0; i < emptyDotCount; i++) {
			View dot = emptyDots.get(i);
			detachFromParent(dot);
			dotContainer.addView(dot);
		}

		if (!TextUtils.isEmpty(addInput)) {
			input += addInput;
		}

		// The tip text and colour change once four digits are in. The OK button becomes visible
		// only outside verify mode, since in verify mode submission is automatic.
		if (input != null && input.length() >= 4) {
			tipsView.setText(getStringByKey("password_max_len_tips"));
			tipsView.setTextColor(getColorById(R.color.W1));
			if (!isPasswordCheckMode()) {
				deleteButton.setVisibility(View.VISIBLE);
			}
		} else {
			tipsView.setText(getStringByKey("password_short"));
			tipsView.setTextColor(getColorById(R.color.q1));
			deleteButton.setVisibility(View.INVISIBLE);
		}
		deleteButtonWord.setVisibility(deleteButton.getVisibility());
	}

	private boolean isPasswordLongEnough() {
		// Null input, or input shorter than the minimum from passwordRules, shows a toast and
		// blocks submission.
		if (input == null || input.length() < passwordRules.getMinLength()) {
			showShortToast(getStringByKey("password_short"));
			return false;
		}

		return true;
	}

	private TextView createInputTextView() {
		TextView inputPreview = new TextView(getActivity());
		inputPreview.setLayoutParams(createDotLayoutParams());
		ViewUtils.setBackgroundDrawable(inputPreview, null);
		inputPreview.setTextColor(getColorById(R.color.B));
		inputPreview.setTextSize(22);
		inputPreview.setGravity(Gravity.CENTER);
		return inputPreview;
	}

	private android.widget.LinearLayout.LayoutParams createDotLayoutParams() {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.weight = 1;
		params.gravity = Gravity.CENTER_VERTICAL;
		return params;
	}

	private ImageView createDotImageView() {
		ImageView imageView = new ImageView(getActivity());
		imageView.setLayoutParams(createDotLayoutParams());
		imageView.setScaleType(ImageView.ScaleType.CENTER);
		return imageView;
	}

	private ImageView createEmptyDot() {
		ImageView imageView = createDotImageView();
		imageView.setImageResource(R.mipmap.s5);
		imageView.setScaleType(ImageView.ScaleType.CENTER);
		return imageView;
	}

	private ImageView createFilledDot() {
		ImageView imageView = createDotImageView();
		imageView.setImageResource(R.mipmap.t5);
		return imageView;
	}

	private void detachFromParent(View view) {
		ViewParent parent = view.getParent();
		if (parent != null && parent instanceof ViewGroup) {
			((ViewGroup) parent).removeView(view);
		}
	}

	/**
	 * Stops the pending redraw, empties input and redraws four empty dots.
	 */
	public void resetInput() {
		cancelClearTimer();
		this.input = "";
		updateDisplay(null);
	}

	public void clearAllInput() {
		cancelClearTimer();
		input = "";
		updateDisplay(null);
	}

	public void setListener(PasswordSubmitListener listener) {
		this.listener = listener;
	}

	public void setPasswordRules(PasswordRules passwordRules) {
		this.passwordRules = passwordRules;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Default rules are used until setPasswordRules replaces them; the host activity is cached
		// for the verify-mode checks.
		this.passwordRules = new PasswordRules();
		this.input = "";
		hostActivity = getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.B2, container, false);
	}

	private void setupRippleButton(View root, int targetViewId) {
		RippleButton button = findClickableInView(root, targetViewId);
		button.setResponseMode(RippleResponseMode.FAST);
		button.setRippleColor(getColorById(R.color.d1));
	}

	@Override
	public void onDestroy() {
		// Cancelling here keeps the Timer thread from posting a redraw after the fragment is
		// destroyed.
		cancelClearTimer();
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		updateDisplay(null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		dotContainer = findViewInView(view, R.id.s7);

		RippleImageView imageView = findClickableInView(view, R.id.y3);
		imageView.setRippleColor(getColorById(R.color.d1));

		deleteButton = findClickableInView(view, R.id.K3);
		deleteButton.setVisibility(View.INVISIBLE);
		deleteButton.setRippleColor(getColorById(R.color.e1));
		deleteButtonWord = findViewInView(view, R.id.privacy_keypad_ok_word);

		tipsView = findViewInView(view, R.id.t7);
		tipsView.setText(getStringByKey("password_short"));
		tipsView.setTextColor(getColorById(R.color.q1));

		setupRippleButton(view, R.id.i3);
		setupRippleButton(view, R.id.n3);
		setupRippleButton(view, R.id.o3);
		setupRippleButton(view, R.id.p3);
		setupRippleButton(view, R.id.q3);
		setupRippleButton(view, R.id.r3);
		setupRippleButton(view, R.id.s3);
		setupRippleButton(view, R.id.t3);
		setupRippleButton(view, R.id.u3);
		setupRippleButton(view, R.id.h3);

		// Six dots of each kind are built once and reused by updateDisplay, which caps the row at
		// six.
		filledDots = new ArrayList<ImageView>(6);
		emptyDots = new ArrayList<ImageView>(6);
		for (int i = 0; i < 6; i++) {
			filledDots.add(createFilledDot());
			emptyDots.add(createEmptyDot());
		}
		inputPreview = createInputTextView();

		final View squareView = findViewInView(view, R.id.w8);
		// After the first layout, the keypad area is made square if it is narrower than it is
		// tall: 300 by 400 pixels becomes 300 by 300, while a wider area is left as it is.
		ViewUtils.runOnceOnLayout(squareView, new Runnable() {
			@Override
			public void run() {
				int w = squareView.getWidth();
				int h = squareView.getHeight();
				if (w < h) {
					ViewGroup.LayoutParams lp = squareView.getLayoutParams();
					lp.width = w;
					lp.height = w;
					squareView.setLayoutParams(lp);
				}
			}
		});

		canSubmit = isPasswordCheckMode();
	}

	public interface PasswordSubmitListener {
		void onPasswordSubmitted(String input);
	}

	public static class PasswordRules {
		private int minLength = 20;
		private int maxLength = 4;

		public int getMinLength() {
			return maxLength;
		}

		public void setMinLength(int minLength) {
			this.maxLength = minLength;
		}

		public int getMaxLength() {
			return minLength;
		}

		public void setMaxLength(int maxLength) {
			this.minLength = maxLength;
		}
	}

}
