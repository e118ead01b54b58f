package com.jalnerel.mobilecare.framework.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.framework.helper.LanguageResourceLoader;
import com.jalnerel.mobilecare.system.ui.AppResidualActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class BaseDialogActivityTest {

  /** The leftover-files dialog, started as AppResidualService starts it. */
  @Test
  public void dialogButtonsReachTheirHooks() throws Exception {
    File leftover = new File(RuntimeEnvironment.getApplication().getFilesDir(), "leftover.tmp");
    assertTrue(leftover.createNewFile());
    ArrayList<String> paths = new ArrayList<>();
    paths.add(leftover.getPath());
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppResidualActivity.class)
        .putExtra("param1", "Old Game").putExtra("param2", paths).putExtra("param3", "1.0 MB");
    AppResidualActivity dialog = Robolectric.buildActivity(AppResidualActivity.class, intent).setup().get();

    Button positive = dialog.findViewById(R.id.J3);
    Button negative = dialog.findViewById(R.id.L3);
    assertEquals(LanguageResourceLoader.getString("cancel"), positive.getText().toString());
    assertEquals(LanguageResourceLoader.getString("clean"), negative.getText().toString());
    assertEquals(View.VISIBLE, dialog.findViewById(R.id.Xh).getVisibility());
    assertTrue(((TextView) dialog.findViewById(R.id.ii)).getText().toString().contains("Old Game"));

    // The negative button goes to onNegativeClick, which deletes the leftovers.
    negative.performClick();
    assertFalse(leftover.exists());
    assertTrue(dialog.isFinishing());
  }
}
