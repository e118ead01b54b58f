/*
 * Keeps a home-screen memory widget updated and runs a one-tap memory clean for it. Scheduled jobs
 * post message 1 to a main-looper handler, which reads memory, animates the widget bar and
 * finishes the job. Started intents either run the same check or launch the clean on a background
 * thread. The clean compares memory before and after the boost, animates the bar, waits so two
 * seconds pass, then posts message 2 to open a result screen with the freed amount. Static
 * canClick and the semaphore gate cleans, while screen events from EventCenter gate checks.
 */
package com.jalnerel.mobilecare.widget;

import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.widget.RemoteViews;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.clean.scan.helper.ProcessScanHelper;
import android.animation.ValueAnimator;
import com.jalnerel.mobilecare.framework.helper.SystemUsageReader;
import com.jalnerel.mobilecare.framework.util.LanguageManager;
import com.jalnerel.mobilecare.framework.util.LogUtils;
import com.jalnerel.mobilecare.framework.util.AppEnvironment;
import com.jalnerel.mobilecare.framework.util.DeviceUtils;
import com.jalnerel.mobilecare.framework.util.SizeFormatter;
import com.jalnerel.mobilecare.message.MessageListener;
import com.jalnerel.mobilecare.message.EventCenter;
import com.jalnerel.mobilecare.statistic.InstallTracker;

import java.lang.ref.WeakReference;
import java.util.concurrent.Semaphore;

public class WidgetJobService extends JobService implements MessageListener {
	/**
	 * One permit: tryAcquire in startMemClear lets only one clean thread run at a time. The thread
	 * releases it in finally, and onDestroy releases it too.
	 */
	private final Semaphore clickSemaphore = new Semaphore(1);

	private SystemUsageReader memInfoProvider;
	private ServiceHandler handler;

	/**
	 * Static, so it outlives each service instance. It is false from the start of a clean until
	 * message 2 is handled, and while false both memory checks and new cleans are skipped.
	 */
	private static Boolean canClick = true;

	private RemoteViews remoteViews = null;
	private AppWidgetManager appWidgetManager;
	private ComponentName widgetComponent;
	private Boolean screenOn = true;
	/**
	 * Bar value the next animation starts from. 0 means no value yet, which refreshWidget replaces
	 * with 79.
	 */
	private static int lastProgress = 0;
	private ValueAnimator progressAnimator;
	private Boolean animating = false;
	/**
	 * Id of the progress bar currently shown for the usage band. resetRemoteViews compares against
	 * it so visibility is only switched when the band changes.
	 */
	private int progressViewId = R.id.Jj;

	public static final String ACTION_WIDGET_MEM_CLEAR = "com.jalnerel.mobilecare.action.WIDGET_MEM_CLEAR";
	public static final String ACTION_WIDGET_MEM_AUTO_CHECK = "com.jalnerel.mobilecare.action.WIDGET_MEM_AUTO_CHECK";

