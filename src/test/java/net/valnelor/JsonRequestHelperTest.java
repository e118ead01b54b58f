package net.valnelor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.volley.VolleyError;
import com.jalnerel.mobilecare.ServerRule;
import com.jalnerel.mobilecare.framework.net.core.ResponseCallback;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

import app.config2.AppConfig;

/**
 * The app's HTTP helper fetches from the server of its settings.
 */
@RunWith(RobolectricTestRunner.class)
public class JsonRequestHelperTest {
    @Rule
    public ServerRule server = new ServerRule();

    @Test
    public void getsAStringAsync() throws Exception {
        server.store().putFile("config/ad", "{\"ad_list\":[]}".getBytes(StandardCharsets.UTF_8));
        final String[] answers = new String[1];
        JsonRequestHelper.getInstance().getStringAsync(AppConfig.getAdConfigUrl(), new ResponseCallback<String>() {
            public void onResponse(String response) { answers[0] = response; }
            public void onErrorResponse(VolleyError error) { answers[0] = "error " + error; }
        });
        for (int i = 0; i < 500 && answers[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        assertEquals("{\"ad_list\":[]}", answers[0]);
    }
}
