/*
 * Builds a feedback form with a request type picked from a dropdown list, a message, a contact
 * email, optional screenshots and one optional log attachment, plus a switch that controls whether
 * a device summary is sent. onInitData wires the views in a fixed order: setupTypeList runs before
 * the type field is preset from the launch extra, because the preset reads items from the adapter.
 * The chosen type's list index is stored as the type field's view tag, and it drives both submit
 * enablement in updateSubmitEnabled and which log file gets attached. submitFeedback validates
 * input on the UI thread, then a BackgroundTask builds the request, uploads files or posts plain
 * fields, and reports the outcome back on the UI thread. A block of three collapsible questions
 * with answers is set up alongside the form.
 */
package com.jalnerel.mobilecare.feedback;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.framework.api.ApiParamsRequest;
import com.jalnerel.mobilecare.framework.customview.MessageDialog;
import com.jalnerel.mobilecare.framework.customview.lollipop.RippleView;
import com.jalnerel.mobilecare.framework.helper.FileHelper;
import com.jalnerel.mobilecare.framework.helper.LanguageResourceLoader;
import com.jalnerel.mobilecare.framework.helper.LoadingIndicator;
import com.jalnerel.mobilecare.framework.helper.CheckableItemAdapter;
import com.jalnerel.mobilecare.framework.net.file.MultipartFile;
import com.jalnerel.mobilecare.framework.ui.BaseActivity;
import com.jalnerel.mobilecare.framework.util.AccountUtils;
import com.jalnerel.mobilecare.framework.util.BackgroundTask;
import com.jalnerel.mobilecare.framework.util.DeviceUtils;
import com.jalnerel.mobilecare.framework.util.FileUtils;
import com.jalnerel.mobilecare.framework.util.InputValidator;
import com.jalnerel.mobilecare.framework.util.IntentLauncher;
import com.jalnerel.mobilecare.framework.util.LanguageManager;
import com.jalnerel.mobilecare.framework.util.LogUtils;
import com.jalnerel.mobilecare.framework.util.NetworkUtil;
import com.jalnerel.mobilecare.framework.util.ViewUtils;
import antitheft.AntiTheftPassDao;
import com.jalnerel.mobilecare.security.antitheft.model.AntiTheftPass;
import com.jalnerel.mobilecare.slidemenu.privacylocker.dao.PrivacyFileDao;
import com.jalnerel.mobilecare.slidemenu.pl.model.PasswordInfo;
import com.jalnerel.mobilecare.statistic.TrackerConfig;
import app.account.AccountConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;

/**
 * Serves as the touch listener for the type field and as the click listener for the three question
 * headers, in both cases branching on the view id.
 */
public class FeedbackActivity extends BaseActivity implements View.OnTouchListener, View.OnClickListener {

    /**
     * Launch modes passed through createIntent. TYPE_PRIVACY presets list item 6, drops the
     * message requirement in updateSubmitEnabled, and appends stored number values to the message
     * before sending.
     */
    public static final int TYPE_GENERAL = 1;
    public static final int TYPE_PRIVACY = 2;

    /**
     * Intent extra key read back in registerEvents; when the extra is absent, showType becomes 0,
     * which matches neither launch mode.
     */
    private static final String EXTRA_SHOW_TYPE = "SHOW_TYPE";

    private EditText emailInput;
    private EditText contentInput;
    /**
     * Its tag holds the selected list index as an Integer, with -1 meaning nothing has been chosen
     * yet; updateSubmitEnabled and showTypePopup both cast the tag back.
     */
    private EditText typeInput;
    private PopupWindow typePopup;
    private CheckableItemAdapter<String> typeAdapter;

    /**
     * Points at the zip that the item-7 handler writes into the log directory; it is deleted after
     * every finished submit and again in onDestroy, so a stale archive is not reused across
     * sessions.
     */
    private File scanLogFile;
    /**
     * Assigned only when list item 8 is picked; otherwise it stays null and the null check in
     * doInBackground skips it.
     */
    private File crashLogFile;

    private int showType;
    /**
     * Mirrors the crash-log switch and is read on the background thread to decide whether the
     * device summary travels with the report.
     */
    private boolean isDeviceInfoEnabled;

    /**
     * Each flag starts false, so the first tap on a header always makes that section's content
     * visible, and later taps alternate.
     */
    private boolean isSection1Expanded;
    private boolean isSection2Expanded;
    private boolean isSection3Expanded;
    private View section1Content;
    private View section2Content;
    private View section3Content;

