package com.jalnerel.mobilecare.message;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EventCenterTest {

    @Test
    public void aListenerGetsTheEventsOfItsActionUntilRemoved() {
        EventCenter center = EventCenter.getInstance();
        List<Intent> received = new ArrayList<>();
        MessageListener listener = received::add;
        center.addListener(EventCenter.LANGUAGE_CHANGE, listener);

        center.sendStringEvent(EventCenter.LANGUAGE_CHANGE, "change_language_code", "values-ru-rRU");
        center.sendEvent(EventCenter.EXIT);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, received.size());
        assertEquals("values-ru-rRU", received.get(0).getStringExtra("change_language_code"));

        center.removeListener(EventCenter.LANGUAGE_CHANGE, listener);
        center.sendEvent(EventCenter.LANGUAGE_CHANGE);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, received.size());
    }

    @Test
    public void aListenerThatRemovesItselfDoesNotHideTheNextOne() {
        EventCenter center = EventCenter.getInstance();
        List<Intent> received = new ArrayList<>();
        center.addListener(EventCenter.EXIT, new MessageListener() {
            @Override
            public void onMessageReceived(Intent intent) {
                center.removeListener(EventCenter.EXIT, this);
            }
        });
        center.addListener(EventCenter.EXIT, received::add);

        center.sendEvent(EventCenter.EXIT);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, received.size());
    }
}
