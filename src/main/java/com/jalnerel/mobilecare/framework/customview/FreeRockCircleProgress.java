/*
 * Draws a circular progress indicator as one arc or pie slice whose sweep is progress divided by
 * maxProgress times 360 degrees, starting at the configured start angle. The inner RingStyle holds
 * the paints, the arc's bounding oval and drawing options. The XML constructor fills RingStyle
 * from styled attributes, and onSizeChanged recomputes its bounds before drawing. Every progress
 * change goes through setMainProgress, which clamps the value and requests a redraw. ProgressTimer
 * animates progress: a java.util.Timer posts a tick every 30 ms to a main-looper Handler, and each
 * tick adds one until the requested count is reached.
 */
package com.jalnerel.mobilecare.framework.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.EmbossMaskFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathDashPathEffect;
import android.graphics.PathEffect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.framework.util.ViewUtils;

import java.util.Timer;
import java.util.TimerTask;

public class FreeRockCircleProgress extends View {
	private static final int DEFAULT_MAX = 100;

	private static final int DEFAULT_STROKE_WIDTH = 10;

	private static final boolean DEFAULT_FILL = true;

	private static final boolean DEFAULT_EMBOSS = false;

	private static final int DEFAULT_INSET = 0;

	private static final int DEFAULT_START_ANGLE = -90;

	/**
	 * A color resource id, not a color value; it is resolved against the theme with
	 * ViewUtils.getColorCompat before use.
	 */
	private static final int DEFAULT_COLOR = R.color.B;

	private Drawable background;

	private int maxProgress;

	private int progress;

	/**
	 * Selects the paint onDraw uses: primaryPaint when true, secondaryPaint otherwise; only one
	 * arc is drawn.
	 */
	private boolean reverse;

	private ProgressTimer timer;

	public RingStyle ringStyle;

	public class RingStyle {

		Paint primaryPaint;

		Paint secondaryPaint;

		RectF bounds = new RectF();

		boolean fill = DEFAULT_FILL;

		/**
		 * 
		 * inset the oval we use to draw the arc
		 * 
		 */
		int inset = DEFAULT_INSET;

		/**
		 * When stroke is used, what should it's width be?
		 */
		int strokeWidth = 0;

		/**
		 * Default color to use
		 */
		int defaultColor = ViewUtils.getColorCompat(getDefaultColor(),
				getContext().getTheme());

		/**
		 * When we draw a progress, what position should we start it from?
		 */
		int startAngle = DEFAULT_START_ANGLE;

		/**
		 * Alpha of both paints, kept across setColors; -1 leaves the colors' own alpha.
		 */
		int alphaValue = -1;

		/**
		 * Field initializers run before this body, so both paints start as anti-aliased strokes of
		 * width 0 in the already resolved defaultColor.
		 */
		RingStyle() {
			primaryPaint = new Paint();
			primaryPaint.setAntiAlias(true);
			primaryPaint.setStyle(Paint.Style.STROKE);
			primaryPaint.setStrokeWidth(strokeWidth);
			primaryPaint.setColor(defaultColor);
			primaryPaint.setAntiAlias(true);

			secondaryPaint = new Paint();
			secondaryPaint.setAntiAlias(true);
			secondaryPaint.setStyle(Paint.Style.STROKE);
			secondaryPaint.setStrokeWidth(strokeWidth);
			secondaryPaint.setColor(defaultColor);
			secondaryPaint.setAntiAlias(true);
		}

		/**
		 * Offsets the oval by half the stroke width so a stroked arc stays inside the view; a
		 * nonzero inset replaces the padding on all four sides. Example: w=h=200, padding 0, inset
		 * 0, strokeWidth 10 gives (5,5,195,195); integer division means a width of 11 also
		 * subtracts 5.
		 */
		public void updateBounds(int w, int h) {
			// Update the bounds
			if (inset != 0) {
				bounds.set(inset + (strokeWidth / 2), inset + (strokeWidth / 2),
						w - (strokeWidth / 2) - inset,
						h - (strokeWidth / 2) - inset);
			} else {
				int paddingLeft = FreeRockCircleProgress.this.getPaddingLeft();
				int paddingRight = FreeRockCircleProgress.this
						.getPaddingRight();
				int paddingTop = FreeRockCircleProgress.this.getPaddingTop();
				int paddingBottom = FreeRockCircleProgress.this
						.getPaddingBottom();

				bounds.set(paddingLeft + (strokeWidth / 2), paddingTop
						+ (strokeWidth / 2), w - paddingRight
						- (strokeWidth / 2), h - paddingBottom
						- (strokeWidth / 2));
			}
		}

		/**
		 * Degrees as Canvas.drawArc takes them: 0 is 3 o'clock and positive runs clockwise, so the
		 * default -90 starts at 12 o'clock.
		 */
		public void setStartAngle(int angle) {
			startAngle = angle;
		}

