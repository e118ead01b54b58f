/*
 * Plays a looping alarm sound at a forced media volume. start sets the music stream volume,
 * creates the player and starts a background thread. That thread reapplies the volume every 500 ms
 * until stop sets the stopped flag and interrupts it. stop releases the player so that a later
 * start can build a new one.
 */
package com.jalnerel.mobilecare.security.antitheft.helper;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.framework.util.AppEnvironment;

public class AlarmPlayer {

	private static final int DEFAULT_VOLUME = 7;
	private Context context;
	private MediaPlayer player;
	private boolean stopped = false;
	private boolean useMaxVolume = true;
	private VolumeKeeperThread volumeThread;

	public AlarmPlayer() {
		context = AppEnvironment.getContext();
	}

	public void start() {
		try {
			// A second start while a player exists does nothing, so only one player and one volume
			// thread run at a time.
			if (player != null) {
				return;
			}

			AudioManager audioManager = (AudioManager) context
					.getSystemService(Context.AUDIO_SERVICE);
			int volume;
			// With the max-volume flag off, the fixed level 7 is used regardless of the stream's
			// range.
			if (useMaxVolume) {
				volume = audioManager
						.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			} else {
				volume = DEFAULT_VOLUME;
			}

			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);

			player = MediaPlayer.create(context, R.raw.c);

			if (player.isPlaying()) {
				player.stop();
			}

			player.setLooping(true);
			stopped = false;
			volumeThread = new VolumeKeeperThread(audioManager, volume);
			volumeThread.start();
			player.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void stop() {
		// stop acts only while the sound is playing; otherwise player is kept, and start keeps
		// returning early.
		if (player != null && player.isPlaying()) {
			stopped = true;
			if (volumeThread != null && volumeThread.isAlive()) {
				volumeThread.interrupt();
			}
			player.stop();
			player.release();
			player = null;
		}
	}

	public boolean isPlaying() {
		return player != null && player.isPlaying();
	}

	public void setUseMaxVolume(boolean flag) {
		useMaxVolume = flag;
	}

	class VolumeKeeperThread extends Thread {

		AudioManager audioManager;
		int volume;

		public VolumeKeeperThread(AudioManager audioManager, int volume) {
			this.audioManager = audioManager;
			this.volume = volume;
		}

		@Override
		public void run() {
			// Either the flag or the interrupt ends the loop; the interrupt also cuts the 500 ms
			// sleep short.
			while (!stopped) {
				try {
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
					Thread.sleep(500);
				} catch (InterruptedException e) {
					break;
				}
			}
		}

	}
}
