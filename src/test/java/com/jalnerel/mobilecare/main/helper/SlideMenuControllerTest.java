package com.jalnerel.mobilecare.main.helper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ExpandableListView;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.account.ui.AccountManagerActivity;
import com.jalnerel.mobilecare.settings.ui.CallPreferenceActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SlideMenuControllerTest {

    @Test
    public void menuRowsOpenTheirScreens() {
        FragmentActivity home = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        home.setContentView(R.layout.c2); // MainActivity's screen, which holds the drawer
        new SlideMenuController(home, new ImageView(home));
        ExpandableListView menu = home.findViewById(R.id.ja);

        menu.performItemClick(null, 0, 0); // the account row
        assertEquals(AccountManagerActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        menu.performItemClick(null, 4, 0); // caller protection
        assertEquals(CallPreferenceActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }
}
