package com.jalnerel.mobilecare.framework.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.framework.customview.MessageDialog;
import com.jalnerel.mobilecare.framework.helper.LanguageResourceLoader;
import com.jalnerel.mobilecare.message.EventCenter;
import com.jalnerel.mobilecare.slidemenu.about.AboutActivity;
import com.jalnerel.mobilecare.update.UpgradeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

  @Test
  public void titleBarShowsTheTitleAndRoutesClicks() {
    AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
    assertEquals(LanguageResourceLoader.getString("setting_other_about"),
        ((TextView) about.findViewById(R.id.sg)).getText().toString());

    // A view bound with findClickableView reaches viewOnClick, which checks for an update.
    about.findViewById(R.id.Rh).performClick();
    Intent started = shadowOf(about).getNextStartedActivity();
    assertEquals(UpgradeActivity.class.getName(), started.getComponent().getClassName());
    assertTrue(started.getBooleanExtra("is_manual_check", false));
    assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

    // The title bar's back key goes through onBackClick.
    about.findViewById(R.id.kg).performClick();
    assertTrue(about.isFinishing());
  }

  /** showDialog with cancelable = true: one button, which closes the dialog and the screen. */
  @Test
  public void messageDialogButtonClosesDialogAndScreen() {
    AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
    about.showDialog(null, "no network", true);
    MessageDialog dialog = (MessageDialog) ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    assertEquals("no network", ((TextView) dialog.findViewById(R.id.ii)).getText().toString());
    assertEquals(View.GONE, dialog.getNegativeButton().getVisibility());
    // A lone button's word reads on its background (4.5:1 at least).
    Button alone = dialog.getPositiveButton();
    double label = luminance(alone.getCurrentTextColor());
    double back = luminance(((BitmapDrawable) alone.getBackground()).getBitmap().getPixel(1, 1));
    assertTrue((Math.max(label, back) + 0.05) / (Math.min(label, back) + 0.05) >= 4.5);

    dialog.getPositiveButton().performClick();
    assertFalse(dialog.isShowing());
    assertTrue(about.isFinishing());
  }

  @Test
  public void exitEventFinishesTheScreen() {
    AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
    EventCenter.getInstance().sendEvent(EventCenter.EXIT);
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(about.isFinishing());
  }

  private static double luminance(int color) {
    double sum = 0;
    double[] weights = {0.2126, 0.7152, 0.0722};
    for (int i = 0; i < 3; i++) {
      double c = ((color >> (16 - 8 * i)) & 0xFF) / 255.0;
      sum += weights[i] * (c <= 0.04045 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4));
    }
    return sum;
  }
}
