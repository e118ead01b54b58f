/*
 * Shows the second page of the welcome guide. It fills a title and two body text views with text
 * for the language currently selected in LanguageSettings. When no translation is found, it falls
 * back to the resource text with the same key. The page has no click handling.
 */
package com.jalnerel.mobilecare.main.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.framework.helper.LocalizeHelper;
import com.jalnerel.mobilecare.framework.ui.BaseFragment;
import language.LanguageSettings;

public class GuidePageTwoFragment extends BaseFragment{

    private String languageCode;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_new_guide_2, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Read each time the view is created, so the texts follow the language selected at that
        // moment.
        languageCode = LanguageSettings.getInstance().getLanguageCode();

        TextView title = findViewInView(view, R.id.guide_title);
        title.setText(localizedText("new_guide_2_title"));

        TextView content1 = findViewInView(view, R.id.guide_content1);
        content1.setText(localizedText("new_guide_2_content1"));

        TextView content2 = findViewInView(view, R.id.guide_content2);
        content2.setText(localizedText("new_guide_2_content2"));
    }

    // Prefers the text for the selected language, falling back to the default resource text.
    private String localizedText(String key) {
        String s = LocalizeHelper.getLocalizedString(languageCode, key);
        // Covers both null and empty results, so a key with no translation still shows the default
        // resource text.
        if (TextUtils.isEmpty(s)) {
            return getStringByKey(key);
        }
        return s;
    }

}
