package com.telrefen.burung.parkit;

import android.widget.Toast;

/*
 * A {@link Runnable} to show {@link R.string#unable_to_get_track_info}.
 */
final class Audio211153$19 implements Runnable {
	final private Audio211153 activity;

	Audio211153$19(Audio211153 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// 3: track info progress dialog
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
