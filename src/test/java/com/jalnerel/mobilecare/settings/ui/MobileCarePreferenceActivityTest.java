package com.jalnerel.mobilecare.settings.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.clean.scan.model.ModelItem;
import com.jalnerel.mobilecare.pruductpromotion.dao.NewProductPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import clean.store.ScanItemDao;

@RunWith(RobolectricTestRunner.class)
public class MobileCarePreferenceActivityTest {

    /** Scrolls the settings list down to the row of the preference key and taps it. */
    private static void tapRow(MobileCarePreferenceActivity settings, int keyRes) {
        ListView list = settings.getListView();
        int row = 0;
        while (!settings.getString(keyRes).equals(((Preference) list.getItemAtPosition(row)).getKey())) {
            row++;
        }
        list.setSelection(row);
        shadowOf(Looper.getMainLooper()).idle();
        list.performItemClick(list.getChildAt(row - list.getFirstVisiblePosition()), row, row);
    }

    @Test
    public void callBlockerRowOpensTheBlockSettings() {
        MobileCarePreferenceActivity settings = Robolectric.buildActivity(MobileCarePreferenceActivity.class).setup().get();
        tapRow(settings, R.string.we);
        assertEquals(BlockPreferenceActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void switchingOffShowNewProductsHidesTheNewProductEntry() {
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("config", Context.MODE_PRIVATE).edit()
                .putBoolean(app.getString(R.string.Me), true).commit(); // the toggle shows on
        MobileCarePreferenceActivity settings = Robolectric.buildActivity(MobileCarePreferenceActivity.class).setup().get();
        tapRow(settings, R.string.Me);
        assertFalse(NewProductPreferences.getInstance().isShow()); // what MainFragment reads
    }

    @Test
    public void theIgnoreListsAddIconSaysAddOnTheMemoryTab() {
        MobileCarePreferenceActivity settings = Robolectric.buildActivity(MobileCarePreferenceActivity.class).setup().get();
        tapRow(settings, R.string.Ie);
        Intent opened = shadowOf(settings).getNextStartedActivity();
        SettingIgnoreListActivity ignoreList = Robolectric.buildActivity(SettingIgnoreListActivity.class, opened).setup().get();
        ((ViewPager) ignoreList.findViewById(R.id.Da)).setCurrentItem(0); // the memory tab
        shadowOf(Looper.getMainLooper()).idle();

        TextView add = ignoreList.findViewById(R.id.fwui_left_word);
        assertEquals("Add", add.getText().toString());
        assertTrue(add.getWidth() > 0); // it lies over the shown add icon
    }

    /** Turning the phone re-creates the ignore list, whose pages still list what is ignored. */
    @Test
    public void theIgnoreListIsRecreatedWithItsEntries() {
        ModelItem ignored = ModelItem.instance("com.example.maps");
        ignored.setEnumType("junkfile_enum");
        ScanItemDao.getInstance().saveItem(ignored);
        MobileCarePreferenceActivity settings = Robolectric.buildActivity(MobileCarePreferenceActivity.class).setup().get();
        tapRow(settings, R.string.Ie);
        ActivityController<SettingIgnoreListActivity> screen =
                Robolectric.buildActivity(SettingIgnoreListActivity.class, shadowOf(settings).getNextStartedActivity()).setup();

        screen.recreate();
        shadowOf(Looper.getMainLooper()).idle();

        Fragment junkTab = screen.get().getSupportFragmentManager().getFragments().stream()
                .filter(page -> "junkfile_enum".equals(((IgnoreItemFragment) page).getEnumType())).findFirst().get();
        assertEquals(1, ((ListView) junkTab.getView().findViewById(R.id.Ni)).getCount());
    }
}
