/*
 * Plays the tracks of a Playlist through a single MediaPlayer. Commands arrive as action intents
 * and through bound calls, and every state change goes out as a local broadcast. A play request
 * flows through play, then startTrack and setDataSource, then prepareAsync. The prepared listener
 * then starts playback or pauses depending on playWhenReady, and the completion listener advances
 * the playlist. A play for a playlist that is not loaded yet is parked as pending until
 * playlistLoaded delivers it through the static instance.
 */
package com.telrefen.burung.parkit;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

public class AudioService extends Service {
	private static final String ACTION_PLAY = "com.telrefen.burung.parkit.audio.action.PLAY";
	private static final String ACTION_PAUSE = "com.telrefen.burung.parkit.audio.action.PAUSE";
	private static final String ACTION_STOP = "com.telrefen.burung.parkit.audio.action.STOP";
	private static final String ACTION_PREVIOUS = "com.telrefen.burung.parkit.audio.action.PREVIOUS";
	private static final String ACTION_NEXT = "com.telrefen.burung.parkit.audio.action.NEXT";

	private static final String EXTRA = "com.telrefen.burung.parkit.extra.";
	private static final String BROADCAST = "com.telrefen.burung.parkit.broadcast.";
	private static final String AUDIO_CACHE_FILE = "audio_cache.dat";

	/**
	 * Set in onCreate and cleared in onDestroy only if it still points to this service;
	 * playlistReady reads it to find the live service.
	 */
	private static volatile AudioService instance;

	public enum State {
		Preparing, Playing, Paused, Stopped
	}

	public int retryCount;

	private LocalBroadcastManager broadcastManager;
	private MediaPlayer player;
	/**
	 * True only between onPrepared and releasePlayer; getDuration, getPosition, seekTo and resume
	 * all require it.
	 */
	private boolean prepared;
	private boolean streaming;
	/**
	 * Read in onPrepared to choose between starting playback and stopping in Paused.
	 */
	private boolean playWhenReady;
	private State state = State.Stopped;
	private Playlist playlist;
	private AudioItem currentItem;
	/**
	 * Index of the track loaded in the player, or -1 when none is tied to the playlist.
	 */
	private int playingIndex = -1;
	/**
	 * Together with pendingPlaylistId, records a play request waiting for its playlist to load; -1
	 * means the playlist's own current index is used.
	 */
	private int pendingIndex = -1;
	private String pendingPlaylistId;
	private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
	private Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

