/*
 * Runs the anti-theft password keypad in one of four modes chosen by the intent extra "param1":
 * set, confirm, verify, or verify-old. The keypad fragment reports each submission through
 * onPasswordSubmitted to onPasswordEntered, which checks or stores the password, advances mode and
 * firstPassword, and calls updateView to relabel the screen. Verifying flips the protection
 * switch. Setting and confirming saves a new password, then either turns protection on and opens
 * e-mail binding, or, in the reset flow, shows a toast. Verify-old leads into the reset flow.
 */
package com.jalnerel.mobilecare.security.antitheft.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.feedback.FeedbackActivity;
import com.jalnerel.mobilecare.framework.customview.CustomToast;
import com.jalnerel.mobilecare.framework.customview.MessageDialog;
import com.jalnerel.mobilecare.framework.customview.lollipop.LollipopDialog;
import com.jalnerel.mobilecare.framework.ui.BaseActivity;
import com.jalnerel.mobilecare.framework.util.StringUtils;
import com.jalnerel.mobilecare.security.antitheft.model.AntiTheftPass;
import com.jalnerel.mobilecare.slidemenu.privacy.fragment.PasswordKeypadFragment;

import antitheft.AntiTheftPassDao;
import antitheft.AntiTheftSettings;

public class AntitheftPasswordActivity extends BaseActivity implements PasswordKeypadFragment.PasswordSubmitListener {

    /**
     * The modes are plain ints compared by value with the "param1" extra.
     */
    public static int MODE_SET = 0; // enter a new password
    public static int MODE_CONFIRM = 1; // enter the new password again
    public static int MODE_VERIFY = 2; // enter password for verify
    public static int MODE_VERIFY_OLD = 3; // enter old password

    public int mode;

    private TextView forgotLinkView;
    private TextView passwordTitleView;
    private PasswordKeypadFragment keyboardFragment;

    /**
     * Holds the first entry between the set and confirm steps. Empty or null means the confirm
     * step will take its next entry as the first one.
     */
    private String firstPassword = "";
    private AntiTheftSettings protectionSwitch;
    /**
     * Set from the "param3" extra or after a correct old password. It decides whether a confirmed
     * password shows a toast or enables protection and opens e-mail binding.
     */
    private boolean isResetFlow = false;

    /**
     * Only the forgot-password variant attaches the click listener and underlines the text. The
     * listener is never removed, which is why viewOnClick also checks the mode.
     */
    private void setLinkText(String text, boolean isForgotPassword) {
        if (isForgotPassword) {
            forgotLinkView.setOnClickListener(clickListener);
            forgotLinkView.setText(Html.fromHtml("<u>" + getLocalizedString(text) + "</u>"));
        } else {
            forgotLinkView.setText(getLocalizedString(text));
        }
    }

    private void setTitleText(String titleKey) {
        passwordTitleView.setText(getLocalizedString(titleKey));
    }

    /**
     * Turning protection off also deletes every stored password record, so turning it on later
     * needs a new password to be set.
     */
    private void toggleProtection() {
        if (protectionSwitch.isOpen()) {
            protectionSwitch.setOpen(false);
            AntiTheftPassDao.getInstance(this).deleteAll();
        } else {
            protectionSwitch.setOpen(true);
        }
    }

    /**
     * In confirm mode with no first password (after the mismatch dialog sets it to null, or when
     * "param2" was missing), the set-password prompt is shown again.
     */
    private void updateView() {
        if (mode == MODE_VERIFY_OLD) {
            setLinkText("anti_theft_forget_password_link", true);
            setTitleText("enter_old_password_tip");
        } else if (mode == MODE_SET) {
            if (isResetFlow) {
                setLinkText("reset_password_tip", false);
                setTitleText("anti_theft_pass_title");
            } else {
                setLinkText("set_password_tip", false);
                setTitleText("anti_theft_pass_title");
            }
        } else if (mode == MODE_CONFIRM) {
            if (TextUtils.isEmpty(firstPassword)) {
                setLinkText("set_password_tip", false);
                setTitleText("anti_theft_pass_title");
            } else {
                setLinkText("input_password_again", false);
                setTitleText("anti_theft_pass_title");
            }
        } else {
            setLinkText("anti_theft_forget_password_link", true);
            setTitleText("enter_password_tip");
        }
    }

    /**
     * A match with either the user's password or the random password (the one sent by e-mail)
     * passes. For example, with pass "1234" and ran_pass "9876", both entries are accepted. The
     * record is read twice and is assumed to be non-null.
     */
    private boolean checkPassword(String password) {
        AntiTheftPassDao passDao = AntiTheftPassDao.getInstance(this);
        String savedPassword = passDao.queryPass().getPass();
        String ran_savedPassword = passDao.queryPass().getRan_pass();
        return savedPassword != null && !StringUtils.isEmpty(savedPassword) && password.equals(savedPassword)
                || ran_savedPassword != null && !StringUtils.isEmpty(ran_savedPassword) && password.equals(ran_savedPassword);
    }

    private void openBindEmail() {
        startActivity(AntiTheftBindEmailActivity.createIntent(this));
    }

