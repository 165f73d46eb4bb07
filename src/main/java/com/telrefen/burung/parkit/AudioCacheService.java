/*
 * Keeps the in-memory AudioCacheMap for the current cache file, starts audio downloads through
 * FileDownloader, and reports every outcome as local AudioCache broadcasts. A download goes
 * through download(), which marks the item QUEUED, enters foreground and records the URI in
 * pendingDownloads and activeDownloads. FileDownloaderReceiver and AudioCacheUpdaterReceiver then
 * update statuses and settle that counter; when it reaches zero the map is saved if changed and
 * the service leaves foreground. Saves and loads are handed to AudioCacheSaver and
 * AudioCacheLoader, and their results are matched against pendingSave, loadingFile and
 * pendingLoad. A static registry keyed by file name holds each map while those jobs run, and
 * lastChangeMillis against lastSaveMillis decides whether a save is due.
 */
package com.telrefen.burung.parkit;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.collection.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements CacheServiceApi by delegating to cacheMap; the public accessors return neutral values
 * (empty item, false, "") once onDestroy has set cacheMap to null.
 */
public class AudioCacheService extends Service implements CacheServiceApi {
	/**
	 * Static registry from cache file name to map, created lazily as a ConcurrentHashMap; being
	 * static, its entries are shared by every instance of this service in the process.
	 */
	private static Map<String, AudioCacheMap> cacheMaps = null;

	/**
	 * Stamped by each status change of the adopted map and by each accepted load; lastSaveMillis
	 * is stamped only by a SAVED result, so a change at 1000 ms after a save at 900 ms counts as
	 * unsaved.
	 */
	private long lastChangeMillis;
	private long lastSaveMillis;

	LocalBroadcastManager broadcaster;

	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * URIs whose downloads this service is waiting on; set back to null whenever the last one is
	 * removed, so every reader checks for null first.
	 */
	private Set<String> pendingDownloads;

	/**
	 * Name of the file whose save is in flight, "" when none; saver results are accepted only for
	 * this name, and startSaving refuses a second save of the same name.
	 */
	private String pendingSave;
	private String loadingFile;
	/**
	 * Read after each saver result: a non-empty value has its load started then and is cleared.
	 */
	private String pendingLoad = "";

	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;

	/**
	 * Name of the cache file that cacheMap belongs to, "" when none; download() sends it to
	 * FileDownloader so each result can be routed back to this map or to the updater.
	 */
	String currentFile = "";

	/**
	 * Turns a map's delete result into a DELETED broadcast or an ERROR broadcast carrying the
	 * path; each map this service adopts gets this listener.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {

		@Override
		public final void onDeleteResult(String key, String path, boolean deleted) {
			if (deleted) {
				broadcastDeleted(key, path);
			} else {
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

	/**
	 * Counts downloads that put the service in foreground; whenever a completion drives it to 0 or
	 * below it is clamped to 0, the map is saved if changed and foreground ends.
	 */
	private int activeDownloads;

	/**
	 * An empty or null key is ignored and a null cache removes the key, so callers unregister a
	 * map by passing null.
	 */
	public static void registerCache(String key, AudioCacheMap cache) {
		if ((key == null) || (key.length() <= 0)) return;

		if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();

		if (cacheMaps == null) return;

		if (cache != null) {
			cacheMaps.put(key, cache);
		} else {
			cacheMaps.remove(key);
		}
	}

	/**
	 * Reads the "notfound_" flag that markNotFound writes into the private "AudioCacheService"
	 * preferences; fileName must be non-null because its length is read without a check, and an
	 * empty name gives false.
	 */
	static boolean isMarkedNotFound(Context context, String fileName) {
		boolean result = false;

		if (fileName.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

			if (prefs != null) result = prefs.getBoolean("notfound_" + fileName, false);
		}

		return result;
	}

	private void saveIfChanged() {
		if (hasUnsavedChanges()) {
			startSaving(currentFile, cacheMap);
		}
	}

	/**
	 * Ignores empty names, a null map and a save already pending for the same name, so repeated
	 * save requests for one file collapse into one saver run.
	 */
	private void startSaving(String fileName, AudioCacheMap cache) {
		if ((fileName == null) || (fileName.length() <= 0) || (cache == null) || fileName.equals(pendingSave)) return;

		Intent intent = new Intent(this, AudioCacheSaver.class);

		// Registered before the saver starts, so getCache(fileName) returns this map for as long
		// as the save runs.
		registerCache(fileName, cache);

		intent.putExtra("com.telrefen.burung.parkit.extra.FILENAME", fileName);

		pendingSave = fileName;

		ContextCompat.startForegroundService(this, intent);
	}

