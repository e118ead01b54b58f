/*
 * Hosts the privacy locker as a tabbed pager of fragments for image, video and files, plus a
 * call-log tab added only when a contact query on the PasswordInfo from the intent is non-null.
 * Without that PasswordInfo it redirects to the password screen. The top bar's center image either
 * starts a PrivacyFileImporter scan or hands the click to the call-log fragment, and the left
 * image opens privacy preferences. Back presses, key events and activity results go to the
 * fragment at currentTab first. Scan progress flows through scanCallback: onStart builds the
 * progress dialog, onProgress counts, and onFinish refreshes the three media fragments.
 */
package com.jalnerel.mobilecare.slidemenu.pl.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.feedback.FeedbackActivity;
import com.jalnerel.mobilecare.framework.customview.MessageDialog;
import com.jalnerel.mobilecare.framework.customview.lollipop.LollipopDialog;
import com.jalnerel.mobilecare.framework.ui.BaseTableActivity;
import com.jalnerel.mobilecare.framework.util.ViewUtils;
import com.jalnerel.mobilecare.settings.ui.PrivacyPreferenceActivity;
import com.jalnerel.mobilecare.slidemenu.privacy.fragment.PasswordFragmentBase;
import com.jalnerel.mobilecare.slidemenu.privacy.fragment.PhotoGridFragment;
import com.jalnerel.mobilecare.slidemenu.privacy.fragment.PrivacyCallLogFragment;
import com.jalnerel.mobilecare.slidemenu.privacy.fragment.PrivacyFileListFragment;
import com.jalnerel.mobilecare.slidemenu.privacy.fragment.PrivacyPhotoFragment;
import com.jalnerel.mobilecare.slidemenu.privacy.helper.PrivacyFileImporter;
import com.jalnerel.mobilecare.slidemenu.privacy.helper.PrivacyPasswordVerifyHelper;
import com.jalnerel.mobilecare.slidemenu.privacylocker.dao.PrivacyDao;
import com.jalnerel.mobilecare.slidemenu.privacylocker.dao.PrivacyFileDao;
import com.jalnerel.mobilecare.slidemenu.privacylocker.dao.PrivacySettingsDao;
import com.jalnerel.mobilecare.slidemenu.pl.model.PasswordInfo;
import com.jalnerel.mobilecare.system.dao.AppPreferences;
import com.jalnerel.mobilecare.system.dao.NewFeatureTipPreferences;

import java.util.ArrayList;
import java.util.List;

public class PrivacyLockerActivity extends BaseTableActivity {

	/**
	 * Same index as TAB_ADDRESS_BOOK. It points at the call-log fragment, which exists only while
	 * noContacts is false.
	 */
	public static final int TAB_CONTACTS = 3;

	/**
	 * These indices follow the order in which createPagerAdapter adds fragments.
	 */
	public static final int TAB_IMAGE = 0;
	public static final int TAB_VIDEO = 1;
	public static final int TAB_FILES = 2;
	public static final int TAB_ADDRESS_BOOK = 3;

	private TextView statusText;
	private ImageView iconView;
	private RotateAnimation rotateAnimation;
	private LollipopDialog progressDialog;
	private List<PasswordFragmentBase> fragments;
	private PrivacyPasswordVerifyHelper stateHelper;
	private PrivacySettingsDao lockManager;
	/**
	 * Static, so it is shared across instances. Each page selection sets it, onCenterImageClick
	 * reads it, and onDestroy resets it to 0.
	 */
	public static int selectedTab;

	/**
	 * Set true when a scan is confirmed and cleared by onFinish, after which both progress-dialog
	 * button listeners do nothing.
	 */
	private boolean scanEnabled = true;
	/**
	 * Assigned in createPagerAdapter; every access to fragments at TAB_CONTACTS checks it first.
	 */
	private boolean noContacts = false;

	/**
	 * Replaced by a new importer each time the user confirms a scan tip; the dialog's cancel
	 * button sets its cancelled flag.
	 */
	public PrivacyFileImporter scanTask;

	private PasswordInfo passwordInfo;
	/**
	 * Reset to 0 before each scan and incremented once per onProgress. A value of 0 in onFinish
	 * means a toast instead of the success text.
	 */
	public int scanCount;

	/**
	 * Loaded from NewFeatureTipPreferences; while true, the center image carries background m1 on
	 * non-contact tabs.
	 */
	private boolean hasBackgroundImage;
	private NewFeatureTipPreferences backgroundDao;

	public static Intent createIntent(Context context, PasswordInfo info) {
		return createIntentWithOptions(context, info, false, false);
	}

