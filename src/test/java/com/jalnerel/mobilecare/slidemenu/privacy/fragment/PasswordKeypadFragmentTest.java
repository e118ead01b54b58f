package com.jalnerel.mobilecare.slidemenu.privacy.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.slidemenu.pl.activity.PrivacyLockerActivity;
import com.jalnerel.mobilecare.slidemenu.pl.activity.PrivacyPasswordActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PasswordKeypadFragmentTest {

    @Test
    public void okKeyAndItsWordShowFromTheFourthDigit() {
        Application app = RuntimeEnvironment.getApplication();
        // the user has given the app all-files access
        ShadowEnvironment.addExternalDir("storage");
        shadowOf(app).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        // the slide menu's "privacy" item opens the locker, which first asks for a new PIN
        PrivacyLockerActivity locker = Robolectric.buildActivity(PrivacyLockerActivity.class,
                new Intent(app, PrivacyLockerActivity.class)).setup().get();
        PrivacyPasswordActivity pin = Robolectric.buildActivity(PrivacyPasswordActivity.class,
                shadowOf(locker).getNextStartedActivity()).setup().get();
        View keypad = pin.findViewById(R.id.Fa);
        TextView okWord = keypad.findViewById(R.id.privacy_keypad_ok_word);
        assertEquals("OK", okWord.getText().toString());
        assertFalse(okWord.isShown());

        for (int digit : new int[]{R.id.i3, R.id.n3, R.id.o3, R.id.p3}) {
            keypad.findViewById(digit).performClick();
        }
        assertTrue(keypad.findViewById(R.id.K3).isShown());
        assertTrue(okWord.isShown());

        keypad.findViewById(R.id.y3).performClick();
        assertFalse(okWord.isShown());
    }
}