	public static AudioCacheMap getCache(String fileName) {
		if ((fileName == null) || (fileName.length() <= 0) || (cacheMaps == null)) return null;

		return cacheMaps.get(fileName);
	}

	/**
	 * The flag is written with apply(), so the preferences file is updated asynchronously while
	 * readers in this process see the new value at once.
	 */
	private static void markNotFound(Context context, String fileName) {
		if ((fileName == null) || (fileName.length() <= 0)) return;

		SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

		if (prefs == null) return;

		SharedPreferences.Editor editor = prefs.edit();

		if (editor != null) {
			editor.putBoolean("notfound_" + fileName, true);
			editor.apply();
		}
	}

	private boolean hasUnsavedChanges() {
		return lastChangeMillis > lastSaveMillis;
	}

	/**
	 * Built once and reused, so each progress update rewrites the same notification on the
	 * "audio_cache" channel created in onCreate; setOnlyAlertOnce keeps those repeated updates
	 * silent.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		}

		return notificationBuilder;
	}

	/**
	 * ArraySet ignores a URI that is already present, so one URI is never counted twice in the
	 * set.
	 */
	private void addPendingDownload(String filePath) {
		if (pendingDownloads == null) pendingDownloads = new ArraySet<>();

		pendingDownloads.add(filePath);
	}

