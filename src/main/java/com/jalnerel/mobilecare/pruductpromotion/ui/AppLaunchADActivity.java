/*
 * Shows a promotion dialog for the product at position 3, with a title, a description and two
 * buttons labelled from its button texts. registerEvents fetches the product and finishes the
 * activity when it has fewer than two button labels; the show time is recorded either way.
 * onInitData skips building the UI in that same case. Button and back-key presses log tracking
 * results, and the second button opens the product link before closing.
 */
package com.jalnerel.mobilecare.pruductpromotion.ui;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.framework.ui.BaseActivity;
import com.jalnerel.mobilecare.pruductpromotion.dao.NewProductPreferences;
import com.jalnerel.mobilecare.pruductpromotion.helper.ProductPromotionHelper;
import com.jalnerel.mobilecare.pruductpromotion.model.NewProductInfo;
import com.jalnerel.mobilecare.statistic.InstallTracker;

public class AppLaunchADActivity extends BaseActivity {

    private NewProductInfo productInfo;

    @Override
    protected void registerEvents() {
        super.registerEvents();
        productInfo = ProductPromotionHelper.getProductForPosition(3);
        // Two labels are required because both are shown later; finish() does not stop this
        // method, so the show time below is still saved.
        if (productInfo == null || productInfo.mBtns == null || productInfo.mBtns.length < 2) {
            finish();
        }
        NewProductPreferences.getInstance().setLaunchAppShowTime(System.currentTimeMillis());
    }

    @Override
    protected void onInitData(Bundle savedInstanceState) {

        // The same check keeps mBtns from being indexed when it holds fewer than two entries.
        if (productInfo == null || productInfo.mBtns == null || productInfo.mBtns.length < 2) {
            return;
        }

        setContentView(R.layout.Q);
        findClickableView(R.id.wc);
        ((TextView)findViewById(R.id.Hf)).setText(productInfo.mTitle);
        ((TextView)findViewById(R.id.Q4)).setText(productInfo.mAppDesc);
        ((Button)findClickableView(R.id.e3)).setText(productInfo.mBtns[0]);
        ((Button)findClickableView(R.id.f3)).setText(productInfo.mBtns[1]);
        InstallTracker.recordInstallResult(156, "ins_GMother_show");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode){
            // Back counts as a cancel, then falls through to the superclass key handling, whose
            // result is returned.
            case KeyEvent.KEYCODE_BACK : {
                InstallTracker.recordInstallResult(44, "app_promote_dialog_cancel");
            }
            break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected boolean shouldUseStatusBarTint() {
        return false;
    }

    @Override
    protected void viewOnClick(View v) {
        int id = v.getId();
        // The close view and the first button both count as cancel; the second button is the
        // accept path and logs both the ok and the click results.
        if (id == R.id.wc || id == R.id.e3) {
            InstallTracker.recordInstallResult(44, "app_promote_dialog_cancel");
            finish();
        } else if (id == R.id.f3) {
            ProductPromotionHelper.openProductLink(productInfo);
            InstallTracker.recordInstallResult(45, "app_promote_dialog_ok");
            InstallTracker.recordInstallResult(157, "ins_GMother_click");
            finish();
        }
    }
}
