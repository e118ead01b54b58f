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

import java.time.Duration;

import battery.saver.BatterySaverPrefs;

@RunWith(RobolectricTestRunner.class)
public class ChargeRecorderTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private void batteryChanged(int level, int status, int plugged) {
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, status).putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
        // the receiver takes the next battery broadcast a second later
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void recordedDischargeAndAcChargeSetTheRatesOfTheEstimates() {
        BatterySaverPrefs prefs = new BatterySaverPrefs();
        // the phone was unplugged at 90% forty minutes ago
        prefs.setDischargingRecordPower(90);
        prefs.setDischargingRecordTime(System.currentTimeMillis() - 40 * 60 * 1000L);
        prefs.setDischargingRecord(true);
        Robolectric.buildService(MobileCareService.class).create();

        batteryChanged(70, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC);
        assertEquals(20, prefs.getDischargingUsePower());
        assertEquals(40, prefs.getDischargingUseTime());
        BatteryModeController estimate = new BatteryModeController();
        estimate.setLevel(70);
        // two minutes per percent, as recorded
        assertEquals(140, estimate.adjustedDrain(0));

        // the AC charge from 70% began thirty minutes ago; it ends at 90%
        prefs.setAcChargingRecordTime(System.currentTimeMillis() - 30 * 60 * 1000L);
        batteryChanged(90, BatteryManager.BATTERY_STATUS_DISCHARGING, 0);
        assertEquals(20, prefs.getAcChargingUsePower());
        assertEquals(30, prefs.getAcChargingUseTime());
    }
}