	private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
		@Override
		public void onPrepared(MediaPlayer mp) {
			// Ignores callbacks from a player that has already been replaced or released.
			if (mp != player) {
				return;
			}
			prepared = true;
			if (playWhenReady) {
				mp.start();
				setState(State.Playing);
			} else {
				setState(State.Paused);
			}
		}
	};

	private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			if (mp != player) {
				return;
			}
			// Realigns the playlist with the track that just ended, so next() advances from that
			// track and not from a selection changed elsewhere.
			if (playlist != null && playlist.isValidIndex(playingIndex)) {
				playlist.setCurrentIndex(playingIndex);
			}
			if (playlist != null && playlist.next(Playlist.AdvanceReason.AUTOMATIC)) {
				playWhenReady = true;
				startTrack(playlist.getCurrentIndex());
			} else {
				stopPlayback();
			}
		}
	};

	private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			if (mp == player) {
				fail(currentItem);
			}
			// Returning true marks the error as handled, so MediaPlayer does not also call the
			// completion listener.
			return true;
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		instance = this;
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		currentItem = null;
		playingIndex = -1;
		state = State.Stopped;
		if (playlist != null) {
			playlist.state = State.Stopped;
		}
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new LocalBinder<>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind for later clients.
		return true;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = (intent != null ? intent.getAction() : null);
		if (ACTION_PLAY.equals(action)) {
			play(intent);
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			clearPending();
			playWhenReady = false;
			stopPlayback();
		} else if (ACTION_PREVIOUS.equals(action) || ACTION_NEXT.equals(action)) {
			if (playlist != null && playlist.size() > 0) {
				boolean moved = ACTION_PREVIOUS.equals(action)
						? playlist.previous()
						: playlist.next(Playlist.AdvanceReason.MANUAL);
				if (moved && state == State.Stopped) {
					// Nothing plays: only the selection moves, and listeners refresh
					setState(State.Stopped);
				} else if (moved) {
					playWhenReady = true;
					startTrack(playlist.getCurrentIndex());
				}
			}
		}
		// The service is not recreated after the process is killed.
		return START_NOT_STICKY;
	}

	public static void playlistLoaded(Playlist p) {
		playlistReady(p, true);
	}

	public static void playlistExpanded(Playlist p) {
		playlistReady(p, false);
	}

	// Hands a playlist made on a worker thread to the running service, on the main thread
	private static void playlistReady(final Playlist p, final boolean loaded) {
		Runnable task = new Runnable() {
			@Override
			public void run() {
				AudioService service = instance;
				if (service != null && p != null) {
					service.takeReadyPlaylist(p, loaded);
				}
			}
		};
		Looper mainLooper = Looper.getMainLooper();
		if (Looper.myLooper() == mainLooper) {
			task.run();
		} else {
			new Handler(mainLooper).post(task);
		}
	}

	/**
	 * Accepts the playlist when none is set, when it matches the current one, or when a pending
	 * play awaits its id; any other playlist is dropped. Once a pending playlist arrives, playback
	 * starts at the parked index, or at the playlist's current index if none was parked.
	 */
	private void takeReadyPlaylist(Playlist p, boolean loaded) {
		boolean pending = loaded && pendingPlaylistId != null && pendingPlaylistId.equals(p.id);
		if (playlist != null && !p.isSameAs(playlist) && !pending) {
			return;
		}
		takePlaylist(p, true);
		if (pending) {
			int index = (pendingIndex >= 0 ? pendingIndex : p.getCurrentIndex());
			clearPending();
			if (p.isValidIndex(index)) {
				playWhenReady = true;
				startTrack(index);
			}
		}
	}

	/**
	 * Keeps playingIndex only if the new playlist holds the playing item at that same index. For
	 * example, if track 3 has uri X and the new list has X at 3, it stays linked; if X is at 4,
	 * playingIndex becomes -1 while the player keeps running.
	 */
	private void takePlaylist(Playlist p, boolean movePosition) {
		if (p != null && currentItem != null && AudioItem.isSameItem(p.getItem(playingIndex), currentItem)) {
			if (movePosition) {
				p.setCurrentIndex(playingIndex);
			}
			p.state = state;
		} else {
			playingIndex = -1;
			if (p != null && currentItem == null) {
				p.state = state;
			}
		}
		playlist = p;
	}

	private void clearPending() {
		pendingIndex = -1;
		pendingPlaylistId = null;
	}

	/**
	 * A PLAYLIST_ID other than the loaded one parks the request and fires the load intent, and
	 * takeReadyPlaylist resumes it later. Index -1 means the playlist's current track, or the
	 * first track reached by next() if none is current. The same track resumes when it is paused
	 * and prepared, is left alone when it is playing or preparing, and is otherwise restarted.
	 */
	private void play(Intent intent) {
		int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
		String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
		playWhenReady = true;
		if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
			pendingIndex = index;
			pendingPlaylistId = playlistId;
			PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
			if (loadIntent != null) {
				try {
					loadIntent.send();
				} catch (PendingIntent.CanceledException e) {
					// The pending request is dropped so that a later load does not start playback
					// unasked.
					clearPending();
				}
			}
			return;
		}
		clearPending();
		if (playlist == null || playlist.size() == 0) {
			return;
		}
		if (index < 0) {
			index = playlist.getCurrentIndex();
			if (index < 0 && playlist.next(Playlist.AdvanceReason.MANUAL)) {
				index = playlist.getCurrentIndex();
			}
		}
		if (!playlist.isValidIndex(index)) {
			return;
		}
		if (player != null && index == playingIndex && AudioItem.isSameItem(currentItem, playlist.getItem(index))) {
			if (state == State.Paused && prepared) {
				player.start();
				setState(State.Playing);
				return;
			}
			if (state == State.Playing || state == State.Preparing) {
				return;
			}
		}
		startTrack(index);
	}

	private void pause() {
		// Cleared even while preparing, so a player still loading lands in Paused, not Playing.
		playWhenReady = false;
		if (state == State.Playing && player != null) {
			player.pause();
			setState(State.Paused);
		}
	}

	private void startTrack(int index) {
		AudioItem item = (playlist != null ? playlist.getItem(index) : null);
		if (item == null) {
			stopPlayback();
			return;
		}
		// The old player is released before a new one is built, so at most one exists.
		// trackChanged is computed before playingIndex is overwritten.
		releasePlayer();
		boolean trackChanged = (index != playingIndex);
		playingIndex = index;
		currentItem = item;
		playlist.setCurrentIndex(index);
		player = new MediaPlayer();
		player.setOnPreparedListener(preparedListener);
		player.setOnCompletionListener(completionListener);
		player.setOnErrorListener(errorListener);
		setState(State.Preparing);
		// The text reflects the new currentItem, because it is assigned above.
		Intent textIntent = newBroadcast("NOW_PLAYING_TEXT_CHANGED");
		textIntent.putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText());
		broadcastManager.sendBroadcast(textIntent);
		if (trackChanged) {
			Intent trackIntent = newBroadcast("TRACK_CHANGED");
			trackIntent.putExtra(EXTRA + "TRACK_INDEX", index);
			broadcastManager.sendBroadcast(trackIntent);
		}
		try {
			setDataSource(player, item);
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			fail(item);
		}
	}

	/**
	 * Assets open from the playlist's folder if set. Live streams always play from the network,
	 * and other remote items play from the cached file when one exists and stream otherwise. The
	 * streaming flag records which source was used.
	 */
	private void setDataSource(MediaPlayer mp, AudioItem item) throws IOException {
		String uri = (item.uri != null ? item.uri : "");
		streaming = false;
		if (item.isAsset()) {
			String folder = (playlist != null ? playlist.folder : null);
			String name = (TextUtils.isEmpty(folder) ? uri : folder + "/" + uri);
			AssetFileDescriptor fd = getAssets().openFd(name);
			try {
				mp.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			} finally {
				fd.close();
			}
		} else if (item.type != null && item.type.isLiveStream()) {
			streaming = true;
			mp.setDataSource(uri);
		} else {
			String path = getCachedPath(uri);
			if (path != null) {
				mp.setDataSource(path);
			} else {
				streaming = true;
				mp.setDataSource(uri);
			}
		}
	}

	/**
	 * A cached path counts only if the map marks the uri as cached, the path is non-empty and the
	 * file exists.
	 */
	private String getCachedPath(String uri) {
		AudioCacheMap cache = AudioCacheService.getCache(AUDIO_CACHE_FILE);
		if (cache != null && cache.isCached(uri)) {
			String path = cache.getFilePath(uri);
			if (!TextUtils.isEmpty(path) && new File(path).exists()) {
				return path;
			}
		}
		return null;
	}

	private void fail(AudioItem item) {
		String message = "Unable to play " + describe(item);
		stopPlayback();
		Intent intent = newBroadcast("ERROR");
		intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
		broadcastManager.sendBroadcast(intent);
	}

	private void stopPlayback() {
		releasePlayer();
		currentItem = null;
		playingIndex = -1;
		streaming = false;
		setState(State.Stopped);
	}

	private void releasePlayer() {
		if (player != null) {
			MediaPlayer mp = player;
			player = null;
			mp.release();
		}
		prepared = false;
	}

	/**
	 * Broadcasts on every call, even when the state is unchanged, which lets a bare setState
	 * refresh listeners. The state is also mirrored onto the playlist.
	 */
	private void setState(State newState) {
		state = newState;
		if (playlist != null) {
			playlist.state = newState;
		}
		Intent intent = newBroadcast("STATE_CHANGED");
		intent.putExtra(EXTRA + "STATE", newState.name());
		broadcastManager.sendBroadcast(intent);
	}

	private Intent newBroadcast(String action) {
		Intent intent = new Intent(BROADCAST + action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}

	private static String describe(AudioItem item) {
		if (item == null) {
			return "";
		}
		if (!TextUtils.isEmpty(item.title)) {
			return item.title;
		}
		return (item.uri != null ? item.uri : "");
	}

	public State getState() {
		return state;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		takePlaylist(playlist, false);
	}

	public void setPlayWhenReady(boolean playWhenReady) {
		this.playWhenReady = playWhenReady;
	}

	public Playlist.RepeatMode getRepeatMode() {
		// The playlist's own mode takes precedence; the service's copy is used only when the
		// playlist has none.
		if (playlist != null && playlist.repeatMode != null) {
			return playlist.repeatMode;
		}
		return repeatMode;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		this.repeatMode = repeatMode;
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		if (playlist != null && playlist.shuffleMode != null) {
			return playlist.shuffleMode;
		}
		return shuffleMode;
	}

	public boolean isStopped() {
		return state == State.Stopped;
	}

	public boolean isPaused() {
		return state == State.Paused;
	}

	public boolean isPlaying() {
		return state == State.Playing;
	}

	public boolean isStreaming() {
		return currentItem != null && streaming;
	}

	public boolean hasCurrentTrack() {
		return getCurrentItem() != null;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public String getNowPlayingText() {
		return describe(currentItem);
	}

	/**
	 * Returns -1 until the player is prepared; getPosition follows the same rule.
	 */
	public int getDuration() {
		if (player != null && prepared) {
			return player.getDuration();
		}
		return -1;
	}

	public int getPosition() {
		if (player != null && prepared) {
			return player.getCurrentPosition();
		}
		return -1;
	}

	/**
	 * Seeks are ignored until the player is prepared, and each accepted seek is announced with
	 * POSITION_CHANGED.
	 */
	public void seekTo(int millis) {
		if (player == null || !prepared) {
			return;
		}
		player.seekTo(millis);
		Intent intent = newBroadcast("POSITION_CHANGED");
		intent.putExtra(EXTRA + "SEEK_POSITION", millis);
		broadcastManager.sendBroadcast(intent);
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}
}