	/**
	 * An event concerns this service when its AUDIO_CACHE_FILENAME equals currentFile or its URI
	 * is already an item of cacheMap; DOWNLOADED is also forwarded to the updater when it came
	 * from another file.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		public FileDownloaderReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			final String fileName = intent.getStringExtra("com.telrefen.burung.parkit.extra.AUDIO_CACHE_FILENAME");
			boolean isCurrentFile = (fileName != null) && fileName.equals(currentFile);

			if ("com.telrefen.burung.parkit.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.telrefen.burung.parkit.extra.FROM_URI");

				if ((fromUri != null) && (fromUri.length() > 0) && (isCurrentFile || cacheMap.hasItem(fromUri))) {
					String toPath = intent.getStringExtra("com.telrefen.burung.parkit.extra.TO_PATH");

					// Adding the URI to pendingDownloads here means a later CANCELLED or ERROR for
					// it will also settle activeDownloads.
					cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
					addPendingDownload(fromUri);

					Intent downloadingIntent = new Intent();

					downloadingIntent.setAction("com.telrefen.burung.parkit.AudioCache.broadcast.DOWNLOADING");
					downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
					downloadingIntent.putExtra("com.telrefen.burung.parkit.extra.FROM_URI", fromUri);
					downloadingIntent.putExtra("com.telrefen.burung.parkit.extra.TO_PATH", toPath);

					broadcaster.sendBroadcast(downloadingIntent);
				}
			}

			if ("com.telrefen.burung.parkit.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.telrefen.burung.parkit.extra.FROM_URI");

				if ((fromUri != null) && (fromUri.length() > 0)) {
					if (isCurrentFile || cacheMap.hasItem(fromUri)) {
						String toPath = intent.getStringExtra("com.telrefen.burung.parkit.extra.TO_PATH");
						boolean standAlone = false;

						// Marks the item as cached before its status changes, so a listener
						// reacting to DOWNLOADED already sees it cached.
						cacheMap.setCached(fromUri, true);
						cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

						// Autoplay fires only when the downloader echoes AUTOPLAY; a cancelled
						// PendingIntent is ignored and handling continues.
						if (intent.getBooleanExtra("com.telrefen.burung.parkit.extra.AUTOPLAY", false)) {
							PendingIntent autoPlayIntent = intent.getParcelableExtra("com.telrefen.burung.parkit.extra.AUTOPLAY_INTENT");

							if (autoPlayIntent != null) {
								try {
									autoPlayIntent.send();
								} catch (PendingIntent.CanceledException e) {
								}
							}
						}

						// Decided before the URI leaves pendingDownloads; a download that is
						// neither for the current file nor pending leaves activeDownloads
						// untouched.
						if (!(isCurrentFile || isPendingDownload(fromUri))) standAlone = true;

						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);

							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}

						broadcastDownloaded(fromUri, toPath);

						if (!standAlone) {
							--activeDownloads;

							// With two downloads running the counter goes 2, then 1 with no
							// action, then 0, when the map is saved if changed and
							// stopForeground(true) also removes the notification.
							if (activeDownloads <= 0) {
								activeDownloads = 0;

								saveIfChanged();

								stopForeground(true);
							}
						}
					}

					// Runs even when the branch above matched via cacheMap.hasItem, so a result
					// for another file both updates this map and goes to the updater.
					if (!isCurrentFile) {
						String toPath = intent.getStringExtra("com.telrefen.burung.parkit.extra.TO_PATH");

						// Download belongs to another cache file: let the updater record it there
						if ((fileName != null) && !fileName.isEmpty()
								&& (fromUri != null) && !fromUri.isEmpty()
								&& (toPath != null) && !toPath.isEmpty()) {
							Intent broadcastIntent = new Intent("com.telrefen.burung.parkit.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);

							// All downloader extras, including AUTOPLAY and AUTOPLAY_INTENT, are
							// copied first; the three puts below then set the file name, KEY and
							// PATH that the updater reads.
							if (intent != null) broadcastIntent.putExtras(intent.getExtras());

							broadcastIntent.putExtra("com.telrefen.burung.parkit.extra.AUDIO_CACHE_FILENAME", fileName);
							broadcastIntent.putExtra("com.telrefen.burung.parkit.extra.KEY", fromUri);
							broadcastIntent.putExtra("com.telrefen.burung.parkit.extra.PATH", toPath);

							ContextCompat.startForegroundService(AudioCacheService.this, broadcastIntent);
						}
					}
				}
			}

			// Progress only redraws the notification; it does not touch the map or its status.
			if ("com.telrefen.burung.parkit.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.telrefen.burung.parkit.extra.FROM_URI");

				if ((fromUri != null) && (fromUri.length() > 0) && (isCurrentFile || cacheMap.hasItem(fromUri))) {
					long progressBytes = intent.getLongExtra("com.telrefen.burung.parkit.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.telrefen.burung.parkit.extra.TOTAL_BYTES", 0);

					String toPath = intent.getStringExtra("com.telrefen.burung.parkit.extra.TO_PATH");
					String baseName = "";

					// Shows only the base name of the target: "/x/y/song.mp3" gives "song.mp3",
					// and a path using only backslashes is split on the last '\\' instead.
					if (toPath != null) {
						baseName = toPath;
						int upos = toPath.lastIndexOf('/');

						if (upos < 0) upos = toPath.lastIndexOf('\\');

						if (upos >= 0) baseName = toPath.substring(upos + 1);
					}

					// A missing TOTAL_BYTES gives 0, so the bar has a maximum of 0.
					Notification notification = getNotificationBuilder()
							.setContentText(baseName)
							.setProgress((int) totalBytes, (int) progressBytes, false)
							.build();

					// Uses the same id that download() passed to startForeground, so this updates
					// the foreground notification rather than adding a second one.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}

			if ("com.telrefen.burung.parkit.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.telrefen.burung.parkit.extra.FROM_URI");

				if ((fromUri != null) && (fromUri.length() > 0) && (isCurrentFile || cacheMap.hasItem(fromUri))) {
					cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);

					// Only downloads for the current file or still pending are counted down;
					// others only get the CANCELLED status.
					if (isCurrentFile || isPendingDownload(fromUri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);

							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}

						--activeDownloads;

						if (activeDownloads <= 0) {
							activeDownloads = 0;

							saveIfChanged();

							stopForeground(true);
						}
					}
				}
			}

			if ("com.telrefen.burung.parkit.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.telrefen.burung.parkit.extra.FROM_URI");

				if ((fromUri != null) && (fromUri.length() > 0) && (isCurrentFile || cacheMap.hasItem(fromUri))) {
					cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);

					String errorMessage = intent.getStringExtra("com.telrefen.burung.parkit.extra.ERROR_MESSAGE");

					// With a message the ERROR broadcast names the URI in FILE; without one
					// broadcastError sends a generic error whose FILE is "".
					if ((errorMessage != null) && (errorMessage.length() > 0)) {
						Intent errorIntent = new Intent();

						errorIntent.setAction("com.telrefen.burung.parkit.AudioCache.broadcast.ERROR");
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						errorIntent.putExtra("com.telrefen.burung.parkit.extra.ERROR_MESSAGE", errorMessage);
						errorIntent.putExtra("com.telrefen.burung.parkit.extra.FILE", fromUri);

						broadcaster.sendBroadcast(errorIntent);
					} else {
						broadcastError();
					}

					if (isCurrentFile || isPendingDownload(fromUri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);

							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}

						--activeDownloads;

						if (activeDownloads <= 0) {
							activeDownloads = 0;

							saveIfChanged();

							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Each of its three results is accepted only for the file in pendingSave, then clears
	 * pendingSave and starts any queued load.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		public AudioCacheSaverReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.telrefen.burung.parkit.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String fileName = intent.getStringExtra("com.telrefen.burung.parkit.extra.FILENAME");

				if ((fileName == null) || !fileName.equals(pendingSave)) return;

				// Only SAVED stamps lastSaveMillis; after CANCELLED or ERROR hasUnsavedChanges()
				// stays true, so the next saveIfChanged tries again.
				lastSaveMillis = System.currentTimeMillis();

				broadcastSaved(fileName);

				pendingSave = "";

				if ((pendingLoad != null) && (pendingLoad.length() > 0)) {
					startLoading(pendingLoad);

					pendingLoad = "";
				}

				return;
			}

			if ("com.telrefen.burung.parkit.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.telrefen.burung.parkit.extra.FILENAME");

				if ((fileName == null) || !fileName.equals(pendingSave)) return;

				broadcastCancelled(fileName);

				pendingSave = "";

				if ((pendingLoad != null) && (pendingLoad.length() > 0)) {
					startLoading(pendingLoad);

					pendingLoad = "";
				}

				return;
			}

			if ("com.telrefen.burung.parkit.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.telrefen.burung.parkit.extra.FILENAME");

				if ((fileName == null) || !fileName.equals(pendingSave)) return;

				broadcastError();

				pendingSave = "";

				if ((pendingLoad != null) && (pendingLoad.length() > 0)) {
					startLoading(pendingLoad);

					pendingLoad = "";
				}
			}
		}
	}

	/**
	 * Loader results for a normal load are matched against currentFile or loadingFile;
	 * MERGE_AND_DELETE results concern a different file that is folded into the current map.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		public AudioCacheLoaderReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.telrefen.burung.parkit.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				final String fileName = intent.getStringExtra("com.telrefen.burung.parkit.extra.FILENAME");

				if ((fileName != null) && (fileName.length() > 0)) {
					// Merge case: the map registered under fileName is looked up, and nothing
					// happens unless it exists and fileName differs from currentFile.
					if (intent.getBooleanExtra("com.telrefen.burung.parkit.extra.MERGE_AND_DELETE", false)) {
						boolean success = false;

						if ((fileName.length() > 0) && !fileName.equals(currentFile)) {
							AudioCacheMap cache = getCache(fileName);

							if (cache != null) {
								if (cache != null) {
									cache.deleteListener = deleteListener;
									cache.statusListener = statusForwarder;

									// mergeFrom is called on the loaded map with the current map
									// as argument, then the loaded map becomes cacheMap and is
									// registered under currentFile in place of the old one.
									if ((cache != cacheMap) && (cacheMap != null)) cache.mergeFrom(cacheMap);

									cacheMap = cache;

									registerCache(currentFile, cacheMap);
								}

								// The merged file lives in the app's private files directory; it
								// is deleted in the background and only a failed delete is
								// reported, under currentFile.
								File mergeFile = getFileStreamPath(fileName);
								final String mergePath = mergeFile.getAbsolutePath();

								if (mergeFile.exists()) {
									new FileDeleter(new FileDeleter.DeleteCallback() {

										@Override
										public final void delResult(boolean result) {
											if (!result) {
												broadcastErrorMessage(currentFile, getString(R.string.unable_to_delete_file, mergePath));
											}
										}
									}).execute(mergePath);
								}

								// Flagged so isMarkedNotFound reports it from now on, and its
								// registry entry is dropped because its items now live under
								// currentFile.
								markNotFound(AudioCacheService.this, fileName);

								if ((fileName != null) && (fileName.length() > 0) && (cacheMaps != null)) {
									cacheMaps.remove(fileName);
								}

								success = true;
							}
						}

						if (success) {
							// Stamping the change time makes the next saveIfChanged write the
							// merged map under currentFile.
							lastChangeMillis = System.currentTimeMillis();

							broadcastLoaded(fileName);
						}

						return;
					}

					// loadingFile is cleared only after setCurrentFile, so if no map is registered
					// for fileName and setCurrentFile calls startLoading, the equal loadingFile
					// makes that call return without starting another load.
					if (fileName.equals(currentFile)) {
						setCurrentFile(fileName, true);

						if (fileName.equals(pendingLoad)) {
							pendingLoad = "";
						}

						lastChangeMillis = System.currentTimeMillis();

						broadcastLoaded(fileName);

						loadingFile = "";
					}
				}
			} else if ("com.telrefen.burung.parkit.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.telrefen.burung.parkit.extra.FILENAME");

				if (fileName != null) {
					if (fileName.equals(loadingFile)) {
						broadcastCancelled(fileName);

						loadingFile = "";
					}
				}
			} else if ("com.telrefen.burung.parkit.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.telrefen.burung.parkit.extra.FILENAME");

				// Errors of a merge load are dropped without any broadcast, and loadingFile is
				// left as it is.
				if (intent.getBooleanExtra("com.telrefen.burung.parkit.extra.MERGE_AND_DELETE", false)) return;

				if (fileName != null) {
					if (fileName.equals(loadingFile)) {
						broadcastError();

						loadingFile = "";
					}
				}
			} else if ("com.telrefen.burung.parkit.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String fileName = intent.getStringExtra("com.telrefen.burung.parkit.extra.FILENAME");

				if (intent.getBooleanExtra("com.telrefen.burung.parkit.extra.MERGE_AND_DELETE", false)) {
					// markNotFound ignores a null or empty name, so a merge result without
					// FILENAME changes nothing.
					markNotFound(AudioCacheService.this, fileName);

					return;
				}

				if (fileName != null) {
					if (fileName.equals(loadingFile)) {
						broadcastError();

						loadingFile = "";
					}
				}
			}
		}
	}

	/**
	 * Handles results of the SET_DOWNLOADED requests sent for downloads that finished for another
	 * cache file, settling this service's counter when the URI was pending here.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		public AudioCacheUpdaterReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.telrefen.burung.parkit.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String fromUri = intent.getStringExtra("com.telrefen.burung.parkit.extra.KEY");

				if ((fromUri != null) && (fromUri.length() > 0)) {
					String path = intent.getStringExtra("com.telrefen.burung.parkit.extra.PATH");

					if (intent.getBooleanExtra("com.telrefen.burung.parkit.extra.AUTOPLAY", false)) {
						PendingIntent autoPlayIntent = intent.getParcelableExtra("com.telrefen.burung.parkit.extra.AUTOPLAY_INTENT");

						if (autoPlayIntent != null) {
							try {
								autoPlayIntent.send();
							} catch (PendingIntent.CanceledException e) {
							}
						}
					}

					// Both branches broadcast DOWNLOADED; only a pending URI also takes part in
					// the activeDownloads count.
					if (isPendingDownload(fromUri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);

							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}

						broadcastDownloaded(fromUri, path);

						--activeDownloads;

						if (activeDownloads <= 0) {
							activeDownloads = 0;

							saveIfChanged();

							stopForeground(true);
						}
					} else {
						broadcastDownloaded(fromUri, path);
					}
				}

				return;
			}

			if ("com.telrefen.burung.parkit.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.telrefen.burung.parkit.extra.KEY");

				if ((fromUri != null) && (fromUri.length() > 0) && isPendingDownload(fromUri)) {

					if (pendingDownloads != null) {
						pendingDownloads.remove(fromUri);

						if (pendingDownloads.isEmpty()) pendingDownloads = null;
					}

					--activeDownloads;

					if (activeDownloads <= 0) {
						activeDownloads = 0;

						saveIfChanged();

						stopForeground(true);
					}
				}

				return;
			}

			if ("com.telrefen.burung.parkit.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.telrefen.burung.parkit.extra.KEY");

				if ((fromUri != null) && (fromUri.length() > 0) && isPendingDownload(fromUri)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(fromUri);

						if (pendingDownloads.isEmpty()) pendingDownloads = null;
					}

					--activeDownloads;

					if (activeDownloads <= 0) {
						activeDownloads = 0;

						saveIfChanged();

						stopForeground(true);
					}
				}
			}
		}
	}

	public AudioCacheService() {
		super();
	}

	private CacheServiceApi.StatusListener statusListener;

	/**
	 * Set on each adopted map: every status change stamps lastChangeMillis so a later
	 * saveIfChanged writes it, sends STATUS_CHANGE with the status name and the key, then calls
	 * statusListener when one is set.
	 */
	private CacheServiceApi.StatusListener statusForwarder = new CacheServiceApi.StatusListener() {

		@Override
		public final void onStatusChanged(String key, CacheItem.Status state) {
			lastChangeMillis = System.currentTimeMillis();

			Intent intent = new Intent();

			intent.setAction("com.telrefen.burung.parkit.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.telrefen.burung.parkit.extra.STATUS", state.name());
			intent.putExtra("com.telrefen.burung.parkit.extra.FILE", key);

			broadcaster.sendBroadcast(intent);

			if (statusListener != null) statusListener.onStatusChanged(key, state);
		}
	};

