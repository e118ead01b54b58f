package com.jalnerel.mobilecare.slidemenu.about;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.framework.customview.lollipop.RippleImageView;
import com.jalnerel.mobilecare.framework.ui.BaseActivity;
import com.jalnerel.mobilecare.framework.util.AppEnvironment;
import com.jalnerel.mobilecare.framework.util.IntentLauncher;
import com.jalnerel.mobilecare.framework.util.PackageUtils;
import com.jalnerel.mobilecare.update.UpgradeActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.config2.AppConfig;

public class AboutActivity extends BaseActivity {

    @Override
    protected Object getTitleData() {
        return getLocalizedString("setting_other_about");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews(R.layout.a);
        TextView appNameTv = (TextView) findViewById(R.id.if__2);
        TextView appVersionTv = (TextView) findViewById(R.id.jf);
        // In test configuration the version line gets a fixed suffix appended. The app name is set
        // the same way in both branches.
        String versionName = PackageUtils.getVersionName(AppEnvironment.PACKAGE_NAME);
        if (AppConfig.isTest()) {
            appNameTv.setText(getLocalizedString("app_name"));
            appVersionTv.setText(versionName + " 内网");
        } else {
            appNameTv.setText(getLocalizedString("app_name"));
            appVersionTv.setText(versionName);
        }

        ((TextView) findViewById(R.id.lf)).setText(getLocalizedString("check_for_updates"));

        // The three round social buttons each get a circular ripple with the overlay setting
        // turned on.
        RippleImageView facebook = (RippleImageView) findClickableView(R.id.N6);
        facebook.setCircleRipple(true);
        facebook.setRippleOverlay(true);

        RippleImageView google = (RippleImageView) findClickableView(R.id.O6);
        google.setCircleRipple(true);
        google.setRippleOverlay(true);

        RippleImageView twitter = (RippleImageView) findClickableView(R.id.Q6);
        twitter.setCircleRipple(true);
        twitter.setRippleOverlay(true);

        ((TextView) findViewById(R.id.m6)).setText(getLocalizedString("get_thanks_for"));

        String year = getCopyrightYear();
        ((TextView) findViewById(R.id.b2)).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.H4)).setText(
                String.format(getLocalizedString("about_copy_right1"), year));
        ((TextView) findViewById(R.id.I4)).setText(getLocalizedString("about_copy_right2"));

        ((TextView) findViewById(R.id.n6)).setText(getLocalizedString("get_translator"));
        ((TextView) findViewById(R.id.jb)).setText(getLocalizedString("privacy_policy"));

        // These four views are only registered for clicks here. What their taps do is decided in
        // viewOnClick.
        findClickableView(R.id.Rh);
        findClickableView(R.id.Ef);
        findClickableView(R.id.xe);
        findClickableView(R.id.kb);
    }

    public String getCopyrightYear() {
        // The English locale keeps the year in Western digits, for example "2024" rather than a
        // script-specific form.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy", new Locale("en"));
        String copyrightYear = sdf.format(new Date());
        return copyrightYear;
    }

    @Override
    protected void viewOnClick(View v) {
        // All seven ids handled below are registered in onCreate through findClickableView.
        int id = v.getId();
        if (id == R.id.N6) {
            IntentLauncher.openFacebookPage(this);
        } else if (id == R.id.O6) {
            IntentLauncher.openGooglePlusPage(this);
        } else if (id == R.id.Q6) {
            IntentLauncher.openTwitterPage(this);
        } else if (id == R.id.Rh) {
            Intent updateIntent = new Intent(this, UpgradeActivity.class);
            // These extras mark a user-started check that covers the app update but not the
            // database.
            updateIntent.putExtra("is_manual_check", true);
            updateIntent.putExtra("update_type_app", true);
            updateIntent.putExtra("update_type_db", false);
            startActivity(updateIntent);
        } else if (id == R.id.Ef) {
            startActivity(new Intent(this, ContributorsActivity.class));
        } else if (id == R.id.xe) {
            IntentLauncher.openUrl("https://docs.google.com/forms/d/e/FORM_ID_PLACEHOLDER/viewform");
        } else if (id == R.id.kb) {
            // The privacy policy address comes from a string resource, not a literal.
            IntentLauncher.openUrl(getString(R.string.fg));
        }
    }
}
