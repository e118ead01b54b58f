package com.jalnerel.mobilecare.framework.customview;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.jalnerel.mobilecare.framework.util.BitmapUtils;
import com.jalnerel.mobilecare.framework.util.DeviceUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Grid of color tiles that flash at random
 */
public class FlashingImageGrid {
	private FlashTimer flasher;
	private List<ImageView> images;
	private Integer[] colors;

	public FlashingImageGrid(Context context, LinearLayout firstRow,
			LinearLayout secondRow, Bitmap bitmap) {
		this.images = new ArrayList<ImageView>();
		// Twenty colors are read here and indexed 0 to 19 below, so the array needs at least 20
		// entries.
		this.colors = BitmapUtils.getDiagonalColors(bitmap, 20);
		populateImages(context,firstRow,secondRow);
		flasher = new FlashTimer();
	}
	
	/**
	 * initialize
	 * construct views matching colors picked out of an image
	 * 
	 */
	private void populateImages(Context context, LinearLayout firstRow, LinearLayout secondRow) {
		// One params object is shared by every tile: the width is a thirteenth of the screen width
		// and the height is 35 pixels.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(DeviceUtils.getScreenSize(context).x/13, 35);
		lp.leftMargin = 5;
		lp.topMargin = 5;
		for (int i = 0; i < 20; i++) {
				View r = new ImageView(context);
				r.setLayoutParams(lp);
				r.setBackgroundColor(colors[i]);
				// 150 of 255 keeps idle tiles partly transparent.
				r.getBackground().setAlpha(150);
				// Tiles 0 to 9 go in the first row and tiles 10 to 19 in the second.
				if (i < 10){
					firstRow.addView(r);
				} else {
					secondRow.addView(r);
				}
				images.add((ImageView) r);
		}
	}

	/**
	 * create a repeating fade between faded and full color
	 */
	private Animation createFadeAnimation() {
		AlphaAnimation anim = new AlphaAnimation(0.1f, 1.0f);
		anim.setDuration(50);
		// Six 50 ms passes make one flash last 300 ms, longer than the 100 ms timer period, so
		// several tiles can flash at once.
		anim.setRepeatCount(5);
		anim.setRepeatMode(Animation.REVERSE);
		anim.start();
		return anim;
	}

	public void start() {
		flasher.startTimer();
	}

	public void stop() {
		flasher.stopTimer();
	}

	/**
	 * run a timer to pick random views to animate
	 */
	private class FlashTimer {
		private static final int
			MSG_FLASH = 0x10;

		Timer timer = new Timer();
		TimerTask task;

		/**
		 * A Handler built without a looper binds to the thread that creates this object, so
		 * flashes start there rather than on the Timer thread.
		 */
		public Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Random r = new Random();
				// Picks 1 to 19, so tile 0 is never flashed.
				int randomColorStart = r.nextInt(19) + 1;
				images.get(randomColorStart).startAnimation(createFadeAnimation());
			}
		};

		public void startTimer() {

			// initialize the TimerTask's job
			task = new TimerTask() {
				public void run() {
					Message message = new Message();
					message.what = MSG_FLASH;
					handler.sendMessage(message);
				}
			};

			// schedule the timer, after 100ms, repeat every 100ms
			if (timer == null) {
				timer = new Timer();
			}
			timer.schedule(task, 100, 100);
		}

		public void stopTimer() {
			if (timer != null) {
				// A cancelled Timer cannot be scheduled again, so it is dropped here and start()
				// creates a new one.
				timer.cancel();
				timer = null;
			}
			if (task != null) {
				task.cancel();
				task = null;
			}
		}

	}
}