	/**
	 * Each bind returns a new LocalBinder wrapping this service instance.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return new LocalBinder<>(this);
	}

	/**
	 * Registers the four receivers with LocalBroadcastManager only while their fields are null, so
	 * repeated setup never registers a receiver twice.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		IntentFilter filter;

		broadcaster = LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// Notification channels exist only from API 26; the channel is low importance, hidden on
		// the lock screen, without badge, lights or vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);

			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);

			notificationManager.createNotificationChannel(channel);
		}

		// A null map or the shared AudioCacheMap.EMPTY is replaced by a fresh map, so the status
		// listener set next is attached to a map owned by this service.
		if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY)) cacheMap = new AudioCacheMap(deleteListener);

		cacheMap.statusListener = statusForwarder;

		if (downloaderReceiver == null) {
			filter = new IntentFilter("com.telrefen.burung.parkit.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.telrefen.burung.parkit.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.telrefen.burung.parkit.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.telrefen.burung.parkit.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.telrefen.burung.parkit.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();

			if (downloaderReceiver != null) broadcaster.registerReceiver(downloaderReceiver, filter);
		}

		if (saverReceiver == null) {
			filter = new IntentFilter("com.telrefen.burung.parkit.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.telrefen.burung.parkit.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.telrefen.burung.parkit.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();

			if (saverReceiver != null) {
				broadcaster.registerReceiver(saverReceiver, filter);

				pendingSave = "";
			}
		}

		if (loaderReceiver == null) {
			filter = new IntentFilter("com.telrefen.burung.parkit.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.telrefen.burung.parkit.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.telrefen.burung.parkit.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.telrefen.burung.parkit.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();

			if (loaderReceiver != null) {
				broadcaster.registerReceiver(loaderReceiver, filter);

				loadingFile = "";
			}
		}

		if (updaterReceiver == null) {
			filter = new IntentFilter("com.telrefen.burung.parkit.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.telrefen.burung.parkit.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.telrefen.burung.parkit.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			updaterReceiver = new AudioCacheUpdaterReceiver();

			if (updaterReceiver != null) broadcaster.registerReceiver(updaterReceiver, filter);
		}
	}

	/**
	 * Receivers are unregistered before the final save, so the result of that save is not handled
	 * here; pendingSave has just been reset to "" so startSaving does not skip it.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			broadcaster.unregisterReceiver(downloaderReceiver);

			downloaderReceiver = null;
		}

		if (saverReceiver != null) {
			broadcaster.unregisterReceiver(saverReceiver);

			saverReceiver = null;

			pendingSave = "";
		}

		if (loaderReceiver != null) {
			broadcaster.unregisterReceiver(loaderReceiver);

			loaderReceiver = null;

			loadingFile = "";
		}

		if (updaterReceiver != null) {
			broadcaster.unregisterReceiver(updaterReceiver);

			updaterReceiver = null;
		}

		saveIfChanged();

		// The map may stay reachable through the static registry, so its listeners are detached to
		// stop it calling back into the destroyed service.
		if (cacheMap != null) {
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}

		cacheMap = null;

		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * An empty FILENAME falls back to currentFile for save and load; START_NOT_STICKY means the
	 * system does not recreate the service after killing it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();

		if (action.equals("com.telrefen.burung.parkit.AudioCache.action.SAVE_CACHE")) {
			String fileName = intent.getStringExtra("com.telrefen.burung.parkit.extra.FILENAME");

			if (((fileName == null) || (fileName.length() == 0)) && (currentFile != null) && (currentFile.length() > 0)) {
				fileName = currentFile;
			}

			// With ONLY_IF_CHANGED true and lastChangeMillis not newer than lastSaveMillis no save
			// starts; without the extra the save always starts.
			if (!intent.getBooleanExtra("com.telrefen.burung.parkit.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
				save(fileName);
			}
		} else if (action.equals("com.telrefen.burung.parkit.AudioCache.action.LOAD_CACHE")) {
			String fileName = intent.getStringExtra("com.telrefen.burung.parkit.extra.FILENAME");

			if (((fileName == null) || (fileName.length() == 0)) && (currentFile != null) && (currentFile.length() > 0)) {
				fileName = currentFile;
			}

			startLoading(fileName);
		} else if (action.equals("com.telrefen.burung.parkit.AudioCache.action.SET_ITEM")) {
			// Nothing to do
		} else if (action.equals("com.telrefen.burung.parkit.AudioCache.action.DOWNLOAD")) {
			download(intent.getStringExtra("com.telrefen.burung.parkit.extra.FROM_URI"), intent.getBooleanExtra("com.telrefen.burung.parkit.extra.OVERWRITE", false), intent.getBooleanExtra("com.telrefen.burung.parkit.extra.AUTOPLAY", false), intent.getParcelableExtra("com.telrefen.burung.parkit.extra.AUTOPLAY_INTENT"));
		} else if (action.equals("com.telrefen.burung.parkit.AudioCache.action.DELETE")) {
			deleteCached(intent.getStringExtra("com.telrefen.burung.parkit.extra.FROM_URI"));
		} else if (action.equals("com.telrefen.burung.parkit.AudioCache.action.START")) {
			// Starting the service is all that is needed
		}

		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * Returning true makes the system call onRebind, not onBind, for later binds.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	/**
	 * Like the other broadcast helpers, sends through LocalBroadcastManager with CATEGORY_DEFAULT
	 * added, so the intent stays inside this app's process.
	 */
	final void broadcastSaved(String key) {
		Intent intent = new Intent();

		intent.setAction("com.telrefen.burung.parkit.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.telrefen.burung.parkit.extra.FILENAME", key);

		broadcaster.sendBroadcast(intent);
	}

