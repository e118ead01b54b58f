package com.jalnerel.mobilecare.statusbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.framework.service.MobileCareService;
import com.jalnerel.mobilecare.system.dao.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;

import java.lang.reflect.Field;

import battery.saver.BatterySaverPrefs;

@RunWith(RobolectricTestRunner.class)
public class BatteryNotifyControllerTest {

    @Test
    public void theOngoingNotificationShowsTheBatteryLevel() throws Exception {
        // the controller is a process-wide singleton: drop one an earlier test made on its own settings
        Field instance = BatteryNotifyController.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        AppPreferences.getInstance().setAutoUpdateEnabled(true);
        BatterySaverPrefs battery = new BatterySaverPrefs();
        battery.setBatteryPowerPercent("45%");
        battery.setBatteryCharging(true);
        ServiceController<MobileCareService> controller = Robolectric.buildService(MobileCareService.class).create().startCommand(0, 1);
        MobileCareService service = controller.get();

        ShadowService shadow = shadowOf(service);
        assertEquals(1001, shadow.getLastForegroundNotificationId());
        assertEquals(R.mipmap.shell_battery_50, shadow.getLastForegroundNotification().getSmallIcon().getResId());

        battery.setBatteryPowerPercent("8%");
        BatteryNotifyController.getInstance().showBatteryNotify(RuntimeEnvironment.getApplication());
        assertEquals(R.mipmap.shell_battery_10, shadow.getLastForegroundNotification().getSmallIcon().getResId());
        controller.destroy();
    }

    @Test
    public void aMessageIsShownInTheStatusBar() {
        MainNotifier.showMessage("Memory boosted");
        Notification shown = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getNotification(1011);
        assertNotNull(shown);
        assertEquals("Memory boosted", shown.tickerText.toString());
    }

    @Test
    public void theCollapsedMessageShowsItsText() {
        MainNotifier.showMessage("Memory boosted");
        Notification shown = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getNotification(1011);
        FrameLayout bar = new FrameLayout(RuntimeEnvironment.getApplication());
        TextView text = shown.contentView.apply(RuntimeEnvironment.getApplication(), bar).findViewById(R.id.Lg);
        assertEquals("Memory boosted", text.getText().toString());
    }
}
