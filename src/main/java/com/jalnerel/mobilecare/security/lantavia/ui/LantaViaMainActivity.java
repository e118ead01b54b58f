/*
 * Entry screen of the antivirus feature, with two scan buttons, a settings shortcut and premium
 * status icons. Each scan button passes scan type 0 or 1 to startScanIfPurchased, which opens
 * LantaViaScanActivity for advanced accounts and otherwise starts a purchase check and records a
 * statistic. The status icons are hidden once the account is advanced, either during setup or
 * through onAccountTypeChanged. On creation, a data-collection notice with a privacy policy link
 * is shown while its preference flag is set.
 */
package com.jalnerel.mobilecare.security.lantavia.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.account.helper.AccountTypeHelper;
import com.jalnerel.mobilecare.account.helper.PremiumGate;
import com.jalnerel.mobilecare.framework.ui.BaseActivity;
import com.jalnerel.mobilecare.main.dialog.OptionDialog;
import com.jalnerel.mobilecare.statistic.InstallTracker;
import com.jalnerel.mobilecare.system.dao.AppPreferences;

public class LantaViaMainActivity extends BaseActivity {
    private ImageView statusIcon;
    private ImageView statusBadge;

    @Override
    protected Object getTitleData() {
        return getLocalizedString("anti_virus");
    }

    @Override
    protected void onInitData(Bundle savedInstanceState) {
        super.onInitData(savedInstanceState);
        initViews(R.layout.j);
        // The left header image becomes a settings entry, and onLeftImageClick opens
        // LantaViaPreferenceActivity from it.
        leftImage.setVisibility(View.VISIBLE);
        leftImage.setImageResource(R.mipmap.w4);
        ((TextView) findViewById(R.id.fwui_left_word)).setText(getLocalizedString("security_virus_scan_settings"));
        TextView dataCollectionTip = (TextView) findViewById(R.id.L4);
        dataCollectionTip.setText(getLocalizedString("virus_scan_data_collection_tip"));
        TextView fastScanText = (TextView) findViewById(R.id.s2);
        fastScanText.setText(getLocalizedString("virus_fast_scan"));
        TextView fastScanTip = (TextView) findViewById(R.id.p2);
        fastScanTip.setText(getLocalizedString("antivirus_fastscan_tips"));
        TextView deepScanText = (TextView) findViewById(R.id.n2);
        deepScanText.setText(getLocalizedString("virus_deep_scan"));
        TextView deepScanTip = (TextView) findViewById(R.id.m2);
        deepScanTip.setText(getLocalizedString("antivirus_deepscan_tips"));

        statusIcon = (ImageView) findViewById(R.id.q2);
        statusBadge = (ImageView) findViewById(R.id.r2);

        // Advanced accounts never see the status icon and badge; other accounts keep them until
        // onAccountTypeChanged hides them.
        if (AccountTypeHelper.getInstance().isAdvanced()) {
            statusIcon.setVisibility(View.GONE);
            statusBadge.setVisibility(View.GONE);
        }

        // The returned views are not kept; these calls only make the two scan buttons deliver
        // their clicks to viewOnClick.
        findClickableView(R.id.o2);
        findClickableView(R.id.l2);
    }

    @Override
    protected void onLeftImageClick() {
        startActivity(new Intent(LantaViaMainActivity.this, LantaViaPreferenceActivity.class));
    }


    private void launchScan(int scanType) {
        Intent intent = new Intent(this, LantaViaScanActivity.class);
        intent.putExtra(LantaViaScanActivity.SCAN_TYPE, scanType);
        // With CLEAR_TOP, a scan activity already on the back stack has the activities above it
        // removed, so no second scan screen is stacked on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    private void startScanIfPurchased(int scanType) {
        if (AccountTypeHelper.getInstance().isAdvanced()) {
            launchScan(scanType);
        } else {
            // Non-advanced accounts never reach the scan screen; they get the purchase check and a
            // statistic record instead.
            PremiumGate.getInstance().checkPurchase();
            InstallTracker.recordInstallResult(148, "antivirus_buypage");
        }
    }

    @Override
    public void viewOnClick(View v) {
        // Clicks flagged by isDoubleClick are dropped before any scan or purchase check starts.
        if (isDoubleClick()) {
            return;
        }
        switch (v.getId()) {
            case R.id.o2:
                startScanIfPurchased(0);
                break;
            case R.id.l2:
                startScanIfPurchased(1);
                break;
        }
    }

    @Override
    protected void onAccountTypeChanged(boolean isAdvanced) {
        super.onAccountTypeChanged(isAdvanced);
        // The visibility check makes this act only on the first change to advanced, and a change
        // back to non-advanced never shows the icons again.
        if (isAdvanced && statusIcon.getVisibility() == View.VISIBLE) {
            statusIcon.setVisibility(View.GONE);
            statusBadge.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LantaViaMainActivity context = this;
        AppPreferences prefs = AppPreferences.getInstance();
        // Only the agree button clears this flag, so the notice appears again on every creation
        // until the user agrees.
        if (prefs.isAntivirusDataCollectionTip()) {
            SpannableStringBuilder builder = new SpannableStringBuilder();
            builder.append(getLocalizedString("lantavia_data_collection_tip")).append(" ");
            String url = getLocalizedString("privacy_policy_url");
            SpannableString link = new SpannableString(url);
            // Overriding updateDrawState without calling super sets only the theme colour, so the
            // link is drawn without URLSpan's default underline.
            link.setSpan(new URLSpan(url) {
                @Override
                public void updateDrawState(@NonNull TextPaint ds) {
                    ds.setColor(getThemeColor(R.color.N));
                }
            }, 0, url.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.append(link);
            // Cancel and close both finish the activity, so the screen can't be used past the
            // notice without agreeing.
            new OptionDialog.Builder(context)
                    .setTitle(getLocalizedString("notice"))
                    .setMessage(builder, true)
                    .setCancelButtonText(getLocalizedString("cancel"), v -> context.onCancelClicked(v))
                    .setCloseListener(v -> context.onExitClicked(v))
                    .setOkButtonText(getLocalizedString("agree"), v -> disableDataCollection(prefs, v))
                    .create()
                    .show();
        }
    }

    private void onCancelClicked(View v) {
        finish();
    }

    private void onExitClicked(View v) {
        finish();
    }

    private static void disableDataCollection(AppPreferences prefs, View v) {
        prefs.setAntivirusDataCollectionTip(false);
    }

}
