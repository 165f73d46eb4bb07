/*
 * Reads embedded metadata from an audio file already downloaded into the shared cache. Any missing
 * piece (uri, cache, cached flag, path, regular file) or read failure yields an error result
 * carrying the uri.
 */
package com.telrefen.burung.parkit;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class CacheTrackInfoTask extends TrackInfoTask<String> {

	public CacheTrackInfoTask(MetadataListener listener) {
		super(listener);
	}

	@Override
	protected MetadataFetchResult doInBackground(String... uris) {
		String uri = (uris != null && uris.length > 0) ? uris[0] : null;

		if ((uri == null) || (uri.length() <= 0)) return MetadataFetchResult.error(uri);

		AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");

		if ((cache == null) || !cache.isCached(uri)) return MetadataFetchResult.error(uri);

		String path = cache.getFilePath(uri);

		if ((path == null) || (path.length() <= 0)) return MetadataFetchResult.error(uri);

		File file = new File(path);

		if (!file.isFile()) return MetadataFetchResult.error(uri);

		FileInputStream in = null;

		try {
			in = new FileInputStream(file);

			// The whole file is read, from offset 0 to its full length.
			return MetadataFetchResult.success(readEmbeddedMetadata(in.getFD(), 0, file.length()));
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();

			return MetadataFetchResult.error(uri);
		} finally {
			// The stream is closed on every path, and a close failure is only logged.
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
