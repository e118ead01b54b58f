package com.jalnerel.mobilecare.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.jalnerel.mobilecare.ServerRule;
import com.jalnerel.mobilecare.system.dao.AppPreferences;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    @Rule
    public ServerRule server = new ServerRule();

    @Before
    public void noUpdateKnown() {
        ConfigFetcher.clearCache();
        UpdateChecker.create().clearUpdateInfo();
        AppPreferences.getInstance().setAppDbNeedUpdate(false);
        AppPreferences.getInstance().setLastAppUpdateTime(0); // a check is due
    }

    /** The server's update info; this build is version 1. */
    private void publish(int minTip) {
        String xml = "<amcupdate><minversion>0</minversion><mintip>" + minTip + "</mintip>"
                + "<maxversion>5</maxversion><maxtip>Faster scans</maxtip>"
                + "<upgradeapk>http://127.0.0.1/app-5.apk</upgradeapk><upgradeurl>http://127.0.0.1/app-5.zip</upgradeurl>"
                + "<apkmd5>0123456789abcdef</apkmd5></amcupdate>";
        server.store().putFile("config/upgrade", xml.getBytes(StandardCharsets.UTF_8));
    }

    private Intent checkThenStart() throws Exception {
        ServerRule.offMain(() -> {
            new UpdateChecker3().autoUpdateCheck(true, false, false);
            return null;
        });
        Application app = RuntimeEnvironment.getApplication();
        UpdateChecker3.checkNeedShowUpdateTips(app);
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void aNewerVersionOnTheServerOpensTheUpgradePage() throws Exception {
        publish(2);
        Intent upgrade = checkThenStart();

        assertEquals(UpgradeActivity.class.getName(), upgrade.getComponent().getClassName());
        assertEquals("http://127.0.0.1/app-5.apk", upgrade.getStringExtra(UpgradeActivity.EXTRA_IS_UPDATE_URL));
        assertEquals("Faster scans", upgrade.getStringArrayExtra("update_tip")[0]);
        assertEquals("option", upgrade.getStringExtra(UpgradeActivity.EXTRA_APP_UPDATE_TYPE));
        assertFalse(Robolectric.buildActivity(UpgradeActivity.class, upgrade).setup().get().isFinishing());
    }

    @Test
    public void aVersionAlreadyAtTheTipLevelShowsNothing() throws Exception {
        publish(1);
        assertNull(checkThenStart());
    }
}
