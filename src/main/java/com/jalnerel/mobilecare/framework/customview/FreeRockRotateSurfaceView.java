/*
 * Draws one or more drawables on a transparent surface placed above the window, each turned a
 * little further about the view centre on every frame by a background thread. setLayer or
 * setLayers wraps each Layer in a RotatingLayer starting at angle 0. startDrawing then builds a
 * DrawThread, which lays out those layers once from the layout params and padding and starts
 * looping. Each pass locks the canvas, clears it, advances and draws every layer, posts the frame
 * and sleeps for the current frequency in milliseconds. stopDrawing raises the thread's stop flag
 * and interrupts its sleep.
 */
package com.jalnerel.mobilecare.framework.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * This view shows rotating drawables (not rotating gracefully, just frame by frame),
 * redrawn on a separate thread.
 *
 */
public class FreeRockRotateSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
	/**
	 * True only while a DrawThread was actually started; stays false when begin found no layers,
	 * and is reset by stopDrawing.
	 */
	public boolean running = false;
	
	private SurfaceHolder holder; 
	
	private DrawThread drawThread;					/* run on it's own thread to draw */
	private long frequency;							/* used by DrawThread to fire redraw */
	private ArrayList<RotatingLayer> layers; 		/* store layers */
	
	public FreeRockRotateSurfaceView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		// Putting the surface above the window with a transparent format lets the cleared pixels
		// show the window content beneath the rotating drawables.
		setZOrderOnTop(true);
		holder = getHolder();
		holder.setFormat(PixelFormat.TRANSPARENT);
		holder.addCallback(this);
		
		frequency = 1; 							/* DrawThread sleeps 1 millisecond between frames */
		layers 	= new ArrayList<RotatingLayer>();
	}
	
	public FreeRockRotateSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		setZOrderOnTop(true);
		holder = getHolder();
		holder.setFormat(PixelFormat.TRANSPARENT);
		holder.addCallback(this);
		
		frequency = 1; 							/* DrawThread sleeps 1 millisecond between frames */
		layers 	= new ArrayList<RotatingLayer>();
	}
	
	public FreeRockRotateSurfaceView(Context context) {
		super(context);
		
		setZOrderOnTop(true);
		holder = getHolder();
		holder.setFormat(PixelFormat.TRANSPARENT);
		holder.addCallback(this);
		
		frequency = 1; 							/* DrawThread sleeps 1 millisecond between frames */
		layers 	= new ArrayList<RotatingLayer>();
	}
	
	/**
	 * Needs layout params to exist already. begin later passes params.width and params.height to
	 * each layer as its size, so pixel values set here before startDrawing become the drawing
	 * bounds.
	 */
	public void setSize(int width,int height){
		
		android.view.ViewGroup.LayoutParams params =  this.getLayoutParams();
		params.width = width;
		params.height = height;
		this.setLayoutParams(params);
	}
	
	public void startDrawing() {
		if(holder == null) return;
		
		// Stops any earlier thread first so that only one DrawThread posts frames to the holder.
		if(drawThread != null) stopDrawing();
		drawThread = new DrawThread(holder);
		
		// begin returns false when there are no layers, so the thread is never started and running
		// stays false.
		running = drawThread.begin() ? true : false;
	}
	
	
	public void stopDrawing(){
		if(drawThread != null){
			// Only flags and interrupts the thread without joining it, so the old thread may still
			// finish a frame after this returns.
			drawThread.requestStop();
			drawThread = null;
		}
		
		running = false;
	}
	
	public long getFrequency(){
		return frequency;
	}
	
	/**
	 * The list is new, but the Layer objects in it are the ones being drawn, so changing their
	 * speed or drawable changes the animation.
	 */
	public ArrayList<Layer> getLayers(){
		ArrayList<Layer> copy_list = new ArrayList<Layer>();
		
		synchronized(layers){
			for(RotatingLayer rlayer: layers) copy_list.add(RotatingLayer.getLayer(rlayer));
		}
		
		return copy_list;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// Clears the view's own canvas so nothing opaque is drawn behind the surface; the frames
		// themselves come from DrawThread.
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		super.onDraw(canvas);
	}

	public void setFrequency(long frequency){
		this.frequency = frequency;
	}
	
	/**
	 * Replaces every layer with this single one at angle 0. It is laid out only by the next
	 * startDrawing, so until then its pivot stays at 0,0.
	 */
	public void setLayer(Layer layer){
		layers.clear();
		
		RotatingLayer rlayer = new RotatingLayer();
		RotatingLayer.setLayer(rlayer, layer);
		RotatingLayer.setAngle(rlayer, 0f);
		
		layers.add(rlayer);
	}
	
	/**
	 * The new list is built first and null entries are skipped. A null or empty argument leaves
	 * the view with no layers, and startDrawing will then not start.
	 */
	public void setLayers(ArrayList<Layer> layers){
		ArrayList<RotatingLayer> temp = new ArrayList<RotatingLayer>();
		
		if(layers != null && !layers.isEmpty()){
			Iterator<Layer> iter = layers.iterator();
			while(iter.hasNext()){
				Layer layer = iter.next();
				if(layer == null) continue;
				
				RotatingLayer rlayer = new RotatingLayer();
				RotatingLayer.setLayer(rlayer, layer);
				RotatingLayer.setAngle(rlayer, 0f);
				
				temp.add(rlayer);
			}
		}
		
		this.layers.clear();
		this.layers.addAll(temp);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if(this.holder == null) this.holder = holder;
		
		// Locks on the holder, the same lock DrawThread takes, so this initial clear cannot
		// interleave with a frame.
		synchronized(this.holder){
			Canvas canvas = this.holder.lockCanvas();
			if(canvas != null){
				canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
				this.holder.unlockCanvasAndPost(canvas);
			}
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder arg0) {
	}
	
	/**
	 * Pairs a caller's Layer with the running angle and pivot used to draw it.
	 */
	private static class RotatingLayer{
		private float angle = 0.0f;			/* current rotation in degrees */
		private Layer layer;			/* wrapped layer */

		private float pivotX;			/* center point X */
		private float pivotY;			/* center point Y */
		
		static Layer getLayer(RotatingLayer rlayer){
			return rlayer.layer;
		}
		
		static void setAngle(RotatingLayer rlayer, float angle){
			rlayer.angle = angle;
		}
		
		static void setLayer(RotatingLayer rlayer, Layer layer){
			rlayer.layer = layer;
		}
		
		/**
		 * Insets the bounds by the left padding on both sides and the top padding on top and
		 * bottom, and pivots at the centre of the whole view. For example, 200x100 with padding 10
		 * and 5 gives bounds (10,5,190,95) and pivot (100,50).
		 */
		public void layout(int viewWidth,int viewHeight,int paddingLeft,int paddingTop){
			
			Drawable drawable = layer.getDrawable();
			
			if(layer != null && drawable != null){
				drawable.setBounds(paddingLeft, paddingTop, viewWidth - paddingLeft, viewHeight - paddingTop);
				
				pivotX = (float)(viewWidth)/2.0f;
				pivotY = (float)(viewHeight)/2.0f;
			}
		}
		
		public void draw(Canvas canvas) {
			 Drawable drawable = layer.getDrawable();
			 
			if(canvas != null && drawable != null){
				// save and restore keep one layer's rotation from carrying over to the next layer
				// drawn on the same canvas.
				canvas.save();
				{
					canvas.rotate(angle, pivotX, pivotY); 
					drawable.draw(canvas);
				}
				canvas.restore();
			}
		}
		
		/** 
		 * Always update the angle before draw the Layer;
		 * 
		 * @return this layer
		 */
		public RotatingLayer advance(){
			// The angle keeps growing without wrapping: speed 2 gives 2, 4, 6 degrees and so on,
			// and canvas.rotate accepts values past 360.
			if(layer != null) 
				angle = angle + layer.getSpeed();
			
			return RotatingLayer.this;
		}
	}
	
	/**
	 * How a layer looks like.
	 */
	public static class Layer{
		/**
		 * A negative speed turns the layer the other way.
		 */
		private float speed;			 /* how far (in degrees) the Layer rotates per frame */
		private Drawable drawable;		 /* which drawable */
		
		/**
		 * The copy shares the same Drawable instance; only the speed is independent.
		 */
		@Override
		protected Layer clone(){
			Layer layer = new Layer();
			layer.drawable = drawable;
			layer.speed = speed;
			return layer;
		}
		
		public Drawable getDrawable(){
			return drawable;
		}
		
		public float getSpeed(){
			return speed;
		}
		
		public void setDrawable(Drawable drawableRes){
			this.drawable = drawableRes;
		}
		
		public void setSpeed(float speed){
			this.speed = speed;
		}
	}
	
	/** 
	 * This Thread will redraw the FreeRockRotateSurfaceView 
	 */
	private class DrawThread extends Thread{
		private SurfaceHolder holder;
		/**
		 * Checked once per loop pass; set only by requestStop.
		 */
		private boolean stopped;
		
		DrawThread(SurfaceHolder holder){
			this.holder = holder;
		}
		
		boolean begin(){
			/* 
			 * If there are no layers, the DrawThread does nothing and returns false 
			 * immediately, otherwise, lays out the layers, runs the Thread and returns true 
			 * * */
			if(layers == null || layers.isEmpty()) return false;
			
			// These params must be non-null and hold pixel sizes, since they become every layer's
			// bounds and pivot.
			ViewGroup.LayoutParams params =  FreeRockRotateSurfaceView.this.getLayoutParams();
			{
				Iterator<RotatingLayer> iter = layers.iterator();
				while(iter.hasNext()){
					RotatingLayer layer = iter.next();
					layer.layout(params.width, params.height, FreeRockRotateSurfaceView.this.getPaddingLeft(), FreeRockRotateSurfaceView.this.getPaddingTop());
				}
			}
			
			stopped = false;
			super.start();
			return true;
		}
		
		void requestStop(){ 
			stopped = true;
			// The interrupt wakes the thread from Thread.sleep, so it sees the stop flag without
			// waiting out the full frequency.
			this.interrupt();
		}

		@Override
		public void run() {
			// With no layers there is nothing to draw, so the thread ends at once.
			if(holder == null || layers == null || layers.isEmpty()) return;
			
			Canvas canvas = null;
		
			while(!stopped){
				try{
					synchronized(holder){
						canvas = holder.lockCanvas();
						
						if(canvas != null){	
							// The surface is fully cleared on every frame because lockCanvas does
							// not promise to keep the previous frame's pixels.
							canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
							
							/* start to draw */
							Iterator<RotatingLayer> iter = layers.iterator();
							// advance runs before draw, so the first frame is already turned by
							// one step of speed, not drawn at 0.
							while(iter.hasNext())
								iter.next().advance().draw(canvas);
						}
					}
				}catch(Exception e){
					
				}finally{
					// The canvas is posted even when drawing threw, so the surface lock is
					// released before the next lockCanvas.
					if(canvas != null){
						try{
							holder.unlockCanvasAndPost(canvas);
						}catch(Exception e){}
					}
				}
				
				try {
					// The frequency is read on every pass, so setFrequency takes effect from the
					// next sleep.
					Thread.sleep(FreeRockRotateSurfaceView.this.getFrequency());
				} catch (InterruptedException e) {}
			}
		}
	}
}
