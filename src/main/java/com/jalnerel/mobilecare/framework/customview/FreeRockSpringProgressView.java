/*
 * Draws a pill-shaped progress bar as two rounded rectangles: a full-width background, then a bar
 * from the left edge whose width is width times progress over max. Height falls back to 15 dp
 * unless the parent sets it exactly. setProgress clamps its value to 0..max and redraws only when
 * the value changes.
 */
package com.jalnerel.mobilecare.framework.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class FreeRockSpringProgressView extends View{
	
	/**
	 * Opaque green by default; the background default of 0 is fully transparent.
	 */
	private int progressColor  = 0xff00ff00;
	private int backgroundColor = 0;
	
	private float max = 100.0f;
	private float progress = 0.0f;
	
	private int width;
	private int height;
	
	private Paint paint;
	
	public FreeRockSpringProgressView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	public FreeRockSpringProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public FreeRockSpringProgressView(Context context) {
		super(context);
		init(context);
	}
	
	private int dpToPx(int dp) {
	    float density = getContext().getResources().getDisplayMetrics().density;
	    // Rounds half away from zero: 15 dp at density 2.75 gives 41.25 + 0.5 = 41.75, which
	    // truncates to 41 px.
	    return (int) (dp * density + (dp >= 0 ? 0.5f : -0.5f));
	}
	
	private void init(Context context){

	}
	
	public float getMax(){
		return max;
	}

	public float getProgress(){
		return progress;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		paint = new Paint();
		paint.setAntiAlias(true);
		
		// Half the height as corner radius makes both ends semicircles; a 30 px tall bar gets
		// radius 15.
		int radius = height / 2;
		
		/* draw background */
		paint.setColor(backgroundColor);
		RectF backgroundRect = new RectF(
				0, 
				0, 
				0 + width, 
				0 + height);
		canvas.drawRoundRect(backgroundRect, radius, radius, paint);
		
		/* draw content */
		float progRatio = progress / max;
		
		RectF progressRect = new RectF(
				0, 
				0, 
				0 + (width) * progRatio, 
				0 + height);
		paint.setColor(progressColor);
		canvas.drawRoundRect(progressRect, radius, radius, paint);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		int predefinedHeight = dpToPx(15);
		
		// UNSPECIFIED leaves width 0, which draws nothing.
		if(widthMode == MeasureSpec.EXACTLY || widthMode == MeasureSpec.AT_MOST)
			width = widthSize;
		else width = 0;
		
		// Only an EXACTLY spec uses the given height; AT_MOST and UNSPECIFIED both use 15 dp, even
		// when AT_MOST allows less.
		if(heightMode != MeasureSpec.AT_MOST && heightMode != MeasureSpec.UNSPECIFIED)
			height = heightSize;
		else height = predefinedHeight;
		
		setMeasuredDimension(width, height);
	}



	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// After layout, the real size replaces whatever onMeasure stored.
		width = getWidth();
		height = getHeight();
	}

	@Override
	public void setBackgroundColor(int color) {
		// Stores the color only for the rounded background drawn in onDraw, rather than setting
		// the view's own background.
		backgroundColor = color;
		this.invalidate();
	}
	
	public void setMax(float max){
		this.max = max;
	}

	public void setProgress(float progress){
		if(progress < 0.0f) progress = 0.0f;
		if(progress > max) progress = max;
		
		if(this.progress != progress){
			this.progress = progress;
			this.invalidate();
		}
	}
	
	public void setProgressColor(int color){
		progressColor = color;
		this.invalidate();
	}
}
