package com.jalnerel.mobilecare.security.paymentsecurity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.jalnerel.mobilecare.Await;
import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.framework.service.MobileCareService;
import com.jalnerel.mobilecare.message.EventCenter;
import com.jalnerel.mobilecare.security.Wait;
import com.jalnerel.mobilecare.security.paymentsecurity.dao.PaymentGuardPrefs;
import com.jalnerel.mobilecare.security.paymentsecurity.helper.WifiSecurityHelper;
import com.jalnerel.mobilecare.security.paymentsecurity.model.WifiSecurityMode;
import com.jalnerel.mobilecare.security.paymentsecurity.ui.WifiSecurityPopActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.ExecutorService;

import wifi.ScanSettings;
import wifi.WifiSecurityDao;

@RunWith(RobolectricTestRunner.class)
public class PaymentProtectionTest {
    private static final String CAFE = "aa:bb:cc:dd:ee:01";
    private final Application app = RuntimeEnvironment.getApplication();
    private WifiManager wifi;

    @Before
    public void newDevice() throws Exception {
        Wait.newDevice();
        wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
    }

    /** Connects the device to a saved network, open or with a WPA password. */
    private void connect(String bssid, String ssid, boolean password) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setBSSID(bssid);
        shadowOf(info).setSSID(ssid);
        shadowOf(wifi).setConnectionInfo(info);
        WifiConfiguration saved = new WifiConfiguration();
        saved.SSID = "\"" + ssid + "\"";
        saved.allowedKeyManagement.set(password ? WifiConfiguration.KeyMgmt.WPA_PSK : WifiConfiguration.KeyMgmt.NONE);
        wifi.addNetwork(saved);
    }

    /** The Wi-Fi check as the app runs it; the warning screen it opens, or null. */
    private Intent check() throws Exception {
        WifiSecurityHelper helper = WifiSecurityHelper.getInstance();
        helper.setContext(app);
        helper.checkWifiSecurity(false);
        // its two checks run on their own threads and report to the main thread
        Field pool = WifiSecurityHelper.class.getDeclaredField("executor");
        pool.setAccessible(true);
        assertTrue(Await.until(() -> {
            try {
                ExecutorService executor = (ExecutorService) pool.get(helper);
                return executor == null || executor.isTerminated();
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    private List<View> overlays() {
        WindowManager windows = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        return ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews();
    }

    @Test
    public void startingAPaymentAppOnAnOpenNetworkShowsTheGuardStripAndTheWifiWarning() throws Exception {
        PaymentGuardTest.install("com.example.bank", "Bank", "aabbcc");
        PaymentGuardTest.listPaymentApp("com.example.bank", "Bank", new Signature("aabbcc"));
        PaymentGuardPrefs.getInstance().setPaymentGuardOn(true);
        new ScanSettings().setEnabled(true);
        connect(CAFE, "Cafe", false);
        Robolectric.buildService(MobileCareService.class).create().startCommand(0, 1);

        EventCenter.getInstance().sendIntent(new Intent(EventCenter.APP_START_ACTION).putExtra("param1", "com.example.bank"));
        // the guard strip over the payment app while it is checked
        assertTrue(Await.until(() -> overlays().size() == 1));
        assertTrue(Await.until(() -> shadowOf(app).peekNextStartedActivity() != null));
        Intent warning = shadowOf(app).getNextStartedActivity();
        assertEquals(WifiSecurityPopActivity.class.getName(), warning.getComponent().getClassName());
        assertEquals(3, warning.getIntExtra("type", 0));
        assertNotNull(new WifiSecurityDao(app).findByBssid(CAFE));
        // the strip goes when the check is done
        assertTrue(Await.until(() -> overlays().isEmpty()));

        WifiSecurityPopActivity pop = Robolectric.buildActivity(WifiSecurityPopActivity.class, warning).setup().get();
        assertTrue(((TextView) pop.findViewById(R.id.Le)).getText().toString().contains("Cafe"));
        pop.findViewById(R.id.L3).performClick();
        assertTrue(pop.isFinishing());
        assertTrue(new WifiSecurityDao(app).findByBssid(CAFE).isTrust());
    }

    @Test
    public void theWifiCheckWarnsOncePerNetworkADayUnlessTrustedOrIgnored() throws Exception {
        connect("aa:bb:cc:dd:ee:02", "Office", true);
        assertNull(check());
        assertNotNull("a network met is stored", new WifiSecurityDao(app).findByBssid("aa:bb:cc:dd:ee:02"));

        connect(CAFE, "Cafe", false);
        Intent warning = check();
        assertNotNull(warning);
        assertEquals(3, warning.getIntExtra("type", 0));
        // checked today: not again
        assertNull(check());

        // a day later it is checked again
        WifiSecurityDao dao = new WifiSecurityDao(app);
        WifiSecurityMode cafe = dao.findByBssid(CAFE);
        cafe.setmWifiConnectedLastTime(System.currentTimeMillis() - 25 * 3600 * 1000L);
        dao.updateMode(cafe);
        assertNotNull(check());

        // ignored for three days from the warning screen: not checked
        cafe = dao.findByBssid(CAFE);
        cafe.setmWifiConnectedLastTime(0);
        dao.updateMode(cafe);
        WifiSecurityPopActivity pop = Robolectric.buildActivity(WifiSecurityPopActivity.class,
                new Intent(app, WifiSecurityPopActivity.class).putExtra("bbsid", CAFE).putExtra("type", 3)).setup().get();
        pop.findViewById(R.id.Oj).performClick();
        assertTrue(dao.findByBssid(CAFE).getLockIgnoreTime() > System.currentTimeMillis() + 71 * 3600 * 1000L);
        assertNull(check());

        // trusted: never checked
        cafe = dao.findByBssid(CAFE);
        cafe.setLockIgnoreTime(0);
        cafe.setTrust(true);
        dao.updateMode(cafe);
        assertNull(check());
        assertFalse(dao.findByBssid(CAFE).getLockIgnoreTime() > 0);
    }
}
