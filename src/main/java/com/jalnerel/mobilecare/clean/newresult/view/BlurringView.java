package com.jalnerel.mobilecare.clean.newresult.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * Shows a blurred copy of another view (set with setBlurredView) under a light veil: the view is
 * drawn at an eighth of its size and scaled back up with filtering.
 */
public class BlurringView extends View {

    private static final int DOWNSAMPLE = 8;
    private View blurredView;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public BlurringView(Context context) {
        super(context);
    }

    public BlurringView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBlurredView(View blurredView) {
        this.blurredView = blurredView;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (blurredView == null || blurredView.getWidth() < DOWNSAMPLE || blurredView.getHeight() < DOWNSAMPLE) {
            return;
        }
        Bitmap small = Bitmap.createBitmap(blurredView.getWidth() / DOWNSAMPLE,
                blurredView.getHeight() / DOWNSAMPLE, Bitmap.Config.ARGB_8888);
        Canvas smallCanvas = new Canvas(small);
        smallCanvas.scale(1f / DOWNSAMPLE, 1f / DOWNSAMPLE);
        blurredView.draw(smallCanvas);
        canvas.drawBitmap(small, null, new Rect(0, 0, getWidth(), getHeight()), paint);
        canvas.drawColor(Color.argb(170, 255, 255, 255));
        small.recycle();
    }
}
