/*
 * Shows the third and last page of the welcome guide. It fills the title, the body text and the
 * start button with text for the current language. It also shows the license and privacy labels as
 * links whose targets come from string resources. Tapping the start button asks the hosting
 * WelcomeActivity to finish the guide.
 */
package com.jalnerel.mobilecare.main.ui;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.framework.helper.LocalizeHelper;
import com.jalnerel.mobilecare.framework.ui.BaseFragment;
import com.jalnerel.mobilecare.framework.util.ViewUtils;
import language.LanguageSettings;

public class GuidePageThreeFragment extends BaseFragment{

    /**
     * Set in onViewCreated before any localizedText call, since localizedText reads it for the
     * lookup.
     */
    private String languageCode;

    @Override
    protected void onViewClick(View v) {
        // The cast assumes the host is a WelcomeActivity; any other host throws ClassCastException
        // here.
        if (v.getId() == R.id.guide_started) {
            ((WelcomeActivity)getActivity()).finishGuide();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_new_guide_3, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Must be read before the localizedText calls below, or they would look up with a null
        // code.
        languageCode = LanguageSettings.getInstance().getLanguageCode();

        TextView title = findViewInView(view, R.id.guide_title);
        title.setTypeface(Typeface.create("sans-serif-condensed", Typeface.NORMAL));
        title.setText(localizedText("new_guide_3_title"));

        TextView content1 = findViewInView(view, R.id.guide_content1);
        content1.setText(localizedText("new_guide_3_content1"));

        TextView tvStarted = findViewInView(view, R.id.guide_started);
        tvStarted.setText(localizedText("new_guide_started"));


        TextView tvLicense = findViewInView(view, R.id.guide_license);

        TextView content2 = findViewInView(view, R.id.guide_content2);
        TextView tvPrivacy2 = findViewInView(view, R.id.guide_privacy);

        String license = getString(R.string.license_agreement_link);
        String privacy = getString(R.string.privacy_policy_link);

        // LinkMovementMethod makes the clickable spans respond to taps; without it the link text
        // is drawn but tapping it does nothing.
        tvLicense.setMovementMethod(LinkMovementMethod.getInstance());
        tvPrivacy2.setMovementMethod(LinkMovementMethod.getInstance());

        // The license and privacy labels use getStringByKey directly, so unlike the texts above
        // they do not consult the per-language lookup.
        tvLicense.setText(ViewUtils.clickableWhole(getStringByKey("amc_license_agreement"), license, getColorById(R.color.link_color)));

        tvPrivacy2.setText(ViewUtils.clickableWhole(getStringByKey("privacy_policy"), privacy, getColorById(R.color.link_color)));

        findClickableInView(view ,R.id.guide_started);
    }


    // Prefers the text for the selected language, falling back to the default resource text.
    private String localizedText(String key) {
        String s = LocalizeHelper.getLocalizedString(languageCode, key);
        // TextUtils.isEmpty is true for both null and "", so a missing or blank translation falls
        // back to the resource text with the same key.
        if (TextUtils.isEmpty(s)) {
            return getStringByKey(key);
        }
        return s;
    }

}