		/**
		 * onDraw passes fill as drawArc's useCenter flag too, so with fill on the arc becomes a
		 * filled pie slice and the stroke width has no visible effect.
		 */
		public void setFillEnabled(boolean enabled) {
			fill = enabled;
			if (fill) {
				primaryPaint.setStyle(Paint.Style.FILL);
				secondaryPaint.setStyle(Paint.Style.FILL);
			} else {
				primaryPaint.setStyle(Paint.Style.STROKE);
				secondaryPaint.setStyle(Paint.Style.STROKE);
			}
		}

		/**
		 * Paint.setColor also replaces alpha, so a previously set alphaValue is reapplied
		 * afterwards.
		 */
		public void setColors(int primaryColor, int secondaryColor) {
			primaryPaint.setColor(primaryColor);
			secondaryPaint.setColor(secondaryColor);
			if (alphaValue >= 0) {
				setAlphaValue(alphaValue);
			}
		}

		public void setAlphaValue(int alpha) {
			alphaValue = alpha;
			primaryPaint.setAlpha(alpha);
			secondaryPaint.setAlpha(alpha);
		}

		/**
		 * Round or butt ends of the arcs.
		 */
		public void setRoundCap(boolean round) {
			// Applied to both paints; caps only show in stroke mode.
			Paint.Cap cap = round ? Paint.Cap.ROUND : Paint.Cap.BUTT;
			primaryPaint.setStrokeCap(cap);
			secondaryPaint.setStrokeCap(cap);
		}

		/**
		 * Stamps the rectangle (x1,y1)-(x2,y2) along the arc every gap pixels, bent to follow the
		 * curve (MORPH), with no phase offset; only primaryPaint gets it, so it shows only when
		 * reverse is true.
		 */
		public void setDashPath(float x1, float y1, float x2, float y2,
				float gap) {
			Path p = new Path();

			p.addRect(x1, y1, x2, y2, Path.Direction.CCW);
			PathEffect effect = new PathDashPathEffect(p, gap, 0,
					PathDashPathEffect.Style.MORPH);
			primaryPaint.setPathEffect(effect);
		}

		/**
		 * One filter shared by both paints: light direction (1,1,1), ambient 0.3, specular 3, blur
		 * radius 0.5.
		 */
		public void applyEmboss() {
			EmbossMaskFilter filter = new EmbossMaskFilter(new float[] { 1, 1,
					1 }, 0.3f, 3, 0.5f);
			primaryPaint.setMaskFilter(filter);
			secondaryPaint.setMaskFilter(filter);
		}

		/**
		 * The gradient spans (0,0) to (100,100) in canvas pixels and mirrors beyond that, whatever
		 * the view size; only primaryPaint gets it.
		 */
		public void setGradient(int color1, int color2) {
			Shader shader = new LinearGradient(0, 0, 100, 100, color1, color2,
					Shader.TileMode.MIRROR);
			primaryPaint.setShader(shader);
		}

		/**
		 * Bounds are not recomputed here; the new half-width offset applies the next time
		 * updateBounds runs.
		 */
		public void setStrokeWidth(int w) {
			this.strokeWidth = w;
			this.primaryPaint.setStrokeWidth(w);
			this.secondaryPaint.setStrokeWidth(w);
		}

		public void setInset(int i) {
			this.inset = i;
		}
	}

	public FreeRockCircleProgress(Context context) {
		super(context);
		init();
	}

	public FreeRockCircleProgress(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
		// Read after init so attributes override its defaults. Stroke width is applied only when
		// fill is off and stays 0 otherwise; inset and start angle are written directly, ahead of
		// the first onSizeChanged that builds bounds from them.
		TypedArray array = context.obtainStyledAttributes(attrs,
				R.styleable.v);

		this.maxProgress = array.getInteger(R.styleable.v_circleMax, DEFAULT_MAX);

		boolean fill = array.getBoolean(R.styleable.v_circleFill, DEFAULT_FILL);

		boolean emboss = array.getBoolean(R.styleable.v_circleEmboss, DEFAULT_EMBOSS);

		int strokeWidth = array.getInt(R.styleable.v_circleStrokeWidth, DEFAULT_STROKE_WIDTH);

		ringStyle.setFillEnabled(fill);

		if (!fill) {
			ringStyle.setStrokeWidth(strokeWidth);
		}

		if (emboss) {
			ringStyle.applyEmboss();
		}

		int defaultColorSecondary = ViewUtils.getColorCompat(DEFAULT_COLOR,
				context.getTheme());
		int defaultColorPrimary = ViewUtils.getColorCompat(DEFAULT_COLOR,
				context.getTheme());
		int colorPrimary = array.getColor(R.styleable.v_circleColorPrimary, defaultColorPrimary);
		int colorSecondary = array.getColor(R.styleable.v_circleColorSecondary,
				defaultColorSecondary);

		ringStyle.setColors(colorPrimary, colorSecondary);

		ringStyle.inset = array.getInt(R.styleable.v_circleInset, DEFAULT_INSET);
		ringStyle.startAngle = array.getInt(R.styleable.v_circleStartAngle, DEFAULT_START_ANGLE);

		array.recycle();
	}

