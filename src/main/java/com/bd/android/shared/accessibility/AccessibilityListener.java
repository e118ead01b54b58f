package com.bd.android.shared.accessibility;

import android.view.accessibility.AccessibilityEvent;

public interface AccessibilityListener {
    /**
     * Should handle the event
     * @param aEvent AccessibilityEvent
     */
    void handleEvent(AccessibilityEvent aEvent);
    /**
     * Called when the accessibility service is destroyed
     */
    void onDestroy();

    /**
     * When false, the service calls attach before delivering the next event.
     */
    boolean isInitialized();

    void attach(BdAccessibilityService service);
}
