package com.jalnerel.mobilecare.framework.analytics;

import android.content.Intent;

import com.jalnerel.mobilecare.framework.service.MobileCareService;
import com.jalnerel.mobilecare.framework.service.ServiceComponent;

/**
 * Analytics statistics: the tracker sends the app language as a user property when it is made,
 * so a language change drops it and the next event goes out with the new language.
 */
public class StatisticsComponent extends ServiceComponent {
    private static final String LANGUAGE_CHANGE = "com.jalnerel.mobilecare.event.language_change";

    @Override
    public void init(MobileCareService service) {
        subscribe(LANGUAGE_CHANGE);
    }

    @Override
    public boolean onMessage(Intent message) {
        AnalyticsTracker.reset();
        return true;
    }

    @Override
    public void destroy() {
        unsubscribe(LANGUAGE_CHANGE);
    }
}
