package com.jalnerel.mobilecare.clean.scan.ui;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jalnerel.mobilecare.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OneScanResultDetailActivityTest {

    @Test
    public void detailsListTheItemsPaths() {
        ArrayList<String> paths = new ArrayList<>(List.of("/sdcard/a/history.db", "/sdcard/b/history.db"));
        // what the result list's "details" action sends
        Intent details = new Intent(RuntimeEnvironment.getApplication(), OneScanResultDetailActivity.class)
                .putExtra("param1", "browser_history_enum")
                .putExtra("param2", "browser_history_enum")
                .putExtra("param3", "Browser history")
                .putExtra("param4", paths);

        OneScanResultDetailActivity page = Robolectric.buildActivity(OneScanResultDetailActivity.class, details).setup().get();

        ListView list = page.findViewById(R.id.Kc);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("/sdcard/b/history.db", ((TextView) row.findViewById(R.id.Fc)).getText().toString());
        assertEquals("Browser history", ((TextView) row.findViewById(R.id.Hc)).getText().toString());
    }
}
