package com.jalnerel.mobilecare.clean.scan.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.jalnerel.mobilecare.Await;
import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.clean.newresult.ui.NewCleanResultActivity;
import com.jalnerel.mobilecare.clean.scan.adapter.ScanResultAdapter;
import com.jalnerel.mobilecare.clean.scan.model.ScanCategory;
import com.jalnerel.mobilecare.main.ui.MainFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;

import clean.store.ScanPreferences;

@RunWith(RobolectricTestRunner.class)
public class MainScanActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainScanActivity> screen;

    @Before
    public void sharedStorageGranted() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.addExternalDir("emulated");
        shadowOf(app).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
    }

    /** Taps a home tile, opens the scan it starts and waits for its clean button. */
    private MainScanActivity scanFromTile(int tile) throws Exception {
        FragmentActivity home = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        MainFragment tiles = new MainFragment();
        home.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tiles).commitNow();
        tiles.getView().findViewById(tile).performClick();
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(MainScanActivity.class.getName(), open.getComponent().getClassName());

        screen = Robolectric.buildActivity(MainScanActivity.class, open).setup();
        MainScanActivity scan = screen.get();
        assertTrue(Await.until(() -> {
            View clean = scan.findViewById(R.id.y3);
            return clean != null && clean.getVisibility() == View.VISIBLE;
        }));
        return scan;
    }

    private static int resultModeAfterClean(MainScanActivity scan) throws Exception {
        scan.findViewById(R.id.y3).performClick();
        assertTrue(Await.until(() -> shadowOf(scan).peekNextStartedActivity() != null));
        Intent result = shadowOf(scan).getNextStartedActivity();
        assertEquals(NewCleanResultActivity.class.getName(), result.getComponent().getClassName());
        return result.getIntExtra("param1", 0);
    }

    @Test
    public void deepScanTileFindsJunkCleansItAndOpensTheResultPage() throws Exception {
        File log = new File(Environment.getExternalStorageDirectory(), "app/debug.log");
        log.getParentFile().mkdirs();
        Files.write(log.toPath(), new byte[8192]);

        MainScanActivity scan = scanFromTile(R.id.A3);

        assertEquals(NewCleanResultActivity.MODE_DEEP_SCAN, resultModeAfterClean(scan));
        assertTrue(Await.until(() -> !log.exists()));
        assertFalse(ScanPreferences.getInstance().isDeepScanDue());
        assertTrue(ScanPreferences.getInstance().getRepairCurrentSize() >= 8192);
    }

    @Test
    public void scanTileFindsTheClipboardShowsItsDetailsClearsItAndOpensTheResultPage() throws Exception {
        ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
        clipboard.setPrimaryClip(ClipData.newPlainText("", "card 1234"));

        MainScanActivity scan = scanFromTile(R.id.Oc);

        // the clipboard's row of the result list: its menu's "details" lists the clip
        ExpandableListView list = scan.findViewById(R.id.x9);
        ScanResultAdapter results = (ScanResultAdapter) list.getExpandableListAdapter();
        int privacy = 0;
        while (results.getGroup(privacy).getCategory() != ScanCategory.CATEGORY_PRIVACY_RECOEDS) {
            privacy++;
        }
        results.getChildView(privacy, 0, true, null, list).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.i3).performClick();
        Intent details = shadowOf(scan).getNextStartedActivity();
        ListView paths = Robolectric.buildActivity(OneScanResultDetailActivity.class, details).setup().get().findViewById(R.id.Kc);
        assertEquals(1, paths.getAdapter().getCount());
        View path = paths.getAdapter().getView(0, null, paths);
        // the clip's description (Android 13+ hides its text there)
        assertEquals(clipboard.getPrimaryClip().toString(), ((TextView) path.findViewById(R.id.Fc)).getText().toString());

        assertEquals(NewCleanResultActivity.MODE_SCAN, resultModeAfterClean(scan));
        assertEquals("", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertFalse(ScanPreferences.getInstance().isScanDue());
    }

    /** Turning the phone re-creates the screen and the result pages it holds. */
    @Test
    public void scanScreenShowingItsResultsIsRecreated() throws Exception {
        app.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("", "card 1234"));
        scanFromTile(R.id.Oc);
        screen.recreate();
        assertTrue(Await.until(() -> {
            View clean = screen.get().findViewById(R.id.y3);
            return clean != null && clean.getVisibility() == View.VISIBLE;
        }));
    }

    /** Turning the phone while the deep scan runs re-creates the screen with its progress page. */
    @Test
    public void deepScanScreenIsRecreatedWhileItScans() throws Exception {
        FragmentActivity home = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        MainFragment tiles = new MainFragment();
        home.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tiles).commitNow();
        tiles.getView().findViewById(R.id.A3).performClick();
        screen = Robolectric.buildActivity(MainScanActivity.class, shadowOf(home).getNextStartedActivity()).create().start();
        assertTrue(screen.get().getSupportFragmentManager().getFragments().get(0) instanceof DeepScanFragment);
        screen.recreate();
        assertTrue(Await.until(() -> screen.get().findViewById(R.id.y3) != null));
    }
}
