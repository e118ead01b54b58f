/*
 * Animates a heartbeat-style trace. A worker thread started by start() keeps posting invalidate()
 * to the UI thread, and each onDraw moves stepOffset forward by stepValue and draws an
 * interval-wide window of the last graph in the list. Each Graph is a flat baseline with spike
 * groups of random height, centred in the view. It is drawn as a straight gradient line when the
 * window misses the spikes and as an interpolated gradient path when it overlaps them. When the
 * window has passed the view width, the thread removes that graph, sleeps intervalTime and starts
 * the next sweep. New graphs are inserted at the front, so the list drains from its end.
 */
package com.jalnerel.mobilecare.framework.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

public class FreeRockEKGView extends View {
	/**
	 * LEVEL_ONE graphs get two spike groups with heights drawn from below half the centre line.
	 * LEVEL_TWO graphs get four groups with heights drawn from up to the full centre line.
	 */
	public static final int LEVEL_ONE = 1;
	public static final int LEVEL_TWO = 2;
	public static final int COLOR_DARK = 0xff111111;
	public static final int COLOR_LIGHT = 0xffefefef;
	public static final int COLOR_WHITE = 0xffffffff;
	private int defaultColor = COLOR_WHITE;
	/**
	 * span is the x step inside a spike group, and interval is the width of the visible window.
	 * With the defaults, span 10 gives an interval of 100.
	 */
	private final int baseSpacing = 10;
	private int span = baseSpacing;
	private int interval = baseSpacing * 10;
	private int centerX, centerY;
	private int viewWidth, viewHeight;

	/**
	 * refreshRate is the worker thread's sleep between redraw posts, in milliseconds.
	 */
	private long pixelStep = baseSpacing, refreshRate = baseSpacing;
	private int strokeWidth = 5;

	/**
	 * stepOffset is the right edge of the window. onDraw adds stepValue to it on each frame, so
	 * the speed is per drawn frame, and the worker thread resets it at each sweep.
	 */
	private float stepOffset;
	private float initialStep = 4;
	private float stepValue = initialStep;

	private Paint paint;
	private final ArrayList<Graph> graphs = new ArrayList<Graph>();

	private final int gap = 20;
	private int spacing = gap;
	private Random random;

	private final long defaultIntervalTime = 1000;
	private long intervalTime = defaultIntervalTime;
	private boolean intervalSet;

	/**
	 * start() swaps in a fresh flag instead of setting this one, and each thread keeps its own.
	 * After stop() and then start(), the old thread still sees false and exits while the new one
	 * runs.
	 */
	private AtomicBoolean running;
	/**
	 * Created in init, so it posts to the looper of the thread that built the view.
	 */
	private Handler handler;

	private Runnable refreshRunnable = new Runnable() {

		@Override
		public void run() {
			invalidate();
		}
	};

	public FreeRockEKGView(Context context) {
		super(context);
		init();
	}

	public FreeRockEKGView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public FreeRockEKGView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private Graph createDefaultGraph(int level, int color) {
		return createGraph(level, color, COLOR_DARK, COLOR_LIGHT);
	}

	/**
	 * Before the view has a height, generatePoints leaves the graph empty with ready false, and
	 * drawCurrentGraph fills it on the first draw.
	 */
	private Graph createGraph(int level, int color, int darkColor, int lightColor) {
		if (level != LEVEL_ONE && level != LEVEL_TWO) {
			throw new IllegalArgumentException("unknown graph level");
		}

		Graph g = new Graph();
		g.color = color;
		g.level = level;
		g.darkColor = darkColor;
		g.lightColor = lightColor;
		generatePoints(g);
		return g;
	}

	private void drawGradientPath(Canvas canvas, Graph g, float startX, float width, float[] start, float[] end) {
		// 曲線需呼叫drawPath繪製
		Path path = new Path();
		float startGradX = 0, startGradY = 0;
		float endGradX = 0, endGradY = 0;
		LinearGradient grad;
		if (null != start) {
			path.moveTo(startGradX = start[0], startGradY = start[1]);
		}

		ArrayList<float[]> points = collectSegments(g, startX, width);
		final int size = points.size();
		float[] p = null;

		for (int i = 0; i < size; i++) {
			p = points.get(i);
			if (0 == i) {
				// The first collected point can lie left of startX, so it is replaced by the point
				// on its segment at exactly startX.
				if (startX != p[0]) {
					p = interpolate(p, points.get(i + 1), startX);
				}

				if (null == start) {
					path.moveTo(startGradX = p[0], startGradY = p[1]);
				} else {
					path.lineTo(p[0], p[1]);
				}
			} else if (size - 1 == i) {
				// Likewise, the first point past the window is pulled back onto startX + width.
				if (startX + width != p[0]) {
					p = interpolate(points.get(i - 1), p, startX + width);
				}

				path.lineTo(endGradX = p[0], endGradY = p[1]);
			} else {
				path.lineTo(p[0], p[1]);
			}
		}

		if (null != end) {
			path.lineTo(endGradX = end[0], endGradY = end[1]);
		}

		// The gradient runs from the path's first point to its last, going from darkColor to
		// lightColor.
		grad = new LinearGradient(startGradX, startGradY, endGradX, endGradY, g.darkColor, g.lightColor,
		        Shader.TileMode.MIRROR);
		paint.setShader(grad);
		canvas.drawPath(path, paint);
	}

