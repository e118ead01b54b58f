package device.control;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import com.jalnerel.mobilecare.framework.service.MobileCareService;
import com.jalnerel.mobilecare.slidemenu.batterysaver.helper.BatteryModeController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import battery.saver.BatterySaverPrefs;

@RunWith(RobolectricTestRunner.class)
public class ChargeRecorderTest {

    @Test
    public void aRecordedDischargeSetsTheRateOfTheTimeLeftEstimate() {
        Application app = RuntimeEnvironment.getApplication();
        BatterySaverPrefs prefs = new BatterySaverPrefs();
        // the phone was unplugged at 90% forty minutes ago
        prefs.setDischargingRecordPower(90);
        prefs.setDischargingRecordTime(System.currentTimeMillis() - 40 * 60 * 1000L);
        prefs.setDischargingRecord(true);
        Robolectric.buildService(MobileCareService.class).create();

        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 70).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(20, prefs.getDischargingUsePower());
        assertEquals(40, prefs.getDischargingUseTime());
        BatteryModeController estimate = new BatteryModeController();
        estimate.setLevel(70);
        // two minutes per percent, as recorded
        assertEquals(140, estimate.adjustedDrain(0));
    }
}
