package com.jalnerel.mobilecare.framework.permission;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.feedback.FeedbackActivity;
import com.jalnerel.mobilecare.framework.customview.MessageDialog;
import com.jalnerel.mobilecare.framework.helper.LanguageResourceLoader;
import com.jalnerel.mobilecare.slidemenu.pl.activity.PrivacyLoackerSelectorActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PermissionHelperTest {

  private static final String[] STORAGE = PermissionChecker.getStoragePermissions();
  private static final int[] GRANTED = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};
  private static final int[] DENIED = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};

  /** FeedbackActivity asks for storage (type 0) when an image slot is tapped; a grant opens the picker. */
  @Test
  public void rationaleDialogThenRequestThenResult() {
    FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
    shadowOf(feedback.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE[0], true);
    feedback.onPermissionsCheck(STORAGE, 0);

    MessageDialog dialog = (MessageDialog) ShadowDialog.getLatestDialog();
    assertEquals(LanguageResourceLoader.getString("permission_request_msg"),
        ((TextView) dialog.findViewById(R.id.ii)).getText().toString());
    assertNull(shadowOf(feedback).getLastRequestedPermission());
    dialog.getPositiveButton().performClick();
    ShadowActivity.PermissionsRequest request = shadowOf(feedback).getLastRequestedPermission();
    assertEquals(0, request.requestCode);
    assertArrayEquals(STORAGE, request.requestedPermissions);

    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
    feedback.onRequestPermissionsResult(0, STORAGE, GRANTED);
    Intent picker = shadowOf(feedback).getNextStartedActivity();
    assertEquals(PrivacyLoackerSelectorActivity.class.getName(), picker.getComponent().getClassName());
  }

  /** Denied for good: the screen's dialog leads to the app's settings, and the result comes on return. */
  @Test
  public void permanentDenialGoesThroughSettings() {
    ActivityController<FeedbackActivity> controller = Robolectric.buildActivity(FeedbackActivity.class).setup();
    FeedbackActivity feedback = controller.get();
    feedback.onPermissionsCheck(STORAGE, 0);
    feedback.onRequestPermissionsResult(0, STORAGE, DENIED);

    ((MessageDialog) ShadowDialog.getLatestDialog()).getPositiveButton().performClick();
    Intent settings = shadowOf(feedback).getNextStartedActivity();
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());

    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
    controller.pause().resume();
    Intent picker = shadowOf(feedback).getNextStartedActivity();
    assertEquals(PrivacyLoackerSelectorActivity.class.getName(), picker.getComponent().getClassName());
  }

  /** A re-check while the rationale is up shows no second one; after the back key closes it, it is asked again. */
  @Test
  public void rationaleIsShownOnceAndAgainAfterBack() {
    FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
    shadowOf(feedback.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE[0], true);
    int shown = ShadowDialog.getShownDialogs().size();
    feedback.onPermissionsCheck(STORAGE, 0);
    feedback.onPermissionsCheck(STORAGE, 0);
    assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());

    ShadowDialog.getLatestDialog().onBackPressed();
    shadowOf(Looper.getMainLooper()).idle();
    feedback.onPermissionsCheck(STORAGE, 0);
    assertEquals(shown + 2, ShadowDialog.getShownDialogs().size());
  }
}