	private void drawCurrentGraph(Canvas canvas) {
		stepOffset += stepValue;
		Graph g = null;
		synchronized (graphs) {
			if (graphs.isEmpty()) {
				// 初始化必須有一個圖表
				graphs.add(createDefaultGraph(LEVEL_ONE, defaultColor));
			}

			// The graph shown is the last one, because insertGraph adds at index 0 and the thread
			// removes from the end.
			g = graphs.get(graphs.size() - 1);
		}

		if (!g.ready) {
			generatePoints(g);
		}

		paint.setColor(g.color);
		float[] left = g.points.get(0);
		float[] right = g.points.get(g.points.size() - 1);

		// Example with points at x 150..250 and interval 100: at stepOffset 100 the window 0..100
		// ends before 150, and at 350 the window starts at 250. Both cases draw a flat line.
		if (stepOffset <= left[0] || stepOffset - interval >= right[0]) {
			// 直線
			drawGradientLine(canvas, g, stepOffset - interval, centerY, stepOffset, centerY);
		} else {
			// 曲線
			float[] start = null;
			float[] end = null;
			// 還有點沒畫完
			float length = interval;
			// At stepOffset 200 the window 100..200 begins before 150. start becomes (100,
			// centerY) and length becomes 100 - 50 = 50, so the path covers 150..200.
			if (stepOffset - left[0] < interval) {
				start = new float[] { stepOffset - interval, centerY };
				length -= left[0] - (stepOffset - interval);
			}

			float offsetX = stepOffset - interval;
			// At stepOffset 300 the window 200..300 runs past 250. end becomes (300, centerY),
			// length becomes 100 - 50 = 50, and the path starts at offsetX 200.
			if (right[0] < stepOffset) {
				end = new float[] { stepOffset, centerY };
				length -= stepOffset - right[0];
			}

			drawGradientPath(canvas, g, start != null ? left[0] : offsetX, length, start, end);
		}
	}

	private void drawGradientLine(Canvas canvas, Graph g, float startX, float startY, float endX, float endY) {
		LinearGradient grad = new LinearGradient(startX, startY, endX, endY, g.darkColor, g.lightColor,
		        Shader.TileMode.MIRROR);
		paint.setShader(grad);
		canvas.drawLine(startX, startY, endX, endY, paint);
	}

	/**
	 * Returns the last point left of startX, every point inside the window, and the first point at
	 * or past startX + width. For example, startX 200 and width 50 over the points 150..250 give
	 * 190, 210, 220, 240 and 250.
	 */
	private ArrayList<float[]> collectSegments(Graph g, float startX, float width) {
		ArrayList<float[]> result = new ArrayList<float[]>();
		float[] left = null;

		for (float[] f : g.points) {
			if (f[0] < startX) {
				left = f;
			} else if (f[0] == startX) {
				result.add(f);
				left = null;
			} else {
				if (left != null) {
					result.add(left);
					left = null;
				}

				if (f[0] < startX + width) {
					result.add(f);
				} else {
					// 將超出範圍的第一個點也加入
					result.add(f);
					break;
				}
			}
		}

		return result;
	}

	private void init() {
		random = new Random(System.currentTimeMillis());
		paint = new Paint();
		paint.setStrokeWidth(strokeWidth);
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
		running = new AtomicBoolean(false);
		handler = new Handler();
		intervalSet = false;
	}

	/**
	 * Reads the size only while no height is cached. Once viewHeight is positive, later size
	 * changes are not picked up.
	 */
	private void updateSize() {
		if (viewHeight > 0) {
			return;
		}

		viewWidth = getWidth();
		viewHeight = getHeight();
		centerX = viewWidth / 2;
		centerY = viewHeight / 2;
	}

	/**
	 * Each group is a baseline point, a peak span to the right, a trough 2*span further on, a
	 * baseline point span further on, and then a gap of spacing. For example, span 10, spacing 20
	 * and centerX 200 at LEVEL_ONE start at 200 - (80 + 20) / 2 = 150 and end at 250.
	 */
	private void generatePoints(Graph g) {
		if (viewHeight == 0 || g == null) {
			return;
		}

		int start = 0;
		int next = 0;
		int p = 0;
		g.points.clear();

		if (g.level == LEVEL_ONE) {
			start = centerX - (span * 2 * 4 + spacing) / 2;
			next = start;
			p = 4;
		} else if (g.level == LEVEL_TWO) {
			start = centerX - (span * 2 * 8 + spacing * 3) / 2;
			next = start;
			p = 8;
		}

		for (int i = 0; i < p / 2; i++) {
			float start1[] = new float[] { next, centerY };
			float top[] = null;
			float bot[] = null;
			float end[] = null;

			g.points.add(start1);
			next += span;
			top = new float[] { next, centerY - randomOffset(centerY, g.level) };
			g.points.add(top);
			next += span * 2;
			bot = new float[] { next, centerY + randomOffset(centerY, g.level) };
			g.points.add(bot);
			next += span;
			end = new float[] { next, centerY };
			g.points.add(end);
			next += spacing;
		}

		g.ready = true;
	}

