package com.jalnerel.mobilecare.slidemenu.pl.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.jalnerel.mobilecare.framework.service.MobileCareService;
import com.jalnerel.mobilecare.framework.service.ServiceComponent;
import com.jalnerel.mobilecare.slidemenu.batterysaver.chargingscreen.ui.LockScreenActivity2;
import com.jalnerel.mobilecare.slidemenu.blocker.receiver.BlockPhoneReceiver;
import com.jalnerel.mobilecare.slidemenu.blocker.receiver.BlockSmsReceiver;
import com.jalnerel.mobilecare.statusbar.BlockNotification;

import battery.saver.BatterySaverPrefs;
import phonestate.CallStateManager;

/**
 * The slide-menu tools while MobileCareService runs: it registers the call and SMS blocker's
 * dynamic BlockPhoneReceiver and BlockSmsReceiver (the manifest's static receivers stand back while
 * the service runs) and the BlockNotification that shows their block counts, and shows the charging
 * screen when a charger is plugged in, unless it is switched off in the battery settings or a call
 * rings or an alarm goes off. All are removed with the service.
 */
public class SlideMenuService extends ServiceComponent {

    private MobileCareService service;
    private BlockPhoneReceiver phoneReceiver;
    private BlockSmsReceiver smsReceiver;
    private BlockNotification blockNotification;

    private final BroadcastReceiver powerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            CallStateManager callState = CallStateManager.getInstance();
            if (new BatterySaverPrefs().isChargingScreenShown() && !callState.allowedCallRinging
                    && !callState.alarmActive) {
                Intent lockIntent = new Intent(context, LockScreenActivity2.class);
                lockIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(lockIntent);
            }
        }
    };

    @Override
    public void init(MobileCareService service) {
        this.service = service;

        IntentFilter phoneFilter = new IntentFilter();
        phoneFilter.addAction("android.intent.action.PHONE_STATE");
        phoneFilter.addAction(Intent.ACTION_NEW_OUTGOING_CALL);
        phoneReceiver = new BlockPhoneReceiver();
        service.registerReceiver(phoneReceiver, phoneFilter);

        IntentFilter smsFilter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
        smsFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY - 1);
        smsReceiver = new BlockSmsReceiver();
        service.registerReceiver(smsReceiver, smsFilter);
        blockNotification = new BlockNotification(service);

        service.registerReceiver(powerReceiver, new IntentFilter(Intent.ACTION_POWER_CONNECTED));
    }

    @Override
    public void destroy() {
        if (service != null) {
            service.unregisterReceiver(phoneReceiver);
            service.unregisterReceiver(smsReceiver);
            blockNotification.unregister();
            service.unregisterReceiver(powerReceiver);
            service = null;
        }
    }

    @Override
    public boolean onMessage(Intent message) {
        return false;
    }
}
