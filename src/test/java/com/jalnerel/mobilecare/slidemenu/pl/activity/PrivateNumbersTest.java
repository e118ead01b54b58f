package com.jalnerel.mobilecare.slidemenu.pl.activity;

import static com.jalnerel.mobilecare.Words.assertOn;
import static com.jalnerel.mobilecare.Await.until;
import static com.jalnerel.mobilecare.slidemenu.pl.PrivacyTestSupport.createVault;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;
import androidx.viewpager.widget.ViewPager;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.framework.customview.MessageDialog;
import com.jalnerel.mobilecare.slidemenu.pl.model.CallLogInfo;
import com.jalnerel.mobilecare.slidemenu.pl.model.PasswordInfo;
import com.jalnerel.mobilecare.slidemenu.pl.services.TelephonyTestProvider;
import com.jalnerel.mobilecare.slidemenu.privacy.fragment.CallLogFragment;
import com.jalnerel.mobilecare.slidemenu.privacy.fragment.SmsListFragment;
import com.jalnerel.mobilecare.slidemenu.privacylocker.dao.PrivacyDao;

import app.account.AccountConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PrivateNumbersTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** Hands the started screen's own result back to the screen that started it. */
    private static void answer(Activity parent, Activity child) {
        ShadowActivity.IntentForResult started = shadowOf(parent).getNextStartedActivityForResult();
        shadowOf(parent).receiveResult(started.intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /** The user's clicks on a list page are at least half a second apart (BaseFragment.isFastClick). */
    private static void pause() throws InterruptedException {
        // BackgroundTask.stop() interrupts the thread that stops a task (here the main thread)
        Thread.interrupted();
        Thread.sleep(600);
    }

    /** The title bar's word over an icon: its text, and a size (a word of a gone icon has none). */
    private static void word(String expected, Activity screen, int wordId) {
        TextView word = screen.findViewById(wordId);
        assertEquals(expected, word.getText().toString());
        assertTrue(word.getWidth() > 0);
    }

    private static <T extends Activity> T build(Class<T> type, Activity parent) {
        return Robolectric.buildActivity(type, shadowOf(parent).peekNextStartedActivityForResult().intent).setup().visible().get();
    }

    @Test
    public void numberPickedFromTheCallLogBecomesPrivateAndIsListedWithItsCalls() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AccountConfig.getInstance().setAccountType(1);
        PasswordInfo info = createVault("1234");
        Robolectric.setupContentProvider(TelephonyTestProvider.class, CallLog.AUTHORITY);
        ContentValues call = new ContentValues();
        call.put(CallLog.Calls.NUMBER, "5550142");
        call.put(CallLog.Calls.TYPE, CallLog.Calls.MISSED_TYPE);
        call.put(CallLog.Calls.DATE, System.currentTimeMillis());
        context.getContentResolver().insert(CallLog.Calls.CONTENT_URI, call);

        // a fresh vault shows the contacts tab, whose add button starts the hiding pages
        PrivacyLockerActivity locker = Robolectric.buildActivity(PrivacyLockerActivity.class,
                PrivacyLockerActivity.createIntent(context, info)).setup().visible().get();
        ((ViewPager) locker.findViewById(R.id.Da)).setCurrentItem(PrivacyLockerActivity.TAB_CONTACTS);
        assertTrue(until(() -> locker.findViewById(R.id.og).getVisibility() == View.VISIBLE));
        locker.findViewById(R.id.og).performClick();

        PrivacyAddressBookAddActivity add = build(PrivacyAddressBookAddActivity.class, locker);
        word("Numbers", add, R.id.fwui_left_word);
        add.findViewById(R.id.i3).performClick();
        PrivacyAddressBookAddFromNumberActivity from = build(PrivacyAddressBookAddFromNumberActivity.class, add);
        from.findViewById(R.id.n3).performClick();
        PrivacyHideContentSelectActivity select = build(PrivacyHideContentSelectActivity.class, from);
        word("Search", select, R.id.privacy_select_search_word);
        RecyclerView rows = select.findViewById(R.id.x9);
        assertTrue(until(() -> rows.findViewHolderForAdapterPosition(0) != null));
        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        select.findViewById(R.id.W3).performClick();

        answer(from, select);
        answer(add, from);
        answer(locker, add);
        assertTrue(until(() -> PrivacyDao.getInstance().queryCallRecordsByNumber(info, "5550142").size() == 1));
        assertEquals("5550142", PrivacyDao.getInstance().queryContactRecords(info).get(0).number);

        // its row on the contacts tab opens the page of its hidden calls
        RecyclerView contacts = locker.findViewById(R.id.Tb);
        assertTrue(until(() -> contacts.findViewHolderForAdapterPosition(0) != null));
        contacts.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.xc).performClick();
        PrivacyAddressBookDetailsActivity details = build(PrivacyAddressBookDetailsActivity.class, locker);
        word("Settings", details, R.id.fwui_left_word);
        CallLogFragment calls = null;
        SmsListFragment messages = null;
        for (Fragment fragment : details.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof CallLogFragment) {
                calls = (CallLogFragment) fragment;
            }
            if (fragment instanceof SmsListFragment) {
                messages = (SmsListFragment) fragment;
            }
        }
        RecyclerView callRows = calls.getView().findViewById(R.id.x9);
        assertTrue(until(() -> callRows.getAdapter() != null && callRows.getAdapter().getItemCount() == 1));
        // the round button dials on the call log tab and writes on the messages tab, and says so
        TextView callWord = assertOn("Call", calls.getView(), R.id.privacy_record_button_word, R.id.Q5);
        ViewPager tabs = details.findViewById(R.id.Da);
        tabs.setCurrentItem(0);
        assertOn("Message", messages.getView(), R.id.privacy_record_button_word, R.id.Q5);
        tabs.setCurrentItem(1);
        assertTrue(until(() -> callRows.findViewHolderForAdapterPosition(0) != null));

        // deleting the call there (long press, check it, delete) removes it from the vault, and the
        // page of a number with nothing left closes
        callRows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.w9).performLongClick();
        pause();
        assertTrue(until(() -> !callWord.isShown())); // it hides with the button in edit mode
        assertTrue(until(() -> callRows.findViewHolderForAdapterPosition(0) != null));
        callRows.findViewHolderForAdapterPosition(0).itemView.performClick();
        calls.getView().findViewById(R.id.O4).performClick();
        ((MessageDialog) ShadowDialog.getLatestDialog()).getNegativeButton().performClick();
        assertTrue(until(details::isFinishing));
        assertTrue(PrivacyDao.getInstance().queryCallRecordsByNumber(info, "5550142").isEmpty());
        answer(locker, details);

        // the centre icon of the contacts tab opens the marked contacts (none: it came from the call
        // log), whose + adds more
        locker.findViewById(R.id.ng).performClick();
        PrivacyAddressPrivacyNumberActivity numbers = build(PrivacyAddressPrivacyNumberActivity.class, locker);
        assertTrue(until(() -> numbers.findViewById(R.id.S8).getVisibility() == View.VISIBLE));
        assertOn("Add", numbers.getWindow().getDecorView(), R.id.privacy_number_add_word, R.id.T);
        numbers.findViewById(R.id.T).performClick();
        assertEquals(PrivacyAddressBookAddFromNumberActivity.class.getName(),
                shadowOf(numbers).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    /** The phone's contacts: one, given name John and family name Smith, with 5550160. */
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            if (uri.getPath().equals("/raw_contacts")) {
                cursor.newRow().add("_id", 1).add("version", 1);
            } else if (uri.getPath().equals("/data")) {
                cursor.newRow().add("_id", 2).add("mimetype", StructuredName.CONTENT_ITEM_TYPE)
                        .add(StructuredName.GIVEN_NAME, "John").add(StructuredName.FAMILY_NAME, "Smith");
                cursor.newRow().add("_id", 3).add("mimetype", Phone.CONTENT_ITEM_TYPE).add(Phone.NUMBER, "5550160");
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

    @Test
    public void theContactsPageNamesAContactGivenNameFirst() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        PrivacyLockerActivity locker = Robolectric.buildActivity(PrivacyLockerActivity.class,
                PrivacyLockerActivity.createIntent(context, createVault("1234"))).setup().visible().get();
        ((ViewPager) locker.findViewById(R.id.Da)).setCurrentItem(PrivacyLockerActivity.TAB_CONTACTS);
        assertTrue(until(() -> locker.findViewById(R.id.og).getVisibility() == View.VISIBLE));
        locker.findViewById(R.id.og).performClick();
        PrivacyAddressBookAddActivity add = build(PrivacyAddressBookAddActivity.class, locker);
        add.findViewById(R.id.i3).performClick();
        PrivacyAddressBookAddFromNumberActivity from = build(PrivacyAddressBookAddFromNumberActivity.class, add);
        from.findViewById(R.id.i3).performClick();
        PrivacyHideContentSelectActivity select = build(PrivacyHideContentSelectActivity.class, from);

        RecyclerView rows = select.findViewById(R.id.x9);
        assertTrue(until(() -> rows.findViewHolderForAdapterPosition(0) != null));
        TextView name = rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.Hf);
        assertEquals("JohnSmith", name.getText().toString());
    }

    @Test
    public void clearingTheSearchOfTheCallLogPickerShowsEveryNumberAgain() {
        PrivacyHideContentSelectActivity select = callLogPickerWithTwoMissedCalls();
        RecyclerView rows = select.findViewById(R.id.x9);
        assertTrue(until(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 2));

        select.findViewById(R.id.pg).performClick();
        EditText search = select.findViewById(R.id.qg);
        search.setText("0142");
        assertEquals(1, rows.getAdapter().getItemCount());
        search.setText("");
        assertEquals(2, rows.getAdapter().getItemCount());
    }

    @Test
    public void twoCallLogRowsTappedAtOnceCheckOnlyTheFirst() {
        PrivacyHideContentSelectActivity select = callLogPickerWithTwoMissedCalls();
        RecyclerView rows = select.findViewById(R.id.x9);
        assertTrue(until(() -> rows.findViewHolderForAdapterPosition(1) != null));

        // two fingers lift in one frame: the list is not redrawn after the first check, so the
        // second row has no position yet and its tap is dropped
        View second = rows.findViewHolderForAdapterPosition(1).itemView;
        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        second.performClick();
        select.findViewById(R.id.W3).performClick();
        assertEquals(1, shadowOf(select).getResultIntent().getStringArrayListExtra("param2").size());
    }

    /** The call-log picker, opened over a call log of two missed calls (5550142 and 5550199). */
    private PrivacyHideContentSelectActivity callLogPickerWithTwoMissedCalls() {
        Robolectric.setupContentProvider(TelephonyTestProvider.class, CallLog.AUTHORITY);
        for (String number : new String[]{"5550142", "5550199"}) {
            ContentValues call = new ContentValues();
            call.put(CallLog.Calls.NUMBER, number);
            call.put(CallLog.Calls.TYPE, CallLog.Calls.MISSED_TYPE);
            call.put(CallLog.Calls.DATE, System.currentTimeMillis());
            context.getContentResolver().insert(CallLog.Calls.CONTENT_URI, call);
        }
        return Robolectric.buildActivity(PrivacyHideContentSelectActivity.class,
                new Intent(context, PrivacyHideContentSelectActivity.class).putExtra("param1",
                        PrivacyHideContentSelectActivity.TYPE_CALL_LOGS)).setup().visible().get();
    }

    @Test
    public void switchingTabsOnThePageOfANumberWithCallsKeepsItsCalls() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        PasswordInfo info = createVault("1234");
        CallLogInfo call = new CallLogInfo();
        call.mCallNumber = "5550143";
        call.mCallType = CallLog.Calls.MISSED_TYPE;
        call.mCallDate = System.currentTimeMillis();
        PrivacyDao.getInstance().backupCallLogs(Collections.singletonList(call), info);
        PrivacyAddressBookDetailsActivity details = Robolectric.buildActivity(PrivacyAddressBookDetailsActivity.class,
                PrivacyAddressBookDetailsActivity.createIntent(context, "Ann", "5550143", 1, 1, info)).setup().visible().get();

        ((ViewPager) details.findViewById(R.id.Da)).setCurrentItem(0);
        details.finish();

        assertEquals(1, PrivacyDao.getInstance().countCallRecords(info, "5550143"));
        assertEquals(1, PrivacyDao.getInstance().queryBlockedRecords(info).size());
    }
}
