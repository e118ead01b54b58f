package com.jalnerel.mobilecare.main.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.security.main.SecurityZoneActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainFragmentTest {

    @Test
    public void securityTileOpensSecurityZone() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        MainFragment fragment = new MainFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();

        fragment.getView().findViewById(R.id.Xc).performClick();

        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(SecurityZoneActivity.class.getName(), started.getComponent().getClassName());
    }
}
