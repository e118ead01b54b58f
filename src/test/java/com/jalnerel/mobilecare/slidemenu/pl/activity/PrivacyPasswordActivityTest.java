package com.jalnerel.mobilecare.slidemenu.pl.activity;

import static com.jalnerel.mobilecare.Await.until;
import static com.jalnerel.mobilecare.slidemenu.pl.PrivacyTestSupport.createVault;
import static com.jalnerel.mobilecare.slidemenu.pl.PrivacyTestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import com.google.gson.JsonObject;
import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.ServerRule;
import com.jalnerel.mobilecare.framework.util.Md5Utils;
import com.jalnerel.mobilecare.slidemenu.pl.model.PasswordInfo;
import com.jalnerel.mobilecare.slidemenu.privacylocker.dao.PrivacyFileDao;
import com.jalnerel.mobilecare.slidemenu.privacylocker.dao.PrivacySettingsDao;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class PrivacyPasswordActivityTest {
    @Rule
    public ServerRule server = new ServerRule();

    private final Context context = RuntimeEnvironment.getApplication();
    private final PrivacyFileDao dao = PrivacyFileDao.getInstance();

    @Before
    public void allFilesAccess() {
        // the user has given the app all-files access
        ShadowEnvironment.addExternalDir("storage");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
    }

    private PrivacyPasswordActivity open(Intent intent) {
        PrivacyPasswordActivity activity = Robolectric.buildActivity(PrivacyPasswordActivity.class, intent).setup().get();
        assertTrue(until(() -> dao.getDbPath() != null && new File(dao.getDbPath()).exists()));
        return activity;
    }

    private Intent next(android.app.Activity activity) {
        return shadowOf(activity).peekNextStartedActivity();
    }

    @Test
    public void menuEntryCreatesVaultAndPassword() {
        // the slide menu's "privacy" item opens the locker, which first sends the user to the PIN
        PrivacyLockerActivity locker = Robolectric.buildActivity(PrivacyLockerActivity.class,
                new Intent(context, PrivacyLockerActivity.class)).setup().get();
        Intent pinIntent = shadowOf(locker).getNextStartedActivity();
        assertEquals(PrivacyPasswordActivity.class.getName(), pinIntent.getComponent().getClassName());

        PrivacyPasswordActivity pin = open(pinIntent);
        assertNull(dao.getPasswordInfo());
        type(pin.findViewById(R.id.Fa), "1234");
        type(pin.findViewById(R.id.Fa), "1234");

        assertTrue(until(() -> next(pin) != null));
        assertEquals(PrivacyPasswordQuestionActivity.class.getName(), next(pin).getComponent().getClassName());
        assertEquals(Md5Utils.getMd5String("1234"), dao.getPasswordInfo().mPassword);
        assertTrue(new File(dao.getAddrDbFile().getPath()).isFile());
    }

    @Test
    public void unlockNeedsTheRightPinAndChangeReplacesIt() {
        PasswordInfo info = createVault("1234");
        PrivacySettingsDao.getInstance().setEmailBindTip(false);

        PrivacyPasswordActivity unlock = open(PrivacyPasswordActivity.createBaseIntent(context));
        type(unlock.findViewById(R.id.Fa), "9999");
        assertNull(next(unlock));
        type(unlock.findViewById(R.id.Fa), "1234");
        assertTrue(until(() -> next(unlock) != null));
        Intent locker = next(unlock);
        assertEquals(PrivacyLockerActivity.class.getName(), locker.getComponent().getClassName());
        assertNotNull(locker.getSerializableExtra("param1"));

        PrivacyPasswordActivity change = open(PrivacyPasswordActivity.createEditIntent(context, info));
        type(change.findViewById(R.id.Fa), "5678");
        type(change.findViewById(R.id.Fa), "5678");
        assertTrue(until(() -> Md5Utils.getMd5String("5678").equals(dao.getPasswordInfo().mPassword)));
    }

    @Test
    public void boundMailReceivesACodeThatUnlocks() {
        PasswordInfo info = createVault("1234");
        PrivacySettingsDao.getInstance().setEmailBindTip(false);

        PrivacyBindEmailActivity bind = Robolectric.buildActivity(PrivacyBindEmailActivity.class,
                PrivacyBindEmailActivity.getStartIntent(context, info, false)).setup().get();
        ((EditText) bind.findViewById(R.id.w5)).setText("owner@example.com");
        bind.findViewById(R.id.W3).performClick();
        info = dao.getPasswordInfo();
        assertNotNull(info.mDef4);

        PrivacyGetPwdFromEmailActivity recover = Robolectric.buildActivity(PrivacyGetPwdFromEmailActivity.class,
                PrivacyGetPwdFromEmailActivity.getStartIntent(context, info)).setup().get();
        recover.findViewById(R.id.W3).performClick();
        assertTrue(until(() -> !server.store().list("mail/outbox").isEmpty()));
        List<JsonObject> outbox = server.store().list("mail/outbox");
        assertEquals("owner@example.com", outbox.get(0).get("to").getAsString());
        Matcher code = Pattern.compile("(\\d{6})$").matcher(outbox.get(0).get("content").getAsString());
        assertTrue(code.find());

        PrivacyPasswordActivity unlock = open(PrivacyPasswordActivity.createBaseIntent(context));
        type(unlock.findViewById(R.id.Fa), code.group(1));
        assertTrue(until(() -> next(unlock) != null));
        assertEquals(PrivacyLockerActivity.class.getName(), next(unlock).getComponent().getClassName());
    }
    @Test
    public void securityQuestionAnswerResetsTheForgottenPin() {
        PasswordInfo info = createVault("1234");
        PrivacyPasswordQuestionActivity offer = Robolectric.buildActivity(PrivacyPasswordQuestionActivity.class,
                PrivacyPasswordQuestionActivity.newIntent(context, info)).setup().get();
        offer.findViewById(R.id.W3).performClick();
        PrivacyPasswordProtectionActivity set = Robolectric.buildActivity(PrivacyPasswordProtectionActivity.class,
                shadowOf(offer).getNextStartedActivity()).setup().get();
        ((EditText) set.findViewById(R.id.Si)).setText("blue");
        set.findViewById(R.id.W3).performClick();
        assertTrue(until(set::isFinishing));
        info = dao.getPasswordInfo();
        assertTrue(info.havePasswordProblem());

        Intent verifyIntent = new Intent(context, PrivacyPasswordProtectionActivity.class)
                .putExtra("param2", info).putExtra("type", 2);
        PrivacyPasswordProtectionActivity verify = Robolectric.buildActivity(PrivacyPasswordProtectionActivity.class, verifyIntent).setup().get();
        ((EditText) verify.findViewById(R.id.Si)).setText("red");
        verify.findViewById(R.id.W3).performClick();
        assertFalse(verify.isFinishing());
        ((EditText) verify.findViewById(R.id.Si)).setText("blue");
        verify.findViewById(R.id.W3).performClick();
        assertTrue(verify.isFinishing());
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(verify).getResultCode());
    }
}
