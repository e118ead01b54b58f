package com.jalnerel.mobilecare.clean.scan.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import org.robolectric.RuntimeEnvironment;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.clean.Settle;
import com.jalnerel.mobilecare.clean.newresult.ui.NewCleanResultActivity;
import com.jalnerel.mobilecare.main.ui.MainFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;

import clean.store.ScanPreferences;

@RunWith(RobolectricTestRunner.class)
public class MainScanActivityTest {

    @Test
    public void deepScanTileFindsJunkCleansItAndOpensTheResultPage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.addExternalDir("emulated");
        File log = new File(Environment.getExternalStorageDirectory(), "app/debug.log");
        log.getParentFile().mkdirs();
        Files.write(log.toPath(), new byte[8192]);

        FragmentActivity home = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        MainFragment tiles = new MainFragment();
        home.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tiles).commitNow();
        tiles.getView().findViewById(R.id.A3).performClick();
        Intent deepScan = shadowOf(home).getNextStartedActivity();
        assertEquals(MainScanActivity.class.getName(), deepScan.getComponent().getClassName());

        MainScanActivity scan = Robolectric.buildActivity(MainScanActivity.class, deepScan).setup().get();
        assertTrue(Settle.until(() -> {
            View clean = scan.findViewById(R.id.y3);
            return clean != null && clean.getVisibility() == View.VISIBLE;
        }));
        scan.findViewById(R.id.y3).performClick();

        assertTrue(Settle.until(() -> !log.exists()));
        assertTrue(Settle.until(() -> shadowOf(scan).peekNextStartedActivity() != null));
        Intent result = shadowOf(scan).getNextStartedActivity();
        assertEquals(NewCleanResultActivity.class.getName(), result.getComponent().getClassName());
        assertEquals(NewCleanResultActivity.MODE_DEEP_SCAN, result.getIntExtra("param1", 0));
        assertFalse(ScanPreferences.getInstance().isDeepScanDue());
        assertTrue(ScanPreferences.getInstance().getRepairCurrentSize() >= 8192);
    }
}
