package com.jalnerel.mobilecare.main.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.system.dao.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    @Test
    public void newUserAcceptsLicenceAndReachesMain() {
        assertTrue(AppPreferences.getInstance().isShowWelcome());
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        assertEquals(View.GONE, welcome.findViewById(R.id.ka).getVisibility());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.VISIBLE, welcome.findViewById(R.id.ka).getVisibility());
        assertEquals(View.VISIBLE, welcome.findViewById(R.id.xj).getVisibility()); // the guide pages

        welcome.findViewById(R.id.R3).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Intent started = shadowOf(welcome).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertFalse(AppPreferences.getInstance().isShowWelcome());
    }
}