    private FeedbackImageGrid screenshotHelper;

    private LoadingIndicator loadingHelper;
    /**
     * Set to 7 or 8 by the matching list items; doInBackground attaches the scan zip for 7, the
     * crash log for 8, and nothing for any other value.
     */
    private int logType;
    private TextView answerThreeText;
    private View answerThreeContainer;
    private TextView permissionLinkText;
    /**
     * Compared against three Arabic locale codes so that the dropdown icon sits on the left edge
     * of the type field for those locales and on the right edge otherwise.
     */
    private String languageCode;

    /**
     * Returns the launch intent carrying the mode; pass TYPE_GENERAL or TYPE_PRIVACY to get a
     * preset type.
     */
    public static Intent createIntent(Context fromContext, int showType) {
        Intent feedbackIntent = new Intent(fromContext, FeedbackActivity.class);
        feedbackIntent.putExtra(EXTRA_SHOW_TYPE, showType);
        return feedbackIntent;
    }

    @Override
    protected Object getTitleData() {
        return getLocalizedString("seeting_feedback");
    }

    @Override
    protected void registerEvents() {
        // The super call runs first; after that the mode is read and the zip path is built, and
        // that path is the same file the item-7 handler writes to.
        super.registerEvents();

        Intent intent = getIntent();
        showType = intent.getIntExtra(EXTRA_SHOW_TYPE, 0);
        scanLogFile = new File(LogUtils.getLogDirectory(), "zipScanLog.zip");
    }

