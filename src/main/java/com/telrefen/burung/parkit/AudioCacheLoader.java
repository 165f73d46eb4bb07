/*
 * Loads a named cache file into the static registry of AudioCacheService when an intent arrives.
 * It then broadcasts the outcome as LOADED, FILE_NOT_FOUND or ERROR, passing the triggering intent
 * along.
 */
package com.telrefen.burung.parkit;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;

		String fileName = intent.getStringExtra("com.telrefen.burung.parkit.extra.FILENAME");
		String result = "LOADED";

		// A missing or empty file name skips reading and reports ERROR.
		if ((fileName == null) || (fileName.length() == 0)) {
			result = "ERROR";
		} else {
			try {
				AudioCacheService.registerCache(fileName, AudioCacheMap.readFile(this, fileName));
			} catch (FileNotFoundException e) {
				result = "FILE_NOT_FOUND";
			} catch (IOException e) {
				e.printStackTrace();
				result = "ERROR";
			}
		}

		AudioCacheSaver.broadcast(this, "com.telrefen.burung.parkit.AudioCacheLoader.broadcast." + result, intent);
	}
}
