/*
 * Reads embedded track metadata from an asset descriptor on a background thread and wraps the
 * outcome as a success or error result. Once the descriptor is found non-null, the finally block
 * closes it whether reading succeeded or threw.
 */
package com.telrefen.burung.parkit;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {

	public AssetTrackInfoTask(MetadataListener listener) {
		super(listener);
	}

	@Override
	protected MetadataFetchResult doInBackground(AssetFileDescriptor... descriptors) {
		// Only the first descriptor is used; any further ones are neither read nor closed.
		AssetFileDescriptor descriptor = (descriptors != null && descriptors.length > 0) ? descriptors[0] : null;

		if (descriptor == null) return MetadataFetchResult.error(null);

		try {
			return MetadataFetchResult.success(readEmbeddedMetadata(descriptor.getFileDescriptor(),
					descriptor.getStartOffset(), descriptor.getLength()));
		} catch (RuntimeException e) {
			e.printStackTrace();

			return MetadataFetchResult.error(null);
		} finally {
			try {
				descriptor.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
