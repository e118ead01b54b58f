/*
 * Lets the user set, or check, a protection question and answer for the privacy password. In set
 * mode the user picks one of the localized questions from a list that slides up from the bottom,
 * types an answer, and saveProblem passes both to PrivacyPasswordResetTask. In verify mode the
 * stored question in mB is decrypted and shown read-only, and the MD5 of the typed answer is
 * compared with mC. If no PasswordInfo arrives in the intent, the reset screen is started first
 * (request 1) and onActivityResult fills passwordInfo or finishes. The OK button is enabled only
 * while a question is shown and the answer is non-empty.
 */
package com.jalnerel.mobilecare.slidemenu.pl.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.framework.customview.MessageDialog;
import com.jalnerel.mobilecare.framework.customview.recyclerview.BaseRecyclerAdapter;
import com.jalnerel.mobilecare.framework.customview.recyclerview.FreeRockRecyclerView;
import com.jalnerel.mobilecare.framework.customview.recyclerview.SelectableAdapter;
import com.jalnerel.mobilecare.framework.helper.LanguageResourceLoader;
import com.jalnerel.mobilecare.framework.model.SimpleAnimationListener;
import com.jalnerel.mobilecare.framework.util.Md5Utils;
import com.jalnerel.mobilecare.framework.util.StringUtils;
import com.jalnerel.mobilecare.framework.util.ViewUtils;
import com.jalnerel.mobilecare.jni.CryptoApi;
import com.jalnerel.mobilecare.slidemenu.privacy.helper.PrivacyFileCrypter;
import com.jalnerel.mobilecare.slidemenu.privacy.helper.PrivacyPasswordResetTask;
import com.jalnerel.mobilecare.slidemenu.pl.model.PasswordInfo;

public class PrivacyPasswordProtectionActivity extends BasePrivacyActivity {
    public static final String TYPE_KEY = "type";
    public static final int TYPE_SET = 1;
    public static final int TYPE_VERIFY = 2;

    /**
     * Localized question texts, loaded in onCreate before the views are built; they feed both the
     * picker list and the default question in set mode.
     */
    private String[] problems;

    private TextView questionView;
    private EditText answerInput;

    private Button okButton;

    private View maskView;
    private FreeRockRecyclerView problemList;
    private ProblemAdapter problemAdapter;

    /**
     * Read from the "param1" extra; when true, finish() opens the bind-email screen and
     * shouldVerify() turns the base-class verification off.
     */
    private boolean bindEmailOnFinish = false;

    /**
     * Either TYPE_SET or TYPE_VERIFY, read from the "type" extra in onCreate; it decides between
     * verifyOrSubmit's MD5 check and saveProblem.
     */
    private int type = TYPE_SET;

    private PasswordInfo passwordInfo;

    private TextView forgetAnswerView;

    private final int defaultType = TYPE_SET;

    // true when no question had been set before saving
    private boolean isNewPassword = true;

    @Override
    protected Object getTitleData() {
        return getLocalizedString("password_problem");
    }

    /**
     * Returns false when the screen was opened with bindEmailOnFinish, so the base class is told
     * no verification is needed.
     */
    @Override
    protected boolean shouldVerify() {
        return !bindEmailOnFinish;
    }

