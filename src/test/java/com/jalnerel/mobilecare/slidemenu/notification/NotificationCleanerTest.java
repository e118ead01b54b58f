package com.jalnerel.mobilecare.slidemenu.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.Process;
import android.view.MotionEvent;
import android.view.View;
import android.service.notification.StatusBarNotification;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.framework.customview.MessageDialog;
import com.jalnerel.mobilecare.framework.customview.ToggleButton;
import com.jalnerel.mobilecare.slidemenu.notification.ui.NewNotificationResultActivity;
import com.jalnerel.mobilecare.slidemenu.notification.ui.NotificationCleanActivity;
import com.jalnerel.mobilecare.slidemenu.notification.ui.NotifyGuideActivity;
import com.jalnerel.mobilecare.slidemenu.notification.ui.NotifySetActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class NotificationCleanerTest {

    private static final String CHAT = "com.example.chat";
    private static final String DIALER = "com.android.dialer";
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        addLauncherApp(CHAT, "Chat");
        addLauncherApp(DIALER, "Phone");
        NotificationSettings.getInstance().setCleanEnabled(true);
        // the captured list and count are shared by every service instance: start from none
        Robolectric.buildService(NotificationService.class).create().get().onUnbind(new Intent());
    }

    private void addLauncherApp(String pkg, String label) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = pkg;
        info.activityInfo.name = pkg + ".Main";
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = pkg;
        info.nonLocalizedLabel = label;
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(launcher, info);
    }

    private StatusBarNotification posted(String pkg, int id, String title) {
        PendingIntent open = PendingIntent.getActivity(app, id, new Intent("com.example.chat.OPEN"), PendingIntent.FLAG_IMMUTABLE);
        Notification n = new Notification.Builder(app, "chat")
                .setSmallIcon(android.R.drawable.sym_def_app_icon)
                .setContentTitle(title).setContentText("text " + id).setContentIntent(open).build();
        return new StatusBarNotification(pkg, pkg, id, null, 0, 0, n, Process.myUserHandle(), null, 0);
    }

    @Test
    public void notificationsOfCheckedAppsAreCapturedAndSummarised() {
        NotificationService service = Robolectric.buildService(NotificationService.class).create().get();

        service.onNotificationPosted(posted(CHAT, 1, "Ann"));
        service.onNotificationPosted(posted(CHAT, 2, "Bob"));
        service.onNotificationPosted(posted(CHAT, 2, "Bob again"));
        service.onNotificationPosted(posted(DIALER, 3, "Missed call"));

        assertEquals(2, service.getNotificationCount());
        assertEquals(2, NotificationService.getNotificationList().size());
        assertEquals("Bob again", NotificationService.getNotificationList().get(1).getTitle());
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertNotNull(shadowOf(nm).getNotification(1025));
    }

    @Test
    public void summaryOpensListWhereTapAndCleanAllCountEveryRow() {
        NotificationService service = Robolectric.buildService(NotificationService.class).create().get();
        service.onNotificationPosted(posted(CHAT, 11, "Ann"));
        service.onNotificationPosted(posted(CHAT, 12, "Bob"));
        service.onNotificationPosted(posted(CHAT, 13, "Cid"));
        // the intent behind the summary notification's click
        Intent open = new Intent(app, NotificationCleanActivity.class)
                .putExtra(NotificationCleanActivity.EXTRA_FROM_NOTIFICATION, true);

        NotificationCleanActivity activity = Robolectric.buildActivity(NotificationCleanActivity.class, open).setup().get();
        RecyclerView list = activity.findViewById(R.id.Ub);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, list.getAdapter().getItemCount());
        TextView settings = activity.findViewById(R.id.fwui_right_word);
        assertEquals("Settings", settings.getText().toString());
        assertTrue(settings.getWidth() > 0);

        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals("com.example.chat.OPEN", shadowOf(app).getNextStartedActivity().getAction());
        assertEquals(2, list.getAdapter().getItemCount());

        activity.findViewById(R.id.d3).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent result = shadowOf(activity).getNextStartedActivity();
        assertEquals(NewNotificationResultActivity.class.getName(), result.getComponent().getClassName());
        assertEquals(3, result.getIntExtra(NewNotificationResultActivity.KEY_CLEAN_NUM, 0));
        assertEquals(0, NotificationService.getNotificationList().size());

        NewNotificationResultActivity page = Robolectric.buildActivity(NewNotificationResultActivity.class, result).setup().get();
        assertEquals("3", ((TextView) page.findViewById(R.id.Hg)).getText().toString());
        TextView close = page.findViewById(R.id.clean_result_close_word);
        assertEquals("Close", close.getText().toString());
        assertTrue(close.getWidth() > 0);
    }

    @Test
    public void guideClosedThenAccessGrantedOpensCleanerSettings() {
        NotifyGuideActivity guide = Robolectric.buildActivity(NotifyGuideActivity.class,
                new Intent(app, NotifyGuideActivity.class)).setup().get();
        guide.findViewById(R.id.zc).performClick();

        Robolectric.buildService(NotificationService.class).create().bind();

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(NotifySetActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void masterSwitchOffStopsCapture() {
        NotificationService service = Robolectric.buildService(NotificationService.class).create().get();
        NotifySetActivity settings = Robolectric.buildActivity(NotifySetActivity.class,
                new Intent(app, NotifySetActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        ToggleButton master = settings.findViewById(R.id.Pf);
        master.setChecked(false);
        master.performClick();
        ((MessageDialog) ShadowDialog.getLatestDialog()).getPositiveButton().performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(NotificationSettings.getInstance().isCleanEnabled());
        service.onNotificationPosted(posted(CHAT, 21, "Dan"));
        assertEquals(0, service.getNotificationCount());
    }

    @Test
    public void appSwitchedOffInSettingsIsNoLongerCleaned() throws Exception {
        NotificationService service = Robolectric.buildService(NotificationService.class).create().get();
        NotifySetActivity settings = Robolectric.buildActivity(NotifySetActivity.class,
                new Intent(app, NotifySetActivity.class)).setup().get();
        RecyclerView apps = settings.findViewById(R.id.Ub);
        View chatRow = null;
        for (int i = 0; i < 30 && chatRow == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            for (int c = 0; c < apps.getChildCount(); c++) {
                TextView name = apps.getChildAt(c).findViewById(R.id.app_name);
                if (name != null && "Chat".contentEquals(name.getText())) {
                    chatRow = apps.getChildAt(c);
                }
            }
        }
        ToggleButton toggle = chatRow.findViewById(R.id.app_toggle);
        toggle.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();

        service.onNotificationPosted(posted(CHAT, 31, "Eve"));
        assertEquals(0, service.getNotificationCount());
        toggle.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
