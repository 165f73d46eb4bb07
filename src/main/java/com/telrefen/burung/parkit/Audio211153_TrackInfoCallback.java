/*
 * Fills the activity's track-info fields from a track info lookup result and opens the track info
 * dialog in place of the downloading dialog.
 */
package com.telrefen.burung.parkit;

/**
 * A {@link TrackInfoCallback} that fills in the track info of the activity,
 * calls {@link Audio211153#trackScrollReset()} and shows the track info
 * dialog.
 */
final class Audio211153_TrackInfoCallback implements TrackInfoCallback {

	final private Audio211153 activity;
	final private AudioItem item;

	Audio211153_TrackInfoCallback(Audio211153 activity, AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final AudioItem trackInfo) {
		activity.removeDialog(Audio211153.DOWNLOADING_TRACK_INFO_DIALOG);
		activity.stopBlinking();
		// The title and description always come from the item given at construction, not from the
		// lookup result.
		activity.trackInfoTitle = item.title;
		// A null result sets artist, album and year to empty strings, so values from an earlier
		// track are not shown.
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
		activity.showDialog(Audio211153.TRACK_INFO_DIALOG);
	}
}
