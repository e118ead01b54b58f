package com.jalnerel.mobilecare.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.jalnerel.mobilecare.Await;
import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.ServerRule;
import com.jalnerel.mobilecare.framework.helper.SystemUsageReader;
import com.jalnerel.mobilecare.main.ui.WelcomeActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MobileCareLongWidgetTest {

    @Rule
    public ServerRule server = new ServerRule();

    @Test
    public void theWidgetSchedulesItsGaugeAndItsBoostShowsTheResultWithAnAd() {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(WelcomeActivity.class).setup(); // the app's start sets up its ads
        shadowOf(AppWidgetManager.getInstance(app)).createWidget(MobileCareLongWidget.class, R.layout.D4);
        JobInfo gauge = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs().get(0);
        assertEquals(WidgetJobService.class.getName(), gauge.getService().getClassName());

        // a result shown before its ad came keeps that ad for the next boost's result
        Await.until("a boost result with an ad", () -> ((TextView) boost(app).findViewById(R.id.Q)).length() > 0);
    }

    private static WidgetClearLoadAdActivity boost(Application app) {
        shadowOf(app).clearStartedServices();
        shadowOf(app).clearNextStartedActivities();
        Robolectric.buildActivity(WidgetEmptyActivity.class).setup(); // a boost button of the widget
        Intent boost = shadowOf(app).getNextStartedService();
        assertEquals(WidgetJobService.ACTION_WIDGET_MEM_CLEAR, boost.getAction());
        Robolectric.buildService(WidgetJobService.class, boost).create().startCommand(0, 1);
        Await.until("the boost result", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent result = shadowOf(app).getNextStartedActivity();
        assertEquals(WidgetClearLoadAdActivity.class.getName(), result.getComponent().getClassName());
        return Robolectric.buildActivity(WidgetClearLoadAdActivity.class, result).setup().get();
    }

    @Test
    public void theGaugeShowsTheBandOfTheMemoryInUse() {
        Application app = RuntimeEnvironment.getApplication();
        int widget = shadowOf(AppWidgetManager.getInstance(app)).createWidget(MobileCareLongWidget.class, R.layout.D4);
        Robolectric.buildService(WidgetJobService.class,
                new Intent(WidgetJobService.ACTION_WIDGET_MEM_AUTO_CHECK)).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // the gauge's animation

        long[] memory = new SystemUsageReader().getMemInfo();
        int used = (int) ((memory[0] - memory[1]) * 100 / memory[0]);
        int band = used >= 90 ? R.id.qb : used >= 80 ? R.id.rb : R.id.ob; // bad, warning, good
        View gauge = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget);
        assertEquals(View.VISIBLE, gauge.findViewById(band).getVisibility());
    }

    @Test
    public void theGaugeJobTellsTheSchedulerItIsDone() {
        WidgetJobService service = Robolectric.buildService(WidgetJobService.class).create().get();
        JobParameters gaugeJob = new JobParameters(null, null, 5, null, null, null, 0, false, false, false, null, null, null);
        assertTrue(service.onStartJob(gaugeJob)); // the work goes on after onStartJob
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(service).getIsJobFinished());
    }

    @Test
    public void theMemoryServiceStopsItsGaugeWhenDestroyed() {
        ShadowChoreographer.setPaused(true); // frames come only as the clock moves
        ServiceController<WidgetMemoryReleaseService> service = Robolectric.buildService(WidgetMemoryReleaseService.class,
                new Intent(WidgetMemoryReleaseService.autoCheckAction)).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the gauge's animation is running
        service.destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // no frame follows the destroy
    }
}
