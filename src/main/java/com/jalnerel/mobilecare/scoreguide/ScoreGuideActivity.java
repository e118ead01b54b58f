/*
 * Shows a rating prompt that asks the user either to send feedback or to rate the app in the
 * market. It is filled from the size, type and content extras that ScoreGuideManager puts on the
 * launching intent. onCreate reads the extras and the preference store before building views,
 * because initViews uses size, type and content. Either button closes the screen, and onDestroy
 * then uses the confirmed flag to decide whether to record a rating or push back the next prompt.
 * Window transitions are turned off on both entry and exit.
 */
package com.jalnerel.mobilecare.scoreguide;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.feedback.FeedbackActivity;
import com.jalnerel.mobilecare.framework.customview.lollipop.RippleButton;
import com.jalnerel.mobilecare.framework.helper.LanguageResourceLoader;
import com.jalnerel.mobilecare.framework.util.IntentLauncher;
import com.jalnerel.mobilecare.statistic.InstallTracker;
import com.jalnerel.mobilecare.system.dao.AppPreferences;

public class ScoreGuideActivity extends AppCompatActivity implements View.OnClickListener {

	public static final String KEY_SIZE = "key_size";
	public static final String KEY_TYPE = "key_type";
	public static final String KEY_CONTENT = "key_content";

	private RippleButton feedbackButton;
	private RippleButton goButton;
	private ImageView icon;
	private TextView contentView;
	private TextView cleanTipView;

	private int type;
	private String size;
	private String content;

	private AppPreferences config;
	/**
	 * Set only by the market button; onDestroy reads it so that a rating is not also counted as a
	 * dismissal.
	 */
	private boolean confirmed;

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(0, 0);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.E3) {
			Intent intent = FeedbackActivity.createIntent(this, FeedbackActivity.TYPE_GENERAL);
			startActivity(intent);
		} else if (id == R.id.O3) {
			InstallTracker.recordInstallResult(117, "score_ensure_click");
			IntentLauncher.openAppInMarket(this);
			// Marking the guide as checked makes ScoreGuideManager.maybeShow return at its
			// preference check on every later call.
			config.setScoreGuideChecked(true);
			confirmed = true;
		}
		// Every click ends the activity, so leaving through the feedback button also counts as a
		// dismissal in onDestroy.
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		overridePendingTransition(0, 0);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.t);
		readIntent();
		initViews();
	}

	@Override
	protected void onDestroy() {
		// Dismissals are counted up to 3. With times at 0, 1 and 2, each close raises the count
		// and moves the show time a week past the later of the stored time and now. The close that
		// finds times at 3 marks the guide as checked instead, so it never shows again.
		if (!confirmed) {
			int guideTimes = config.getScoreGuideTimes();
			if (guideTimes < 3) {
				config.setScoreGuideTimes(guideTimes + 1);
				// postpone the next prompt by 7 days
				config.setScoreGuideShowTime(Math.max(config.getScoreGuideShowTime(), System.currentTimeMillis()) + DateUtils.WEEK_IN_MILLIS);
			} else {
				config.setScoreGuideChecked(true);
			}
		}
		super.onDestroy();
	}

	private void initViews() {
		feedbackButton = (RippleButton)findViewById(R.id.E3);
		goButton = (RippleButton)findViewById(R.id.O3);
		icon = (ImageView)findViewById(R.id.m7);
		contentView = (TextView)findViewById(R.id.Pg);
		cleanTipView = (TextView)findViewById(R.id.Jg);

		feedbackButton.setText(LanguageResourceLoader.getString("score_btn_feedback"));
		goButton.setText(LanguageResourceLoader.getString("score_btn_go"));
		feedbackButton.setOnClickListener(this);
		goButton.setOnClickListener(this);

		// A missing extra reads as 0 and gets the first icon; any non-zero type gets the other.
		if (type == 0) {
			icon.setImageResource(R.mipmap.w5);
		} else {
			icon.setImageResource(R.mipmap.v5);
		}
		// The localized tip is a format string whose placeholder receives the size text exactly as
		// it was passed in.
		cleanTipView.setText(String.format(LanguageResourceLoader.getString("score_guide_clean_tip"), size));
		contentView.setText(content);
	}

	private void readIntent() {
		Intent intent = getIntent();
		if (intent == null) {
			return;
		}

		config = AppPreferences.getInstance();
		size = intent.getStringExtra(KEY_SIZE);
		type = intent.getIntExtra(KEY_TYPE, 0);
		content = intent.getStringExtra(KEY_CONTENT);

		InstallTracker.recordInstallResult(116, "score_guide_show_times");
	}
}
