package com.telrefen.burung.parkit;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action every intervalMillis on the main thread while running.
 */
final class RepeatingTimer {
	final Handler handler = new Handler(Looper.getMainLooper());
	final long intervalMillis = 500L;
	volatile boolean running;
	final Runnable task;

	RepeatingTimer(final Runnable action) {
		task = new Runnable() {
			@Override
			public void run() {
				if (running) {
					action.run();
					handler.postDelayed(this, intervalMillis);
				}
			}
		};
	}
}
