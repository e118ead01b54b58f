package com.jalnerel.mobilecare.slidemenu.about;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.update.UpgradeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aboutShowsVersionChecksForUpdatesAndOpensContributors() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, new Intent(app, AboutActivity.class)).setup().get();
        assertEquals(app.getString(R.string.app_name), ((TextView) about.findViewById(R.id.if__2)).getText().toString());

        about.findViewById(R.id.Rh).performClick();
        Intent check = shadowOf(about).getNextStartedActivity();
        assertEquals(UpgradeActivity.class.getName(), check.getComponent().getClassName());
        assertTrue(check.getBooleanExtra("is_manual_check", false));

        about.findViewById(R.id.Ef).performClick();
        Intent started = shadowOf(about).getNextStartedActivity();
        assertEquals(ContributorsActivity.class.getName(), started.getComponent().getClassName());

        ContributorsActivity contributors = Robolectric.buildActivity(ContributorsActivity.class, started).setup().get();
        RecyclerView names = contributors.findViewById(R.id.G4);
        assertEquals(app.getString(R.string.about_str).split(",").length, names.getAdapter().getItemCount());
    }
}
