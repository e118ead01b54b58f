/*
 * Animates a booster screen on a SurfaceView. A background thread redraws roughly every 30 ms: it
 * spins a cover image 10 degrees per frame over a stretched background, and grows a ring of dots
 * one per frame until a knob image replaces them. Each frame also draws a hub image, a logo, an
 * alert line and a percentage. The view's first positive size is cached and drives all scaling,
 * and the render loop decodes and scales bitmaps lazily. surfaceCreated prepares a RenderThread
 * and startDrawing starts it; stopDrawing or surfaceDestroyed clears the running flag, joins the
 * thread and frees scaled bitmaps.
 */
package com.jalnerel.mobilecare.clean.booster.deepsleep.ui.customeview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.framework.helper.LanguageResourceLoader;

public class BoosterCoverBlade extends SurfaceView implements SurfaceHolder.Callback {
    /**
     * Polled by the render loop on every iteration; clearing it ends the thread once its current
     * frame finishes.
     */
    public boolean running = false;
    private RenderThread renderThread;
    private Bitmap coverBitmap = null;
    private Bitmap scaledCover = null;
    private Bitmap knobBitmap = null;
    private Bitmap scaledKnob = null;
    private Bitmap logoBitmap = null;
    private Bitmap hubBitmap = null;
    private Bitmap scaledHub = null;
    private Bitmap backgroundBitmap = null;
    private int coverWidth;
    private int coverHeight;
    private int knobWidth;
    private int knobHeight;
    private int hubWidth;
    private int hubHeight;
    /**
     * Set from the first positive size seen in onSizeChanged or onLayout, and -1 until then; the
     * render loop skips frame work until both sizes are positive.
     */
    private int viewWidth = -1;
    private int viewHeight = -1;
    /**
     * Degrees, stepped by -10 each frame and wrapped from -360 back to 0; the scaled cover and
     * knob are only built on a frame that starts at -20.
     */
    private int spinAngle = 0;
    /**
     * Pivot of the scaled cover, computed once while zero and then kept for every later frame.
     */
    private int drawPivotX = 0;
    private int drawPivotY = 0;
    private int dotCount;
    private int dotMaxRadius;
    private int dotMinRadius;
    private int fillColor;
    private int strokeColor;
    private Paint fillPaint;
    private Paint strokePaint;
    private Paint alertPaint;
    private Paint valuePaint;
    private Paint unitPaint;
    private int orbitRadius = 0;
    private float radiusStep;
    private double angleStep;
    /**
     * Frames since the current RenderThread was constructed; the dot intro is drawn while this is
     * at most dotCount.
     */
    private int frameCount;
    private String boostPercent = "0";

    public BoosterCoverBlade(Context context) {
        this(context, null);
    }

    public BoosterCoverBlade(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BoosterCoverBlade(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.t0);
        // Defaults are 10 dots, radii from 10dp down to 2dp, and white.
        dotCount = typedArray.getInt(R.styleable.t0_bladeDotCount, 10);
        dotMaxRadius = typedArray.getDimensionPixelSize(R.styleable.t0_bladeDotMaxRadius, dipToPx(10));
        dotMinRadius = typedArray.getDimensionPixelSize(R.styleable.t0_bladeDotMinRadius, dipToPx(2));
        fillColor = typedArray.getColor(R.styleable.t0_bladeDotColor, Color.WHITE);
        strokeColor = typedArray.getColor(R.styleable.t0_bladeDotColor, Color.WHITE);
        typedArray.recycle();

        SurfaceHolder holder = getHolder();
        holder.addCallback(this);

        loadBitmaps();
    }

    /**
     * Requests ALPHA_8 pixels. Above 240 dpi, the target density is set to the resource's own
     * density, which openRawResource reads into typedValue, so the bitmap keeps its stored pixel
     * size instead of being scaled to the screen. At 240 dpi or below, the resource is decoded
     * with default options and normal density scaling.
     */
    private Bitmap decodeAlphaBitmap(int resourceId) {
        Bitmap result;
        int responsedpi = getResources().getDisplayMetrics().densityDpi;
        TypedValue typedValue = new TypedValue();
        getResources().openRawResource(resourceId, typedValue);
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inPreferredConfig = Bitmap.Config.ALPHA_8;
        if (responsedpi > 240) {
            opts.inTargetDensity = typedValue.density;
            Bitmap original = BitmapFactory.decodeResource(getResources(), resourceId, opts);
            result = original;
        } else {
            result = BitmapFactory.decodeResource(getResources(), resourceId);
        }
        return result;
    }

