/*
 * Full-screen promotion page that fills its two titles, description and button from localized
 * strings. Tapping the close image goes through the back path. Tapping the button records an
 * install-tracking event and then opens the promoted app, or a URL when the app cannot be
 * launched.
 */
package com.jalnerel.mobilecare.clean.newresult.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.framework.ui.BaseActivity;
import com.jalnerel.mobilecare.framework.util.IntentLauncher;
import com.jalnerel.mobilecare.pruductpromotion.dao.ProductPromotionDao;
import com.jalnerel.mobilecare.statistic.InstallTracker;

public class InsFullPromotionActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v1);
        ((ImageView) findViewById(R.id.k6)).setOnClickListener(this);
        ((TextView) findViewById(R.id.r6)).setText(getLocalizedString("getinsta_promotion_title1"));
        ((TextView) findViewById(R.id.s6)).setText(getLocalizedString("getinsta_promotion_title2"));
        ((TextView) findViewById(R.id.q6)).setText(getLocalizedString("getinsta_promotion_desc"));
        Button button = ((Button) findViewById(R.id.j6));
        button.setText(getLocalizedString("getinsta_promotion_button"));
        button.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.k6) {
            onBackPressed();
        } else if (v.getId() == R.id.j6) {
            InstallTracker.recordInstallResult(151, "ins_full_click");
            // getLaunchIntentForPackage returns null when that package is not installed or has no
            // launcher activity, and that sends the tap to the fallback link from
            // ProductPromotionDao.
            Intent intent = getPackageManager().getLaunchIntentForPackage("com.insfollow.getinsta");
            if (intent != null) {
                startActivity(intent);
            } else {
                IntentLauncher.openUrl(ProductPromotionDao.getInstance().getPromotionText(8));
            }
        }
    }
}