	/**
	 * Static so RingStyle's field initializer can call it; returns the resource id, not a resolved
	 * color.
	 */
	static int getDefaultColor() {
		return DEFAULT_COLOR;
	}

	private void init() {
		ringStyle = new RingStyle();
		timer = new ProgressTimer();
		maxProgress = DEFAULT_MAX;
		progress = 0;
	}

	public void stopProgress() {
		timer.stop();
	}

	/**
	 * duration counts 30 ms ticks, not milliseconds: progress climbs by one per tick up to
	 * duration, so startAnimation(100) with the default max of 100 fills the circle in about 3
	 * seconds.
	 */
	public void startAnimation(int duration) {
		timer.start(duration);
	}

	public void setReverse(boolean isReverse) {
		this.reverse = isReverse;
	}

	public void reset() {
		setMainProgress(0);
	}

	public void setDashEffect(float x1, float y1, float x2, float y2, float gap) {
		ringStyle.setDashPath(x1, y1, x2, y2, gap);
	}

	public int getMainProgress() {
		return progress;
	}

	public void setProgressValue(int value) {
		// Values of 0 or less are ignored; a running animation is not stopped, so its next tick
		// overwrites this with its own count.
		timer.setProgress(value);
	}

	public void clearProgress() {
		// Zeroes progress without stopping a running animation.
		timer.reset();
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Example: progress 25 of 100 gives 90 degrees, a quarter from 12 o'clock to 3 o'clock
		// with the default start.
		float sweep = ((float) progress / (float) maxProgress) * 360f;
		Paint topPaint = reverse ? ringStyle.primaryPaint
				: ringStyle.secondaryPaint;
		canvas.drawArc(ringStyle.bounds, ringStyle.startAngle, sweep,
				ringStyle.fill, topPaint);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Square view: the background's minimum width wins when there is one
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// Height copies width to request a square; resolveSize then fits each side to its own
		// spec, so a tighter height limit can still make it non-square.
		int height = width;

		background = getBackground();
		// Drawable.getMinimumWidth reports 0 when the drawable has no intrinsic width.
		if (background != null) {
			width = background.getMinimumWidth();
			height = width;
		}

		setMeasuredDimension(View.resolveSize(width, widthMeasureSpec),
				View.resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Bounds are recomputed only here, so inset and stroke width changes show after the next
		// size change.
		ringStyle.updateBounds(w, h);
	}

	/**
	 * Clamps to 0..maxProgress, e.g. 150 with max 100 becomes 100, a full circle; invalidate then
	 * schedules onDraw.
	 */
	public void setMainProgress(int raw) {
		progress = raw;
		if (progress < 0) {
			progress = 0;
		}
		if (progress > maxProgress) {
			progress = maxProgress;
		}
		this.invalidate();
	}

	/**
	 * The current progress is neither re-clamped nor redrawn here; the new max shows on the next
	 * redraw.
	 */
	public void setMaxProgress(int raw) {
		this.maxProgress = raw;
	}

	public void setSidePaintInterval(int inset) {
		ringStyle.setInset(inset);
	}

	class ProgressTimer {
		private Timer timer;

		private FreeRockCircleProgress.ProgressTimer.TickTask tickTask;

		private final int interval = 30;

		private int elapsed = 0;

		private int target = 0;

		private static final int TICK_MESSAGE = 16;

		/**
		 * On the tick that reaches target it stops first and still draws that value: with target 3
		 * progress goes 1, 2, 3 and ends. A target of 0 or less still draws 1 before stopping.
		 */
		private final Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case TICK_MESSAGE:
					elapsed++;
					if (elapsed >= target) {
						stop();
					}
					FreeRockCircleProgress.this.setMainProgress(elapsed);
					break;
				}
			}
		};

		class TickTask extends TimerTask {

			@Override
			public void run() {
				// Runs on the Timer's background thread, so it only posts a message and leaves
				// view changes to the main-looper handler.
				handler.obtainMessage(TICK_MESSAGE).sendToTarget();
			}
		}

		public ProgressTimer() {
			FreeRockCircleProgress.this.setMainProgress(0);
		}

		/**
		 * The counter is reset and any earlier Timer cancelled before a new one is made, so a
		 * restart does not leave two timers ticking; the first tick comes one interval after
		 * scheduling.
		 */
		public void start(int duration) {
			FreeRockCircleProgress.this.setMainProgress(0);
			elapsed = 0;
			target = duration;
			stop();
			timer = new Timer();
			tickTask = new TickTask();
			timer.schedule(tickTask, interval, interval);
		}

		/**
		 * Cancels the task and its Timer thread and drops ticks already queued on the handler.
		 */
		public synchronized void stop() {
			if (tickTask != null) {
				tickTask.cancel();
				tickTask = null;
			}
			handler.removeMessages(TICK_MESSAGE);
			if (timer != null) {
				timer.cancel();
				timer = null;
			}
		}

		public void setProgress(int progress) {
			if (progress <= 0) {
				return;
			}
			FreeRockCircleProgress.this.setMainProgress(progress);
		}

		public void reset() {
			FreeRockCircleProgress.this.setMainProgress(0);
		}
	}
}
