package com.telrefen.burung.parkit;

/**
 * A {@link MetadataFetchTask.ErrorListener} that hands the {@link IcecastMetadata}
 * produced by a {@link MetadataFetchTask} for the given {@link AudioItem} to
 * {@link Audio211153#showTrackInfo} in order to show it to the user.
 */
final class Audio211153_StreamMetadataListener implements MetadataFetchTask.ErrorListener {

	final private Audio211153 activity;
	final private AudioItem item;

	Audio211153_StreamMetadataListener(Audio211153 activity, AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(final IcecastMetadata track) {
		activity.showTrackInfo(item, track);
	}

	@Override
	public final void onError(String badHtml, int errorStatus) {
		// Only statuses -3 and -1 keep the HTML. Other statuses change nothing and show nothing.
		switch (errorStatus) {
		case -3:
		case -1:
			activity.lastBadHtml = badHtml;
			break;
		}
	}
}
