/*
 * Shows a static anti-theft help page: onCreate inflates the layout and then initLabels fills five
 * text views with localized help strings. The screen has no state and handles no clicks of its
 * own.
 */
package com.jalnerel.mobilecare.security.antitheft.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.framework.ui.BaseActivity;

public class AntiTheftHelpActivity extends BaseActivity {
    private TextView helpLabel1;
    private TextView helpLabel2;
    private TextView helpLabel3;
    private TextView helpLabel4;
    private TextView helpLabel5;

    /**
     * Each view id is paired with its own string key, and the ids do not follow the label
     * numbering (label4 uses l8, label3 uses n8), so keep the pairs together when editing.
     */
    private void initLabels() {
        helpLabel1 = (TextView) AntiTheftHelpActivity.this.findViewById(R.id.k8);
        helpLabel1.setText(getLocalizedString("anti_theft_help_label1"));

        helpLabel2 = (TextView) AntiTheftHelpActivity.this.findViewById(R.id.m8);
        helpLabel2.setText(getLocalizedString("anti_theft_help_label2"));

        helpLabel3 = (TextView) AntiTheftHelpActivity.this.findViewById(R.id.n8);
        helpLabel3.setText(getLocalizedString("anti_theft_help_label3"));

        helpLabel4 = (TextView) AntiTheftHelpActivity.this.findViewById(R.id.l8);
        helpLabel4.setText(getLocalizedString("anti_theft_help_label4"));


        helpLabel5 = (TextView) AntiTheftHelpActivity.this.findViewById(R.id.o8);
        helpLabel5.setText(getLocalizedString("anti_theft_help_label5"));
    }

    @Override
    protected Object getTitleData() {
        return getLocalizedString("help");
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before initLabels looks up its views.
        initViews(R.layout.K);

        initLabels();
    }

    /**
     * Clicks are passed straight to the base class; this screen adds no handling.
     */
    @Override
    protected void viewOnClick(View v) {
        super.viewOnClick(v);
    }
}