    @Override
    public void finish() {
        // The bind-email screen is started after this screen finishes and gets the current
        // passwordInfo, which onActivityResult may have replaced.
        super.finish();
        if (bindEmailOnFinish) {
            Intent intent = PrivacyBindEmailActivity.getStartIntent(this, passwordInfo, true);
            startActivity(intent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request 1, the password reset screen started from onCreate, is handled. On success
        // the PasswordInfo comes back under "param2", and the stored question is shown if mB is
        // set. Any other result closes this screen, because it cannot work without PasswordInfo.
        switch (requestCode) {
            case 1:
                if (resultCode == RESULT_OK) {
                    passwordInfo = (PasswordInfo) data.getSerializableExtra("param2");
                    if (passwordInfo.mB != null) {
                        questionView.setText(PrivacyFileCrypter.decryptBase64String(passwordInfo.mB));
                    }
                } else {
                    finish();
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        problems = LanguageResourceLoader.getStringArray("password_problems");

        // Set before super.onCreate so the keyboard stays hidden when the window first appears.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        super.onCreate(savedInstanceState);

        initViews(R.layout.w3);

        // Loaded before any decryptBase64String call below or in onActivityResult.
        CryptoApi.loadLibraries();

        questionView = (TextView) findViewById(R.id.Ti);
        answerInput = (EditText) findViewById(R.id.Si);
        answerInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {


            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Keeps OK disabled unless a question is shown. For example, typing "a" with the
                // question still blank leaves OK disabled.
                if (!TextUtils.isEmpty(questionView.getText())) {
                    okButton.setEnabled(s.length() > 0);
                } else {
                    okButton.setEnabled(false);
                }
            }
        });

        maskView = findClickableView(R.id.Db);
        problemList = (FreeRockRecyclerView) findViewById(R.id.x9);

        problemList.setLayoutManager(new LinearLayoutManager(this));
        problemList.setAdapter(problemAdapter = new ProblemAdapter(this, problems));
        problemAdapter.setChoiceMode(SelectableAdapter.ChoiceMode.CHOICE_MODE_SINGLE);
        problemList.setOnItemClickListener(problemAdapter);
        // The mask starts visible and the runnable hides it after its first layout pass, so the
        // screen opens with the question list closed.
        maskView.setVisibility(View.VISIBLE);
        ViewUtils.runOnceOnLayout(maskView, new Runnable() {
            @Override
            public void run() {
                maskView.setVisibility(View.GONE);
            }
        });

        Button cancelButton = (Button) findClickableView(R.id.V3);
        cancelButton.setText(getLocalizedString("cancel"));

        okButton = (Button) findClickableView(R.id.W3);
        okButton.setText(getLocalizedString("ok"));
        okButton.setEnabled(false);

        View questionBar = findViewById(R.id.Z8);
        forgetAnswerView = (TextView) findViewById(R.id.S5);
        forgetAnswerView.setText(getLocalizedString("privacy_forget_answer"));

        // "param1" carries the bind-email flag and "param2" the serialized PasswordInfo;
        // PrivacyPasswordQuestionActivity sets both.
        bindEmailOnFinish = getIntent().getBooleanExtra("param1", false);
        if (getIntent().hasExtra("param2")) {
            passwordInfo = (PasswordInfo) getIntent().getSerializableExtra("param2");
        }

        // no password info passed in: ask for the password first
        if (passwordInfo == null) {
            startActivityForResult(PrivacyPasswordActivity.createResetIntent(this), 1);
        }

        // The extra key "type" matches TYPE_KEY. A missing extra falls back to TYPE_SET.
        type = getIntent().getIntExtra("type", defaultType);
        if (type == TYPE_VERIFY) {
            // In verify mode, any failure while decrypting the stored question closes the screen
            // and skips the rest of the setup.
            try {
                questionView.setText(PrivacyFileCrypter.decryptBase64String(passwordInfo.mB));
            } catch (Exception e) {
                finish();
                return;
            }
            // The question bar is disabled and its arrow icon removed, so the stored question
            // cannot be swapped for another one.
            questionBar.setEnabled(false);
            questionView.setCompoundDrawables(null, null, null, null);

            // 验证设置了邮箱则可以边找回密码
            if (passwordInfo != null && passwordInfo.haveBindEmail()) {
                forgetAnswerView.setVisibility(View.VISIBLE);
                forgetAnswerView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
                forgetAnswerView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = PrivacyGetPwdFromEmailActivity.getStartIntent(PrivacyPasswordProtectionActivity.this, passwordInfo);
                        finish();
                        startActivity(intent);
                    }
                });
            } else {
                forgetAnswerView.setVisibility(View.GONE);
            }

        } else {
            forgetAnswerView.setVisibility(View.GONE);
            // Set mode preselects the first localized question, and tapping the question bar opens
            // the picker.
            questionView.setText(problems[0]);
            questionBar.setOnClickListener(clickListener);
        }