	final void broadcastDownloaded(String key, String path) {
		Intent intent = new Intent();

		intent.setAction("com.telrefen.burung.parkit.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.telrefen.burung.parkit.extra.FROM_URI", key);
		intent.putExtra("com.telrefen.burung.parkit.extra.TO_PATH", path);

		broadcaster.sendBroadcast(intent);
	}

	final void broadcastDeleted(String key, String path) {
		Intent intent = new Intent();

		intent.setAction("com.telrefen.burung.parkit.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.telrefen.burung.parkit.extra.FROM_URI", key);
		intent.putExtra("com.telrefen.burung.parkit.extra.TO_PATH", path);

		broadcaster.sendBroadcast(intent);
	}

	final void broadcastError() {
		Intent intent = new Intent();

		intent.setAction("com.telrefen.burung.parkit.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.telrefen.burung.parkit.extra.FILE", "");

		broadcaster.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(String key, String message) {
		Intent intent = new Intent();

		intent.setAction("com.telrefen.burung.parkit.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.telrefen.burung.parkit.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.telrefen.burung.parkit.extra.FILE", key);

		broadcaster.sendBroadcast(intent);
	}

	final void broadcastLoaded(String filename) {
		Intent intent = new Intent();

		intent.setAction("com.telrefen.burung.parkit.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.telrefen.burung.parkit.extra.FILENAME", filename);

		broadcaster.sendBroadcast(intent);
	}

	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();

		intent.setAction("com.telrefen.burung.parkit.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.telrefen.burung.parkit.extra.FILENAME", filename);

		broadcaster.sendBroadcast(intent);
	}

