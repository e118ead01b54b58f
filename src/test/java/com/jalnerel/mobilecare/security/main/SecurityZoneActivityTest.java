package com.jalnerel.mobilecare.security.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.security.Wait;
import com.jalnerel.mobilecare.security.antitheft.ui.AntiTheftActivity;
import com.jalnerel.mobilecare.security.lantavia.ui.LantaViaMainActivity;
import com.jalnerel.mobilecare.security.paymentsecurity.dao.PaymentGuardPrefs;
import com.jalnerel.mobilecare.slidemenu.pl.PrivacyTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import wifi.ScanSettings;

@RunWith(RobolectricTestRunner.class)
public class SecurityZoneActivityTest {

    @Before
    public void newDevice() throws Exception {
        Wait.newDevice();
    }

    private static String title(SecurityZoneActivity zone) {
        TextSwitcher switcher = zone.findViewById(R.id.Nd);
        return ((TextView) switcher.getCurrentView()).getText().toString();
    }

    private static SecurityZoneActivity openZone() {
        return Robolectric.buildActivity(SecurityZoneActivity.class).setup().get();
    }

    @Test
    public void firstVisitAutoFixTurnsOnSmsProtectionAndTheAudit() {
        SecurityConfigDao.getInstance().setFirstEnterySecurityZone(true);
        SecurityConfigDao.getInstance().setSmsProtectionEnabled(false);
        openZone();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        assertTrue(SecurityConfigDao.getInstance().isSmsProtectionEnabled());
        assertTrue(new ScanSettings().isSecurityAuditDone());
        assertEquals(false, SecurityConfigDao.getInstance().isFirstEnterySecurityZone());
    }

    @Test
    public void theLevelFollowsTheProtectionsThatAreOff() {
        SecurityConfigDao config = SecurityConfigDao.getInstance();
        config.setFirstEnterySecurityZone(false);
        config.setPhishingProtectionEnabled(false);
        config.setSmsProtectionEnabled(true);
        PaymentGuardPrefs.getInstance().setPaymentGuardOn(false);
        PrivacyTestSupport.createVault("1234");
        // payment guard, phishing and the audit open: low risk with three problems
        assertEquals(String.format(format("security_zone_found_problem"), 3), title(openZone()));

        new ScanSettings().setSecurityAuditDone(true);
        // only payment guard and phishing off: safe
        assertEquals("Safe", title(openZone()));

        config.setPhishingProtectionEnabled(true);
        PaymentGuardPrefs.getInstance().setPaymentGuardOn(true);
        assertEquals("Perfect", title(openZone()));

        config.setSmsProtectionEnabled(false);
        // surfing guard (SMS protection) alone off: low risk
        assertEquals(String.format(format("security_zone_found_problem"), 1), title(openZone()));
    }

    @Test
    public void allFiveProtectionsOffIsRisky() {
        SecurityConfigDao config = SecurityConfigDao.getInstance();
        config.setFirstEnterySecurityZone(false);
        config.setPhishingProtectionEnabled(false);
        config.setSmsProtectionEnabled(false);
        PaymentGuardPrefs.getInstance().setPaymentGuardOn(false);
        // no privacy vault and no audit yet
        assertEquals("Risky", title(openZone()));
    }

    @Test
    public void theZoneCardsOpenAntiTheftAndTheVirusScan() {
        SecurityConfigDao.getInstance().setFirstEnterySecurityZone(false);
        SecurityZoneActivity zone = openZone();
        zone.findViewById(R.id.security_zone_anti_theft).performClick();
        Intent antiTheft = shadowOf(zone).getNextStartedActivity();
        assertEquals(AntiTheftActivity.class.getName(), antiTheft.getComponent().getClassName());

        zone = openZone();
        zone.findViewById(R.id.security_zone_virus_scan).performClick();
        Intent virusScan = shadowOf(zone).getNextStartedActivity();
        assertEquals(LantaViaMainActivity.class.getName(), virusScan.getComponent().getClassName());
    }

    private static String format(String key) {
        return RuntimeEnvironment.getApplication().getString(RuntimeEnvironment.getApplication().getResources()
                .getIdentifier(key, "string", RuntimeEnvironment.getApplication().getPackageName()));
    }
}
