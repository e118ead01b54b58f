package app.clean.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.provider.CallLog;

import com.jalnerel.mobilecare.clean.scan.engnie.CallLogCleaner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.List;

/** The anti-theft wipe's cleaners delete every message and every call-log row (no selection). */
@RunWith(RobolectricTestRunner.class)
public class WipeCleanersTest {

    @Test
    public void wipeDeletesAllMessagesAndCalls() {
        ShadowContentResolver resolver = shadowOf(RuntimeEnvironment.getApplication().getContentResolver());

        assertTrue(new SmsCleaner().deleteAllSms());
        assertTrue(new CallLogCleaner().deleteAll());

        List<ShadowContentResolver.DeleteStatement> deletes = resolver.getDeleteStatements();
        assertEquals(2, deletes.size());
        assertEquals(Uri.parse("content://sms"), deletes.get(0).getUri());
        assertNull(deletes.get(0).getWhere());
        assertEquals(CallLog.Calls.CONTENT_URI, deletes.get(1).getUri());
        assertNull(deletes.get(1).getWhere());
    }
}