	final boolean isPendingDownload(String filePath) {
		return (pendingDownloads != null) && (filePath != null) && pendingDownloads.contains(filePath);
	}

	public final void setStatus(String key, CacheItem.Status status) {
		if (cacheMap != null) cacheMap.setStatus(key, status);
	}

	public final void setProgress(String key, int progress) {
		if (cacheMap != null) cacheMap.setProgress(key, progress);
	}

	public final void setCached(String key, boolean cached) {
		if (cacheMap != null) cacheMap.setCached(key, cached);
	}

	final void save(String key) {
		startSaving(key, cacheMap);
	}

	/**
	 * Skips an empty name and a load already running for the same file; loadingFile is set before
	 * the loader starts so its results can be matched, and a matching pendingLoad is cleared.
	 */
	final void startLoading(String fileName) {
		if ((fileName == null) || (fileName.length() <= 0) || fileName.equals(loadingFile)) return;

		Intent intent = new Intent(this, AudioCacheLoader.class);

		intent.putExtra("com.telrefen.burung.parkit.extra.FILENAME", fileName);

		loadingFile = fileName;

		startService(intent);

		if (fileName.equals(pendingLoad)) {
			pendingLoad = "";
		}
	}

	/**
	 * A map already registered under fileName is adopted with this service's listeners, taking in
	 * the current map first when merge is set; otherwise a new empty map is registered and its
	 * load is started.
	 */
	final void setCurrentFile(String fileName, boolean merge) {
		AudioCacheMap cache = getCache(fileName);

		if (cache == null) {
			cacheMap = new AudioCacheMap(deleteListener);
			cacheMap.statusListener = statusForwarder;

			registerCache(fileName, cacheMap);

			startLoading(fileName);
		} else {
			cache.deleteListener = deleteListener;
			cache.statusListener = statusForwarder;

			if (merge && (cacheMap != null) && (cache != cacheMap)) cache.mergeFrom(cacheMap);

			cacheMap = cache;
		}

		currentFile = fileName;
	}

