package com.jalnerel.mobilecare.statistic;

import android.content.Intent;

import com.jalnerel.mobilecare.framework.service.MobileCareService;
import com.jalnerel.mobilecare.framework.service.ServiceComponent;

/**
 * Install statistics: the install report is only scheduled while the network is up, so it is
 * checked again when the service starts and whenever the network state changes.
 */
public class StatisticsComponent extends ServiceComponent {
    private static final String NETWORK_STATE_CHANGED = "com.jalnerel.mobilecare.event.network_state_changed";

    @Override
    public void init(MobileCareService service) {
        subscribe(NETWORK_STATE_CHANGED);
        InstallTracker.checkInstallTracker();
    }

    @Override
    public boolean onMessage(Intent message) {
        InstallTracker.checkInstallTracker();
        return true;
    }

    @Override
    public void destroy() {
        unsubscribe(NETWORK_STATE_CHANGED);
    }
}
