package com.jalnerel.mobilecare.slidemenu.blocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.framework.service.MobileCareService;
import com.jalnerel.mobilecare.settings.ui.BlockPreferenceActivity;
import com.jalnerel.mobilecare.slidemenu.blocker.dao.BlackWhiteListDao;
import com.jalnerel.mobilecare.slidemenu.blocker.dao.BlockConfig;
import com.jalnerel.mobilecare.slidemenu.blocker.dao.BlockHistoryDao;
import com.jalnerel.mobilecare.slidemenu.blocker.model.BlackWhiteList;
import com.jalnerel.mobilecare.slidemenu.blocker.model.BlockHistoryEntity;
import com.jalnerel.mobilecare.slidemenu.blocker.receiver.BlockPhoneReceiver;
import com.jalnerel.mobilecare.slidemenu.blocker.receiver.BlockPhoneStaticReceiver;
import com.jalnerel.mobilecare.slidemenu.blocker.receiver.BlockSmsReceiver;
import com.jalnerel.mobilecare.slidemenu.blocker.ui.AddManuallyActivity;
import com.jalnerel.mobilecare.slidemenu.blocker.ui.BlackWhiteListActivity;
import com.jalnerel.mobilecare.slidemenu.blocker.ui.BlockActivity;
import com.jalnerel.mobilecare.slidemenu.blocker.ui.BlockHistoryListFragment;
import com.jalnerel.mobilecare.slidemenu.blocker.ui.ImportFromContacts;
import com.jalnerel.mobilecare.slidemenu.blocker.ui.PopupDialogActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import caller.CallProtectionSettings;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class CallBlockerTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG);
        new BlackWhiteListDao(app).deleteAll();
        new BlockHistoryDao(app).deleteByCategory(BlockHistoryEntity.CALL_LOG);
        new BlockHistoryDao(app).deleteByCategory(BlockHistoryEntity.SMS);
    }

    private void addToList(String number, int type) {
        BlackWhiteList entry = new BlackWhiteList();
        entry.setPhoneNumber(number);
        entry.setType(type);
        new BlackWhiteListDao(app).insertIfAbsent(entry);
    }

    /** Starts MobileCareService as the app does; the system then lists it as running. */
    private void startMobileCareService() {
        Robolectric.buildService(MobileCareService.class).create();
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, MobileCareService.class);
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(info));
    }

    /**
     * The phone enters a call state and broadcasts it; the number comes only with RINGING (the app
     * holds READ_CALL_LOG), the other states carry none.
     */
    private void phoneState(int state, String extraState, String number) {
        shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(state, number);
        Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        intent.putExtra(TelephonyManager.EXTRA_STATE, extraState);
        if (number != null) {
            intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
        }
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Rings and hangs up as the phone does: the call ends in IDLE with no number. */
    private void ringAndEnd(String number) {
        phoneState(TelephonyManager.CALL_STATE_RINGING, TelephonyManager.EXTRA_STATE_RINGING, number);
        phoneState(TelephonyManager.CALL_STATE_IDLE, TelephonyManager.EXTRA_STATE_IDLE, null);
    }

    @Test
    public void blacklistedCallIsBlockedAndLoggedWhileServiceRuns() {
        startMobileCareService();
        new BlockConfig().setMode(0);
        addToList("5550100", BlackWhiteList.BLACK_LIST);

        ringAndEnd("5550100");

        BlockHistoryDao history = new BlockHistoryDao(app);
        assertEquals(1, history.countUnread(BlockHistoryEntity.CALL_LOG));
        assertEquals("5550100", history.getEntriesByCategory(BlockHistoryEntity.CALL_LOG).get(0).getPhoneNumber());
    }

    @Test
    public void blockedCallPostsTheCountThatOpensTheHistory() throws Exception {
        startMobileCareService();
        new BlockConfig().setMode(0);
        new BlockConfig().setPushSwitch(true);
        addToList("5550101", BlackWhiteList.BLACK_LIST);

        ringAndEnd("5550101");

        Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1009);
        assertTrue(shown.tickerText.toString().endsWith("1 calls blocked"));
        shown.contentIntent.send();
        Intent tap = shadowOf(app).getNextStartedActivity();
        assertEquals(BlockActivity.class.getName(), tap.getComponent().getClassName());
        BlockActivity activity = Robolectric.buildActivity(BlockActivity.class, tap).setup().get();
        assertEquals(0, ((ViewPager) activity.findViewById(R.id.Da)).getCurrentItem());
    }

    @Test
    public void staticReceiverBlocksWhileServiceIsNotRunning() {
        new BlockConfig().setMode(1);
        addToList("5550105", BlackWhiteList.WHITE_LIST);

        ringAndEnd("5550106");

        assertEquals("5550106", new BlockHistoryDao(app).getEntriesByCategory(BlockHistoryEntity.CALL_LOG).get(0).getPhoneNumber());
    }

    @Test
    public void staticReceiverLogsEachBlockedCallOnceUnderItsOwnName() {
        new BlockConfig().setMode(0);
        BlackWhiteList ann = new BlackWhiteList();
        ann.setPhoneNumber("5550107");
        ann.setType(BlackWhiteList.BLACK_LIST);
        ann.setContactName("Ann");
        new BlackWhiteListDao(app).insertIfAbsent(ann);
        ringAndEnd("5550107");
        new BlockConfig().setMode(1);

        ringAndEnd("5550108");

        BlockHistoryDao history = new BlockHistoryDao(app);
        assertEquals(2, history.countByCategory(BlockHistoryEntity.CALL_LOG));
        for (BlockHistoryEntity entry : history.getEntriesByCategory(BlockHistoryEntity.CALL_LOG)) {
            assertEquals(entry.getPhoneNumber(), "5550107".equals(entry.getPhoneNumber()), "Ann".equals(entry.getDisplayName()));
        }
    }

    @Test
    public void missedUnknownCallOpensPopupThatAddsToBlacklist() {
        startMobileCareService();
        new BlockConfig().setMode(0);
        new BlockConfig().setTipShow(true);
        CallProtectionSettings.getInstance().setEnabled(true);

        ringAndEnd("5550111");

        Intent popup = shadowOf(app).getNextStartedActivity();
        assertEquals(PopupDialogActivity.class.getName(), popup.getComponent().getClassName());
        assertEquals(1, popup.getIntExtra("param2", 0));
        assertEquals(0, new BlockHistoryDao(app).countByCategory(BlockHistoryEntity.CALL_LOG));

        Robolectric.buildActivity(PopupDialogActivity.class, popup).setup();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.Gi).performClick();

        assertEquals("5550111", new BlackWhiteListDao(app).findByType(BlackWhiteList.BLACK_LIST).get(0).getPhoneNumber());
    }

    @Test
    public void answeredUnknownCallOffersToAddTheContact() {
        startMobileCareService();
        new BlockConfig().setMode(0);
        new BlockConfig().setTipShow(true);
        CallProtectionSettings.getInstance().setEnabled(true);
        phoneState(TelephonyManager.CALL_STATE_RINGING, TelephonyManager.EXTRA_STATE_RINGING, "5550112");
        phoneState(TelephonyManager.CALL_STATE_OFFHOOK, TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        phoneState(TelephonyManager.CALL_STATE_IDLE, TelephonyManager.EXTRA_STATE_IDLE, null);

        Intent popup = shadowOf(app).getNextStartedActivity();
        assertEquals(2, popup.getIntExtra("param2", 0));
        Robolectric.buildActivity(PopupDialogActivity.class, popup).setup();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.Ji).performClick();

        Intent insert = shadowOf(app).getNextStartedActivity();
        assertEquals("android.intent.action.INSERT", insert.getAction());
        assertEquals("5550112", insert.getStringExtra("phone"));
    }

    @Test
    public void smsFromBlacklistedSenderIsLoggedWhileServiceRuns() {
        startMobileCareService();
        new BlockConfig().setMode(0);
        addToList("+31641600986", BlackWhiteList.BLACK_LIST);

        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
        sms.putExtra("pdus", new Object[]{pdu("07911326040000F0040B911346610089F60000208062917314080CC8F71D14969741F977FD07")});
        sms.putExtra("format", "3gpp");
        app.sendOrderedBroadcast(sms, null);
        shadowOf(Looper.getMainLooper()).idle();

        BlockHistoryEntity logged = new BlockHistoryDao(app).getEntriesByCategory(BlockHistoryEntity.SMS).get(0);
        assertEquals("How are you?", logged.getMsgBody());
    }

    private static byte[] pdu(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    @Test
    public void blockDecisionFollowsModeAndListsInEveryReceiver() {
        addToList("5550120", BlackWhiteList.BLACK_LIST);
        addToList("5550121", BlackWhiteList.WHITE_LIST);
        BlockPhoneReceiver phone = new BlockPhoneReceiver();
        BlockPhoneStaticReceiver staticPhone = new BlockPhoneStaticReceiver();
        BlockSmsReceiver sms = new BlockSmsReceiver();
        String[] numbers = {"5550120", "5550121", "5550122"};
        // rows: mode 0 (black list), 1 (all but white list), 2 (also contacts pass), 3 (off)
        boolean[][] expected = {
                {true, false, false},
                {true, false, true},
                {true, false, true},
                {false, false, false}};
        for (int mode = 0; mode < 4; mode++) {
            new BlockConfig().setMode(mode);
            for (int i = 0; i < numbers.length; i++) {
                String what = "mode " + mode + " number " + numbers[i];
                assertEquals(what, expected[mode][i], phone.shouldBlock(numbers[i]));
                assertEquals(what, expected[mode][i], staticPhone.shouldBlock(numbers[i]));
                assertEquals(what, expected[mode][i], sms.isBlocked(numbers[i]));
            }
        }
    }

    @Test
    public void blockedCallInTheHistoryIsMarkedReadThenDeleted() {
        startMobileCareService();
        new BlockConfig().setMode(0);
        addToList("5550140", BlackWhiteList.BLACK_LIST);
        ringAndEnd("5550140");
        BlockActivity activity = Robolectric.buildActivity(BlockActivity.class,
                new Intent(app, BlockActivity.class)).setup().get();
        View page = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof BlockHistoryListFragment && "call_log".equals(f.getArguments().getString("param1"))) {
                page = f.getView();
            }
        }
        ListView list = page.findViewById(R.id.J2);
        BlockHistoryDao history = new BlockHistoryDao(app);

        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertEquals(0, history.countUnread(BlockHistoryEntity.CALL_LOG));

        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(0, null, list), 0, 0);
        page.findViewById(R.id.O4).performClick();
        assertEquals(0, history.getEntriesByCategory(BlockHistoryEntity.CALL_LOG).size());
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void smsTabOfTheHistoryOpens() {
        Intent intent = new Intent(app, BlockActivity.class).putExtra("tab_index", 1);
        BlockActivity activity = Robolectric.buildActivity(BlockActivity.class, intent).setup().get();
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.Da)).getCurrentItem());
    }

    @Test
    public void headerIconsOfTheHistoryAndTheContactsImportSayWhatTheyDo() {
        BlockActivity history = Robolectric.buildActivity(BlockActivity.class,
                new Intent(app, BlockActivity.class)).setup().visible().get();
        TextView settings = history.findViewById(R.id.fwui_left_word);
        assertEquals("Settings", settings.getText().toString());
        // the word lies over its icon (a word of a gone icon has no size)
        assertTrue(settings.getWidth() > 0);
        history.findViewById(R.id.lg).performClick();
        assertEquals(BlockPreferenceActivity.class.getName(),
                shadowOf(history).getNextStartedActivity().getComponent().getClassName());

        // the black list's add dialog: "Add from contacts"
        BlackWhiteListActivity list = Robolectric.buildActivity(BlackWhiteListActivity.class,
                new Intent(app, BlackWhiteListActivity.class).putExtra("param1", BlackWhiteList.BLACK_LIST)).setup().get();
        list.findViewById(R.id.V3).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.V).performClick();
        ImportFromContacts contacts = Robolectric.buildActivity(ImportFromContacts.class,
                shadowOf(list).getNextStartedActivity()).setup().visible().get();
        TextView search = contacts.findViewById(R.id.tools_search_word);
        assertEquals("Search", search.getText().toString());
        assertTrue(search.getWidth() > 0);
    }

    @Test
    public void manuallyAddedNumberLandsOnTheBlackList() {
        BlackWhiteListActivity list = Robolectric.buildActivity(BlackWhiteListActivity.class,
                new Intent(app, BlackWhiteListActivity.class).putExtra("param1", BlackWhiteList.BLACK_LIST)).setup().get();
        list.findViewById(R.id.V3).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.X).performClick();
        Intent started = shadowOf(list).getNextStartedActivity();
        assertEquals(AddManuallyActivity.class.getName(), started.getComponent().getClassName());

        AddManuallyActivity add = Robolectric.buildActivity(AddManuallyActivity.class, started).setup().get();
        ((EditText) add.findViewById(R.id.p5)).setText("5550130");
        add.findViewById(R.id.V3).performClick();
        assertTrue(add.isFinishing());
        shadowOf(list).receiveResult(started, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());

        BlackWhiteList stored = new BlackWhiteListDao(app).findByPhoneNumber("5550130");
        assertEquals(BlackWhiteList.BLACK_LIST, stored.getType());
    }

    @Test
    public void checkedNumberIsDeletedFromTheBlackList() {
        addToList("5550170", BlackWhiteList.BLACK_LIST);
        BlackWhiteListActivity list = Robolectric.buildActivity(BlackWhiteListActivity.class,
                new Intent(app, BlackWhiteListActivity.class).putExtra("param1", BlackWhiteList.BLACK_LIST)).setup().get();
        list.findViewById(R.id.W3).performClick();
        ListView rows = list.findViewById(R.id.Y9);
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        list.findViewById(R.id.O4).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.L3).performClick();

        assertEquals(0, new BlackWhiteListDao(app).findByType(BlackWhiteList.BLACK_LIST).size());
    }
}
