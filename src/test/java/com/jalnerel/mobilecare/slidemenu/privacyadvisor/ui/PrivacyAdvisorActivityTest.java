package com.jalnerel.mobilecare.slidemenu.privacyadvisor.ui;

import static com.jalnerel.mobilecare.Await.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.clean.scan.model.ModelItem;
import com.jalnerel.mobilecare.framework.customview.recyclerview.BaseRecyclerAdapter;
import com.jalnerel.mobilecare.framework.service.MobileCareService;
import com.jalnerel.mobilecare.slidemenu.privacyadvisor.engnie.PrivacyAdStore;
import com.jalnerel.mobilecare.slidemenu.privacyadvisor.helper.PrivacyScanManager;
import com.jalnerel.mobilecare.slidemenu.privacyadvisor.model.PackageGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = InstalledDexShadow.class)
public class PrivacyAdvisorActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private PackageInfo chatty;
    private PackageInfo dialer;
    private ServiceController<MobileCareService> service;

    @Before
    public void installTestApps() {
        // the running app hears of installs (MobileCareService's package receiver)
        service = Robolectric.buildService(MobileCareService.class).create();
        chatty = install("com.example.chatty", Manifest.permission.READ_SMS, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.INTERNET);
        InstalledDexShadow.CLASSES.put(chatty.applicationInfo.sourceDir,
                new String[]{"com.example.chatty.Main", "com.google.android.gms.ads.AdView"});
        dialer = install("com.example.dialer", Manifest.permission.CALL_PHONE, Manifest.permission.READ_CONTACTS);
        install("com.example.quiet", Manifest.permission.INTERNET);
    }

    /** The app's package list outlives a test: it hears of the test apps' removal too. */
    @After
    public void removeTestApps() {
        for (String name : new String[]{"com.example.chatty", "com.example.dialer", "com.example.quiet"}) {
            shadowOf(context.getPackageManager()).removePackage(name);
            context.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + name)));
        }
        until(() -> true);
        service.destroy();
    }

    private PackageInfo install(String name, String... permissions) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.versionCode = 3;
        info.requestedPermissions = permissions;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.applicationInfo.sourceDir = "/data/app/" + name + "/base.apk";
        shadowOf(context.getPackageManager()).installPackage(info);
        context.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + name)));
        until(() -> true);
        return info;
    }

    @Test
    public void scanListsAnAppWithItsRiskyPermissionsAndItsUninstallRemovesIt() {
        PrivacyAdvisorActivity advisor = Robolectric.buildActivity(PrivacyAdvisorActivity.class).setup().visible().get();
        RecyclerView list = advisor.findViewById(R.id.Vb);
        BaseRecyclerAdapter<?, ?> rows = (BaseRecyclerAdapter<?, ?>) list.getAdapter();
        assertTrue(until(() -> rows.getItemCount() > 0 && list.findViewHolderForAdapterPosition(0) != null));
        int position = -1;
        for (int i = 0; i < rows.getItemCount(); i++) {
            if ("com.example.chatty".equals(((PrivacyAdvisorActivity.PrivacyItem) rows.getItem(i)).getPackageName())) {
                position = i;
            }
        }
        PrivacyAdvisorActivity.PrivacyItem found = (PrivacyAdvisorActivity.PrivacyItem) rows.getItem(position);
        assertEquals(2, found.getBehaviorCount());
        assertEquals("AdMob;1;2;3", found.getAdInfo());
        list.scrollToPosition(position);
        final int row = position;
        assertTrue(until(() -> list.findViewHolderForAdapterPosition(row) != null));
        list.findViewHolderForAdapterPosition(row).itemView.performClick();

        Intent detail = shadowOf(advisor).getNextStartedActivity();
        assertEquals("1,4", detail.getStringExtra(PrivacyAdvisorAppOperateActivity.EXTRA_PERMISSIONS));
        PrivacyAdvisorAppOperateActivity app = Robolectric.buildActivity(PrivacyAdvisorAppOperateActivity.class, detail).setup().get();
        assertEquals(2, ((ViewGroup) app.findViewById(R.id.Ia)).getChildCount());
        assertEquals(1, ((ViewGroup) app.findViewById(R.id.M)).getChildCount());
        app.findViewById(R.id.U3).performClick();
        Intent uninstall = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:com.example.chatty", uninstall.getDataString());

        // the system removes it: the detail page closes and the list drops the app
        shadowOf(context.getPackageManager()).removePackage("com.example.chatty");
        context.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.chatty")));
        assertTrue(until(app::isFinishing));
        for (int i = 0; i < rows.getItemCount(); i++) {
            assertFalse("com.example.chatty".equals(((PrivacyAdvisorActivity.PrivacyItem) rows.getItem(i)).getPackageName()));
        }
    }

    @Test
    public void rulesGroupAnAppByEachRiskyPermissionAndByItsKnownAds() {
        // an earlier scan found AdMob (ad_desc 1 and 2) in this version of the dialer
        ModelItem known = ModelItem.instance(dialer.packageName);
        known.setPackageInfo(dialer);
        PrivacyAdStore store = new PrivacyAdStore();
        store.recordAd(known, "AdMob;1;2");
        store.save();

        PrivacyScanManager scanner = new PrivacyScanManager();
        assertTrue(scanner.initRules());
        List<ModelItem> seen = new ArrayList<>();
        scanner.scanItems(seen::add);

        ModelItem scanned = null;
        for (ModelItem item : seen) {
            if ("com.example.dialer".equals(item.getPackageName())) {
                scanned = item;
            } else if ("com.example.quiet".equals(item.getPackageName())) {
                assertEquals(null, item.getTag());
            }
        }
        assertNotNull(scanned);
        PackageGroup group = (PackageGroup) scanned.getTag();
        assertEquals("0,2", group.values);
        assertTrue(scanner.getRuleItem(0).getChilds().contains(scanned));
        assertTrue(scanner.getRuleItem(2).getChilds().contains(scanned));
        assertFalse(scanner.getRuleItem(1).getChilds().contains(scanned));
        assertTrue(scanner.getRootItem().getChilds().contains(scanned));
    }
}