	// Detaches the map of fileName from this service; its saving (already started) goes on
	final void close(String fileName) {
		AudioCacheMap cache = getCache(fileName);

		if (cache != null) {
			cache.statusListener = null;
			cache.deleteListener = null;
		}

		// cacheMap still points at the map; with currentFile cleared, later downloader events
		// reach it only through cacheMap.hasItem.
		if ((fileName != null) && fileName.equals(currentFile)) currentFile = "";
	}

	/**
	 * Returns true when the URI is already pending, when its file is cached and still on disk, or
	 * when a download starts; false for a null map, an empty URI or unavailable external storage.
	 */
	public final boolean download(final String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		if (isPendingDownload(fromUri)) return true;

		Notification notification = getNotificationBuilder()
				.setContentText("")
				.build();

		if ((cacheMap != null) && (fromUri != null) && (fromUri.length() > 0)) {
			if (!overwrite && cacheMap.isCached(fromUri)) {
				// Already in cache, don't download again.
				String toPath = cacheMap.getFilePath(fromUri);

				// A cached entry whose file is gone falls through and is downloaded again.
				if (new File(toPath).exists()) {
					cacheMap.setStatus(fromUri, CacheItem.Status.READY);

					// Broadcast already in cache
					Intent intent = new Intent();

					intent.setAction("com.telrefen.burung.parkit.AudioCache.broadcast.ALREADY_IN_CACHE");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.telrefen.burung.parkit.extra.FROM_URI", fromUri);
					intent.putExtra("com.telrefen.burung.parkit.extra.TO_PATH", toPath);

					broadcaster.sendBroadcast(intent);

					return true;
				}
			}

			// The counter is raised and foreground entered before FileDownloader starts, so every
			// counted download is matched by a later completion that can end foreground.
			if (ExternalStorage.isAvailable()) {
				++activeDownloads;

				startForeground(R.id.audio_download_notification, notification);

				cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);

				File dir = new File(cacheMap.getDirectory());

				// The map's directory is created before the target path is made and stored on the
				// item.
				dir.mkdirs();

				String toPath = cacheMap.createFilePath(fromUri);

				cacheMap.setPath(fromUri, toPath);

				Intent intent = new Intent(this, FileDownloader.class);

				intent.putExtra("com.telrefen.burung.parkit.extra.FROM_URI", fromUri);
				intent.putExtra("com.telrefen.burung.parkit.extra.TO_PATH", cacheMap.getFilePath(fromUri));
				intent.putExtra("com.telrefen.burung.parkit.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.telrefen.burung.parkit.extra.AUTOPLAY", autoplay);
				// currentFile at start time decides routing: if another file is current when the
				// result arrives, DOWNLOADED is forwarded to the updater for this name.
				intent.putExtra("com.telrefen.burung.parkit.extra.AUDIO_CACHE_FILENAME", currentFile);
				intent.putExtra("com.telrefen.burung.parkit.extra.TIMESTAMP", System.currentTimeMillis());

				if (autoplayIntent != null) {
					intent.putExtra("com.telrefen.burung.parkit.extra.AUTOPLAY_INTENT", autoplayIntent);
				}

				intent.putExtra("com.telrefen.burung.parkit.extra.OVERWRITE", overwrite);

				ArrayList<String> unacceptableMimeTypes = new ArrayList<>();

				unacceptableMimeTypes.add("text/html");

				intent.putStringArrayListExtra("com.telrefen.burung.parkit.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

				startService(intent);

				addPendingDownload(fromUri);

				return true;
			}
		}

		return false;
	}

