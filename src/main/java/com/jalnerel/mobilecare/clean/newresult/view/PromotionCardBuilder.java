package com.jalnerel.mobilecare.clean.newresult.view;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.framework.helper.LanguageResourceLoader;
import com.jalnerel.mobilecare.framework.util.IntentLauncher;

import cleanresult.CleanResult;

/**
 * The "promotion" card of a result page: the promotion's title and text, and a button that opens
 * its URL.
 */
public class PromotionCardBuilder {

    public void build(Activity activity, final CleanResult result, ViewGroup container) {
        View card = LayoutInflater.from(activity).inflate(R.layout.clean_result_card, container, false);
        ((TextView) card.findViewById(R.id.result_card_title)).setText(result.getTitle());
        ((TextView) card.findViewById(R.id.result_card_desc)).setText(result.getDesc());
        Button button = (Button) card.findViewById(R.id.result_card_button);
        button.setText(LanguageResourceLoader.getString("result_module_open"));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IntentLauncher.openUrl(result.getUrl());
            }
        });
        container.addView(card);
    }
}
