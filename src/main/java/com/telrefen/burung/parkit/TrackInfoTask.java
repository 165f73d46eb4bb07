/*
 * Base for AsyncTasks whose subclasses fetch a MetadataFetchResult in the background, which is
 * then handed to a MetadataListener on the main thread. Delivery is skipped when the task was
 * cancelled or no listener was given. A static helper reads the title and bitrate from a region of
 * a file through MediaMetadataRetriever.
 */
package com.telrefen.burung.parkit;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.FileDescriptor;
import java.io.IOException;

public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, MetadataFetchResult> {
	/**
	 * Passed as the length when the caller gives a negative one.
	 */
	private static final long UNKNOWN_LENGTH = 0x7ffffffffffffffL;

	private final MetadataListener listener;

	TrackInfoTask(MetadataListener listener) {
		super();
		this.listener = listener;
	}

	@Override
	protected void onPostExecute(MetadataFetchResult result) {
		if (isCancelled() || listener == null) return;

		// A null result is replaced by an error result, so the listener never receives null.
		listener.onMetadataDownloaded(result != null ? result : MetadataFetchResult.error(null));
	}

	// Reads the title and bitrate embedded in the audio file; throws a RuntimeException when the file can't be read.
	static IcecastMetadata readEmbeddedMetadata(FileDescriptor fd, long offset, long length) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();

		try {
			retriever.setDataSource(fd, offset, length >= 0 ? length : UNKNOWN_LENGTH);

			String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
			String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);

			title = (title != null) ? title.trim() : "";

			int kbps = 0;

			if (bitrate != null) {
				try {
					// The retriever reports bits per second; "128000" becomes 128, fractions are
					// truncated, and unparsable text gives 0.
					kbps = Integer.parseInt(bitrate.trim()) / 1000;
				} catch (NumberFormatException e) {
					kbps = 0;
				}
			}

			// With neither a title nor a positive bitrate, the shared empty metadata is returned
			// instead of a new object.
			if ((title.length() <= 0) && (kbps <= 0)) return IcecastMetadata.empty();

			return new IcecastMetadata(0, 0, 0, 0, 0, kbps, title);
		} finally {
			// Runs whether extraction succeeded or threw, so the retriever is released in every
			// case.
			try {
				retriever.release();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
