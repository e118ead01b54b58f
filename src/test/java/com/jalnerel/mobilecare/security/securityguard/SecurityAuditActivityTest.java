package com.jalnerel.mobilecare.security.securityguard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.security.Wait;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import wifi.ScanSettings;

@RunWith(RobolectricTestRunner.class)
public class SecurityAuditActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void newDevice() throws Exception {
        Wait.newDevice();
    }

    private String text(String key) {
        return app.getString(app.getResources().getIdentifier(key, "string", app.getPackageName()));
    }

    private static View row(RecyclerView list, int position) {
        list.measure(0, 0);
        list.layout(0, 0, 800, 2400);
        return list.getChildAt(position);
    }

    private static String status(View row) {
        return ((TextView) row.findViewById(R.id.Q4)).getText().toString();
    }

    @Test
    public void theWifiRowOpensTheInternetPanelAndFollowsTheWifiStateItLeaves() {
        new ScanSettings().setEnabled(false);
        Activity audit = Robolectric.buildActivity(SecurityAuditActivity.class).setup().get();
        RecyclerView list = audit.findViewById(R.id.Vb);
        assertTrue(list.getAdapter().getItemCount() >= 4);
        View wifiRow = row(list, 0);
        assertEquals(text("audit_wifi_security_str"), ((TextView) wifiRow.findViewById(R.id.k8)).getText().toString());
        assertEquals(text("danger"), status(wifiRow));

        wifiRow.findViewById(R.id.w9).performClick();
        ShadowActivity.IntentForResult panel = shadowOf(audit).getNextStartedActivityForResult();
        assertEquals("android.settings.panel.action.INTERNET_CONNECTIVITY", panel.intent.getAction());

        // the user turns Wi-Fi on in the panel and comes back
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        shadowOf(audit).receiveResult(panel.intent, Activity.RESULT_CANCELED, null);
        assertTrue(new ScanSettings().isEnabled());
        assertEquals(text("safe"), status(row(list, 0)));

        // the last row, debug mode, opens the developer settings
        View debugRow = row(list, list.getAdapter().getItemCount() - 1);
        assertEquals(text("audit_debug_mode_str"), ((TextView) debugRow.findViewById(R.id.k8)).getText().toString());
        debugRow.findViewById(R.id.w9).performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DEVELOPMENT_SETTINGS", opened.getAction());
    }
}
