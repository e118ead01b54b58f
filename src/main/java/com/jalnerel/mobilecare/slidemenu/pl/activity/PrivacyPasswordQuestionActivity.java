/*
 * Shown after the privacy password is set, to ask whether to add a protection question. "Yes"
 * finishes this screen and opens PrivacyPasswordProtectionActivity with "param1" true and the
 * PasswordInfo under "param2", so that screen moves on to email binding when it finishes. "No",
 * the back key and the title back button all finish this screen and open PrivacyLockerActivity
 * with the same PasswordInfo. The PasswordInfo is read from "param1" in onCreate.
 */
package com.jalnerel.mobilecare.slidemenu.pl.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.framework.ui.BaseActivity;
import com.jalnerel.mobilecare.slidemenu.pl.model.PasswordInfo;

public class PrivacyPasswordQuestionActivity extends BaseActivity {
    private PasswordInfo passwordInfo;

    public static Intent newIntent(Context context, PasswordInfo passwordInfo) {
        return buildIntent(context, passwordInfo);
    }

    /**
     * CLEAR_TOP makes an existing instance in the task reuse the stack position and closes the
     * activities above it.
     */
    private static Intent buildIntent(Context context, PasswordInfo passwordInfo) {
        Intent intent = new Intent(context, PrivacyPasswordQuestionActivity.class);
        intent.putExtra("param1", passwordInfo);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    @Override
    protected Object getTitleData() {
        return getLocalizedString("privacy");
    }

    @Override
    protected void onBackClick() {
        onBackPressed();
    }

    /**
     * Back never returns to the previous screen; it always replaces this screen with the privacy
     * locker.
     */
    @Override
    public void onBackPressed() {
        finish();
        startActivity(PrivacyLockerActivity.createIntentWithOptions(this, passwordInfo, true, true));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        passwordInfo = (PasswordInfo) getIntent().getSerializableExtra("param1");
        initViews(R.layout.x3);
        ((TextView) findViewById(R.id.Le)).setText(getLocalizedString("privacy_password_set_successfully"));
        ((TextView) findViewById(R.id.Me)).setText(getLocalizedString("set_privacy_password_prtection_email_tip"));
        ((TextView) findViewById(R.id.Ne)).setText(getLocalizedString("privacy_note_Str"));
        ((TextView) findViewById(R.id.Oe)).setText(getLocalizedString("privacy_note_tips"));
        ((Button) findClickableView(R.id.V3)).setText(getLocalizedString("no"));
        ((Button) findClickableView(R.id.W3)).setText(getLocalizedString("yes"));
    }

    @Override
    protected void viewOnClick(View v) {
        int id = v.getId();
        if (id == R.id.V3) {
            onBackPressed();
        } else if (id == R.id.W3) {
            finish();
            Intent intent = new Intent(this, PrivacyPasswordProtectionActivity.class);
            intent.putExtra("param1", true);
            intent.putExtra("param2", passwordInfo);
            startActivity(intent);
        }
    }
}