    @Override
    protected void onInitData(Bundle savedInstanceState) {
        // Builds the whole screen. Everything that reads typeAdapter or menuView must come after
        // setupTypeList and setupSubmitButton have run.
        initViews(R.layout.e1);

        languageCode = LanguageManager.getInstance().getLocaleCode();
        LogUtils.logDebugTagged("AB:FeedbackActivity------>", "language code:" + languageCode);

        // setupTypeList has to run before the showType switch further down, which calls
        // typeAdapter.getItem.
        setupSubmitButton();
        setupQuestions();
        setupTypeList();
        loadingHelper = new LoadingIndicator(this);

        TextView typeTextView = (TextView) findViewById(R.id.Sc);
        typeTextView.setText(getLocalizedString("feedback_screenshots"));

        CheckBox crashCollectSwitch = (CheckBox) findViewById(R.id.f4);
        // The listener is registered before setChecked, so when restoring the stored preference
        // changes the box's state, the change also reaches isDeviceInfoEnabled.
        crashCollectSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                TrackerConfig.getInstance().setCrashLogUploadEnabled(isChecked);
                isDeviceInfoEnabled = isChecked;
            }
        });
        crashCollectSwitch.setChecked(TrackerConfig.getInstance().isCrashLogUploadEnabled());


        TextView privacyPolicyText = (TextView) findViewById(R.id.mh);
        // Builds the privacy notice with a linked phrase; the link movement method set next is
        // what lets taps on that phrase be handled.
        CharSequence attentionText = ViewUtils.buildLinkText(getLocalizedString("feedback_log_privacy_msg"),
                getLocalizedString("privacy_policy"), getString(R.string.fg), getResources().getColor(R.color.r0));
        privacyPolicyText.setText((attentionText));
        privacyPolicyText.setMovementMethod(LinkMovementMethod.getInstance());

        TextView topAttentionText = (TextView) findViewById(R.id.Yf);
        topAttentionText.setText(getLocalizedString("feedback_top_text"));

        TextView faqBtn = (TextView) findViewById(R.id.L5);
        faqBtn.setText(getLocalizedString("feedback_faq_btn_text"));
        faqBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(FeedbackActivity.this, FAQActivity.class);
                startActivity(intent);
            }
        });

        contentInput = (EditText) findViewById(R.id.A4);
        contentInput.setHint(getLocalizedString("feedback_input_tips"));
        emailInput = (EditText) findViewById(R.id.x5);

        typeInput = (EditText) findViewById(R.id.Yb);
        typeInput.setHint(getLocalizedString("feedback_request_type_hint"));
        // -1 marks no selection, so updateSubmitEnabled keeps submit disabled until an item is
        // chosen or preset below.
        typeInput.setTag(-1);
        typeInput.setOnTouchListener(this);

        // Presets the type from the launch mode: TYPE_GENERAL picks item 0 and TYPE_PRIVACY picks
        // item 6, with the tag kept in step with the shown text; any other mode leaves the field
        // empty with tag -1.
        switch (showType) {
            case TYPE_GENERAL: {
                typeInput.setText(typeAdapter.getItem(0));
                typeInput.setTag(0);
                break;
            }
            case TYPE_PRIVACY: {
                typeInput.setText(typeAdapter.getItem(6));
                typeInput.setTag(6);
                menuView.setEnabled(true);
                break;
            }
        }

        // Prefills the email from the logged-in account, falls back to the device's primary
        // account name, and leaves the field untouched when both are empty.
        AccountConfig accountConfig = AccountConfig.getInstance();
        String userEmail = null;
        if (accountConfig.isLoggedIn()) {
            userEmail = accountConfig.loadAccountInfo(false).email;
        }

        if (TextUtils.isEmpty(userEmail)) {
            userEmail = AccountUtils.getPrimaryAccountName();
        }

        if (!TextUtils.isEmpty(userEmail)) {
            emailInput.setText(userEmail);
        }

        // Both fields are capped at 500 characters; each watcher also refreshes submit enablement
        // after every edit.
        contentInput.addTextChangedListener(new LengthLimitWatcher(500, contentInput));
        emailInput.addTextChangedListener(new LengthLimitWatcher(500, emailInput));

        screenshotHelper = new FeedbackImageGrid(this);

        findViewById(R.id.Rc).setVisibility(View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards every activity result to the screenshot grid, which handles the image-picker
        // results.
        screenshotHelper.onImagePicked(requestCode, resultCode, data);
    }

    /**
     * Flips the visibility of the content that belongs to the tapped header and records the new
     * state in that section's flag.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.yb: {
                if (isSection1Expanded) {
                    section1Content.setVisibility(View.GONE);
                    isSection1Expanded = false;
                } else {
                    section1Content.setVisibility(View.VISIBLE);
                    isSection1Expanded = true;
                }
                break;
            }
            case R.id.Cb: {
                if (isSection2Expanded) {
                    section2Content.setVisibility(View.GONE);
                    isSection2Expanded = false;
                } else {
                    section2Content.setVisibility(View.VISIBLE);
                    isSection2Expanded = true;
                }
                break;
            }
            case R.id.Ab: {
                if (isSection3Expanded) {
                    section3Content.setVisibility(View.GONE);
                    isSection3Expanded = false;
                } else {
                    section3Content.setVisibility(View.VISIBLE);
                    isSection3Expanded = true;
                }
                break;
            }
        }
    }

    /**
     * Sets minimum header heights, wires the header clicks, and fills the question and answer
     * texts. Answer three's text is then split into two sentences, and part of the second sentence
     * is made into a tappable link.
     */
    private void setupQuestions() {
        View section1 = findViewById(R.id.yb);
        section1.setMinimumHeight(DeviceUtils.dpToPx(40));
        section1Content = findViewById(R.id.g0);
        View section2 = findViewById(R.id.Cb);
        section2.setMinimumHeight(DeviceUtils.dpToPx(40));
        section2Content = findViewById(R.id.o0);
        View section3 = findViewById(R.id.Ab);
        section3.setMinimumHeight(DeviceUtils.dpToPx(56));
        section3Content = findViewById(R.id.j0);

        section1.setOnClickListener(this);
        section2.setOnClickListener(this);
        section3.setOnClickListener(this);

        TextView questionOne = (TextView) findViewById(R.id.Eb);
        TextView answerOneStep1 = (TextView) findViewById(R.id.Qd);
        TextView answerOneStep2 = (TextView) findViewById(R.id.Rd);

        TextView answerOne = (TextView) findViewById(R.id.f0);
        TextView answerTwo = (TextView) findViewById(R.id.l0);
        TextView questionTwo = (TextView) findViewById(R.id.Gb);
        TextView answerTwoLine2 = (TextView) findViewById(R.id.m0);
        TextView answerTwoLine3 = (TextView) findViewById(R.id.n0);

        TextView questionThree = (TextView) findViewById(R.id.Fb);
        answerThreeText = (TextView) findViewById(R.id.h0);
        permissionLinkText = (TextView) findViewById(R.id.i0);
        answerThreeContainer = findViewById(R.id.f7);

        questionOne.setText(getLocalizedString("que_text_one"));
        questionTwo.setText(getLocalizedString("que_text_two"));
        questionThree.setText(getLocalizedString("que_text_three"));

        answerOneStep1.setText(getLocalizedString("ans_step_one_text"));
        answerOneStep2.setText(getLocalizedString("ans_step_two_text"));
        answerOne.setText(getLocalizedString("ans_one_text"));
        String ansTwoText = getLocalizedString("ans_two_text");
        answerTwo.setText(ansTwoText);
        answerTwoLine2.setText(getLocalizedString("ans_two_text2"));
        answerTwoLine3.setText(getLocalizedString("ans_two_text3"));

        // Splits on a period first and then on the ideographic full stop. If neither yields at
        // least two parts, the text is shown whole and made tappable through showPermissionLink.
        String[] words = getLocalizedString("ans_three_text1").split("\\.");
        if (words.length <= 1) {
            words = getLocalizedString("ans_three_text1").split("。");
            if (words.length <= 1) {
                showPermissionLink();
                return;
            }
        }
        answerThreeText.setText(words[0]);

        int start , end ;
        // The link range inside the second sentence is derived from space-separated tokens of the
        // full text. Exactly three tokens gives a fixed range of 2 to 8; otherwise tokens 13 to
        // 15, with any missing token treated as empty, set the range.
        String[] splits = getLocalizedString("ans_three_text1").split(" ");
        if (splits.length<=1){
            showPermissionLink();
            return;
        }
        if (splits.length!=3){
            String word1 = "";
            String word2 = "";
            String word3 = "";
            for (int i = 0; i < splits.length; i++) {
                if (i == 13) {
                    word1 = splits[i];
                } else if (i == 14) {
                    word2 = splits[i];
                } else if (i == 15) {
                    word3 = splits[i];
                }
            }
            // Worked example: if tokens 13, 14 and 15 are "go", "to" and "settings", start = 2 + 2
            // = 4 and end = 2 + 2 + 8 + 3 = 15; with fewer than 14 tokens all three are empty, so
            // start = 2 and end = 3.
            start = 2 + word1.length();
            end = word1.length() + word2.length() + word3.length() + 3;
        }else {
            start = 2;
            end = 8;
        }
        // The span is applied to the second sentence only, so start and end are offsets into
        // words[1].
        SpannableString spannableString = new SpannableString(words[1]);
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // Opens the web page only when a network is available; otherwise it shows the
                // offline toast.
                if (NetworkUtil.isNetworkAvailable()) {
                    String url = "https://mobile.appmaker.example/web/premission";
                    IntentLauncher.openUrl(url);
                } else {
                    showToast(getLocalizedString("network_unavailable_desc"));
                }
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // Colours the linked text with a theme colour and underlines it.
                ds.setColor(getThemeColor(R.color.i0));
                ds.setUnderlineText(true);
            }
        };
        // INCLUSIVE_EXCLUSIVE means text inserted at start would join the span while text inserted
        // at end would not.
        spannableString.setSpan(clickableSpan, start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        permissionLinkText.setText(spannableString);
        // Without LinkMovementMethod, a ClickableSpan in a TextView never receives clicks.
        permissionLinkText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Fallback used when answer three cannot be split: it hides the link row and its container,
     * shows the full text, and makes the whole text tappable with the same network check.
     */
    private void showPermissionLink() {
        answerThreeContainer.setVisibility(View.GONE);
        permissionLinkText.setVisibility(View.GONE);
        answerThreeText.setText(getLocalizedString("ans_three_text1"));
        answerThreeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (NetworkUtil.isNetworkAvailable()) {
                    String url = "https://mobile.appmaker.example/web/premission";
                    IntentLauncher.openUrl(url);
                } else {
                    showToast(getLocalizedString("network_unavailable_desc"));
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Removes the scan-log zip even if no submit finished, before the base class tears the
        // activity down.
        FileUtils.deleteFile(scanLogFile);
        super.onDestroy();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (v.getId()) {
            case R.id.Yb: {
                // The popup is built lazily on the first touch and then reused, so the adapter
                // wiring and dismiss listener are created once.
                if (typePopup == null) {
                    showTypePopup(v);
                }

                typePopup.showAsDropDown(v, 0, DeviceUtils.dpToPx(4));
                Drawable drawable = getResources().getDrawable(R.mipmap.C);
                /// 这一步必须要做,否则不会显示.
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                if ("values-ar-rEG".equals(languageCode) || "values-ar-rAE".equals(languageCode) || "values-ar-rIL".equals(languageCode)) {
                    typeInput.setCompoundDrawables(drawable, null, null, null);
                } else {
                    typeInput.setCompoundDrawables(null, null, drawable, null);
                }

                // Hides the soft keyboard because the field acts as a picker, and typing into it
                // is not expected.
                hideKeyboard();
            }
        }
        return false;
    }

    /**
     * Uses the decor view's window token; peekDecorView returns null before the window has a decor
     * view, in which case nothing is done.
     */
    private void hideKeyboard() {
        Window window = getWindow();
        View currentFocusView = window.peekDecorView();
        if (currentFocusView != null) {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (inputManager != null) {
                inputManager.hideSoftInputFromWindow(currentFocusView.getWindowToken(), 0);
            }
        }
    }

    /**
     * Shown when list item 0 is picked. The negative button opens the app's store page and closes
     * the form, while the positive button is given no listener.
     */
    private void showSuccessDialog() {
        MessageDialog dialog = new MessageDialog(this);
        dialog.setCancelable(true);
        dialog.setMessageText(getLocalizedString("feedback_success_tips_2"));

        dialog.setNegativeButton(getLocalizedString("feedback_success_tips_4"), new MessageDialog.OnButtonClickListener() {
            @Override
            public void onButtonClick(Button button) {
                IntentLauncher.openAppInMarket(FeedbackActivity.this);
                finish();
            }
        });

        dialog.setPositiveButton(getLocalizedString("feedback_success_tips_3"), null);
        dialog.show();
    }

    @Override
    public boolean onPermissionResult(int requestCode, String[] permissions, int permissionLevel, boolean[] result) {
        // Opens the image picker only when permissionLevel is 0 and the first permission was
        // granted; every result is still passed to the base class.
        if (result != null && result.length > 0 && permissionLevel == 0 && result[0]) {
            if (screenshotHelper != null) {
                screenshotHelper.openImagePicker();
            }
        }
        return super.onPermissionResult(requestCode, permissions, permissionLevel, result);
    }

    @SuppressLint("InflateParams")
    private void showTypePopup(View anchor) {
        ListView listView = (ListView) LayoutInflater.from(this).inflate(R.layout.g1, null);
        listView.setAdapter(typeAdapter);

        try {
            int tag = (Integer) typeInput.getTag();
            if (tag >= 0) {
                typeAdapter.deselect(tag);
            }
        } catch (Exception e) {
            LogUtils.logDebugTagged("AB:FeedbackActivity------>","Exception with inti pop");
        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                // Keeps the text and the tag in step, because the tag is what updateSubmitEnabled
                // and the next popup open read.
                typeInput.setText(typeAdapter.getItem(position));
                typeInput.setTag(position);
                typeAdapter.deselect(position);
                typePopup.dismiss();

                // Re-checked here because choosing a type can be the last missing requirement for
                // enabling submit.
                updateSubmitEnabled();
                if (position == 0) {
                    showSuccessDialog();
                }
                if (position == 7) {
                    logType = 7;
                    File dir = new File(LogUtils.getLogDirectory(), "scanLog");
                    String path = LogUtils.getLogDirectory().getAbsolutePath();
                    String toLocation = path + "/zipScanLog.zip";
                    // Zips the scan-log directory into zipScanLog.zip only if the directory
                    // exists; if it doesn't, the size logged below is 0 for a missing file and
                    // doInBackground will not attach it.
                    if (dir.exists()) {
                        String fromLocation = dir.getAbsolutePath();
                        try {
                            FileHelper.zipPathToPath(fromLocation, toLocation);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    LogUtils.logDebugTagged("AB:FeedbackActivity------>","mScanLog size:" + scanLogFile.length());
                }
                if (position == 8) {
                    logType = 8;
                    // Looks up the crash log file with its second argument false; doInBackground
                    // attaches it only when its length is positive.
                    crashLogFile = LogUtils.getLogFile("crash.log",false);
                    LogUtils.logDebugTagged("AB:FeedbackActivity------>","mCrashLog size:" + crashLogFile.length());
                }
            }
        });

        typePopup = new PopupWindow(listView, anchor.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
        // A PopupWindow needs a background drawable for outside touches and the back key to
        // dismiss it.
        typePopup.setBackgroundDrawable(new BitmapDrawable());
        typePopup.setOutsideTouchable(true);
        typePopup.setFocusable(true);
        typePopup.update();

        // After dismissal, the other icon goes back on the same side of the field that onTouch
        // used.
        typePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                Drawable drawable = getResources().getDrawable(R.mipmap.F);
                /// 这一步必须要做,否则不会显示.
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                if ("values-ar-rEG".equals(languageCode) || "values-ar-rAE".equals(languageCode) || "values-ar-rIL".equals(languageCode)) {
                    typeInput.setCompoundDrawables(drawable, null, null, null);
                } else {
                    typeInput.setCompoundDrawables(null, null, drawable, null);
                }
            }
        });
    }

    /**
     * Turns menuView into the submit control: it is placed at the right edge, centred vertically
     * with a 16dp end margin, and its children are replaced by one text view whose click calls
     * submitFeedback.
     */
    private void setupSubmitButton() {
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_VERTICAL);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lp.setMargins(0, 0, DeviceUtils.dpToPx(16), 0);
        menuView.setLayoutParams(lp);
        menuView.setVisibility(View.VISIBLE);
        menuView.setOnClickListener(null);
        menuView.setBackgroundResource(R.drawable.l0);
        int rippleColor = getThemeColor(R.color.j);
        menuView.setPadding(0,0,0,0);
        // For a RippleView, the ripple colour is set and the ripple is then switched off.
        if(menuView instanceof RippleView) {
            ((RippleView)menuView).setRippleColor(rippleColor);
            ((RippleView)menuView).setRippleEnabled(false);
        }
        TextView submitBtnText = new TextView(this);
        submitBtnText.setBackgroundResource(R.drawable.l0);

        int padding = DeviceUtils.dpToPx(5);
        submitBtnText.setPadding(padding,padding,padding,padding);
        submitBtnText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.y));
        submitBtnText.setText(getLocalizedString("feedback_submit_btn_text"));
        submitBtnText.setBackgroundResource(R.drawable.l0);
        submitBtnText.setTextColor(getThemeColor(R.color.B));

        submitBtnText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitFeedback();
            }
        });

        LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp1.gravity = Gravity.CENTER_VERTICAL;

        // menuView must be a ViewGroup, otherwise this cast throws.
        ViewGroup submitButtonContainer = (ViewGroup)menuView;
        submitButtonContainer.removeAllViews();
        submitButtonContainer.addView(submitBtnText, lp1);
    }

    /**
     * Disables submit when no type is chosen, when the email is blank, or when the message is
     * blank outside TYPE_PRIVACY. For example, a tag of 3, a blank message and a filled email in
     * TYPE_GENERAL disables it, while the same input in TYPE_PRIVACY enables it.
     */
    private void updateSubmitEnabled() {
        int itemPosition = (Integer) typeInput.getTag();
        if (itemPosition < 0
                || (showType != TYPE_PRIVACY && TextUtils.isEmpty(contentInput.getText().toString().trim()))
                || TextUtils.isEmpty(emailInput.getText().toString().trim())) {
            menuView.setEnabled(false);
        } else {
            menuView.setEnabled(true);
        }
    }

    /**
     * Creates a single-choice adapter whose rows use a theme colour background when selected and a
     * drawable background otherwise; the items then come from the localized array.
     */
    private void setupTypeList() {
        (typeAdapter = new CheckableItemAdapter<String>(this) {
            @Override
            public View createCheckableView(int position, View convertView, ViewGroup parent, LayoutInflater inflater,
                                    boolean isSelected) {
                LogUtils.logInfo("position: " + position + ", isSelected:" + isSelected);
                // Reuses the recycled row when the list supplies one and inflates a new row only
                // otherwise.
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.f1, parent, false);
                }

                TextView textView = (TextView) convertView.findViewById(R.id.z7);
                textView.setText(getItem(position));
                if (isSelected) {
                    convertView.setBackgroundColor(FeedbackActivity.this.getThemeColor(R.color.m0));
                } else {
                    convertView.setBackgroundResource(R.drawable.n0);
                }
                return convertView;
            }
        }).setChoiceMode(CheckableItemAdapter.ChoiceMode.CHOICE_MODE_SINGLE);

        String[] originTypes = LanguageResourceLoader.getStringArray("feedback_request_type");
        // When the localized array has fewer than 10 entries, a fixed English entry is inserted,
        // so the list has at least 10 entries when the array had 9.
        if (originTypes.length < 10) {
            originTypes = insertOption(originTypes, 9, "Unknown Error");
        }
        typeAdapter.setItems(Arrays.asList(originTypes));
    }

    /**
     * Returns a copy one element longer with value at position index - 1. For a 9-entry array and
     * index 9, positions 0 to 7 are copied unchanged, value goes to position 8, and old entry 8
     * moves to position 9.
     */
    private String[] insertOption(String[] options, int index, String value) {
        String[] tempOptions = new String[options.length + 1];
        for (int i = 0; i < tempOptions.length; i++) {
            if (i < index - 1) {
                tempOptions[i] = options[i];
            }
            if (i == index - 1) {
                tempOptions[i] = value;
            }
            if (i > index - 1) {
                tempOptions[i] = options[i - 1];
            }
        }
        return tempOptions;
    }

    /**
     * Checks the inputs in a fixed order and toasts only the first failure: network, type,
     * message, message shorter than 2 characters, empty email, then email format. Only when every
     * check passes does the background send start.
     */
    private void submitFeedback() {
        hideKeyboard();
        String email = emailInput.getText().toString().trim();
        String content = contentInput.getText().toString().trim();
        String type = typeInput.getText().toString();

        if (!NetworkUtil.isNetworkAvailable()) {
            showToast(getLocalizedString("network_unavailable_desc"));
        } else if (TextUtils.isEmpty(type)) {
            showToast(getLocalizedString("type_null_str"));
        } else if (TextUtils.isEmpty(content)) {
            showToast(getLocalizedString("content_null_str"));
        } else if (content.length() < 2) {
            showToast(getLocalizedString("feedback_input_tips"));
        } else if (TextUtils.isEmpty(email)) {
            showToast(getLocalizedString("email_null_str"));
        } else if (!InputValidator.isValidEmail(email)) {
            showToast(getLocalizedString("email_invalid_str"));
        } else {
            // The image paths are read on the UI thread before the task starts, and the task then
            // reads them through this final local.
            final ArrayList<String> imagePaths = screenshotHelper.getImagePaths();
            new BackgroundTask<String, Integer, Boolean>() {

                // Shows the loading indicator and disables submit so that a second tap cannot
                // start another send while this one runs.
                @Override
                protected void onPreExecute() {
                    loadingHelper.show();
                    menuView.setEnabled(false);
                }

                @Override
                protected Boolean doInBackground(String... params) {
                    // The execute call passes exactly four values in this order: type text,
                    // message, email and device summary. Any other count fails the send.
                    if (params.length != 4) {
                        return false;
                    }

                    String feedbackContent = params[1];
                    // In TYPE_PRIVACY, the privacy locker's mDef2 value and the anti-theft rannum
                    // value are appended to the message on separate lines, with "N/A" written for
                    // whichever store returns nothing.
                    if (showType == TYPE_PRIVACY) {
                        feedbackContent += "\r\n";
                        feedbackContent += "The numerical ciphers is:\r\n";

                        feedbackContent += "privacylocker: ";
                        PasswordInfo info = PrivacyFileDao.getInstance().getPasswordInfo();
                        if (info != null) {
                            feedbackContent += info.mDef2 + "\r\n";
                        } else {
                            feedbackContent += "N/A\r\n";
                        }

                        feedbackContent += "antitheft: ";
                        AntiTheftPass passModel = AntiTheftPassDao.getInstance(FeedbackActivity.this).queryPass();
                        if (passModel != null) {
                            feedbackContent += passModel.getRannum() + "\r\n";
                        } else {
                            feedbackContent += "N/A\r\n";
                        }
                    }

                    FeedbackApiParamEntity paramEntity = new FeedbackApiParamEntity();
                    paramEntity.feedbacktype = params[0];
                    paramEntity.content = feedbackContent;
                    paramEntity.email = params[2];

                    // The summary gathered on the UI thread is sent only while the switch is on.
                    // Otherwise an empty value is sent.
                    if(isDeviceInfoEnabled) {
                        paramEntity.deviceinfo = params[3];
                    }else {
                        paramEntity.deviceinfo = "";
                    }

                    LogUtils.logError("deviceinfo " + paramEntity.deviceinfo);
                    // Each screenshot is sent as file0, file1 and so on in picker order, and at
                    // most one log is added under the name filelog.
                    List<MultipartFile> fileList = new ArrayList<>();
                    if (imagePaths != null && imagePaths.size() > 0) {
                        for (int i = 0, count = imagePaths.size(); i < count; i++) {
                            fileList.add(new MultipartFile("file" + i, new File(imagePaths.get(i))));
                        }
                    }

                    // The scan zip is attached only for logType 7 and the crash log only for
                    // logType 8, and each only when the file has a positive length; an empty zip
                    // therefore goes unsent.
                    if (logType == 7 && scanLogFile != null && scanLogFile.length() > 0) {
                        fileList.add(new MultipartFile("filelog", scanLogFile));
                    } else if (logType == 8 && crashLogFile != null && crashLogFile.length() > 0) {
                        fileList.add(new MultipartFile("filelog", crashLogFile));
                    }

                    ApiParamsRequest request = new ApiParamsRequest(50000);
                    // When there are attachments the request is sent as a multipart upload,
                    // otherwise as plain fields; either call that returns normally counts as
                    // success.
                    if (fileList.size() > 0) {
                        try {
                            request.uploadFile(paramEntity, fileList);
                            return true;
                        } catch (ExecutionException | InterruptedException e) {
                            e.printStackTrace();
                        }

                    } else {
                        LogUtils.logDebugTagged("AB:FeedbackActivity------>", "fileList size == 0");
                        try {
                            request.postExecute(paramEntity);
                            return true;
                        } catch (ExecutionException | InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // Reached only when the send throws an ExecutionException or an
                    // InterruptedException, and it is reported to the user as a failed submit.
                    return false;
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    // Does nothing once the activity is finishing, so no views are touched after
                    // the user has left.
                    if (FeedbackActivity.this.isFinishing()) {
                        return;
                    }

                    loadingHelper.hide();
                    // The scan zip is removed after every send, whatever the outcome, so a later
                    // item-7 pick zips the directory again.
                    FileUtils.deleteFile(scanLogFile);
                    menuView.setEnabled(true);
                    showSubmitResult(result);
                }

                @Override
                protected void onError(Exception e) {
                    // A picked image that can no longer be read fails the report as a refused upload does.
                    onPostExecute(false);
                }
            }.execute(typeInput.getText().toString(), content, email, DeviceUtils.getDeviceSummary());
        }
    }

    /**
     * On success it toasts and closes the form; on failure it toasts and keeps the form open with
     * its input, so the user can retry.
     */
    private void showSubmitResult(boolean result) {
        if (result) {
            showToast(getLocalizedString("feedback_success_tips"));
            finish();
        } else {
            showToast(getLocalizedString("privacy_submit_failed_tip"));
        }
    }

    /**
     * Truncates the watched field to maxLength as the user types, keeps the cursor in range,
     * rate-limits the warning toast, and refreshes submit enablement after each change.
     */
    private class LengthLimitWatcher implements TextWatcher {

        private int maxLength;
        private EditText editText;
        /**
         * Time of the last warning toast, used to show at most one warning every 3 seconds; it
         * starts at 0, so the first overflow always warns.
         */
        private long lastToastTime;

        LengthLimitWatcher(int maxLength, EditText editText) {
            this.maxLength = maxLength;
            this.editText = editText;
            lastToastTime = 0;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            Editable editable = editText.getText();
            int len = editable.length();

            // Calling setText below fires this watcher again, but the new text is exactly
            // maxLength long, so this branch is skipped on that second call.
            if (len > maxLength) {
                int selEndIndex = Selection.getSelectionEnd(editable);
                String str = editable.toString();
                //截取新字符串
                String newStr = str.substring(0, maxLength);
                editText.setText(newStr);
                editable = editText.getText();

                //新字符串的长度
                int newLen = editable.length();
                //旧光标位置超过字符串长度
                if (selEndIndex > newLen) {
                    selEndIndex = newLen;

                    long currentTime = System.currentTimeMillis();
                    if (currentTime - lastToastTime > 3 * 1000) {
                        lastToastTime = currentTime;
                        showToast(formatLocalizedString("feedback_input_too_length_tips", maxLength));
                    }
                }

                //设置新光标所在的位置
                Selection.setSelection(editable, selEndIndex);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Runs after every edit, including the truncating setText, so the submit state always
            // reflects the final text.
            updateSubmitEnabled();
        }
    }
}
