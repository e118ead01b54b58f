package com.jalnerel.mobilecare.clean.newresult.view;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.feedback.FeedbackActivity;
import com.jalnerel.mobilecare.framework.helper.LanguageResourceLoader;
import com.jalnerel.mobilecare.framework.util.IntentLauncher;

import cleanresult.CleanResult;

/**
 * The "module" card of a result page: recommends one of the app's own screens, named by the
 * promotion's child type ("app_manager", "feedback"), and opens it.
 */
public class ModuleCardBuilder {

    public void build(final Activity activity, final CleanResult result, ViewGroup container,
            final ResultCardCallback callback) {
        final String module = result.getChildType();
        View card = LayoutInflater.from(activity).inflate(R.layout.clean_result_card, container, false);
        ((TextView) card.findViewById(R.id.result_card_title)).setText(
                TextUtils.isEmpty(result.getTitle()) ? LanguageResourceLoader.getString(module) : result.getTitle());
        ((TextView) card.findViewById(R.id.result_card_desc)).setText(
                TextUtils.isEmpty(result.getDesc()) ? LanguageResourceLoader.getString("result_module_" + module + "_desc") : result.getDesc());
        Button button = (Button) card.findViewById(R.id.result_card_button);
        button.setText(LanguageResourceLoader.getString("result_module_open"));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ("app_manager".equals(module)) {
                    IntentLauncher.openAppManager();
                } else if ("feedback".equals(module)) {
                    activity.startActivity(new Intent(activity, FeedbackActivity.class));
                }
                callback.closeResult();
            }
        });
        container.addView(card);
    }
}