	/**
	 * Writes the extras onCreate reads: param1 is the PasswordInfo, param2 enterMode and param3
	 * reset. The remember-password tip needs enterMode true and reset false.
	 */
	public static Intent createIntentWithOptions(Context context, PasswordInfo info, boolean enterMode, boolean reset) {
		Intent it = new Intent(context, PrivacyLockerActivity.class);
		it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		it.putExtra("param1", info);
		it.putExtra("param2", enterMode);
		it.putExtra("param3", reset);
		return it;
	}

	/**
	 * Decides whether the fourth tab exists: only when the address database cannot be read, since
	 * private numbers are added from that tab. Every use of TAB_CONTACTS below is guarded by
	 * !noContacts because fragments then holds only three entries.
	 */
	private boolean hasNoContacts() {
		// Returns true when queryContactRecords yields null, in which case createPagerAdapter
		// leaves out the fourth fragment and title.
		return PrivacyDao.getInstance().queryContactRecords(passwordInfo) == null;
	}

	private void showContactsSmsTip() {
		MessageDialog dialog = new MessageDialog(this);
		dialog.setMessageText(getLocalizedString("privacy_locker_contacts_sms_tip"));
		dialog.setPositiveButton(getLocalizedString("ok"), null);
		dialog.show();
		AppPreferences.getInstance().setFirstEnterPrivacyLockerContactsSms(true);
	}

	/**
	 * Called from scanCallback.onStart, so statusText, iconView and rotateAnimation are set before
	 * onFinish uses them. The dialog cannot be cancelled, so the scan ends only through its
	 * buttons or onFinish.
	 */
	private void buildScanDialog() {
		progressDialog = new LollipopDialog(this);
		progressDialog.setCustomView(LayoutInflater.from(this).inflate(R.layout.z3, null));
		View contentView = progressDialog.getContentView();
		statusText = (TextView) contentView.findViewById(R.id.Ec);
		iconView = (ImageView) contentView.findViewById(R.id.Ic);

		progressDialog.setCancelable(false);
		progressDialog.setNegativeButton(getLocalizedString("cancel"), new MessageDialog.OnButtonClickListener() {
			@Override
			public void onButtonClick(Button button) {
				// After onFinish clears scanEnabled, this button no longer touches the finished
				// task.
				if (scanEnabled) {
					scanTask.cancelled = true;
				}
			}
		});
		progressDialog.setPositiveButton(getLocalizedString("seeting_feedback"), new MessageDialog.OnButtonClickListener() {
			@Override
			public void onButtonClick(Button button) {
				if (scanEnabled) {
					// Closes the locker before opening feedback, so returning from feedback does
					// not land back here.
					finish();
					startActivity(new Intent(PrivacyLockerActivity.this, FeedbackActivity.class));
				}
			}
		});
		progressDialog.getHeaderView().setVisibility(View.GONE);
		progressDialog.display();
		// Pivots at 0.5 of the view's own width and height, spinning the icon about its center: a
		// full turn every 500 ms, repeated until onFinish cancels it.
		rotateAnimation = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		rotateAnimation.setDuration(500);
		rotateAnimation.setRepeatCount(Animation.INFINITE);
		rotateAnimation.setInterpolator(new LinearInterpolator());
	}

	public interface PasswordListener {

		void onPasswordChanged(PasswordInfo passwordInfo);

		void stopScan();

	}

	public interface  FragmentCallback {
		void onPasswordChanged(PasswordInfo passwordInfo);

		void stopScan();

		void startScan();

		boolean onBackPressed();

		boolean onKeyDown(int keyCode, KeyEvent event);
	}


	@Override
	protected Object getTitleData() {
		return getLocalizedString("privacy");
	}

	@Override
	public void onPageSelected(int page) {
		selectedTab = page;

		// currentTab is checked before the superclass handles the new page, so the call-log
		// fragment gets onBackPressed when the user leaves it.
		if(!noContacts && currentTab == TAB_CONTACTS) {
			fragments.get(TAB_CONTACTS).onBackPressed();
		}

		super.onPageSelected(page);
		// Entering the call-log tab swaps the center icon and label to numbers, drops the tip
		// background, starts the fragment's locker and shows the right image. Any other tab
		// restores the scan icon and label.
		if(!noContacts && page == TAB_CONTACTS) {
			PrivacyCallLogFragment callLogFragment = (PrivacyCallLogFragment) fragments.get(TAB_CONTACTS);
			centerImage.setImageResource(R.mipmap.k);
			((TextView) findViewById(R.id.fwui_center_word)).setText(getLocalizedString("privacy_locker_numbers"));
			if(hasBackgroundImage) {
				centerImage.setBackgroundResource(0);
			}

			callLogFragment.startLocker();
			rightImage.setVisibility(View.VISIBLE);

			if(AppPreferences.getInstance().isFirstEnterPrivacyLockerContactsSms()) {
				showContactsSmsTip();
			}
		}else {
			if(hasBackgroundImage) {
				centerImage.setBackgroundResource(R.drawable.m1);
			}

			centerImage.setImageResource(R.mipmap.f6);
			((TextView) findViewById(R.id.fwui_center_word)).setText(getLocalizedString("privacy_locker_scan"));
			rightImage.setVisibility(View.GONE);
		}
	}

