package com.jalnerel.mobilecare.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.view.View;

import com.jalnerel.mobilecare.Await;
import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.ServerRule;
import com.jalnerel.mobilecare.framework.service.MobileCareService;
import com.jalnerel.mobilecare.message.EventCenter;
import com.jalnerel.mobilecare.security.websecurity.BrowserProtectConfig;
import com.jalnerel.mobilecare.slidemenu.about.AboutActivity;
import com.jalnerel.mobilecare.system.dao.AppPreferences;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import app.config2.AppConfig;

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
        AppPreferences.getInstance().setLastDbUpdateTime(0);
    }

    /** The server's update info; this build is version 1. */
    private void publish(int minTip) {
        String xml = "<amcupdate><minversion>0</minversion><mintip>" + minTip + "</mintip>"
                + "<maxversion>5</maxversion><maxtip>Faster scans</maxtip>"
                + "<upgradeapk>http://127.0.0.1/app-5.apk</upgradeapk><upgradeurl>market://details?id=com.jalnerel.mobilecare</upgradeurl>"
                + "<apkmd5>0123456789abcdef</apkmd5></amcupdate>";
        server.store().putFile("config/upgrade", xml.getBytes(StandardCharsets.UTF_8));
    }

    /** On Wi-Fi, MobileCareService's update component checks when the network changes. */
    private Intent checkThenStart(String what, BooleanSupplier checked) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        Robolectric.buildService(MobileCareService.class).create().startCommand(0, 1);
        EventCenter.getInstance().sendEvent(EventCenter.NETWORK_STATE_CHANGED);
        Await.until(what, checked);
        UpdateCheckManager.checkNeedShowUpdateTips(app);
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void aNewerVersionOnTheServerOpensTheUpgradePage() {
        publish(2);
        Intent upgrade = checkThenStart("the update info",
                () -> !TextUtils.isEmpty(AppPreferences.getInstance().getAppUpdateInfo()));

        assertEquals(UpgradeActivity.class.getName(), upgrade.getComponent().getClassName());
        assertEquals("market://details?id=com.jalnerel.mobilecare", upgrade.getStringExtra(UpgradeActivity.EXTRA_IS_UPDATE_URL));
        assertEquals("http://127.0.0.1/app-5.apk", upgrade.getStringExtra(UpgradeActivity.EXTRA_DOWNLOAD_URL));
        assertEquals("Faster scans", upgrade.getStringArrayExtra("update_tip")[0]);
        assertEquals("option", upgrade.getStringExtra(UpgradeActivity.EXTRA_APP_UPDATE_TYPE));
        assertFalse(Robolectric.buildActivity(UpgradeActivity.class, upgrade).setup().get().isFinishing());
    }

    @Test
    public void updateNowFromAboutOpensTheApkLink() {
        publish(2);
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        about.findViewById(R.id.Rh).performClick(); // "Check for updates"
        UpgradeActivity upgrade = Robolectric.buildActivity(UpgradeActivity.class,
                shadowOf(about).getNextStartedActivity()).setup().get();
        Await.until("the update prompt", () -> upgrade.findViewById(R.id.L3) != null
                && upgrade.findViewById(R.id.L3).getVisibility() == View.VISIBLE);

        upgrade.findViewById(R.id.L3).performClick(); // "Update now"
        assertEquals("http://127.0.0.1/app-5.apk",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
    }

    @Test
    public void aVersionAlreadyAtTheTipLevelShowsNothing() {
        publish(1);
        // the database check runs after the app check, which saves nothing here
        assertNull(checkThenStart("the check", () -> AppPreferences.getInstance().getLastDbUpdateTime() != 0));
    }

    @Test
    public void anEmptyDatabaseDownloadKeepsTheDatabase() throws Exception {
        String url = AppConfig.getUpgradeUrl().replace("/config/upgrade", "/db/threaturl");
        server.store().putFile("db/threaturl", new byte[0]);
        server.store().putFile("config/upgrade", ("<amcupdate><db><id>threaturl</id><url>" + url + "</url>"
                + "<md5>0123456789abcdef0123456789abcdef</md5><version>2.0</version></db></amcupdate>").getBytes(StandardCharsets.UTF_8));
        File db = new File(BrowserProtectConfig.getInstance().getDbFilePath());
        Files.write(db.toPath(), "phish.example.com".getBytes(StandardCharsets.UTF_8));

        assertFalse(ServerRule.offMain(() -> AntivirusUpdateChecker.getInstance().downloadAll(null, true)));
        assertArrayEquals("phish.example.com".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(db.toPath()));
    }
}
