/*
 * Saves the audio cache map named by the FILENAME extra to app-private storage on a worker thread.
 * Each start command puts the service in the foreground with a low-importance notification. Once
 * the work is done, it sends a local broadcast ending in SAVED, CANCELLED or ERROR, carrying the
 * request's extras.
 */
package com.telrefen.burung.parkit;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;

public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * On Android O and later, the notification channel is created once, before startForeground
	 * uses its id.
	 */
	static void enterForeground(Service service) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);

			if ((manager != null) && (manager.getNotificationChannel("audio_cache") == null)) {
				manager.createNotificationChannel(new NotificationChannel("audio_cache", service.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
			}
		}

		service.startForeground(R.id.audio_download_notification, new NotificationCompat.Builder(service, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setOnlyAlertOnce(true)
				.setShowWhen(false)
				.build());
	}

	/**
	 * Copies every extra from the given intent, so receivers can tell which file the result
	 * belongs to.
	 */
	static void broadcast(Context context, String action, Intent extras) {
		Intent intent = new Intent(action);

		intent.addCategory(Intent.CATEGORY_DEFAULT);

		if ((extras != null) && (extras.getExtras() != null)) intent.putExtras(extras.getExtras());

		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Entering the foreground happens for each start request, before the intent is queued for
		// onHandleIntent.
		enterForeground(this);

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// Passing true also removes the notification.
		stopForeground(true);

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;

		String fileName = intent.getStringExtra("com.telrefen.burung.parkit.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getCache(fileName);
		String result = "SAVED";

		// CANCELLED means no map is registered under that file name, so nothing is written.
		if (map == null) {
			result = "CANCELLED";
		} else {
			try {
				map.writeFile(this, fileName);
			} catch (IOException e) {
				e.printStackTrace();
				result = "ERROR";
			}
		}

		broadcast(this, "com.telrefen.burung.parkit.AudioCacheSaver.broadcast." + result, intent);
	}
}
