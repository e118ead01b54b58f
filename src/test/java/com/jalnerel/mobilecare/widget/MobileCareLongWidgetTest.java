package com.jalnerel.mobilecare.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;

import com.jalnerel.mobilecare.Await;
import com.jalnerel.mobilecare.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MobileCareLongWidgetTest {

    @Test
    public void theWidgetSchedulesItsGaugeAndItsBoostShowsTheResult() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(AppWidgetManager.getInstance(app)).createWidget(MobileCareLongWidget.class, R.layout.D4);
        JobInfo gauge = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs().get(0);
        assertEquals(WidgetJobService.class.getName(), gauge.getService().getClassName());

        Robolectric.buildActivity(WidgetEmptyActivity.class).setup(); // a boost button of the widget
        Intent boost = shadowOf(app).getNextStartedService();
        assertEquals(WidgetJobService.ACTION_WIDGET_MEM_CLEAR, boost.getAction());
        Robolectric.buildService(WidgetJobService.class, boost).create().startCommand(0, 1);
        Await.until("the boost result", () -> shadowOf(app).peekNextStartedActivity() != null);

        Intent result = shadowOf(app).getNextStartedActivity();
        assertEquals(WidgetClearLoadAdActivity.class.getName(), result.getComponent().getClassName());
    }
}
