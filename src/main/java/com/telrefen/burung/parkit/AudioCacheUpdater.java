/*
 * Marks one cache entry as downloaded and saves its cache file, running as a foreground service
 * while it works. It takes the map already registered for the file, else reads it from disk, else
 * starts an empty one. It then sets the entry's path, cached flag and DOWNLOADED status, writes
 * the file, registers the map and broadcasts SAVED, CANCELLED or ERROR.
 */
package com.telrefen.burung.parkit;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService {
	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The foreground is entered before the superclass queues the intent for the worker thread.
		AudioCacheSaver.enterForeground(this);

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		stopForeground(true);

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Intents with any other action are dropped without a broadcast.
		if ((intent == null) || !"com.telrefen.burung.parkit.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) return;

		String fileName = intent.getStringExtra("com.telrefen.burung.parkit.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.telrefen.burung.parkit.extra.KEY");
		String path = intent.getStringExtra("com.telrefen.burung.parkit.extra.PATH");
		String result = "SAVED";

		// Any missing or empty extra gives CANCELLED without touching the cache.
		if ((fileName == null) || (fileName.length() == 0) || (key == null) || (key.length() == 0) || (path == null) || (path.length() == 0)) {
			result = "CANCELLED";
		} else {
			try {
				AudioCacheMap map = AudioCacheService.getCache(fileName);

				if (map == null) {
					try {
						map = AudioCacheMap.readFile(this, fileName);
					} catch (FileNotFoundException e) {
						// A cache file that does not exist yet is not an error: a fresh map is
						// filled and written out below.
						map = new AudioCacheMap(null);
					}
				}

				map.setPath(key, path);
				map.setCached(key, true);
				map.setStatus(key, CacheItem.Status.DOWNLOADED);
				map.writeFile(this, fileName);

				// Registering after the write lets later getCache calls see the update without
				// rereading the file.
				AudioCacheService.registerCache(fileName, map);
			} catch (IOException e) {
				e.printStackTrace();
				result = "ERROR";
			}
		}

		AudioCacheSaver.broadcast(this, "com.telrefen.burung.parkit.AudioCacheUpdater.broadcast." + result, intent);
	}
}
