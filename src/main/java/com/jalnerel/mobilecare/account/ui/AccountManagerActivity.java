/*
 * Hosts an AccountFragment inside a BaseActivity frame, with a refresh image in the title bar. It
 * listens on EventCenter for five account and payment actions. Update events make the fragment
 * redraw its views, while payment-commit and switch-account events close the screen. Taps on the
 * centre image and activity results are passed to the fragment, which is created in onCreate, so
 * these callbacks rely on onCreate having run first.
 */
package com.jalnerel.mobilecare.account.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.framework.ui.BaseActivity;
import com.jalnerel.mobilecare.framework.util.LogUtils;
import com.jalnerel.mobilecare.message.EventCenter;
import com.jalnerel.mobilecare.message.MessageListener;

public class AccountManagerActivity extends BaseActivity implements MessageListener {

    /**
     * Created in onCreate and used by the refresh tap, activity results and update events.
     */
    private AccountFragment fragment;

    @Override
    protected Object getTitleData() {
        return getLocalizedString("account_manager");
    }

    /**
     * account_type_change only logs. account_downline and account_manager_update redraw the
     * fragment, and the null check covers events that arrive before the fragment exists.
     * payment_commit_info and account_manager_switch_account finish the activity. Any other action
     * does nothing.
     */
    @Override
    public void onMessageReceived(Intent intent) {
        String action = intent.getAction();
        if ("com.jalnerel.mobilecare.event.account_type_change".equals(action)) {
            LogUtils.logError("account type chanaged");
        } else if ("com.jalnerel.mobilecare.event.account_downline".equals(action) || "com.jalnerel.mobilecare.event.account_manager_update".equals(action)) {
            if (fragment == null) {
                return;
            }
            fragment.updateAccountViews();
        } else if ("com.jalnerel.mobilecare.event.payment_commit_info".equals(action) || "com.jalnerel.mobilecare.event.account_manager_switch_account".equals(action)) {
            // The isFinishing check keeps a second closing event from calling finish again while
            // the screen is already closing.
            if(!isFinishing()) {
                finish();
            }
        }

    }

    @Override
    protected void onAccountTypeChanged(boolean isFree) {
    }

    @Override
    protected void onCenterImageClick() {
        // The centre image in the title bar acts as the refresh button; its label is set in
        // onCreate.
        fragment.refreshAccount();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtils.logError("onActivityResult");
        // Results for requests started from this activity are forwarded to the fragment by hand
        // before super runs, so the fragment can handle them.
        fragment.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The soft input mode is set before super.onCreate and before any layout is inflated, so
        // the keyboard pans the window instead of resizing it.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        super.onCreate(savedInstanceState);
        initViews(R.layout.f);
        centerImage.setVisibility(View.VISIBLE);
        centerImage.setImageResource(R.mipmap.U5);
        ((TextView) findViewById(R.id.fwui_center_word)).setText(getLocalizedString("shell_account_refresh"));
        fragment = new AccountFragment();
        replaceFragmentDefaultAnim(R.id.A4, fragment, false);
        // Each addListener here has a matching removeListener in onDestroy; keep the two lists in
        // step when adding or dropping an action.
        EventCenter.getInstance().addListener("com.jalnerel.mobilecare.event.account_type_change", this);
        EventCenter.getInstance().addListener("com.jalnerel.mobilecare.event.payment_commit_info", this);
        EventCenter.getInstance().addListener("com.jalnerel.mobilecare.event.account_downline", this);
        EventCenter.getInstance().addListener("com.jalnerel.mobilecare.event.account_manager_switch_account", this);
        EventCenter.getInstance().addListener("com.jalnerel.mobilecare.event.account_manager_update", this);
    }

    @Override
    protected void onDestroy() {
        EventCenter.getInstance().removeListener("com.jalnerel.mobilecare.event.account_type_change", this);
        EventCenter.getInstance().removeListener("com.jalnerel.mobilecare.event.payment_commit_info", this);
        EventCenter.getInstance().removeListener("com.jalnerel.mobilecare.event.account_downline", this);
        EventCenter.getInstance().removeListener("com.jalnerel.mobilecare.event.account_manager_switch_account", this);
        EventCenter.getInstance().removeListener("com.jalnerel.mobilecare.event.account_manager_update", this);
        super.onDestroy();
    }

}