    /**
     * Uses the e-mail recovery screen when an e-mail is bound; otherwise opens feedback of the
     * privacy type in a new task.
     */
    private void openForgotPassword ()
    {
        AntiTheftPass antiTheftPass = AntiTheftPassDao.getInstance(this).queryPass();
        boolean hasEmail = (antiTheftPass != null && !TextUtils.isEmpty(antiTheftPass.getEmail()));
        if (hasEmail) {
            startActivity(AntiTheftGetPwdFromEmailActivity.getStartIntent(this));
        } else {
            Intent intent = FeedbackActivity.createIntent(this, FeedbackActivity.TYPE_PRIVACY);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    @Override
    protected void onDataRefresh() {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    /**
     * The fragment itself enforces a length of 4 to 20 characters; its submissions arrive through
     * onPasswordSubmitted.
     */
    private void initViews() {
        passwordTitleView = (TextView) findViewById(R.id.Hf);
        passwordTitleView.setText(getLocalizedString("anti_theft_pass_title"));
        forgotLinkView = (TextView) findViewById(R.id.Gf);

        keyboardFragment = new PasswordKeypadFragment();
        PasswordKeypadFragment.PasswordRules rules = new PasswordKeypadFragment.PasswordRules();
        rules.setMinLength(4);
        rules.setMaxLength(20);
        keyboardFragment.setPasswordRules(rules);
        keyboardFragment.setListener(this);
        replaceFragmentDefaultAnim(R.id.Fa, keyboardFragment, false);
    }

    /**
     * Entries shorter than four characters are cleared and ignored whatever the mode.
     */
    private void onPasswordEntered(String password) {
        if (password.length() < 4) {
            keyboardFragment.resetInput();
            return;
        }
        // In verify mode a wrong password does nothing here, and the input is not cleared.
        if (mode == MODE_VERIFY) {
            if (checkPassword(password)) {
                toggleProtection();
                finish();
            }
        } else if (mode == MODE_SET) {
            // Example: entering "1234" in set mode stores it and moves to confirm. Entering "1234"
            // again saves it, while entering "1243" opens the mismatch dialog.
            firstPassword = password;
            mode = MODE_CONFIRM;
            keyboardFragment.resetInput();
            updateView();
        } else if (mode == MODE_CONFIRM) {
            if (TextUtils.isEmpty(firstPassword)) {
                firstPassword = password;
                keyboardFragment.resetInput();
                updateView();
            } else {
                if (password.equals(firstPassword)) {
                    AntiTheftPass pass = new AntiTheftPass();
                    pass.setPass(password);
                    AntiTheftPassDao.getInstance(this).savePass(pass);
                    // First-time setup flips the protection switch, closes this screen, then opens
                    // e-mail binding.
                    if (!isResetFlow) {
                        toggleProtection();
                        finish();
                        openBindEmail();
                    } else {
                        CustomToast toast = new CustomToast(this);
                        toast.setMessageText(getLocalizedString("reset_password_ok_tip"));
                        toast.setDuration(Toast.LENGTH_LONG);
                        toast.showBottom(50);
                        finish();
                    }
                } else {
                    showResetDialog();
                }
            }
        } else if (mode == MODE_VERIFY_OLD) {
            // A correct old password restarts the set step in reset flow with an empty first
            // entry.
            if (checkPassword(password)) {
                firstPassword = "";
                mode = MODE_SET;
                isResetFlow = true;
                keyboardFragment.resetInput();
                updateView();
                keyboardFragment.canSubmit = false;
            }
        }
    }

    @Override
    protected Object getTitleData() {
        return getLocalizedString("phone_protect");
    }

    /**
     * The left title button does the base action and also opens password recovery.
     */
    @Override
    protected void onLeftButtonClick() {
        super.onLeftButtonClick();
        openForgotPassword ();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        protectionSwitch = new AntiTheftSettings();
        initViews(R.layout.N);
        // Without the extra the screen starts in verify mode. The local variable shadows the field
        // until it is assigned.
        int mode = getIntent().getIntExtra("param1", MODE_VERIFY);
        if (mode == MODE_SET) {
            this.mode = mode;
            // getExtras() is non-null here because "param1" was found in them.
            isResetFlow = getIntent().getExtras().getBoolean("param3", false);
        } else if (mode == MODE_CONFIRM) {
            this.mode = mode;
            // param2 may be missing; updateView and onPasswordEntered treat a null or empty value
            // as "no first entry yet".
            this.firstPassword = getIntent().getStringExtra("param2");
            isResetFlow = getIntent().getExtras().getBoolean("param3", false);
        } else {
            this.mode = mode;
        }
        initViews();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        // The labels are first set here, since onCreate does not call updateView.
        super.onResume();
        updateView();
    }

    @Override
    public void onPasswordSubmitted(String password) {
        onPasswordEntered(password);
    }

    @Override
    protected void viewOnClick(View v) {
        super.viewOnClick(v);
        switch (v.getId()) {
            case R.id.Gf:
                // The link stays clickable after leaving a verify mode, so it is acted on only in
                // verify modes.
                if (mode == MODE_VERIFY_OLD || mode == MODE_VERIFY) {
                    openForgotPassword();
                }
                break;
        }
    }

    /**
     * The dialog cannot be dismissed without a choice. Cancel keeps firstPassword, so the next
     * entry is compared again. OK clears it to null, so the next entry is taken as a new first
     * password in confirm mode.
     */
    public void showResetDialog() {
        LollipopDialog dialog = new LollipopDialog(this);
        dialog.setCancelable(false);
        dialog.setMessageText(getLocalizedString("reset_input_password_msg"));
        dialog.setNegativeButton(getLocalizedString("cancel"), new MessageDialog.OnButtonClickListener() {
            @Override
            public void onButtonClick(Button button) {
                keyboardFragment.resetInput();
            }
        });
        dialog.setPositiveButton(getLocalizedString("ok"), new MessageDialog.OnButtonClickListener() {

            @Override
            public void onButtonClick(Button button) {
                firstPassword = null;
                keyboardFragment.resetInput();
                updateView();
            }
        });
        dialog.showDialog();
    }
}
