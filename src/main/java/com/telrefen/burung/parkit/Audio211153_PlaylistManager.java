/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each step records a PlaylistManagerStatus
 * both in a field and in private shared preferences, so the static query methods can read progress
 * from any context without a service instance. The loaded or expanded playlist lives in a static
 * field that callers reach via getCurrentPlaylist and setCurrentPlaylist. Expand and save start
 * from that playlist, so a load or setCurrentPlaylist must come first. Cancel intents are acted on
 * in onStartCommand on the main thread, where they flag the running loader or expander instead of
 * waiting in the queue.
 */
package com.telrefen.burung.parkit;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio211153_PlaylistManager extends IntentService {
	/**
	 * Volatile because onStartCommand and onDestroy touch it on the main thread while
	 * onHandleIntent runs on the worker.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	/**
	 * Static, so it outlives the service instance, which stops once its queue is empty.
	 */
	private static Playlist currentPlaylist;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
	/**
	 * Set by a cancel intent; the load path checks it after loading and the expand path checks it
	 * before expanding.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	public Audio211153_PlaylistManager() {
		super("Audio211153_PlaylistManager");
	}

	/**
	 * The max age of 0 tells loadPlaylist to apply no age limit; without this extra,
	 * onHandleIntent would use one day (86400000 ms).
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent("com.telrefen.burung.parkit.Audio211153.PlaylistManager.action.LOAD", null,
				context, Audio211153_PlaylistManager.class);
		intent.putExtra("com.telrefen.burung.parkit.PlaylistManager.extra.FILENAME", fileName);
		intent.putExtra("com.telrefen.burung.parkit.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns the playlist only when the loader finished without being cancelled or failing and
	 * its timestamp is within maxAge. Otherwise it returns null, with status STALE, NOT_FOUND or
	 * ERROR_LOADING, or with status left unchanged when cancelled or FAILED.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is taken before loading, so age is measured from when the request
				// started.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, fileName);
				if (!playlistLoader.isCancelled()
						&& playlistLoader.state != Playlist.PlaylistLoader.LoaderState.FAILED) {
					long age = now - playlistLoader.timestamp;
					// A negative age, meaning a timestamp in the future, also counts as stale.
					// Example: with maxAge 86400000, a timestamp 90000000 ms old gives STALE.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistManagerStatus.STALE);
					} else {
						playlist = new Playlist(playlistLoader, this);
						setStatus(PlaylistManagerStatus.FRESH);
						AudioService.playlistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistManagerStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistManagerStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the stored status rather than the instance field, so activities can poll it, and
	 * returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistManagerStatus getStatus(ContextWrapper ctx) {
		SharedPreferences preferences = ctx.getSharedPreferences(
				"com.telrefen.burung.parkit.Audio211153.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			return PlaylistManagerStatus.valueOf(preferences.getString("STATUS",
					PlaylistManagerStatus.UNKNOWN.name()));
		}
		return PlaylistManagerStatus.UNKNOWN;
	}

	public static String getActionPrefix() {
		return "com.telrefen.burung.parkit.Audio211153.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Writes the playlist through a PlaylistLoader into a private app file, replacing any file of
	 * that name, then broadcasts PLAYLIST_SAVED. A null playlist, a null or empty name, or an
	 * IOException ends in ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistManagerStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		} else {
			setStatus(PlaylistManagerStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				DataOutputStream out = null;
				try {
					// While status is SAVING, onDestroy leaves this loader alone, so a write in
					// progress is not flagged cancelled.
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.SAVING;
					out = new DataOutputStream(new BufferedOutputStream(
							openFileOutput(fileName, Context.MODE_PRIVATE)));
					playlistLoader.write(out);
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.DONE;
				} catch (IOException ioExc) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.FAILED;
					// It is rethrown after being marked FAILED so the outer catch reports
					// ERROR_SAVING; the finally block still flushes and closes.
					throw ioExc;
				} finally {
					if (out != null) {
						try {
							out.flush();
						} finally {
							out.close();
						}
					}
				}
				setStatus(PlaylistManagerStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction("com.telrefen.burung.parkit.Audio211153.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.telrefen.burung.parkit.PlaylistManager.extra.FILENAME", fileName);
				broadcastManager.sendBroadcast(broadcast);
				// Returning here skips the error reporting below, which is reached only through
				// the outer catch.
				return;
			} catch (IOException ioExc) {
				ioExc.printStackTrace();
			}
			setStatus(PlaylistManagerStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	/**
	 * commit writes synchronously, so the new status is stored before any later broadcast, and
	 * receivers calling getStatus see it.
	 */
	private void setStatus(PlaylistManagerStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(
				"com.telrefen.burung.parkit.Audio211153.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Always carries the current status name; the file name and playlist id are added only when
	 * they are non-null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.telrefen.burung.parkit.Audio211153.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.telrefen.burung.parkit.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) {
			broadcast.putExtra("com.telrefen.burung.parkit.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null) {
			broadcast.putExtra("com.telrefen.burung.parkit.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper ctx) {
		return getStatus(ctx) == PlaylistManagerStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistManagerStatus status = getStatus(ctx);
		return status == PlaylistManagerStatus.LOADING
				|| status == PlaylistManagerStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistManagerStatus status = getStatus(ctx);
		return status == PlaylistManagerStatus.SAVING
				|| status == PlaylistManagerStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running load is flagged CANCELLED, but a save in progress is left to finish; pending
		// or running expansions are cancelled.
		if (this.status != PlaylistManagerStatus.SAVING && playlistLoader != null
				&& (playlistLoader.state == Playlist.PlaylistLoader.LoaderState.LOADING
						|| playlistLoader.state == Playlist.PlaylistLoader.LoaderState.SAVING)) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null
				&& (playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.PENDING || playlistExpander
						.state == Playlist.PlaylistExpander.ExpanderState.RUNNING)) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.telrefen.burung.parkit.Audio211153.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistManagerStatus.LOADING);
				final String fileName = intent.getStringExtra("com.telrefen.burung.parkit.PlaylistManager.extra.FILENAME");
				// The one-day default applies only when the extra is absent, since
				// createLoadIntent always passes 0.
				final long maxAge = intent.getLongExtra("com.telrefen.burung.parkit.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000);
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistManagerStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					Playlist playlist = loadPlaylist(fileName, maxAge);
					// Any cancellation, whether by flag, by loader or by an earlier expander,
					// turns the outcome into CANCELLED_LOADING even if a playlist was read.
					if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled())
							&& (playlistExpander == null || !playlistExpander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction("com.telrefen.burung.parkit.Audio211153.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is replaced before the broadcast goes out, so
								// receivers calling getCurrentPlaylist get the new one.
								currentPlaylist = playlist;
								broadcast.putExtra("com.telrefen.burung.parkit.PlaylistManager.extra.FILENAME", fileName);
								broadcast.putExtra("com.telrefen.burung.parkit.PlaylistManager.extra.PLAYLIST_ID",
										playlist.id);
								broadcastManager.sendBroadcast(broadcast);
							}
						} else {
							// The status extra tells receivers why nothing loaded, for example
							// STALE or NOT_FOUND.
							Intent broadcast = new Intent();
							broadcast.setAction("com.telrefen.burung.parkit.Audio211153.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra("com.telrefen.burung.parkit.PlaylistManager.extra.STATUS", status.name());
							broadcast.putExtra("com.telrefen.burung.parkit.PlaylistManager.extra.FILENAME", fileName);
							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
				}
			} else if ("com.telrefen.burung.parkit.Audio211153.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistManagerStatus.EXPANDING);
				// Expansion starts from the static current playlist; without one, it ends in
				// ERROR_EXPANDING with no id.
				Playlist sourcePlaylist = currentPlaylist;
				String sourcePlaylistId = null;
				Playlist playlist = null;
				if (sourcePlaylist != null) {
					sourcePlaylistId = sourcePlaylist.id;
					final int fileListResId = intent.getIntExtra(
							"com.telrefen.burung.parkit.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titleListResId = intent.getIntExtra(
							"com.telrefen.burung.parkit.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionListResId = intent.getIntExtra(
							"com.telrefen.burung.parkit.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypeListResId = intent.getIntExtra(
							"com.telrefen.burung.parkit.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String fileName = intent.getStringExtra("com.telrefen.burung.parkit.PlaylistManager.extra.FILENAME");
					boolean save = false;
					// Only a non-empty name is checked against the flag; a null name still reads
					// it, and savePlaylist then reports ERROR_SAVING.
					if (!"".equals(fileName)) {
						save = intent.getBooleanExtra(
								"com.telrefen.burung.parkit.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					if (cancelled) {
						setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else if (sourcePlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							playlistExpander = new Playlist.PlaylistExpander(
									sourcePlaylist.id, sourcePlaylist.name);
							if (playlistExpander != null) {
								String[] fileList = res
										.getStringArray(fileListResId);
								String[] titleList = res
										.getStringArray(titleListResId);
								String[] descriptionList = res
										.getStringArray(descriptionListResId);
								String[] typeList = res
										.getStringArray(trackTypeListResId);
								// The expanded playlist keeps the source's type, flags, source and
								// version; only its tracks come from the resource arrays.
								playlistExpander.type = sourcePlaylist.type;
								playlistExpander.flags = sourcePlaylist.flags;
								playlistExpander.source = sourcePlaylist.source;
								playlistExpander.version = sourcePlaylist.version;
								playlist = playlistExpander.expand(fileList,
										titleList, descriptionList, typeList)
										.build();
							}
						}
					}
					if (playlistExpander == null || !playlistExpander.isCancelled()) {
						if (playlist != null) {
							setStatus(PlaylistManagerStatus.EXPANDED);
							AudioService.playlistExpanded(playlist);
							if (playlist != null) {
								Intent broadcast = new Intent();
								broadcast
										.setAction("com.telrefen.burung.parkit.Audio211153.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								broadcast
										.putExtra("com.telrefen.burung.parkit.PlaylistManager.extra.PLAYLIST_ID",
												playlist.id);
								broadcastManager.sendBroadcast(broadcast);
							}
							// The save runs after the EXPANDED broadcast and sets its own status,
							// so a failed save ends at ERROR_SAVING while the expanded playlist is
							// already current.
							if (save) {
								savePlaylist(playlist, fileName);
							}
						} else {
							setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
							broadcastError(null, sourcePlaylistId);
						}
					} else {
						setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					}
				} else {
					setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.telrefen.burung.parkit.Audio211153.PlaylistManager.action.SAVE".equals(action)) {
				// Saves the static current playlist; if that is null, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistManagerStatus.SAVING);
				savePlaylist(currentPlaylist,
						intent.getStringExtra("com.telrefen.burung.parkit.PlaylistManager.extra.FILENAME"));
			} else if ("com.telrefen.burung.parkit.Audio211153.PlaylistManager.action.CANCEL".equals(action)) {
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.telrefen.burung.parkit.Audio211153.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
