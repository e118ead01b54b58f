package com.jalnerel.mobilecare.ad.adload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.jalnerel.mobilecare.Await;
import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.ServerRule;
import com.jalnerel.mobilecare.clean.newresult.ui.NewCleanResultActivity;
import com.jalnerel.mobilecare.main.ui.WelcomeActivity;
import com.jalnerel.mobilecare.system.dao.AppPreferences;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


/**
 * From the app's start (the launcher screen sets up the ad loader with the bundled ad config) to
 * a result screen: its interstitial, then its native card, bound, shown and clicked.
 */
@RunWith(RobolectricTestRunner.class)
public class ResultScreenAdTest {
    @Rule
    public ServerRule server = new ServerRule();

    @Test
    public void resultScreenShowsItsInterstitialThenItsNativeAd() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(WelcomeActivity.class).setup();

        Intent intent = NewCleanResultActivity.createIntent(app, NewCleanResultActivity.MODE_SCAN);
        NewCleanResultActivity page = Robolectric.buildActivity(NewCleanResultActivity.class, intent).setup().get();
        assertTrue(Await.until(() -> page.findViewById(R.id.Q) != null
                && ((TextView) page.findViewById(R.id.Q)).getText().length() > 0));
        TextView title = page.findViewById(R.id.Q);
        assertTrue(AppPreferences.getInstance().isInsertAdSuccess(NewCleanResultActivity.MODE_SCAN));
        assertEquals("Battery Booster", title.getText().toString());

        assertTrue(Await.until(() -> server.store().list("ad/impression").size() == 1));
        shadowOf(app).clearNextStartedActivities();
        title.performClick();
        assertTrue(Await.until(() -> server.store().list("ad/click").size() == 1));
        assertTrue(shadowOf(app).getNextStartedActivity().getDataString().endsWith("/adserver/click?ad=booster"));
    }
}
