/*
 * Surfing-guard screen built on AntiPhishingActivity, which overrides its hooks to set the title,
 * tip texts and icons. The on/off state is read and written through SecurityConfigDao's
 * isSmsProtectionEnabled and setSmsProtectionEnabled. Turning protection on takes effect at once,
 * while turning it off waits for confirmation in a dialog. The hooks with empty bodies make those
 * base-class events do nothing on this screen.
 */
package com.jalnerel.mobilecare.security.websecurity;

import android.os.Bundle;
import android.widget.Button;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.framework.customview.MessageDialog;
import com.jalnerel.mobilecare.framework.customview.lollipop.LollipopDialog;
import com.jalnerel.mobilecare.security.antiphishing.AntiPhishingActivity;
import com.jalnerel.mobilecare.security.main.SecurityConfigDao;

public class SurfingProtectionActivity extends AntiPhishingActivity {

    @Override
    protected Object getTitleData() {
        return getLocalizedString("surfing_guard");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        titleText.setText(getLocalizedString("surfing_guard"));
    }

    /**
     * An empty body means the base class's visibility update does nothing on this screen.
     */
    @Override
    protected void updateVisibility() {

    }

    @Override
    protected void onActionFinished() {

    }

    @Override
    protected boolean isProtectionEnabled() {
        return SecurityConfigDao.getInstance().isSmsProtectionEnabled();
    }

    @Override
    protected void showDisabledState() {
        super.showDisabledState();
        tipText.setText(getLocalizedString("surfing_guard_off_tips"));
        iconView2.setImageBitmap(loadBitmapResource(R.mipmap.b7));
    }

    @Override
    protected void showEnabledState() {
        super.showEnabledState();
        tipText.setText(getLocalizedString("surfing_guard_on_tips"));
        iconView2.setImageBitmap(loadBitmapResource(R.mipmap.a7));
    }

    /**
     * When protection is on, the enabled view is shown again and the flag is cleared only when OK
     * is pressed. Cancel, or dismissing the dialog, leaves both the flag and the view enabled.
     */
    @Override
    protected void onToggle() {
        final SecurityConfigDao securityConfig = SecurityConfigDao.getInstance();
        if (securityConfig.isSmsProtectionEnabled()) {
            showEnabledState();

            LollipopDialog dialog = new LollipopDialog(this);
            dialog.setMessage(getLocalizedString("browser_protection_disable_alert"));
            dialog.setPositiveButton(getLocalizedString("ok"), new MessageDialog.OnButtonClickListener() {
                @Override
                public void onButtonClick(Button b) {
                    securityConfig.setSmsProtectionEnabled(false);
                    showDisabledState();
                }
            });
            dialog.setNegativeButton(getLocalizedString("cancel"), null);
            dialog.setCancelable(true);
            dialog.show();
        } else {
            securityConfig.setSmsProtectionEnabled(true);
            showEnabledState();
        }
    }

    @Override
    protected void onAccountTypeChanged(boolean isPro) {

    }

}
