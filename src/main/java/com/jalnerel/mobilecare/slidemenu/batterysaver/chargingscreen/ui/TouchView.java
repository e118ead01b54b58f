/*
 * On every touch event, schedules the lock-ad-click event on EventCenter 3000 ms later.
 * LockScreenActivity2 listens for that event and finishes. Further touches each post another
 * delayed send.
 */
package com.jalnerel.mobilecare.slidemenu.batterysaver.chargingscreen.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Nullable;

import com.jalnerel.mobilecare.framework.util.LogUtils;
import com.jalnerel.mobilecare.message.EventCenter;

public class TouchView extends View {

    public TouchView(Context context) {
        super(context);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        LogUtils.logError("onTouch");
        // Posting through the view's handler delays the event by three seconds rather than sending
        // it at once.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                EventCenter.getInstance().sendEvent("com.jalnerel.mobilecare.event.action_lock_ad_click");
            }
        }, 3000);
        // Returning false leaves the touch unconsumed, so the rest of that gesture goes to views
        // beneath rather than to this one.
        return false;
    }

    public TouchView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public TouchView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
