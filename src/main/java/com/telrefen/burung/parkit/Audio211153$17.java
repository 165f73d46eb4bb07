package com.telrefen.burung.parkit;

/**
 * A {@link TrackInfoCallback} that fills in the track info of the activity,
 * calls {@link Audio211153#updateTrackInfoViews()} and shows the track info
 * dialog.
 */
final class Audio211153$17 implements TrackInfoCallback {

	final private Audio211153 activity;
	final private AudioItem item;

	Audio211153$17(Audio211153 activity, AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final AudioItem trackInfo) {
		// 3: track info progress dialog
		activity.removeDialog(3);
		activity.stopProgressTicker();
		activity.trackInfoTitle = item.title;
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackScrollReset();
		activity.showingTrackInfo = true;
		activity.resetProgress();
		// 2: track info dialog
		activity.showDialog(2);
	}
}