	/**
	 * Time of the previous clean. It is 0 until the first clean in this process, so that first
	 * clean always gets isClear true.
	 */
	private static long lastClearTime;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && intent.getAction() != null) {
			LogUtils.logError("simplemon job Service onStartCommand " + intent.getAction());
			if (intent.getAction().equals(ACTION_WIDGET_MEM_AUTO_CHECK)) {
				checkMemory();
			} else if (intent.getAction().equals(ACTION_WIDGET_MEM_CLEAR)) {
				LogUtils.logError("ACTION_WIDGET_MEM_CLEAR " + canClick);
				if (canClick) {
					startMemClear();
				}
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		LogUtils.logError("simplemon job Service onCreate");
		handler = new ServiceHandler(this);
		registerScreenListeners();
		initWidget();
	}

	@Override
	public void onDestroy() {
		// Resets the static flag so a clean cut short by destruction does not block later taps.
		canClick = true;
		unregisterScreenListeners();
		remoteViews = null;
		appWidgetManager = null;
		// Drops queued messages so no animation start or job finish runs after the service is
		// gone.
		handler.removeCallbacksAndMessages(null);
		handler = null;
		clickSemaphore.release();
		super.onDestroy();

	}

	@Override
	public boolean onStartJob(final JobParameters params) {
		LogUtils.logError("simplemon job Service onStartJob");
		if (handler == null) {
			handler = new ServiceHandler(this);
		}
		// Message 1 carries the JobParameters, which its handling passes to jobFinished. Returning
		// true tells JobScheduler that work continues after this method returns.
		final Message callbackMessage = Message.obtain(handler, 1, params);
		handler.sendMessage(callbackMessage);
		/** Answers the question: "Is there still work going on?" */
		return true;
	}

	@Override
	public boolean onStopJob(final JobParameters params) {
		if (handler == null) {
			handler = new ServiceHandler(this);
		}
		// Clears pending messages, including a message 1 not yet handled, so checkMemory and
		// jobFinished are not run for the stopped job.
		handler.removeCallbacksAndMessages(null);
		/**
		 * Answers the question: "This job has been canceled, should it be
		 * retried?"
		 */
		return false;
	}


	/**
	 * Runs on the main looper and holds the service weakly, so queued messages do not keep a
	 * destroyed service alive. Messages arriving after the service is collected are ignored.
	 */
	static class ServiceHandler extends Handler {
		private WeakReference<WidgetJobService> serviceRef;

		ServiceHandler(WidgetJobService service) {
			super(Looper.getMainLooper());
			this.serviceRef = new WeakReference<>(service);
		}

		@Override
		public void handleMessage(Message msg) {
			WidgetJobService service = serviceRef == null ? null : serviceRef
					.get();
			if (service != null) {
				service.handleWidgetMessage(msg);
			}
		}
	}

	private void initWidget() {
		// Resets the static start value so the first refresh of a new service animates from 79.
		lastProgress = 0;
		appWidgetManager = AppWidgetManager.getInstance(AppEnvironment
				.getContext());
		widgetComponent = new ComponentName(AppEnvironment.getContext(),
				WidgetJobService.class);

	}

	/**
	 * Refreshes only while no clean is running and the last screen event was not screen-off, and
	 * animates without changing the memory text.
	 */
	private void checkMemory() {
		LogUtils.logError("simplemon job Service initMemInfo isScreenOn "
				+ screenOn + " canClick " + canClick);
		if (canClick && screenOn) {
			long[] memInfo = loadMemInfo();
			int memPercent = calcMemPercent(memInfo);
			refreshWidget(memPercent, false, false);
		}
	}

	/**
	 * Rebuilds the widget views on every call, so click intents and layout defaults are fresh,
	 * then animates toward progress. After scheduling the animation it stores progress as
	 * lastProgress.
	 */
	private void refreshWidget(int progress, boolean needRestMemory,
			boolean needUpdateText) {
		LogUtils.logError("simplemon job Service refreshUI");
		appWidgetManager = AppWidgetManager.getInstance(getBaseContext());
		widgetComponent = new ComponentName(getBaseContext(),
				MobileCareLongWidget.class);
		remoteViews = buildRemoteViews(getBaseContext());

		// A start of 0 becomes 79, so the first animation runs from 79 rather than from an empty
		// bar.
		if (this.lastProgress == 0) {
			this.lastProgress = 79;
		}
		if (needRestMemory) {
			animateProgress(progress, remoteViews, needUpdateText);
		} else {
			animateProgress(progress, remoteViews, needUpdateText);
		}
		lastProgress = progress;

	}

	private void unregisterScreenListeners() {
		EventCenter.getInstance().removeListener(
				"com.jalnerel.mobilecare.event.action_screen_on", this);
		EventCenter.getInstance().removeListener(
				"com.jalnerel.mobilecare.event.action_screen_off", this);
	}

	private void registerScreenListeners() {
		EventCenter.getInstance().addListener(
				"com.jalnerel.mobilecare.event.action_screen_on", this);
		EventCenter.getInstance().addListener(
				"com.jalnerel.mobilecare.event.action_screen_off", this);

	}

	/**
	 * Both canClick and the semaphore must allow the clean. canClick is cleared at once so auto
	 * checks stop, and the scheduled memory check is cancelled before the boost runs on a new
	 * thread.
	 */
	private void startMemClear() {
		LogUtils.logInfo("canClick " + canClick);
		if (canClick && clickSemaphore.tryAcquire()) {
			canClick = false;
			InstallTracker.recordInstallResult(47,
					"widget_btn_booster");
			MobileCareLongWidget.cancelMemoryCheck();
			new Thread() {
				@Override
				public void run() {
					try {
						long time = System.currentTimeMillis();
						long[] preInfo = loadMemInfo();
						new ProcessScanHelper(getApplicationContext()).autoBoost();

						long[] memInfo = loadMemInfo();
						// Free memory after the boost is floored at the value before it, so
						// avaSize is never negative. For example, 1000 before and 900 after gives
						// 1000 and a freed size of 0.
						if (memInfo[1] < preInfo[1]) {
							memInfo[1] = preInfo[1];
						}
						LogUtils.logError("widgetProgressChanged releaseMemory ");
						int progress = calcMemPercent(memInfo);
						refreshWidget(progress, true, true);
						long avaSize = memInfo[1] - preInfo[1];
						long nowTime = System.currentTimeMillis();
						long lastTime = nowTime - time;
						// keep the clean animation visible for at least two seconds
						if (lastTime < 2 * 1000)
							SystemClock.sleep(2 * 1000 - lastTime);
						// Recreates the handler if onDestroy cleared it, so message 2 still
						// reaches the main looper, where canClick is reset and the result activity
						// starts.
						if (handler == null) {
							handler = new ServiceHandler(WidgetJobService.this);
						}
						handler.obtainMessage(2, avaSize).sendToTarget();
					} finally {
						// Runs even if the boost throws, so the permit is never kept by a failed
						// clean.
						clickSemaphore.release();
					}
				}
			}.start();
		}
	}

	// 1: check memory, 2: clean finished, 3: animation finished, 4: start animation
	private void handleWidgetMessage(Message msg) {
		LogUtils.logError("widgetService handleMessage");
		int what = msg.what;
		switch (what) {
		case 1:
			checkMemory();
			// Finishes the job with no reschedule right after the check, while the animation it
			// started keeps running on the handler.
			jobFinished((JobParameters) msg.obj, false);
			break;
		case 2:
			canClick = true;
			Long memorySize = (Long) msg.obj;
			LogUtils.logError("最后清理时间：" + lastClearTime);
			// True when more than 60 seconds passed since the previous clean. For example, two
			// cleans 30 seconds apart give false for the second.
			boolean isClear = System.currentTimeMillis() - lastClearTime > 1000 * 60;
			lastClearTime = System.currentTimeMillis();
			Intent intent = new Intent(this, WidgetClearLoadAdActivity.class);
			intent.putExtra("freeSize", memorySize);
			intent.putExtra("isClear", isClear);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			break;
		case 3:
			animating = false;
			break;
		case 4:
			// Started here so the animator runs on the main looper, even when animateProgress was
			// called from the clean thread.
			progressAnimator.start();
			break;
		default:
			break;
		}
	}

	/**
	 * Builds fresh views from the layout and wires clicks. One view opens ShortcutsWidgetActivity,
	 * one opens SystemInfoActivity, and three open WidgetEmptyActivity. The result is also stored
	 * in the remoteViews field.
	 */
	private RemoteViews buildRemoteViews(Context context) {
		LogUtils.logError("context.getPackageName() " + context.getPackageName());
		remoteViews = new RemoteViews(context.getPackageName(), R.layout.D4);

		// Android 12 and later require an explicit mutability flag on a PendingIntent, so earlier
		// versions get 0.
		int pendingIntentFlags = Build.VERSION.SDK_INT >=Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
		// set clear action sliding clear
		Intent intentOneKey = new Intent(context, ShortcutsWidgetActivity.class);
		intentOneKey.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent pendingIntentOneKey = PendingIntent.getActivity(context, 0,
				intentOneKey, pendingIntentFlags);
		remoteViews.setOnClickPendingIntent(R.id.Ij, pendingIntentOneKey);

		// set click go to system info review
		Intent intent = new Intent(context, SystemInfoActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
				intent, pendingIntentFlags);
		remoteViews.setOnClickPendingIntent(R.id.Hj, pendingIntent);

		setPendingClick(context, remoteViews, R.id.A8);
		setPendingClick(context, remoteViews, R.id.Y8);
		setPendingClick(context, remoteViews, R.id.u8);
		return remoteViews;
	}

	private long[] loadMemInfo() {
		if (memInfoProvider == null) {
			memInfoProvider = new SystemUsageReader();
		}
		return memInfoProvider.getMemInfo();
	}

	/**
	 * Percentage of memInfo[0] not covered by memInfo[1], truncated toward zero. For example, 4000
	 * and 1000 give 3000*100/4000 = 75. A memInfo[0] of 0 throws ArithmeticException.
	 */
	private int calcMemPercent(long[] memInfo) {
		return (int) ((memInfo[0] - memInfo[1]) * 100 / memInfo[0]);
	}

	/**
	 * Each of the three show methods makes exactly one of the same three views visible and hides
	 * the other two. resetRemoteViews picks one method per usage band.
	 */
	private void showGoodState(RemoteViews remoteViews) {
		remoteViews.setViewVisibility(R.id.rb, View.INVISIBLE);
		remoteViews.setViewVisibility(R.id.ob, View.VISIBLE);
		remoteViews.setViewVisibility(R.id.qb, View.INVISIBLE);
	}

	private void showBadState(RemoteViews remoteViews) {
		remoteViews.setViewVisibility(R.id.rb, View.INVISIBLE);
		remoteViews.setViewVisibility(R.id.ob, View.INVISIBLE);
		remoteViews.setViewVisibility(R.id.qb, View.VISIBLE);

	}

	private void showWarnState(RemoteViews remoteViews) {
		remoteViews.setViewVisibility(R.id.rb, View.VISIBLE);
		remoteViews.setViewVisibility(R.id.ob, View.INVISIBLE);
		remoteViews.setViewVisibility(R.id.qb, View.INVISIBLE);

	}

	private synchronized void resetRemoteViews(RemoteViews remoteViews,
			int progress, boolean needRestMemory) {
		// 90 and above is bad, 80–89 is warning, and anything lower is good. progressViewId
		// records the bar these views show so visibility is only toggled when the band changes.
		if (progress >= 90) {
			if (this.progressViewId != R.id.Kj) {
				this.showBadState(remoteViews);
				this.progressViewId = R.id.Kj;
			}
		} else if (progress >= 80) {
			if (this.progressViewId != R.id.Lj) {
				this.showWarnState(remoteViews);
				this.progressViewId = R.id.Lj;
			}
		} else {
			if (this.progressViewId != R.id.Jj) {
				this.showGoodState(remoteViews);
				this.progressViewId = R.id.Jj;
			}
		}

		LogUtils.logDebug("resetRemoteViews needRestMemory " + needRestMemory);
		// Only the final animation frame passes true here. The used and total text is then
		// recomputed once from DeviceUtils, not from the animated value.
		if (needRestMemory) {
			final long total = DeviceUtils.getTotalMemory();
			String localeCode = LanguageManager.getInstance().getLocaleCode();
			String text = null;
			// For the listed Arabic locale codes the text reads total/used, and otherwise used /
			// total. Math.abs keeps the used figure positive.
			if ("values-ar-rEG".equals(localeCode)
					|| "values-ar-rAE".equals(localeCode)
					|| "values-ar-rIL".equals(localeCode)) {
				text = SizeFormatter.formatSize(total) + "/"
						+ SizeFormatter.formatSize(Math.abs(total - DeviceUtils.getAvailableMemory()));
			} else {
				text = SizeFormatter.formatSize(Math.abs(total
						- DeviceUtils.getAvailableMemory()))
						+ " / " + SizeFormatter.formatSize(total);
			}

			remoteViews.setTextViewText(R.id.Ue, text);
		}
		
		LogUtils.logError("resetRemoteViews");

		// The bar has a maximum of 110 and shows progress + 10, so even 0 leaves part of the bar
		// filled. For example, 75 draws 85 of 110.
		remoteViews.setProgressBar(progressViewId, 110, progress + 10, false);

	}

	/**
	 * All three views end up with one shared PendingIntent, since the intent and request code 0
	 * are the same on every call.
	 */
	private void setPendingClick(Context context, RemoteViews remoteViews,
			int viewId) {
		int pendingIntentFlags = Build.VERSION.SDK_INT >=Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
		final Intent dummyActivityIntent = new Intent(context, WidgetEmptyActivity.class);
		dummyActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
		final PendingIntent dummyPending = PendingIntent.getActivity(context, 0,
				dummyActivityIntent, pendingIntentFlags);
		remoteViews.setOnClickPendingIntent(viewId, dummyPending);
	}

	/**
	 * Returns with no change when the bar is already at the target or another animation is
	 * running. Otherwise it builds a 2-second animator, which dips to 10 when needUpdateText is
	 * set (for example 79 to 10 to 60). It posts message 4 to start it, and animating stays true
	 * until message 3.
	 */
	private synchronized void animateProgress(final int progress, RemoteViews remoteViews,
			Boolean needUpdateText) {
		if (this.lastProgress == progress || animating) {
			return;
		}
		final RemoteViews views = remoteViews;
		// The views are fresh from buildRemoteViews and show the layout's good band.
		this.progressViewId = R.id.Jj;
		this.progressAnimator = new ValueAnimator();

		if (needUpdateText) {
			this.progressAnimator.setIntValues(lastProgress, 10, progress);

		} else {
			this.progressAnimator.setIntValues(lastProgress, progress);
		}
		this.progressAnimator.setRepeatCount(0);
		this.progressAnimator.setDuration(2000);
		this.progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animator) {
				// Frames that repeat the previous value are skipped, so each distinct value
				// triggers one view update.
				if (lastProgress != (Integer) animator.getAnimatedValue()) {
					lastProgress = (Integer) animator.getAnimatedValue();
					LogUtils.logError("widgetProgressChanged onAnimationUpdate mLastProgress "
							+ lastProgress);
					// On reaching the target the text is updated and the animator cancelled.
					// Message 3 then clears animating so the next refresh can animate.
					if (lastProgress == progress) {
						resetRemoteViews(views, lastProgress, true);
						progressAnimator.cancel();
						if (handler == null) {
							handler = new ServiceHandler(WidgetJobService.this);
						}
						handler.sendEmptyMessage(3);
					} else {
						resetRemoteViews(views, lastProgress, false);
					}

					// Pushes the views for every distinct frame. Exceptions from the widget
					// manager are printed and the animation carries on.
					try {
						if (appWidgetManager == null) {
							appWidgetManager = AppWidgetManager
									.getInstance(AppEnvironment.getContext());
						}
						appWidgetManager.updateAppWidget(widgetComponent, remoteViews);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});

		if (handler == null) {
			handler = new ServiceHandler(this);
		}
		handler.sendEmptyMessage(4);
		animating = true;
	}

	@Override
	public void onMessageReceived(Intent intent) {
		if (intent == null) {
			return;
		}
		String action = intent.getAction();
		if ("com.jalnerel.mobilecare.event.action_screen_on".equals(action)) {
			screenOn = true;
		} else if ("com.jalnerel.mobilecare.event.action_screen_off"
				.equals(action)) {
			screenOn = false;
		}
	}
}
