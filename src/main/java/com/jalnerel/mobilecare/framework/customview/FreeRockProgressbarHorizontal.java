/*
 * Draws a horizontal progress bar as two filled rectangles: a full-size background and a progress
 * rectangle whose width is progress / maxProgress of the view width. incrementProgress advances by
 * one and requests a redraw, and the rectangles are recomputed on each draw.
 */
package com.jalnerel.mobilecare.framework.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.framework.util.ViewUtils;

/**
 * Horizontal Progress bar.
 */
public class FreeRockProgressbarHorizontal extends View {

    /**
     * Taken from the measure spec sizes in onMeasure.
     */
    int viewWidth;
    int viewHeight;

    int maxProgress;
    int progress;
    Paint backgroundPaint;
    Paint progressPaint;
    RectF backgroundRect;
    RectF progressRect;
    /**
     * Resource ids, resolved to colors once in the constructor; changing them afterwards does not
     * affect the paints.
     */
    int progressColor = R.color.Q;
    int backgroundColor = R.color.B;

    public FreeRockProgressbarHorizontal(Context context, AttributeSet attrs) {
        super(context, attrs);
        backgroundPaint = new Paint();
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setColor(ViewUtils.getColorCompat(backgroundColor,
                context.getTheme()));
        progressPaint = new Paint();
        progressPaint.setStyle(Paint.Style.FILL);
        progressPaint.setColor(ViewUtils.getColorCompat(progressColor,
                context.getTheme()));
        backgroundRect = new RectF();
        progressRect = new RectF();
        maxProgress = 100;
    }

    /**
     * E.g. progress 25, maxProgress 100 and width 400 give a progress rectangle 100 wide; progress
     * 0 gives an empty one.
     */
    private void updateRects() {
        backgroundRect.left = 0;
        backgroundRect.right = viewWidth;
        backgroundRect.top = 0;
        backgroundRect.bottom = viewHeight;
        progressRect.left = 0;
        progressRect.right = viewWidth * ((float) progress / maxProgress);
        progressRect.top = 0;
        progressRect.bottom = viewHeight;
    }

    /**
     * Increase progress
     */
    public void incrementProgress() {
        progress++;
        // postInvalidate may be called from threads other than the UI thread.
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Nothing is drawn in the layout editor preview.
        if (isInEditMode()) {
            return;
        }

        canvas.save();
        updateRects();
        canvas.drawRect(backgroundRect, backgroundPaint);
        canvas.drawRect(progressRect, progressPaint);
        canvas.restore();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Uses the spec sizes whatever the spec mode, so a wrap_content bar takes all the space
        // offered.
        float width = MeasureSpec.getSize(widthMeasureSpec);
        float height = MeasureSpec.getSize(heightMeasureSpec);
        viewWidth = (int) width;
        viewHeight = (int) height;
        setMeasuredDimension(viewWidth, viewHeight);
    }

}
