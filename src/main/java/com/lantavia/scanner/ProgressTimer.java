/*
 * Calls a listener a set number of times, spread evenly over a duration. Each tick is posted to
 * the Handler created with the timer, so it runs on the thread that built it.
 */
package com.lantavia.scanner;

import android.os.Handler;

import java.util.Timer;
import java.util.TimerTask;

public class ProgressTimer extends Timer {
    private Handler handler = new Handler();
    private int totalTicks, ticks;
    private long durationMs;
    private TickListener listener;

    public interface TickListener {
        void onTick (int totalTicks);
    }

    public ProgressTimer (int totalTicks, long durationMs, TickListener listener) {
        this.totalTicks = totalTicks;
        this.durationMs = durationMs;
        this.listener = listener;
    }

    public int getTicks() {
        return ticks;
    }

    public void start () {
        // Counting restarts at 1. With totalTicks = 4 the listener gets 1, 2 and 3, and the timer
        // cancels itself after the third call.
        ticks = 1;

        // The first run is immediate. The period uses integer division, so 1000 ms over 4 ticks
        // gives 250 ms. A zero totalTicks throws in the division, and a duration shorter than
        // totalTicks gives period 0, which Timer.schedule rejects.
        schedule(new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (null != listener) {
                            listener.onTick(ticks);
                            ticks++;

                            if (ticks == totalTicks) {
                                ProgressTimer.this.cancel();
                            }
                        } else
                            ProgressTimer.this.cancel();
                    }
                });
            }
        }, 0, durationMs / totalTicks);
    }
}
