/*
 * Runs when track info cannot be fetched: it closes the downloading dialog and shows a long toast
 * with the failure message.
 */
package com.telrefen.burung.parkit;

import android.widget.Toast;

/*
 * A {@link Runnable} to show {@link R.string#unable_to_get_track_info}.
 */
final class Audio211153_TrackInfoErrorToast implements Runnable {
	final private Audio211153 activity;

	Audio211153_TrackInfoErrorToast(Audio211153 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(Audio211153.DOWNLOADING_TRACK_INFO_DIALOG);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
