/*
 * First page of the welcome guide: once its layout is inflated, it fills a title and two content
 * lines. Each line is looked up by key in the current language folder, with a fallback.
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

public class FirstGuideFragment extends BaseFragment {

    private String languageFolder;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.w1, container, false);
    }

    /**
     * Tries the downloaded localization for languageFolder first. A null or empty result falls
     * back to getStringByKey, so a missing translation still puts text on screen.
     */
    private String getLocalizedString(String key) {
        String localizedString = LocalizeHelper.getLocalizedString(languageFolder, key);
        if (TextUtils.isEmpty(localizedString)) {
            localizedString = getStringByKey(key);
        }
        return localizedString;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // languageFolder must be set before the three lookups below, because getLocalizedString
        // reads it.
        languageFolder = LanguageSettings.getInstance().getLanguageCode();
        ((TextView) findViewInView(view, R.id.wg)).setText(getLocalizedString("new_guide_1_title"));
        ((TextView) findViewInView(view, R.id.xg)).setText(getLocalizedString("new_guide_1_content1"));
        ((TextView) findViewInView(view, R.id.yg)).setText(getLocalizedString("new_guide_1_content2"));
    }
}
