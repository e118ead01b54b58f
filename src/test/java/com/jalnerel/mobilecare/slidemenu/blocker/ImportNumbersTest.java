package com.jalnerel.mobilecare.slidemenu.blocker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.widget.ListView;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.slidemenu.blocker.model.BlackWhiteList;
import com.jalnerel.mobilecare.slidemenu.blocker.ui.ImportFromCallRecords;
import com.jalnerel.mobilecare.slidemenu.blocker.ui.ImportNumFromContacts;
import com.jalnerel.mobilecare.slidemenu.blocker.ui.ImportNumberBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class ImportNumbersTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** The phone's call log and contacts: one call from 5550150, one contact Ann with 5550151. */
    public static class PhoneData extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            if (CallLog.AUTHORITY.equals(uri.getAuthority())) {
                cursor.addRow(new Object[]{1, "5550150", "", 30, 1000L, CallLog.Calls.MISSED_TYPE});
            } else if (uri.getPath().endsWith("/data")) {
                cursor.addRow(new Object[]{3, "5550151", 2, 1});
            } else if (uri.getPath().equals("/contacts")) {
                cursor.addRow(new Object[]{7, "Ann"});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private ListView loaded(Activity activity) throws InterruptedException {
        ListView list = activity.findViewById(R.id.t9);
        for (int i = 0; i < 30 && list.getAdapter() == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return list;
    }

    @Test
    public void callLogPickerReturnsTheCheckedNumbers() throws Exception {
        Robolectric.setupContentProvider(PhoneData.class, CallLog.AUTHORITY);
        ImportFromCallRecords picker = Robolectric.buildActivity(ImportFromCallRecords.class,
                new Intent(app, ImportFromCallRecords.class)).setup().get();
        ListView list = loaded(picker);

        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        picker.findViewById(R.id.V3).performClick();

        HashSet<BlackWhiteList> picked = (HashSet<BlackWhiteList>) shadowOf(picker).getResultIntent()
                .getSerializableExtra(ImportNumberBase.IMPORT_LIST_EXTRA);
        assertEquals("5550150", picked.iterator().next().getPhoneNumber());
    }

    @Test
    public void contactPickerOfTheAntiTheftScreenReturnsTheNumber() throws Exception {
        Robolectric.setupContentProvider(PhoneData.class, ContactsContract.AUTHORITY);
        ImportNumFromContacts picker = Robolectric.buildActivity(ImportNumFromContacts.class,
                new Intent(app, ImportNumFromContacts.class)).setup().get();
        ListView list = loaded(picker);

        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 7);

        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals("5550151", shadowOf(picker).getResultIntent().getStringExtra("num"));
    }
}
