package com.jalnerel.mobilecare.feedback;

import static com.jalnerel.mobilecare.Words.assertOn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.jalnerel.mobilecare.Await;
import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.ServerRule;
import com.jalnerel.mobilecare.framework.util.LogUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {
    @Rule
    public ServerRule server = new ServerRule();

    private static FeedbackActivity open(String email) {
        FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class,
                FeedbackActivity.createIntent(RuntimeEnvironment.getApplication(), FeedbackActivity.TYPE_GENERAL))
                .setup().get();
        ((EditText) activity.findViewById(R.id.A4)).setText("The booster stops halfway.");
        ((EditText) activity.findViewById(R.id.x5)).setText(email);
        return activity;
    }

    private static void send(FeedbackActivity activity) {
        ((ViewGroup) activity.findViewById(R.id.mg)).getChildAt(0).performClick(); // the title bar's send
    }

    @Test
    public void aReportIsSentToTheSupportDesk() {
        FeedbackActivity activity = open("ann@example.com");
        send(activity);
        Await.until("the report", activity::isFinishing);

        JsonObject report = server.store().list("feedback/inbox").get(0);
        assertEquals("The booster stops halfway.", report.get("content").getAsString());
        assertEquals("ann@example.com", report.get("email").getAsString());
        String[] topics = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.feedback_request_type);
        assertEquals(topics[0], report.get("feedbacktype").getAsString());
    }

    @Test
    public void aReportWithTheDeviceDetailsSwitchOffSendsNoDeviceSummary() {
        FeedbackActivity activity = open("ann@example.com");
        activity.findViewById(R.id.f4).performClick(); // the device details switch, on by default
        send(activity);
        Await.until("the report", activity::isFinishing);

        assertEquals("", server.store().list("feedback/inbox").get(0).get("deviceinfo").getAsString());
    }

    @Test
    public void theCrashTopicSendsTheCrashLogAlong() throws Exception {
        File crashLog = LogUtils.getLogFile("crash.log", false);
        crashLog.getParentFile().mkdirs();
        Files.write(crashLog.toPath(), "java.lang.IllegalStateException: boom".getBytes(StandardCharsets.UTF_8));
        FeedbackActivity activity = open("ann@example.com");
        activity.findViewById(R.id.Yb).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        ListView topics = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        topics.performItemClick(null, 8, 8); // the inserted "Unknown Error" topic, which takes the crash log
        send(activity);
        Await.until("the report", activity::isFinishing);

        JsonArray files = server.store().list("feedback/inbox").get(0).getAsJsonArray("files");
        assertEquals(1, files.size());
        assertEquals("java.lang.IllegalStateException: boom",
                new String(server.store().getFile(files.get(0).getAsString()), StandardCharsets.UTF_8));
    }

    /** A finger on the middle of the view, through whatever lies over it. */
    private static void tap(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            view.getRootView().dispatchTouchEvent(MotionEvent.obtain(0, 0, action,
                    at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f, 0));
        }
    }

    /** Answers the picker that a tap on the empty slot opened with one screenshot. */
    private static File pickScreenshot(FeedbackActivity activity) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Await.until("the picker", () -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        File shot = new File(app.getCacheDir(), "shot.png");
        Files.copy(app.getResources().openRawResource(R.drawable.m0), shot.toPath());
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("result_data_key", new ArrayList<>(List.of(shot.getPath()))));
        RecyclerView slots = activity.findViewById(R.id.T6);
        Await.until("a second slot", () -> slots.getChildCount() == 2);
        return shot;
    }

    @Test
    public void theScreenshotSlotSaysAddImageAndAFilledSlotsRemoveMarkSaysRemove() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        FeedbackActivity activity = open("ann@example.com");
        RecyclerView slots = activity.findViewById(R.id.T6);
        TextView add = assertOn("Add image", slots.getChildAt(0), R.id.shell_feedback_add_word, R.id.S6);
        add.requestRectangleOnScreen(new Rect(0, 0, add.getWidth(), add.getHeight()), true); // scrolled to
        tap(add); // the word lies on the slot; the tap still picks an image
        pickScreenshot(activity);

        View filled = slots.getChildAt(0);
        assertFalse(filled.findViewById(R.id.shell_feedback_add_word).isShown());
        assertTrue(filled.findViewById(R.id.O4).isShown());
        TextView remove = assertOn("Remove", filled, R.id.shell_feedback_remove_word, R.id.O4);
        tap(remove); // the tap still removes the screenshot
        Await.until("one empty slot", () -> slots.getChildCount() == 1 && slots.getChildAt(0).findViewById(R.id.shell_feedback_add_word).isShown());
    }

    @Test
    public void aScreenshotDeletedBeforeSendingFailsTheReportAndTheSendButtonWorksAgain() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        FeedbackActivity activity = open("ann@example.com");
        RecyclerView slots = activity.findViewById(R.id.T6);
        slots.getChildAt(0).findViewById(R.id.S6).performClick(); // the empty slot
        assertTrue(pickScreenshot(activity).delete());
        send(activity);
        View sendButton = activity.findViewById(R.id.mg);
        assertFalse(sendButton.isEnabled()); // while the report goes out

        Await.until("the send button back", sendButton::isEnabled);
        assertFalse(activity.isFinishing());
        assertTrue(server.store().list("feedback/inbox").isEmpty());
    }

    @Test
    public void aReportWithABadAddressIsNotSent() {
        FeedbackActivity activity = open("ann.example.com");
        send(activity);
        assertFalse(activity.isFinishing());
        assertTrue(server.store().list("api/feedback").isEmpty());
    }
}