	/**
	 * The button labelled ok, set as the negative button, starts the scan; the one labelled cancel
	 * only closes the dialog.
	 */
	public void showScanTip(String title) {
		LollipopDialog dialog = new LollipopDialog(this);
		dialog.setTitleText(getLocalizedString(title));
		dialog.setPositiveButton(getLocalizedString("cancel"), null);
		dialog.setNegativeButton(getLocalizedString("ok"), new MessageDialog.OnButtonClickListener() {
			@Override
			public void onButtonClick(Button button) {
				scanCount = 0;
				scanEnabled = true;
				// Each confirmation builds a fresh importer with the current passwordInfo, so a
				// password change before the next scan is picked up.
				scanTask = new PrivacyFileImporter(passwordInfo, scanCallback);
				scanTask.start();
			}
		});
		dialog.showDialog(dialog);
	}

	@Override
	protected void onLeftImageClick() {
		// Lets the call-log fragment back out of its own state before preferences open. The result
		// arrives in onActivityResult with request code 1.
		if(!noContacts)
			fragments.get(TAB_CONTACTS).onBackPressed();
		Intent intent = new Intent(this, PrivacyPreferenceActivity.class);
		intent.putExtra("param1", true);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivityForResult(intent, 1);
	}

	@Override
	protected void onCenterImageClick() {
		final int tab;
		// tab is assigned only when noContacts is false, because the && short-circuits; otherwise
		// the scan branch runs.
		if (!noContacts && (tab = selectedTab) == TAB_CONTACTS) {
			fragments.get(tab).startScan();
		} else {
			// The first scan click turns the tip background off and saves that, so later launches
			// start without it.
			if(hasBackgroundImage) {
				hasBackgroundImage = false;
				backgroundDao.setPrivacyTip(hasBackgroundImage);
				ViewUtils.setBackgroundDrawable(centerImage, null);
			}

			showScanTip("privacy_scan_tips");
		}
		super.onCenterImageClick();
	}

	@Override
	protected void onMediaChanged() {
		// Offers a file scan when media changes, through the same tip dialog that onCreate uses.
		showScanTip("privacy_files_scan_tips");
	}

	@Override
	protected void onDataRefresh() {
		// Stops the visible fragment's scan before telling the user the SD card was removed.
		fragments.get(currentTab).stopScan();
		showDialog(null, getLocalizedString("sdcard_removed_tip"), true);
	}

