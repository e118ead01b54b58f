package com.jalnerel.mobilecare.slidemenu.pl;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.framework.util.Md5Utils;
import com.jalnerel.mobilecare.slidemenu.pl.model.PasswordInfo;
import com.jalnerel.mobilecare.slidemenu.privacy.helper.PrivacyDataManager;
import com.jalnerel.mobilecare.slidemenu.privacylocker.dao.PrivacyFileDao;

/**
 * Shared steps of the privacy tests: typing on the keypad, and a vault made the way the password
 * screen makes it.
 */
public final class PrivacyTestSupport {
    private static final int[] DIGITS = {R.id.h3, R.id.i3, R.id.n3, R.id.o3, R.id.p3, R.id.q3, R.id.r3, R.id.s3, R.id.t3, R.id.u3};

    private PrivacyTestSupport() {
    }

    /** Clears the keypad, types the digits on PasswordKeypadFragment's keys, then its OK key. */
    public static void type(View keypad, String pin) {
        keypad.findViewById(R.id.y3).performClick();
        for (char c : pin.toCharArray()) {
            keypad.findViewById(DIGITS[c - '0']).performClick();
        }
        keypad.findViewById(R.id.K3).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Syncs the vault onto storage and stores a password, as the first start of the locker does. */
    public static PasswordInfo createVault(String pin) {
        PrivacyFileDao dao = PrivacyFileDao.getInstance();
        assertTrue(dao.setDbFiles(PrivacyDataManager.getInstance().syncAndLoadState(true)));
        PasswordInfo info = new PasswordInfo();
        info.mPassword = Md5Utils.getMd5String(pin);
        assertTrue(dao.insertPassword(info) >= 0);
        return dao.getPasswordInfo();
    }
}