	/**
	 * Interpolates linearly on x. For example, from (190, 100) to (210, 70) at x 200 it gives y
	 * 85.
	 */
	private float[] interpolate(float[] from, float[] to, float x) {
		float[] p = new float[2];
		p[0] = x;
		p[1] = from[1] + (to[1] - from[1]) * (x - from[0]) / (to[0] - from[0]);
		return p;
	}

	/**
	 * base is centerY, and the random height is clamped to base/8..7*base/8. For example, centerY
	 * 200 gives 25..99 at LEVEL_ONE, from nextInt(100), and 25..175 at LEVEL_TWO.
	 */
	private float randomOffset(int base, int level) {
		float i = 0;
		if (level == LEVEL_ONE) {
			i = random.nextInt(base / 2);
		} else if (level == LEVEL_TWO) {
			i = random.nextInt(base);
		}

		if (i < base / 8.0f) {
			i = base / 8.0f;
		}

		if (i > base * 7 / 8.0f) {
			i = base * 7 / 8.0f;
		}
		return i;
	}

	/**
	 * The thread notices the change at its next flag check, after its current sleep. onDraw draws
	 * nothing as soon as the flag is false.
	 */
	public void stop() {
		running.set(false);
	}

	public void addGraph(int level) {
		insertGraph(level, defaultColor, COLOR_DARK, COLOR_LIGHT);
	}

	/**
	 * An unknown level throws IllegalArgumentException before anything is added.
	 */
	public void insertGraph(int level, final int color, int darkColor, int lightColor) {
		synchronized (graphs) {
			graphs.add(0, createGraph(level, color, darkColor, lightColor));
		}
	}

	/**
	 * 動態加入兩次心跳的圖表
	 */
	public void addLevelTwoGraph() {
		insertGraph(LEVEL_TWO, defaultColor, COLOR_DARK, COLOR_LIGHT);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (!running.get()) {
			return;
		}

		updateSize();
		drawCurrentGraph(canvas);
	}

	public void setDefalutGraphColor(int color) {
		this.defaultColor = color;
	}

	/**
	 * Once this is called, setGraphSpan no longer recomputes interval.
	 */
	public void setGraphInterval(int interval) {
		intervalSet = true;
		this.interval = interval;
	}

	/**
	 * 繪製一次性電圖前的間隔時間(ms)
	 * 
	 * @param time
	 */
	public void setGraphIntervalTime(long time) {
		this.intervalTime = time;
	}

	/**
	 * Only graphs whose points are generated after this call use the new span.
	 */
	public void setGraphSpan(int span) {
		this.span = span;
		if (!intervalSet) {
			this.interval = this.span * baseSpacing;
		}
	}

	public void setRefreshRate(long millisecond) {
		this.refreshRate = millisecond;
	}

	/**
	 * set initial movement step value to this.stepValue
	 * 
	 * @param speed
	 */
	public void setStepValue(float speed) {
		this.stepValue = speed;
	}

	/**
	 * Writes the paint directly, and the strokeWidth field is only read in init.
	 */
	public void setStrokeWidth(int width) {
		paint.setStrokeWidth(width);
	}

	public synchronized void start() {
		if (running.get()) {
			return;
		}

		running = new AtomicBoolean(true);
		final AtomicBoolean flag = running;
		new Thread() {
			@Override
			public void run() {
				while (true) {
					// Each sweep starts with the window just left of the view.
					FreeRockEKGView.this.stepOffset = -span;
					// A sweep ends once the left edge of the window passes viewWidth.
					while (stepOffset - interval < viewWidth) {
						if (!flag.get()) {
							return;
						}

						handler.post(refreshRunnable);
						try {
							Thread.sleep(refreshRate);
						} catch (InterruptedException e) {
						}
					}

					// Drops the graph just shown. If no graphs are left, drawCurrentGraph adds a
					// default one on the next draw.
					synchronized (graphs) {
						if (graphs.size() > 0) {
							graphs.remove(graphs.size() - 1);
						}
					}

					try {
						Thread.sleep(intervalTime);
					} catch (InterruptedException e) {
					}

					if (!flag.get()) {
						return;
					}
				}
			}
		}.start();
	}

	private class Graph {
		int color, darkColor, lightColor;
		int level;
		ArrayList<float[]> points = new ArrayList<float[]>();
		/**
		 * Set once points have been generated, and false means the view had no height when the
		 * graph was created.
		 */
		boolean ready = false;
	}
}