	@Override
	public void finish() {
		// Resets the static photo-fragment mode so the next entry starts in album mode.
		PrivacyPhotoFragment.isAlbumMode = true;
		super.finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The active fragment sees the result first. If the extra pwdchanged is true, passwordInfo
		// is reloaded from PrivacyFileDao and pushed to every fragment.
		PasswordFragmentBase activeFragment = fragments.get(currentTab);
		activeFragment.onActivityResult(requestCode, resultCode, data);
		if (data != null && data.hasExtra("pwdchanged")) {
			if (data.getBooleanExtra("pwdchanged", false)) {
				passwordInfo = PrivacyFileDao.getInstance().getPasswordInfo();
				for (PasswordFragmentBase fragmentBase : fragments) {
					fragmentBase.onPasswordChanged(passwordInfo);
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		// The activity closes only when the active fragment reports it did not consume the back
		// press.
		if (!fragments.get(currentTab).onBackPressed()) {
			super.onBackPressed();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		passwordInfo = (PasswordInfo) intent.getSerializableExtra("param1");

		// Without password info there is nothing to unlock with, so it returns to the password
		// screen and skips all setup.
		if (passwordInfo == null) {
			finish();
			startActivity(PrivacyPasswordActivity.createBaseIntent(this));
			return;
		}

		initTabs(R.layout.B3);

		tabStrip.setIndicatorColorResource(R.color.P);

		stateHelper = new PrivacyPasswordVerifyHelper(this);
		lockManager = PrivacySettingsDao.getInstance();

		if (intent.getBooleanExtra("param2", false) && !intent.getBooleanExtra("param3", false)) {
			// Shown once: the flag is switched off before the dialog is displayed.
			if (lockManager.isSecurityTipEnabled()) {
				lockManager.setSecurityTip(false);
				LollipopDialog dialog = new LollipopDialog(this);
				dialog.setMessage(getLocalizedString("privacy_remember_password_tips"));
				dialog.setMessageTextSize(15.0f);
				dialog.setMessageGravity(Gravity.LEFT);
				dialog.setMessageTextColor(getThemeColor(R.color.R));
				dialog.setTitleText(getLocalizedString("privacy_note_tips_2"));
				dialog.setNegativeButton(getLocalizedString("ok"), null);
				dialog.display();
			}
		}

		// onFinish clears this SD card flag through setSdcardState(false), so the prompt stops
		// appearing after a completed scan.
		if (lockManager.isSdcardStateOn()) {
			showScanTip("privacy_files_scan_tips");
		}

		backgroundDao = new NewFeatureTipPreferences();
		hasBackgroundImage = backgroundDao.isPrivacyTip();
		if(hasBackgroundImage)
			centerImage.setBackgroundResource(R.drawable.m1);

		centerImage.setVisibility(View.VISIBLE);
		centerImage.setOnClickListener(clickListener);
		((TextView) findViewById(R.id.fwui_center_word)).setText(getLocalizedString("privacy_locker_scan"));

		leftImage.setVisibility(View.VISIBLE);
		leftImage.setImageResource(R.mipmap.w4);
		((TextView) findViewById(R.id.fwui_left_word)).setText(getLocalizedString("privacy_locker_settings"));
	}

	@Override
	protected void onDestroy() {
		// stateHelper and fragments stay null if onCreate returned early, hence the null checks
		// here and in the state save and restore methods.
		if (stateHelper != null) {
			stateHelper.onDestroy();
		}
		if (fragments != null) {
			for (PasswordFragmentBase activity : fragments) {
				activity.onDestroy();
			}
		}
		// Clears the shared static tab so a new instance does not inherit the old selection.
		selectedTab = 0;
		PrivacyPhotoFragment.isAlbumMode = true;
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The active fragment may consume the key; otherwise default handling applies.
		final PasswordFragmentBase activeFragment = fragments.get(currentTab);
		if (activeFragment.onKeyDown(keyCode, event)) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (stateHelper != null) {
			stateHelper.onRestoreInstanceState(savedInstanceState);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (stateHelper != null) {
			stateHelper.onSaveInstanceState(outState);
		}
	}

	/**
	 * Drives the scan dialog: onStart builds and animates it, onProgress counts imported items,
	 * and onFinish stops the animation and reports the outcome.
	 */
	public PrivacyFileImporter.ImportCallback scanCallback = new PrivacyFileImporter.ImportCallback() {
		@Override
		public void onFinish() {
			scanEnabled = false;
			lockManager.setSdcardState(false);
			// Refreshes only the three media tabs by fixed index; the call-log fragment is not
			// rescanned.
			fragments.get(TAB_IMAGE).startScan();
			fragments.get(TAB_VIDEO).startScan();
			fragments.get(TAB_FILES).startScan();
			rotateAnimation.cancel();
			iconView.clearAnimation();
			iconView.setVisibility(View.GONE);
			if(scanCount == 0) {
				// A failure while dismissing is only logged, so the no-results toast still
				// appears.
				try {
					progressDialog.dismiss();
				}catch(Exception e) {
					e.printStackTrace();
				}
				Toast.makeText(PrivacyLockerActivity.this, getLocalizedString("privacy_scan_no_more"), Toast.LENGTH_SHORT).show();
			}else {
				// When items were found, the dialog stays open with the success text and its
				// feedback button relabelled ok.
				statusText.setText(getLocalizedString("privacy_scan_suceess"));
				progressDialog.getPositiveButton().setText(getLocalizedString("ok"));
			}
		}

		@Override
		public void onProgress() {
			scanCount++;
		}

		@Override
		public void onStart() {
			buildScanDialog();
			iconView.setVisibility(View.VISIBLE);
			iconView.startAnimation(rotateAnimation);
			statusText.setText(getLocalizedString("privacy_scanning"));
		}
	};

	@Override
	protected PagerAdapter createPagerAdapter() {
		// Fragment order must match the TAB_ constants. noContacts is decided here, so later
		// guards depend on this method having run.
		fragments = new ArrayList<>();
		fragments.add(PrivacyPhotoFragment.newInstance(passwordInfo));
		fragments.add(PhotoGridFragment.newInstance(passwordInfo));
		fragments.add(PrivacyFileListFragment.newInstance(passwordInfo));

		// The address book tab is shown whenever the address database can be read
		noContacts = hasNoContacts();
		if (!noContacts) {
			fragments.add(PrivacyCallLogFragment.newInstance(passwordInfo));
		}

		// The title array has four or three entries, matching the number of fragments just added.
		return createTabAdapter(!noContacts ? new String[]{getLocalizedString("classified_image"), getLocalizedString("classified_video"), getLocalizedString("classified_files"), getLocalizedString("classified_address_book")}
				: new String[]{getLocalizedString("classified_image"), getLocalizedString("classified_video"), getLocalizedString("classified_files")}, fragments);
	}
}