        // The hint appears only in set mode when PasswordInfo has no stored question yet. While
        // PasswordInfo is still null, waiting for the reset result, the hint stays hidden.
        if (type != TYPE_VERIFY && passwordInfo != null && StringUtils.isEmpty(passwordInfo.mB)) {
            TextView customQuestionHintView = (TextView) findViewById(R.id.sj);
            customQuestionHintView.setVisibility(View.VISIBLE);
            customQuestionHintView.setText(getLocalizedString("set_password_problem_msg"));
        } else {
            findViewById(R.id.sj).setVisibility(View.GONE);
        }
        ((TextView) findViewById(R.id.Uh)).setText(getLocalizedString("problem"));
        ((TextView) findViewById(R.id.k0)).setText(getLocalizedString("Answer"));
    }

    /**
     * Verify mode hashes the answer exactly as typed, without trimming, and compares it with mC.
     * On a match the screen returns RESULT_OK. On a mismatch an error dialog appears and the
     * screen stays open. Set mode hands off to saveProblem.
     */
    private void verifyOrSubmit() {
        hideKeyboard();
        if (this.type == TYPE_VERIFY) {
            String answer = answerInput.getText().toString();

            if (passwordInfo.mC.equals(Md5Utils.getMd5String(answer))) {
                hideKeyboard();
                setResult(RESULT_OK);
                finish();
            } else {
                showMessageDialog(getLocalizedString("password_problem_error"));
            }
        } else {
            saveProblem();
        }
    }

    /**
     * Does nothing when no view has focus. Otherwise it closes the keyboard through the answer
     * field's window token.
     */
    private void hideKeyboard() {
        if (getCurrentFocus() != null) {
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(answerInput.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * W3 is OK, Z8 the question bar, Db the mask behind the list, and V3 Cancel, which acts like
     * back.
     */
    @Override
    public void viewOnClick(View view) {
        int i = view.getId();
        if (i == R.id.W3) {
            verifyOrSubmit();
        } else if (i == R.id.Z8) {
            hideProblemList();
        } else if (i == R.id.Db) {
            showProblemList();
        } else if (i == R.id.V3) {
            onBackPressed();
        }
    }

    /**
     * Closes the picker: it swaps the arrow icon, fades the mask from its current alpha to 0, and
     * slides the list down by its own height over 300 ms. The mask is set to GONE only when the
     * slide ends, because the animations do not change visibility.
     */
    private void showProblemList() {
        Drawable drawable = getResources().getDrawable(R.mipmap.F);
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        questionView.setCompoundDrawables(null, null, drawable, null);

        Animation maskAnim = new AlphaAnimation(maskView.getAlpha(), 0f);
        maskAnim.setDuration(300);
        maskView.startAnimation(maskAnim);

        Animation slideOutAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF,
                0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 1.0f);
        slideOutAnim.setDuration(300);
        slideOutAnim.setAnimationListener(new SimpleAnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                maskView.setVisibility(View.GONE);
            }
        });

        problemList.startAnimation(slideOutAnim);
    }

    /**
     * Opens the picker. The mask is made visible first so its fade-in is drawn. The list then
     * slides up from one full height below into place over 300 ms, and the arrow icon is swapped.
     */
    private void hideProblemList() {
        Drawable drawable = getResources().getDrawable(R.mipmap.C);
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        questionView.setCompoundDrawables(null, null, drawable, null);

        maskView.setVisibility(View.VISIBLE);
        Animation maskAnim = new AlphaAnimation(0f, maskView.getAlpha());
        maskAnim.setDuration(300);
        maskView.startAnimation(maskAnim);

        Animation slideInAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0f);
        slideInAnim.setDuration(300);
        problemList.startAnimation(slideInAnim);
    }

    /**
     * Both fields are checked after trimming, but the untrimmed texts are what the task receives.
     * isNewPassword is captured before the task runs, so the success toast tells whether a
     * question existed before (mB non-null) or this is the first one.
     */
    private void saveProblem() {

        String question = questionView.getText().toString();
        String answer = answerInput.getText().toString();

        if (question.trim().length() == 0) {
            showToast(formatLocalizedString("password_problem_isnot_null", getLocalizedString("problem")));
            return;
        }

        if (answer.trim().length() == 0) {
            showToast(formatLocalizedString("password_problem_isnot_null", getLocalizedString("Answer")));
            return;
        }

        if (passwordInfo.mB != null) {
            isNewPassword = false;
        } else {
            isNewPassword = true;
        }
        // The task gets the PasswordInfo and the pair {question, answer}. Success returns
        // RESULT_OK and finishes. Failure shows a dialog that cannot be cancelled and keeps the
        // screen open so the user can try again.
        new PrivacyPasswordResetTask(this, new PrivacyPasswordResetTask.ResetCallback() {

            @Override
            public void onSuccess(PasswordInfo res) {

                if (isNewPassword) {
                    showToast(getLocalizedString("add_password_problem_ok"));
                } else {
                    showToast(getLocalizedString("reset_password_problem_ok"));
                }
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void onFailure(String message) {
                MessageDialog dialog = new MessageDialog(PrivacyPasswordProtectionActivity.this);
                dialog.setCancelable(false);
                dialog.setMessageText(getLocalizedString("add_password_problem_error"));
                dialog.setPositiveButton(getLocalizedString("try_again"), null);
                dialog.show();
            }
        }, true, passwordInfo).execute(new String[]{question, answer});
    }

    /**
     * Single-choice adapter over the question strings. It also acts as the list's click listener,
     * so choosing a row updates the question and closes the picker.
     */
    private class ProblemAdapter extends SelectableAdapter<String, ProblemViewHolder> implements FreeRockRecyclerView.OnItemClickListener {

        public ProblemAdapter(Context context, String[] objects) {
            super(context, objects);
        }

        @Override
        public void bindItem(ProblemViewHolder holder, int i, String item, boolean isEnabled) {
            holder.titleView.setText(item);
            // The chosen row is drawn both selected and pressed, so it stays highlighted.
            holder.itemView.setSelected(isEnabled);
            holder.itemView.setPressed(isEnabled);
        }

        @Override
        public ProblemViewHolder createViewHolder(ViewGroup parent, int i, LayoutInflater inflater) {
            View view = inflater.inflate(R.layout.R1, parent, false);
            return new ProblemViewHolder(view, this);
        }

        @Override
        public void onItemClick(FreeRockRecyclerView parent, View view, int position, long id) {
            questionView.setText(getItem(position));
            // OK is enabled here only if an answer was already typed; otherwise the text watcher
            // enables it later.
            if (!TextUtils.isEmpty(answerInput.getText())) {
                okButton.setEnabled(true);
            }
            showProblemList();
        }
    }

    private static class ProblemViewHolder extends BaseRecyclerAdapter.BaseViewHolder {

        public TextView titleView;

        public ProblemViewHolder(View convertView, ProblemAdapter adapter) {
            super(convertView, adapter);
            titleView = (TextView) findView(convertView, R.id.k8);
            // The Q4 view in the row layout is always hidden for question rows.
            findView(convertView, R.id.Q4).setVisibility(View.GONE);
        }
    }
}
