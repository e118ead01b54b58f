/*
 * Full-screen popup that warns about a Wi-Fi problem and offers three choices for the network
 * named by the BSSID extra. The "type" extra picks the text shown. Trust and ignore update the
 * stored WifiSecurityMode for that BSSID through WifiSecurityDao, and block records a statistic
 * and opens the system Wi-Fi settings. Every choice then closes the popup with the same animation
 * pair used on entry.
 */
package com.jalnerel.mobilecare.security.paymentsecurity.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.framework.helper.LanguageResourceLoader;
import com.jalnerel.mobilecare.security.paymentsecurity.model.WifiSecurityMode;
import com.jalnerel.mobilecare.statistic.InstallTracker;

import wifi.WifiSecurityDao;

import device.control.DeviceSettings;

public class WifiSecurityPopActivity extends Activity {

    private String bssid;
    private DeviceSettings trustInfo;
    private WifiSecurityDao securityHelper;
    /**
     * Looked up lazily on the first trust or ignore tap and reused; stays null if the DAO has no
     * record, in which case nothing is saved but the popup still closes.
     */
    private WifiSecurityMode mode;

    /**
     * Clears the translucent bar flags, lays the content out behind the status and navigation
     * bars, and paints both bars with the N1 colour.
     */
    private void applyStatusBarStyle() {
        int color = getResources().getColor(R.color.N1);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                |View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                |View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setStatusBarColor(color);
        getWindow().setNavigationBarColor(color);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Set before super.onCreate so the enter transition applies to this launch.
        overridePendingTransition(R.anim.g, R.anim.f);
        super.onCreate(savedInstanceState);
        applyStatusBarStyle();
        setContentView(R.layout.w);

        securityHelper = new WifiSecurityDao(this);
        trustInfo = new DeviceSettings();

        // A missing type falls back to 1, the attack message; the BSSID is read from the extra key
        // "bbsid" as it is spelled here.
        int type = getIntent().getIntExtra("type", 1);
        String ssid = getIntent().getStringExtra("ssid");

        bssid = getIntent().getStringExtra("bbsid");

        TextView titleTv = (TextView) findViewById(R.id.Le);

        TextView messageTv = (TextView) findViewById(R.id.Me);

        Button blockButton = (Button) findViewById(R.id.J3);

        Button trustButton = (Button) findViewById(R.id.L3);

        RelativeLayout ignoreLayout = (RelativeLayout) findViewById(R.id.Oj);

        // Only type 3 changes the title, formatting the SSID into it; a value outside 1 to 3
        // leaves the layout's default texts.
        switch (type) {
            case 1: // Wi-Fi attack
                messageTv.setText(LanguageResourceLoader.getString("wifi_attack"));
                break;
            case 2: // Wi-Fi disconnect
                messageTv.setText(LanguageResourceLoader.getString("wifi_disconnect"));
                break;
            case 3: // Wi-Fi unsecured
                titleTv.setText(String.format(LanguageResourceLoader.getString("wifi_unsecured"), ssid));
                messageTv.setText(LanguageResourceLoader.getString("wifi_unsecured_des"));
                break;
        }

        trustButton.setText(LanguageResourceLoader.getString("trust"));
        blockButton.setText(LanguageResourceLoader.getString("block"));

        trustButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Trust marks the stored record as trusted and writes it back.
                if (mode == null) {
                    mode = securityHelper.findByBssid(bssid);
                }

                if (mode != null) {
                    mode.setTrust(true);
                    securityHelper.updateMode(mode);
                }

                finish();
                overridePendingTransition(R.anim.g, R.anim.f);
            }
        });

        blockButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Block reports event 18 with the "wifi_dialog_block" tag before leaving for the
                // settings screen.
                InstallTracker.recordInstallResult(18, "wifi_dialog_block");

                if (trustInfo == null) {
                    trustInfo = new DeviceSettings();
                }

                trustInfo.openWifiSettings();

                finish();
                overridePendingTransition(R.anim.g, R.anim.f);
            }
        });

        ignoreLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (mode == null) {
                    mode = securityHelper.findByBssid(bssid);
                }

                if (mode != null) {
                    // 3 * 24 * 60 * 60 * 1000 = 259,200,000 ms, three days, which fits in an int
                    // before it is added to the long timestamp.
                    mode.setLockIgnoreTime(System.currentTimeMillis() + 3 * 24 * 60 * 60
                            * 1000);
                    securityHelper.updateMode(mode);
                }

                finish();
                overridePendingTransition(R.anim.g, R.anim.f);
            }
        });
    }
}
