package com.telrefen.burung.parkit;

/*
 * A {@link Runnable} to update the track info views and show the track info
 * dialog when the user has requested track info for the player.
 */
final class Audio211153_ShowTrackInfo implements Runnable {
	final private Audio211153 activity;
	final private AudioItem item;

	Audio211153_ShowTrackInfo(Audio211153 activity, AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}

	/**
	 * Artist, album, year and stream fields are cleared so values from an earlier track never show
	 * beside this item's title.
	 */
	@Override
	public final void run() {
		activity.removeDialog(Audio211153.DOWNLOADING_TRACK_INFO_DIALOG);
		activity.stopBlinking();
		activity.resetProgress();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackScrollReset();
		// The downloading dialog is already removed at this point, so only the track info dialog
		// is left open.
		activity.showingTrackInfo = true;
		activity.showDialog(Audio211153.TRACK_INFO_DIALOG);
	}
}
