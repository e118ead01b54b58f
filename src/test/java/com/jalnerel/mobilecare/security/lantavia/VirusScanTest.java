package com.jalnerel.mobilecare.security.lantavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Process;

import com.bd.android.shared.Hashing;
import com.jalnerel.mobilecare.security.Wait;
import com.jalnerel.mobilecare.security.lantavia.ui.LantaViaScanActivity;
import com.jalnerel.mobilecare.security.lantavia.ui.LantaViaScanResultActivity;
import com.lantavia.scanner.server.BDFalxService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class VirusScanTest {
    private Application app;

    @Before
    public void bindTheScanEngine() {
        app = RuntimeEnvironment.getApplication();
        // the system would bind the scanner's engine service; here the test hands its binder over
        BDFalxService engine = Robolectric.buildService(BDFalxService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BDFalxService.class),
                engine.onBind(new Intent(app, BDFalxService.class)));
        // a device's shared storage, with all-files access granted, so the scan screen asks nothing
        ShadowEnvironment.addExternalDir("storage");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode("android:manage_external_storage",
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
    }

    private static File apk(String name, String content) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes());
        }
        return file;
    }

    private void listThreat(File file, String threat) throws IOException {
        File db = new File(app.getFilesDir(), "avdb");
        db.mkdirs();
        try (FileWriter out = new FileWriter(new File(db, "threats.txt"), true)) {
            out.write(Hashing.md5File(file.getPath()) + " " + threat + "\n");
        }
    }

    private ArrayList<VirusInfo> deepScan() throws InterruptedException {
        Intent start = new Intent(app, LantaViaScanActivity.class).putExtra(LantaViaScanActivity.SCAN_TYPE, 1);
        LantaViaScanActivity scan = Robolectric.buildActivity(LantaViaScanActivity.class, start).setup().get();
        assertTrue(Wait.until(() -> shadowOf(scan).peekNextStartedActivity() != null));
        Intent result = shadowOf(scan).getNextStartedActivity();
        assertEquals(LantaViaScanResultActivity.class.getName(), result.getComponent().getClassName());
        return result.getParcelableArrayListExtra(LantaViaScanResultActivity.EXTRA_RESULT);
    }

    @Test
    public void theDeepScanReportsTheApkOnTheThreatListAndNotTheOther() throws Exception {
        File infected = apk("infected.apk", "an app on the threat list");
        apk("clean.apk", "an app nobody listed");
        listThreat(infected, "Android.Trojan.Test");

        ArrayList<VirusInfo> threats = deepScan();

        assertNotNull(threats);
        assertEquals(1, threats.size());
        assertEquals("Android.Trojan.Test", threats.get(0).getThreatName());
        assertEquals(infected.getPath(), threats.get(0).getScannedPackage());
        assertEquals(false, threats.get(0).isInstalled());
    }
}