    /**
     * The cast truncates toward zero; at density 2, dipToPx(10) gives 20.
     */
    private int dipToPx(int dip) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, getResources().getDisplayMetrics());
    }

    /**
     * Decoded at construction so their sizes are known for per-frame scaling; the render loop
     * decodes the cover again if it has been recycled.
     */
    private void loadBitmaps() {
        coverBitmap = decodeAlphaBitmap(R.mipmap.z5);
        coverWidth = coverBitmap.getWidth();
        coverHeight = coverBitmap.getHeight();

        knobBitmap = decodeAlphaBitmap(R.mipmap.B5);
        knobWidth = knobBitmap.getWidth();
        knobHeight = knobBitmap.getHeight();
    }

    /**
     * Recycles and nulls the old scaled hub so the next frame rescales the new image. The render
     * loop scales hubBitmap whenever scaledHub is null, so this must be called before frames
     * begin.
     */
    public void setHubDrawable(Drawable drawable) {
        if (scaledHub != null) {
            scaledHub.recycle();
        }
        scaledHub = null;

        hubBitmap = drawableToBitmap(drawable);
        hubWidth = hubBitmap.getWidth();
        hubHeight = hubBitmap.getHeight();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Only the first positive size is kept; later resizes do not change the geometry used for
        // drawing.
        if (viewWidth <= 0) {
            viewWidth = w;
        }
        if (viewHeight <= 0) {
            viewHeight = h;
        }
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Covers a layout pass that arrives before a size callback has reported positive values.
        if (viewWidth <= 0) {
            viewWidth = getWidth();
        }
        if (viewHeight <= 0) {
            viewHeight = getHeight();
        }

        super.onLayout(changed, left, top, right, bottom);
    }

    /**
     * Rasterizes at the drawable's intrinsic size, so the drawable must report a positive
     * intrinsic width and height; createBitmap rejects zero or negative sizes.
     */
    private Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * A Thread object can only be started once, so calling this twice without surfaceCreated
     * supplying a new RenderThread throws IllegalThreadStateException.
     */
    public void startDrawing() {
        running = true;
        if (renderThread == null) {
            renderThread = new RenderThread(getHolder());
        }
        renderThread.start();
    }

    /**
     * Runs the same teardown as surface destruction: it stops and joins the thread, then frees
     * bitmaps.
     */
    public void stopDrawing() {
        SurfaceHolder holder = getHolder();
        surfaceDestroyed(holder);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Only prepares a fresh thread; startDrawing is what starts it.
        renderThread = new RenderThread(getHolder());
        running = true;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        running = false;

        // Joining before recycling keeps the render thread from drawing bitmaps while they are
        // being freed.
        try {
            if (renderThread != null) {
                renderThread.join();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Nulling it lets the loop rebuild the scaled cover on a later frame that starts at
        // spinAngle -20.
        if (null != scaledCover) {
            scaledCover.recycle();
            scaledCover = null;
        }
        if (null != logoBitmap) {
            coverBitmap.recycle();
        }
        // The loop checks isRecycled, then decodes and rescales the background again on its next
        // frame.
        if (backgroundBitmap != null) {
            backgroundBitmap.recycle();
        }
    }

    private class RenderThread extends Thread {
        private SurfaceHolder holder;

        /**
         * Builds the paints shared with drawScene and resets frameCount, so each new thread
         * replays the dot intro.
         */
        private RenderThread(SurfaceHolder holder) {
            this.holder = holder;

            fillPaint = new Paint();
            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.setAntiAlias(true);
            fillPaint.setColor(fillColor);

            strokePaint = new Paint();
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(dipToPx(1));
            strokePaint.setAntiAlias(true);
            strokePaint.setColor(strokeColor);

            alertPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            alertPaint.setTextSize(spToPx(24));
            // Style 2 is Typeface.ITALIC.
            Typeface tf = Typeface.create(Typeface.SANS_SERIF, 2);
            alertPaint.setTextAlign(Paint.Align.CENTER);
            alertPaint.setTypeface(tf);
            alertPaint.setStyle(Paint.Style.FILL);
            alertPaint.setColor(Color.WHITE);

            valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            valuePaint.setTextSize(spToPx(70));
            valuePaint.setTextAlign(Paint.Align.CENTER);
            valuePaint.setTypeface(Typeface.SANS_SERIF);
            valuePaint.setStyle(Paint.Style.FILL);
            valuePaint.setColor(Color.WHITE);

            unitPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            unitPaint.setTextSize(spToPx(30));
            unitPaint.setTextAlign(Paint.Align.CENTER);
            unitPaint.setTypeface(Typeface.SANS_SERIF);
            unitPaint.setStyle(Paint.Style.FILL);
            unitPaint.setColor(Color.WHITE);

            frameCount = 0;
        }

        @Override
        public void run() {
            // Kept across frames: the last rotation is reused while no new one is built
            Matrix coverMatrix = null;
            Canvas canvas = null;
            while (running) {
                long frameStartTime = System.currentTimeMillis();
                if (viewWidth > 0 && viewHeight > 0) {
                    // From a fresh start, frames begin at spinAngle 0, then -10, then -20, so the
                    // scaled cover and knob first exist on the third frame.
                    if ((scaledCover == null) && spinAngle == -20) {
                        if (null == coverBitmap || coverBitmap.isRecycled()) {
                            coverBitmap = decodeAlphaBitmap(R.mipmap.z5);
                            coverWidth = coverBitmap.getWidth();
                            coverHeight = coverBitmap.getHeight();
                        }
                        Matrix matrix = new Matrix();
                        // Both axes divide the same length, viewWidth minus 110dp, so the cover
                        // becomes a square of that side. For example, with viewWidth 1080, density
                        // 2 and a 400px cover, the scale is (1080-220)/400 = 2.15.
                        float scaleWidth = ((float) viewWidth - dipToPx(110)) / coverWidth;
                        float scaleHeight = ((float) viewWidth - dipToPx(110)) / coverHeight;
                        matrix.postScale(scaleWidth, scaleHeight);
                        scaledCover = Bitmap.createBitmap(coverBitmap, 0, 0, coverWidth, coverHeight, matrix, true);
                        matrix.reset();
                    }
                    if ((scaledKnob == null) && spinAngle == -20) {
                        Matrix matrix = new Matrix();
                        // The knob becomes a square with a side of viewWidth minus 80dp.
                        float scaleWidth = ((float) viewWidth - dipToPx(80)) / knobWidth;
                        float scaleHeight = ((float) viewWidth - dipToPx(80)) / knobHeight;
                        matrix.postScale(scaleWidth, scaleHeight);
                        scaledKnob = Bitmap.createBitmap(knobBitmap, 0, 0, knobWidth, knobHeight, matrix, true);
                        matrix.reset();
                    }
                    if (null == backgroundBitmap || backgroundBitmap.isRecycled()) {
                        Bitmap bgtmp = decodeAlphaBitmap(R.mipmap.y5);
                        // Stretched to cover the whole cached view size.
                        backgroundBitmap = Bitmap.createScaledBitmap(bgtmp, viewWidth, viewHeight, true);
                    }
                    if (null == logoBitmap || logoBitmap.isRecycled()) {
                        logoBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.J);
                    }
                    if (scaledHub == null) {
                        Matrix matrix = new Matrix();
                        // The hub is scaled to a 50dp square; a 100px hub at density 2 scales by
                        // 100/100 = 1.
                        float scaleWidth = (float) dipToPx(50) / hubWidth;
                        float scaleHeight = (float) dipToPx(50) / hubHeight;
                        matrix.postScale(scaleWidth, scaleHeight);
                        scaledHub = Bitmap.createBitmap(hubBitmap, 0, 0, hubWidth, hubHeight, matrix, true);
                        matrix.reset();
                    }

                    // On a view wider than tall, the radius equals the height. Otherwise it is
                    // half the width minus 40dp and minus the largest dot radius; for example,
                    // 1080 wide at density 2 gives 540-80-20 = 440.
                    orbitRadius = (getWidth() > getHeight()) ? getHeight() : (viewWidth / 2) - dipToPx(40) - dotMaxRadius;
                    // With radii of 20 and 4 px and 10 dots, each later dot shrinks by 1.6 px.
                    radiusStep = (float) (dotMaxRadius - dotMinRadius) / dotCount;
                    angleStep = 2 * Math.PI / dotCount;
                    // The nested assignment just subtracts 10, so a full turn takes 36 frames.
                    spinAngle = spinAngle -= 10;
                    if (spinAngle == -360) {
                        spinAngle = 0;
                    }
                    frameCount++;

                    // On the frame where spinAngle wraps to 0, no new matrix is built, so the
                    // previous rotation is drawn again.
                    if (scaledCover != null && spinAngle <= -10) {
                        coverMatrix = new Matrix();
                        if (drawPivotX == 0)
                            drawPivotX = scaledCover.getWidth() / 2;
                        if (drawPivotY == 0)
                            drawPivotY = scaledCover.getHeight() / 2;
                        // Rotates about the cover's center, then moves that center to
                        // (viewWidth/2, viewWidth/2 + 10dp). The cover is square, so the
                        // horizontal pivot also serves vertically. A side of 860 gives pivot 430
                        // and offsets of 110 across and 130 down at density 2.
                        coverMatrix.postTranslate(-drawPivotX, -drawPivotY);
                        coverMatrix.postRotate(spinAngle);
                        coverMatrix.postTranslate(drawPivotX, drawPivotY);
                        coverMatrix.postTranslate(viewWidth / 2 - drawPivotX, viewWidth / 2 - drawPivotX + dipToPx(10));
                    }

                    try {
                        canvas = holder.lockCanvas();
                        if (holder != null) {
                            if (canvas != null) {
                                drawScene(canvas, coverMatrix);
                            }
                            // Sleeps the rest of a 30 ms budget: a 12 ms frame sleeps 18 ms, and a
                            // frame over 30 ms does not sleep.
                            long deltaTime = System.currentTimeMillis() - frameStartTime;
                            long sleepTime = Math.max(0, (30 - deltaTime));
                            Thread.sleep(sleepTime);
                        } else {
                            break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // Posting in finally releases the canvas lock even when drawing or
                        // sleeping threw.
                        if (canvas != null) {
                            try {
                                holder.unlockCanvasAndPost(canvas);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                }
            }
        }
    }

    /**
     * Read on every frame; the value must be non-null because drawScene calls equals on it.
     */
    public void setBoostPercent(String percent) {
        boostPercent = percent;
    }

    private void drawScene(Canvas canvas, Matrix coverMatrix) {

        if (viewHeight > 0 && viewWidth > 0) {
            // Clears the whole surface before the layers are drawn.
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            if (null != backgroundBitmap) {
                canvas.drawBitmap(backgroundBitmap, 0, 0, null);
            }
            if (null != scaledCover && null != coverMatrix) {
                canvas.drawBitmap(scaledCover, coverMatrix, null);
            }
            // Dots appear one per frame around the orbit, then the knob image takes over
            if (frameCount <= dotCount) {
                // Dot i sits at angle i times angleStep, measured from the top and moving
                // clockwise, since y subtracts the cosine. Its radius shrinks by radiusStep per
                // index, so i=3 gives 20 - 4.8 = 15.2 px. On the frame where frameCount equals
                // dotCount, every dot is drawn at the minimum radius.
                for (int i = 0; i < frameCount; i++) {
                    float radius;
                    if (frameCount < dotCount) {
                        radius = dotMaxRadius - (radiusStep * i);
                    } else {
                        radius = dotMinRadius;
                    }
                    double animationAngle = (angleStep) * i;
                    float x = (float) (this.getWidth() / 2 + orbitRadius * Math.sin(animationAngle));
                    float y = (float) (this.getWidth() / 2 - orbitRadius * Math.cos(animationAngle)) + dipToPx(10);
                    canvas.drawCircle(x, y, radius, fillPaint);
                }
            } else {
                Matrix matrix = new Matrix();
                // Centers the square knob horizontally and uses the same offset plus 10dp
                // vertically, matching the ring center.
                matrix.postTranslate(((this.viewWidth - scaledKnob.getWidth()) / 2), ((viewWidth - scaledKnob.getWidth()) / 2) + dipToPx(10));
                canvas.drawBitmap(scaledKnob, matrix, null);
                canvas.drawCircle(this.getWidth() / 2, this.getWidth() / 2 + dipToPx(10), viewWidth / 2 - dipToPx(50), strokePaint);
                matrix.reset();
            }
            // A ring of radius viewWidth/2 minus 50dp around the same center as the dots and
            // cover.
            canvas.drawCircle(this.getWidth() / 2, this.getWidth() / 2 + dipToPx(10), viewWidth / 2 - dipToPx(50), strokePaint);
            if (scaledHub != null) {
                canvas.drawBitmap(scaledHub, (viewWidth - dipToPx(50)) / 2, ((viewWidth - dipToPx(50)) / 2) + dipToPx(10), null);
            }
            // Logo inset 10dp from the top-left corner.
            canvas.drawBitmap(logoBitmap, dipToPx(10), dipToPx(10), null);
            // Only the rect's centerX, viewWidth/2, is used. The baseline uses integer division
            // first, so a viewHeight of 1400 gives 200*5 = 1000.
            Rect rect = new Rect(viewWidth / 2, 50, viewWidth / 2, 200);
            canvas.drawText(LanguageResourceLoader.getString("power_booster_custom_toast_alert"), rect.centerX(), viewHeight / 7 * 5, alertPaint);

            // "100" has an extra digit, so the value moves 10dp further left and the % sign 10dp
            // further right. The baseline is viewHeight/8*7, so a height of 1000 gives 875.
            if (!boostPercent.equals("100")) {
                canvas.drawText(boostPercent, viewWidth / 2 - dipToPx(10), viewHeight / 8 * 7, valuePaint);
                canvas.drawText("%", viewWidth / 2 + dipToPx(40), viewHeight / 8 * 7, unitPaint);
            } else {
                canvas.drawText(boostPercent, viewWidth / 2 - dipToPx(20), viewHeight / 8 * 7, valuePaint);
                canvas.drawText("%", viewWidth / 2 + dipToPx(50), viewHeight / 8 * 7, unitPaint);
            }
        }
    }

    /**
     * The cast truncates toward zero, like dipToPx.
     */
    public int spToPx(float sp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, this.getResources().getDisplayMetrics());
    }
}
