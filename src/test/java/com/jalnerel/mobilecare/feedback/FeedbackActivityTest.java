package com.jalnerel.mobilecare.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.jalnerel.mobilecare.Await;
import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.ServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {
    @Rule
    public ServerRule server = new ServerRule();

    private FeedbackActivity submit(String email) {
        FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class,
                FeedbackActivity.createIntent(RuntimeEnvironment.getApplication(), FeedbackActivity.TYPE_GENERAL))
                .setup().get();
        ((EditText) activity.findViewById(R.id.A4)).setText("The booster stops halfway.");
        ((EditText) activity.findViewById(R.id.x5)).setText(email);
        ((ViewGroup) activity.findViewById(R.id.mg)).getChildAt(0).performClick(); // the title bar's send
        return activity;
    }

    @Test
    public void aReportIsSentToTheSupportDesk() {
        FeedbackActivity activity = submit("ann@example.com");
        Await.until("the report", activity::isFinishing);

        JsonObject report = server.store().list("feedback/inbox").get(0);
        assertEquals("The booster stops halfway.", report.get("content").getAsString());
        assertEquals("ann@example.com", report.get("email").getAsString());
        assertEquals(getTopics()[0], report.get("feedbacktype").getAsString());
    }

    @Test
    public void aReportWithABadAddressIsNotSent() {
        FeedbackActivity activity = submit("ann.example.com");
        assertFalse(activity.isFinishing());
        assertTrue(server.store().list("api/feedback").isEmpty());
    }

    private static String[] getTopics() {
        return RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.feedback_request_type);
    }
}
