/*
 * Shows a page that recommends downloading an app and sends the user to its store listing.
 * newInstance packs the password info into the arguments, onCreateView inflates layout q3, and
 * onViewCreated fills two labels and the m5 button with localized strings from getStringByKey. A
 * tap on m5 reaches onViewClick, which passes a market URI to openAppStore. openAppStore opens
 * that URI in the Play Store app when it is installed, and otherwise opens a fixed web listing
 * through IntentLauncher. The scan and password callbacks do nothing, and the key and back
 * handlers return false, so those events are left to the host.
 */
package com.jalnerel.mobilecare.slidemenu.privacy.fragment;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.framework.customview.lollipop.RippleButton;
import com.jalnerel.mobilecare.framework.util.AppEnvironment;
import com.jalnerel.mobilecare.framework.util.IntentLauncher;
import com.jalnerel.mobilecare.framework.util.PackageUtils;
import com.jalnerel.mobilecare.slidemenu.pl.model.PasswordInfo;

/**
 * Description: 推荐下载 应用锁 的页面。
 * <p/>
 */
public class AppDownloadFragment extends PasswordFragmentBase {

    private TextView label;
    private RippleButton downloadButton;

    //在 Google Play 中打开链接
    public static void openAppStore(String pkgName) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setData(Uri.parse(pkgName));

        // setPackage pins the intent to the store app so no chooser appears. If the store app is
        // missing, the URI that was passed in is ignored and a fixed web page opens instead.
        if (PackageUtils.isPackageInstalled("com.android.vending")) {
            intent.setPackage("com.android.vending");
            AppEnvironment.getContext().startActivity(intent);
        } else {
            //如果手机未安装GP，则用浏览器打开。
            IntentLauncher.openUrl("https://play.google.com/store/apps/details?id=mobilesecurity.applockfree.lite.android&referrer=utm_source%3DAMC");
        }

    }


    public static AppDownloadFragment newInstance(PasswordInfo passwordInfo) {
        AppDownloadFragment fragment = new AppDownloadFragment();
        // The base class builds the arguments from passwordInfo and the value 4, the same value
        // PrivacyCallLogFragment passes.
        Bundle bundle = createArguments(passwordInfo, 4);
        fragment.setArguments(bundle);
        return fragment;
    }
    @Override
    public void onPasswordChanged(PasswordInfo passwordInfo) {

    }

    @Override
    public void stopScan() {

    }

    @Override
    public void startScan() {

    }

    @Override
    protected void onViewClick(View v) {
        switch (v.getId()) {
            case R.id.m5:
                openAppStore("market://details?id=mobilesecurity.applockfree.lite.android");
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning false leaves the key event unconsumed.
        return false;
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.q3, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        label = (TextView) getActivity().findViewById(R.id.df);
        label.setTypeface(Typeface.create("sans-serif-condensed", Typeface.NORMAL));
        label.setText(getStringByKey("app_download_text"));

        label = (TextView) getActivity().findViewById(R.id.cf);
        label.setText(getStringByKey("recommend_app_download_tips"));

        downloadButton = (RippleButton) getActivity().findViewById(R.id.m5);
        downloadButton.setTypeface(Typeface.create("sans-serif-condensed", Typeface.NORMAL));
        downloadButton.setText(getStringByKey("app_download_btn_text"));

        // Registers m5 through the base class so that a tap is handled by onViewClick.
        findClickableInView(view,R.id.m5);
    }
}