	/**
	 * Plain download: no overwrite, no autoplay, no PendingIntent.
	 */
	public final boolean requestDownload(String fromUri) {
		return download(fromUri, false, false, null);
	}

	public final CacheItem getItem(String key) {
		if (cacheMap != null) return cacheMap.getItem(key);

		return CacheItem.empty();
	}

	public final boolean hasItem(String key) {
		if (cacheMap != null) return cacheMap.hasItem(key);

		return false;
	}

	public final boolean isCached(String key) {
		if (cacheMap != null) return cacheMap.isCached(key);

		return false;
	}

	public final String getFilePath(String key) {
		if (cacheMap != null) return cacheMap.getFilePath(key);

		return "";
	}

	/**
	 * Returns true whenever the URI is cached, even if its path is empty or the background delete
	 * later fails; the outcome of an actual delete arrives as a DELETED or ERROR broadcast.
	 */
	public final boolean deleteCached(final String fromUri) {
		if (cacheMap != null) {
			if ((fromUri != null) && (fromUri.length() > 0)) {
				if (ExternalStorage.isAvailable()) {
					if (cacheMap.isCached(fromUri)) {
						final String path = cacheMap.getFilePath(fromUri);

						if ((path != null) && (path.length() > 0)) {
							File file = new File(path);

							if (file.exists()) {
								// On success the item becomes uncached and READY before DELETED is
								// broadcast; on failure the map is left unchanged.
								new FileDeleter(new FileDeleter.DeleteCallback() {
									@Override
									public final void delResult(boolean deleted) {
										if (deleted) {
											cacheMap.setCached(fromUri, false);
											cacheMap.setStatus(fromUri, CacheItem.Status.READY);

											broadcastDeleted(fromUri, path);
										} else {
											broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
										}
									}
								}).execute(path);
							} else {
								// A cached entry with no file on disk is just marked uncached and
								// READY, without any broadcast.
								cacheMap.setCached(fromUri, false);
								cacheMap.setStatus(fromUri, CacheItem.Status.READY);
							}
						}

						return true;
					}
				}
			}
		}

		return false;
	}
}
