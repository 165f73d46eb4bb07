/*
 * Shows one playlist as a scrolling track list with a player bar, and drives playback through a
 * bound audio service and a bound cache service. The playlist is either built directly from
 * resource arrays or requested from a playlist manager service, whose results come back as local
 * broadcasts to PlaylistManagerReceiver; that receiver adopts the new list, hands it to the audio
 * service through syncServicePlaylist and redraws the list. onStart binds both services and
 * registers three local receivers, and onStop undoes all of that and saves the playlist. Player
 * state reaches the UI through AudioServiceReceiver broadcasts, a one-second progress ticker and a
 * blink timer for the paused state. Context menu actions (set as ringtone, notification or alarm,
 * share, download, cancel, reset progress, delete cache, track info) share the playlist, the two
 * service references and the pending request fields, so their order of use matters.
 */
package com.telrefen.burung.parkit;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Audio211153 extends AndromoActivity implements View.OnClickListener,
    TrackListAdapter.OnTrackSelectedListener, TrackListAdapter.OnContextMenuCreatedListener
{
    /**
     * Position of this class's name inside the activity_000_classes array, found in onCreate;
     * stays -1 when no entry matches, and is passed to ActivityTitles.get to build a fallback
     * share text.
     */
    int activityIndex = -1;
    private static boolean enabled = true;
    /**
     * Shared static helper used only by isParentReachable.
     */
    private static AndromoActivity.ParentHelper helper = new AndromoActivity.ParentHelper();

    /**
     * Last text written to the track title by setTrackTitle, even when the view was not found; it
     * is saved in the instance state and compared with the no_track string to decide whether the
     * title may be replaced.
     */
    private String statusText;
    /**
     * Set from the LocalBinder in serviceConnection; it stays null until the first bind completes
     * and is cleared again in onDestroy, so every use checks it for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True once bindService for the cache service succeeds (onStart stores its return value) and
     * again on connect; onStop unbinds only while it is true.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Started each time the cache service connects and cancelled in onStop, so at most one sync
     * run is kept per start.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Inflated when TRACK_INFO_DIALOG is created; onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info description; saved with the instance state,
     * reapplied after layout in onPrepareDialog, and reset to 0 whenever a new track's info is
     * shown.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose information is being fetched; it is saved as a parcelable so that, after
     * recreation, onCreate sees a fetch was in progress and onPrepareDialog can start it again.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running fetch for the track info dialog; the progress dialog's cancel listener and onDestroy
     * cancel it, and each listener outcome clears it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * HTML returned by the last failed metadata fetch, written inside the metadata listeners;
     * differsFromLastBadHtml compares a live stream's uri with it, and when they are equal the
     * info dialog opens with empty metadata instead of fetching again.
     */
    volatile String lastBadHtml;

    /**
     * True when the playlist comes from the playlist manager (loaded from or expanded into the
     * json file) rather than being built from resources; it decides whether onStop saves and
     * onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first track is played as soon as both the playlist and the audio service are
     * ready; onServiceConnected and refreshPlaylistView clear it after acting.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;

    /**
     * Records that refresh progress was asked for before the refresh menu item existed;
     * onCreateOptionsMenu then shows the spinner. It is saved across recreation.
     */
    private boolean progressActive;
    /**
     * Keeps the refresh entry in the options menu; set when the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is up; OK and cancel clear it, and it is saved so the
     * dialog's text fields can be restored.
     */
    boolean showingTrackInfo;

    /**
     * Playlist shown by the adapter; after onServiceConnected or syncServicePlaylist it may be the
     * very object the audio service plays.
     */
    private Playlist playlist;
    private CacheServiceApi cacheServiceApi;

    /**
     * Codes 1 to 3 serve both as runtime permission request codes and as values of
     * pendingRequestCode, so onRequestPermissionsResult can tell which sound type was being set.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION = 2;
    private static final int REQUEST_ALARM = 3;
    /**
     * Request code for the system screen that grants permission to modify system settings; checked
     * in onActivityResult.
     */
    private static final int REQUEST_MANAGE_WRITE_SETTINGS = 50;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Ids of the managed dialogs created in onCreateDialog and shown or discarded with showDialog
     * and removeDialog.
     */
    static final int TRACK_INFO_DIALOG = 2;
    static final int DOWNLOADING_TRACK_INFO_DIALOG = 3;

    /**
     * Remember a set-as-sound action while a permission dialog or the settings screen is open; -1
     * in either means nothing is pending, and every exit path resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Single Toast reused by showToast, so a new message updates the same toast rather than
     * stacking another one.
     */
    private Toast toast = null;
    /**
     * Colors for the player bar; applyThemeColors replaces both from the toolbar theme or from a
     * palette color.
     */
    private int accentColor = -536870913;
    private int tintColor = -536870913;
    private int toolbarColor;

    /**
     * serviceBound turns true when the connection arrives; serviceBinding is true from the
     * bindService call until onStop, so a bind still in progress is neither repeated nor left
     * without an unbind.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Gate both the context menu entries added in onContextMenuCreated and the matching actions in
     * onContextItemSelected.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;

    /**
     * Flipped on every blink tick to alternate the current-time label between visible and
     * invisible.
     */
    private boolean progressBlinkVisible = false;

    /**
     * Created with the activity, so posted runnables run on its thread; used to move dialog and
     * toast work out of task callbacks.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;

    /**
     * Track index from the launching intent's AutoPlayTrack extra; played once the service and the
     * playlist are both available, then set back to -1 so it fires only once.
     */
    private int autoPlayTrack = -1;

    /**
     * Binding connection for the audio service; it stores the service, refreshes the player bar
     * and reconciles the two playlists before any pending auto-play.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            LocalBinder binder = (LocalBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Refreshes the bar right away, so a track this playlist is already playing shows its
            // position and title as soon as the bind completes.
            updatePlaybackUi();
            if (audioService != null) {
                // A paused track of this playlist makes the current-time label blink.
                if (isPlayingPlaylist() && audioService.getState() == AudioService.State.Paused) {
                    startBlinking();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // A service with no list, or an empty one, takes ours without starting playback.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setPlayWhenReady(false);
                } else {
                    // When the service already plays an equivalent list, the activity adopts the
                    // service's own object and gives it to the adapter, so position and state
                    // changes made by the service show in the list without copying.
                    if (playlist.isSameAs(serviceList)) {
                        playlist = serviceList;
                        audioService.retryCount = 0;
                        audioService.setPlayWhenReady(false);
                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }
                // A specific auto-play track takes priority over the generic play-first-track
                // request; both flags are cleared after use so a later reconnect does not restart
                // playback.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending){
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // Indicators are redrawn from the stored preferences, which may differ from what the
            // service reported.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Binding connection for the cache service; it points the service at the shared cache file,
     * merges a per-activity cache file into it, and then syncs item states.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            LocalBinder binder = (LocalBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            AudioCacheService cacheService = audioCacheService;
            // Three cases: no map loaded yet opens the shared file with false; a loaded map with
            // no current file opens it with true; a loaded map on another file saves and closes
            // that file first. Nothing happens when the shared file is already current.
            if ("audio_cache.dat".length() > 0) {
                if (cacheService.cacheMap != null) {
                    if (!"audio_cache.dat".equals(cacheService.currentFile)) {
                        if (cacheService.currentFile == null || cacheService.currentFile.length() <= 0) {
                            cacheService.setCurrentFile("audio_cache.dat", true);
                        } else {
                            // Persist the cache that is open now before switching to the shared one
                            cacheService.save(cacheService.currentFile);
                            cacheService.close(cacheService.currentFile);
                            cacheService.setCurrentFile("audio_cache.dat", false);
                        }
                    }
                } else {
                    cacheService.setCurrentFile("audio_cache.dat", false);
                }
            }
            // A per-activity cache file is merged and deleted by AudioCacheLoader, unless the
            // service has marked it as not found or it is itself the current file.
            AudioCacheService mergeService = audioCacheService;
            if ("Audio211153_cache.dat".length() > 0
                    && !AudioCacheService.isMarkedNotFound(mergeService, "Audio211153_cache.dat")
                    && !"Audio211153_cache.dat".equals(mergeService.currentFile)) {
                Intent intent = new Intent(mergeService, AudioCacheLoader.class);
                intent.putExtra("com.telrefen.burung.parkit.extra.FILENAME", "Audio211153_cache.dat");
                intent.putExtra("com.telrefen.burung.parkit.extra.MERGE_AND_DELETE", true);
                mergeService.startService(intent);
            }
            // A fresh task is made on every connect because an AsyncTask runs only once; the
            // activity field must be set before execute since doInBackground reads it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio211153.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // audioCacheService keeps its last reference here; only the flag and cacheServiceApi
            // are cleared.
            cacheBound = false;
            cacheServiceApi = null;
        }
    };

    /**
     * Stores the request first so a permission callback can finish it. Without storage write
     * permission it either shows a rationale dialog or asks directly with soundType as request
     * code, and the answer comes back through onRequestPermissionsResult. With permission it maps
     * the request code to a RingtoneManager type, for example REQUEST_NOTIFICATION (2) to
     * TYPE_NOTIFICATION, and clears the pending fields.
     */
    private void setTrackAsSound(int soundType, int trackIndex) {
        pendingRequestCode = soundType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        this.getString(com.telrefen.burung.parkit.R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The same listener serves OK and Cancel; Cancel and any other
                                // button drop the pending request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio211153.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // Using soundType as request code lets onRequestPermissionsResult pick the sound
                // type back out of its switch.
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
            }
            // Returns with the pending fields still set so the permission result can use
            // pendingTrackIndex.
            return;
        }

        switch (soundType) {
            case REQUEST_RINGTONE:
                setRingtoneForItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_NOTIFICATION:
                setRingtoneForItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_ALARM:
                setRingtoneForItem(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid index, a non-live item and,
     * for ringtones only, a phone radio; each failure shows a toast and stops. Otherwise
     * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type, and
     * reports back with RINGTONE_SET or ERROR broadcasts.
     */
    private void setRingtoneForItem(int trackIndex, int soundType) {
        String externalStorageState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            Toast.makeText(
                    this,
                    this.getString(com.telrefen.burung.parkit.R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG
            ).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(
                    this,
                    com.telrefen.burung.parkit.R.string.error_no_playlist,
                    Toast.LENGTH_LONG
            ).show();
            return;
        }
        AudioItem item = null;
        // An out-of-range index leaves item null and takes the error path below.
        if (playlist.isValidIndex(trackIndex)) {
            item = playlist.getItem(trackIndex);
        }
        if (item == null) {
            Toast.makeText(
                    this,
                    com.telrefen.burung.parkit.R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG
            ).show();
            return;
        }
        // A live stream has no fixed file, so it cannot become a sound.
        if (item.type.isLiveStream()) {
            Toast.makeText(
                    this,
                    this.getString(com.telrefen.burung.parkit.R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG
            ).show();
            return;
        }

        // Only the ringtone needs telephony; notification and alarm sounds are still allowed on
        // devices without a phone radio.
        if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(
                    this,
                    com.telrefen.burung.parkit.R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG
            ).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.telrefen.burung.parkit.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.telrefen.burung.parkit.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.telrefen.burung.parkit.SetRingtoneService.RINGTONE_TYPE", soundType);
        startService(intent);
    }

    /**
     * Turns a RingtoneManager type into the display name used in error toasts; any type other than
     * ringtone, notification or alarm throws IllegalArgumentException, so callers pass only those
     * three.
     */
    private String getSoundTypeName(int soundType) {
        int res;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                res = com.telrefen.burung.parkit.R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                res = com.telrefen.burung.parkit.R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                res = com.telrefen.burung.parkit.R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return this.getString(res);
    }

    /**
     * Asks the playlist manager service to load the playlist json file with a maximum age in
     * milliseconds; onCreate passes 24 hours (24*60*60*1000 = 86,400,000) or 0. The outcome
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent(
                "com.telrefen.burung.parkit.Audio211153.PlaylistManager.action.LOAD",
                null,
                this,
                Audio211153_PlaylistManager.class
        );
        String filename = "Audio211153_playlist.json";
        intent.putExtra("com.telrefen.burung.parkit.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.telrefen.burung.parkit.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Builds a track-less playlist template with the path, modes and owner class, hands it to the
     * manager through its static current-playlist slot, and sends the ids of the four resource
     * arrays so the service builds the tracks and saves them to the json file. The refresh spinner
     * runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.telrefen.burung.parkit.Audio211153.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio211153_PlaylistManager.class
        );
        Playlist.Builder builder = new Playlist.Builder(
                this
        );
        builder.path = "Audio211153/playlist_688129_667721_211153";
        builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // The template travels through a static slot on the manager, not through the intent
        // extras.
        Audio211153_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra(
                "com.telrefen.burung.parkit.PlaylistManager.extra.FILES_RES_ID",
                com.telrefen.burung.parkit.R.array.Audio211153_track_files
        );
        intent.putExtra(
                "com.telrefen.burung.parkit.PlaylistManager.extra.TITLES_RES_ID",
                com.telrefen.burung.parkit.R.array.Audio211153_track_titles
        );
        intent.putExtra(
                "com.telrefen.burung.parkit.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                com.telrefen.burung.parkit.R.array.Audio211153_track_descriptions
        );
        intent.putExtra(
                "com.telrefen.burung.parkit.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                com.telrefen.burung.parkit.R.array.Audio211153_track_types
        );
        String filename = "Audio211153_playlist.json";
        intent.putExtra(
                "com.telrefen.burung.parkit.PlaylistManager.extra.FILENAME",
                filename
        );
        // Asks the manager to write the expanded list back to the same json file that loadPlaylist
        // reads.
        intent.putExtra("com.telrefen.burung.parkit.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Hands the current playlist to the manager's static slot and asks it to write the json file;
     * the reply is a PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.telrefen.burung.parkit.Audio211153.PlaylistManager.action.SAVE",
                null,
                this,
                Audio211153_PlaylistManager.class
        );
        String filename = "Audio211153_playlist.json";
        intent.putExtra("com.telrefen.burung.parkit.PlaylistManager.extra.FILENAME", filename);
        Audio211153_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Creates the adapter the first time and later only swaps its playlist, then scrolls to the
     * position saved under listIndex by savePlaybackState. Pending auto-play happens only when the
     * service is stopped, or paused on a different list, so a track the user is listening to is
     * not cut off.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist));
        } else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int pos = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }

        // Without a bound service nothing is played here; onServiceConnected handles the pending
        // request later.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistSubsetEquals = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && (!playlistSubsetEquals))) {
                    playTrackAt(autoPlayTrack);
                }
                // The request is consumed even when playback was not started because the service
                // was busy.
                autoPlayTrack = -1;
            } else if (autoPlayPending){
                boolean playlistSubsetEquals = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && (!playlistSubsetEquals))) {
                    playTrackAt(0);
                }
            } else {
                // Returns early so autoPlayPending is left untouched when nothing was pending.
                return;
            }
            autoPlayPending = false;
        }
    }

    @Override
    public final void onTrackSelected(int trackIndex) {
        // Negative indices, such as no adapter position, are ignored.
        if (trackIndex < 0) {
            return;
        }
        playTrackAt(trackIndex);
        getAudioEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Named preferences file holding the shuffle and repeat modes, separate from the per-activity
     * preferences that hold the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.telrefen.burung.parkit.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE with OFF as default; valueOf throws on a stored name that is not a
     * RepeatMode. repeatMode stays null only when prefs is null, and then the playlist, the
     * service and finally OFF are tried in turn.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Applies the mode to the service and to the local playlist, redraws the indicator, stores the
     * name with a synchronous commit, and shows the toast only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Reads PLAYLIST_MODE with SEQUENTIAL as default, with the same fallback chain as
     * getRepeatMode when prefs is null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Switching to SHUFFLE reshuffles the local list; the service's list then takes a copy of that
     * order when the sizes agree, so both walk the tracks alike. For example, 10 local tracks and
     * 10 service tracks share one order, while 10 against 12 makes the service shuffle its own
     * list.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean sameListLoaded = false;
                if (playlist != null) {
                    if (playlist != null && playlist.shuffleOrder != null) {
                        // An empty or missing service item list also takes the copied order.
                        if (serviceList.items == null
                            || serviceList.items.size() == 0
                            || playlist.shuffleOrder.size() == serviceList.items.size()
                        ) {
                            serviceList.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                            sameListLoaded = true;
                        }
                    }
                }
                if (!sameListLoaded) {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * True only when the service is bound and its playlist isSameAs ours; most UI updates depend
     * on it so playback started elsewhere does not drive this player bar.
     */
    private boolean isPlayingPlaylist() {
        if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
            return true;
        }
        return false;
    }

    /**
     * OFF shows the plain repeat icon in tintColor, ONE_TRACK the repeat-one icon in accentColor,
     * and ALL_TRACKS the plain icon in accentColor; a missing view means the controls were not
     * inflated.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(com.telrefen.burung.parkit.R.id.indicator_repeat);
        if (view == null) {
            return;
        }
        int color = tintColor;
        switch (repeatMode) {
            case OFF:
                view.setImageDrawable(getResources().getDrawable(com.telrefen.burung.parkit.R.drawable.ic_repeat_black_24dp));
                break;
            case ONE_TRACK:
                view.setImageDrawable(getResources().getDrawable(com.telrefen.burung.parkit.R.drawable.ic_repeat_one_black_24dp));
                color = accentColor;
                break;
            case ALL_TRACKS:
                view.setImageDrawable(getResources().getDrawable(com.telrefen.burung.parkit.R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(ThemeUtils.resolveColor(this, com.telrefen.burung.parkit.R.attr.colorPrimary));
                color = accentColor;
                break;
            default:
                view.setImageDrawable(getResources().getDrawable(com.telrefen.burung.parkit.R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * SHUFFLE keeps the current drawable and only tints it with the accent color; SEQUENTIAL
     * restores the shuffle icon in tintColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(com.telrefen.burung.parkit.R.id.indicator_shuffle);
        if (button == null) {
            return;
        }
        int color = tintColor;
        switch (shuffleMode) {
            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(com.telrefen.burung.parkit.R.drawable.ic_shuffle_black_24dp));
                break;
            case SHUFFLE:
                color = accentColor;
                break;
            default:
                button.setImageDrawable(getResources().getDrawable(com.telrefen.burung.parkit.R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Shows the pause button only when playing and the service plays this playlist; otherwise the
     * play button shows, so exactly one of the two found buttons is visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.telrefen.burung.parkit.R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.telrefen.burung.parkit.R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * One listener handles both buttons and tells them apart by the which argument; the cancel
     * listener covers back press and touches outside the dialog.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener
    ) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener);
        builder.setNegativeButton(android.R.string.cancel, clickListener);
        builder.setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Play hands our playlist to the service, replacing anything it was playing, and starts the
     * current index with player type 0. Pause and stop just send the service's actions. Previous
     * and next go to the service when it plays this list; otherwise they only move the local
     * cursor and redraw. Shuffle toggles, and repeat cycles OFF to ONE_TRACK to ALL_TRACKS and
     * back.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int viewId = v.getId();
        if (viewId == com.telrefen.burung.parkit.R.id.play) {
            if (audioService == null) {
                return;
            }
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // Without a playlist the service is told to start at index 0.
            intent.putExtra("com.telrefen.burung.parkit.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
            intent.putExtra("com.telrefen.burung.parkit.extra.PLAYER_TYPE", 0);
            startService(intent);
            getAudioEventName();
            getActivityTitleForAnalytics();
        } else if (viewId == com.telrefen.burung.parkit.R.id.pause) {
            if (audioService == null) {
                return;
            }
            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
        } else if (viewId == com.telrefen.burung.parkit.R.id.stop) {
            if (audioService == null) {
                return;
            }
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
        } else if (viewId == com.telrefen.burung.parkit.R.id.prev) {
            // isPlayingPlaylist also guarantees audioService is non-null before its actions are
            // read.
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                // recyclerView is assumed set by onCreate; the adapter redraw moves the
                // highlighted row to the new cursor.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, com.telrefen.burung.parkit.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == com.telrefen.burung.parkit.R.id.next) {
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, com.telrefen.burung.parkit.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == com.telrefen.burung.parkit.R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(com.telrefen.burung.parkit.R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(com.telrefen.burung.parkit.R.string.audio_shuffle_is_off));
            }
        } else if (viewId == com.telrefen.burung.parkit.R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(com.telrefen.burung.parkit.R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(com.telrefen.burung.parkit.R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, this.getString(com.telrefen.burung.parkit.R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Formats "title (artist, album, year)" with only the parts present, then appends the item uri
     * when it is shareable. For example, title "Intro", no artist, album "Live" and no year give
     * "Intro (Live)". An item without a title uses its uri instead, and the result is wrapped in
     * the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String musicPlayingText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                String infoText = title;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    infoText += " (";
                    if (hasArtist) {
                        infoText += artist;
                        if (hasAlbum) {
                            infoText += ", " + album;
                        }
                        if (hasYear) {
                            infoText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        infoText += album;
                        if (hasYear) {
                            infoText += ", " + year;
                        }
                    } else if (hasYear) {
                        infoText += year;
                    }
                    infoText += ")";
                }
                if (item.hasShareableUri()) {
                    if (infoText.length() > 0) {
                        infoText += " ";
                    }
                    infoText += item.uri;
                }
                musicPlayingText = infoText;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    musicPlayingText = item.uri;
                }
            }
        }
        return this.getString(com.telrefen.burung.parkit.R.string.listening_to, musicPlayingText);
    }

    /**
     * A null argument gives false, just like a match with lastBadHtml.
     */
    private boolean differsFromLastBadHtml(String html) {
        return (html != null && (!html.equals(lastBadHtml)));
    }

    /**
     * Requires a bound cache service, a non-empty path and an existing file; cache sync calls it
     * from a background thread.
     */
    private boolean isCachedFileAvailable(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(path).exists();
    }

    /**
     * Clears the fetch bookkeeping at once, then on the handler's thread removes the progress
     * dialog, fills the track info fields and shows the dialog. With real metadata the title gains
     * the stream's song title after two line breaks (for example "Radio", blank line, "Song"), and
     * a status block lists online state, listeners, peak, maximum and bitrate. Artist, album and
     * year are always blanked here, so onPrepareDialog hides those sections.
     */
    void showTrackInfo(final AudioItem item, final IcecastMetadata metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DOWNLOADING_TRACK_INFO_DIALOG);
                    String lineSep = System.getProperty("line.separator");
                    String shoutcastText = "";
                    // IcecastMetadata.empty() is compared by reference, so only that shared
                    // instance counts as no metadata.
                    if (metadata != null && metadata != IcecastMetadata.empty()) {
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title
                                    + lineSep + lineSep + metadata.getSongTitle();
                        } else {
                            trackInfoTitle =  item.title;
                        }
                        shoutcastText = Audio211153.this.getString(
                                (metadata.streamStatus != 0 ? com.telrefen.burung.parkit.R.string.metadata_status_online : com.telrefen.burung.parkit.R.string.metadata_status_offline)
                        )
                                + lineSep
                                + Audio211153.this.getString(com.telrefen.burung.parkit.R.string.metadata_current_listeners,
                                        metadata.currentListeners, metadata.uniqueListeners)
                                + lineSep
                                + Audio211153.this.getString(com.telrefen.burung.parkit.R.string.metadata_peak_listeners,
                                        metadata.peakListeners)
                                + lineSep
                                + Audio211153.this.getString(com.telrefen.burung.parkit.R.string.metadata_max_listeners,
                                        metadata.maxListeners)
                                + lineSep
                                + Audio211153.this.getString(com.telrefen.burung.parkit.R.string.metadata_bitrate,
                                        metadata.bitrate);
                    } else {
                        trackInfoTitle =  item.title;
                    }
                    trackInfoShoutcast = shoutcastText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new item's description starts scrolled to the top.
                    trackScrollReset();
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    differsFromLastBadHtml(item.uri);
                }
            });
        }
    }

    // Hands the freshly loaded playlist to the service, keeping the track that is playing selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the local list is a different object and any of its fields differs from the
        // service's list, the service keeps its list unless that list isSameAs the new one. Then
        // the new list's cursor is moved to the track the service is playing, found by equals and
        // then by case-insensitive uri. For example, a track at index 2 of the old list that sits
        // at index 5 after reload makes the new cursor 5.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.verifyState();
                Playlist current = playlist;
                boolean unchanged = true;
                // The same object, or equal values in every listed field, counts as unchanged and
                // skips the cursor recovery.
                if (current != serviceList) {
                    if (current != null) {
                        if (!ObjectUtils.areEqual(serviceList.path, current.path)
                                || !ObjectUtils.areEqual(serviceList.id, current.id)
                                || !ObjectUtils.areEqual(serviceList.ownerClassName, current.ownerClassName)
                                || !ObjectUtils.areEqual(serviceList.folder, current.folder)
                                || !ObjectUtils.areEqual(serviceList.shuffleMode, current.shuffleMode)
                                || !ObjectUtils.areEqual(serviceList.updateMode, current.updateMode)
                                || !ObjectUtils.areEqual(serviceList.repeatMode, current.repeatMode)
                                || !ObjectUtils.areEqual(serviceList.position, current.position)
                                || !ObjectUtils.areEqual(serviceList.items, current.items)
                                || !ObjectUtils.areEqual(serviceList.shuffleOrder, current.shuffleOrder)) {
                            unchanged = false;
                        }
                    } else {
                        unchanged = false;
                    }
                }
                if (!unchanged) {
                    if (!serviceList.isSameAs(newPlaylist)) {
                        return;
                    }
                    int playIndex = serviceList.getCurrentIndex();
                    // A search is needed when the service's list has no cursor or its cursor no
                    // longer points at the track actually playing.
                    if (playIndex == -1 || !AudioItem.isSameItem(serviceList.getItem(playIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        playIndex = -1;
                        if (currentItem != null) {
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int n = 0; n < size; n++) {
                                    if (currentItem.equals(newPlaylist.items.get(n))) {
                                        playIndex = n;
                                        break;
                                    }
                                }
                            }
                            if (playIndex == -1) {
                                String uri = currentItem.uri;
                                if (newPlaylist.items != null && uri != null) {
                                    int size = newPlaylist.items.size();
                                    for (int n = 0; n < size; n++) {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(n).uri)) {
                                            playIndex = n;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An index that is still -1 after both searches leaves the new list's cursor
                    // as it is.
                    if (newPlaylist.isValidIndex(playIndex)) {
                        newPlaylist.setCurrentIndex(playIndex);
                    }
                }
                // The new list takes the service's player state so row highlights match what is
                // playing.
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * The menu item id carries the track index and the group id picks the action; groups 1 to 4
     * and 6 come from onContextMenuCreated, and groups 11 to 19 are handled here as well. Id -1
     * and unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        boolean handled = true;
        boolean changed;
        switch (item.getGroupId()) {
            case 1:
                // On API 23 and above, setting a sound needs the system settings permission;
                // without it the request is parked and resumed from onActivityResult.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setTrackAsSound(REQUEST_RINGTONE, trackIndex);
                    } else {
                        requestSettingsPermission(REQUEST_RINGTONE, trackIndex);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setTrackAsSound(REQUEST_NOTIFICATION, trackIndex);
                    } else {
                        requestSettingsPermission(REQUEST_NOTIFICATION, trackIndex);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setTrackAsSound(REQUEST_ALARM, trackIndex);
                    } else {
                        requestSettingsPermission(REQUEST_ALARM, trackIndex);
                    }
                }
                break;
            case 4:
                if (shareAllowed) {
                    String musicPlayingText;
                    Intent intent = null;
                    // Share sends a plain-text ACTION_SEND built from the selected track, falling
                    // back to the activity title when the built text is empty.
                    if (playlist == null) {
                        Toast.makeText(
                                this,
                                com.telrefen.burung.parkit.R.string.error_no_playlist,
                                Toast.LENGTH_LONG
                        ).show();
                    } else {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem == null) {
                            Toast.makeText(
                                    this,
                                    com.telrefen.burung.parkit.R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG
                            ).show();
                        } else {
                            musicPlayingText = buildNowPlayingText(audioItem);
                            if (musicPlayingText.length() == 0) {
                                musicPlayingText = this.getString(com.telrefen.burung.parkit.R.string.listening_to, ActivityTitles.get(this, activityIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, musicPlayingText);
                        }
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Download-then-play for remote, non-live tracks: a play intent for AudioService
            // carries the index, the playlist id, the manager's action prefix, the title and a
            // PendingIntent that reloads the playlist json, and is itself wrapped in a
            // PendingIntent that the cache service fires when the download completes.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isRemote() && (!audioItem.type.isLiveStream())) {
                        // Each PendingIntent gets a fresh IdGenerator request code, so pending
                        // intents for different tracks are not merged by the system.
                        int requestCode = IdGenerator.next();
                        Playlist contextPlaylist = playlist;
                        String title = audioItem.title;
                        Intent audioIntent = new Intent("com.telrefen.burung.parkit.audio.action.PLAY", null, this, AudioService.class);
                        audioIntent.putExtra("com.telrefen.burung.parkit.extra.TRACK_INDEX", trackIndex);
                        audioIntent.putExtra("com.telrefen.burung.parkit.extra.PLAYER_TYPE", 0);
                        if (contextPlaylist != null) {
                            audioIntent.putExtra("com.telrefen.burung.parkit.extra.PLAYLIST_ID", contextPlaylist.id);
                        }
                        audioIntent.putExtra(
                                "com.telrefen.burung.parkit.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio211153_PlaylistManager.getActionPrefix()
                        );
                        if (title != null && !title.isEmpty()) {
                            audioIntent.putExtra("com.telrefen.burung.parkit.extra.TITLE", title);
                        }
                        Intent playlistLoadIntent = Audio211153_PlaylistManager.createLoadIntent(
                                this,
                                "Audio211153_playlist.json"
                        );
                        PendingIntent pendingLoadIntent = PendingIntent.getService(
                                this,
                                IdGenerator.next(),
                                playlistLoadIntent,
                                0
                        );
                        audioIntent.putExtra(
                                "com.telrefen.burung.parkit.extra.PLAYLIST_LOAD_INTENT",
                                pendingLoadIntent
                        );
                        PendingIntent pendingPlayIntent = PendingIntent.getService(
                                this,
                                requestCode,
                                audioIntent,
                                0
                        );
                        if (pendingPlayIntent != null) {
                            // Without a bound cache service the same request goes to
                            // AudioCacheService as a DOWNLOAD start command with the autoplay
                            // intent attached.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, pendingPlayIntent);
                            } else {
                                Intent intent = new Intent(
                                        "com.telrefen.burung.parkit.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                );
                                intent.putExtra(
                                        "com.telrefen.burung.parkit.extra.FROM_URI",
                                        audioItem.uri
                                );
                                intent.putExtra(
                                        "com.telrefen.burung.parkit.extra.AUTOPLAY",
                                        true
                                );
                                intent.putExtra(
                                        "com.telrefen.burung.parkit.extra.AUTOPLAY_INTENT",
                                        pendingPlayIntent
                                );
                                startService(intent);
                            }
                            getAudioEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(
                                    this,
                                    com.telrefen.burung.parkit.R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG
                            ).show();
                        }
                    }
                }
                break;
            // Download only, with autoplay off, again limited to remote tracks that are not live
            // streams.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isRemote() && (!audioItem.type.isLiveStream())) {
                        if (audioCacheService != null) {
                            audioCacheService.requestDownload(audioItem.uri);
                        } else {
                            Intent intent = new Intent(
                                    "com.telrefen.burung.parkit.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                            );
                            intent.putExtra(
                                    "com.telrefen.burung.parkit.extra.FROM_URI",
                                    audioItem.uri
                            );
                            intent.putExtra("com.telrefen.burung.parkit.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Cancelling applies only while the cache map reports the uri as QUEUED or
            // DOWNLOADING; FileDownloader receives the uri, the current time and the cache file in
            // use.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        AudioCacheService cacheService = audioCacheService;
                        String uri = audioItem.uri;
                        if (cacheService.cacheMap != null && uri != null && uri.length() > 0) {
                            CacheItem.Status status = cacheService.cacheMap.getStatus(uri);
                            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                                Intent intent = new Intent(
                                        "com.telrefen.burung.parkit.FileDownloader.action.CANCEL",
                                        null,
                                        cacheService.getApplicationContext(),
                                        FileDownloader.class
                                );
                                intent.putExtra(
                                        "com.telrefen.burung.parkit.extra.FROM_URI",
                                        uri
                                );
                                intent.putExtra(
                                        "com.telrefen.burung.parkit.extra.TIMESTAMP",
                                        System.currentTimeMillis()
                                );
                                intent.putExtra(
                                        "com.telrefen.burung.parkit.extra.AUDIO_CACHE_FILENAME",
                                        cacheService.currentFile
                                );
                                cacheService.startService(intent);
                            }
                        }
                    }
                }
                break;
            // Both groups play the chosen track.
            case 14:
            case 15:
                playTrackAt(trackIndex);
                getAudioEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause acts only when this track is the current one of the list the service is
            // playing; play-when-ready is cleared first.
            case 16:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                    if (playlist.isCurrentIndex(trackIndex)) {
                        audioService.retryCount = 0;
                        audioService.setPlayWhenReady(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // Stop follows the same rule as pause.
            case 17:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                    if (playlist.isCurrentIndex(trackIndex)) {
                        audioService.retryCount = 0;
                        audioService.setPlayWhenReady(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // Restart from the beginning: for the track now playing, the player seeks to 0 and the
            // stored progress is zeroed; for any other track only the stored progress is zeroed,
            // which needs the cache service. The list is redrawn only when something changed.
            case 18:
                if (audioService == null || playlist == null) {
                    break;
                }
                changed = false;
                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.retryCount = 0;
                    audioService.setPlayWhenReady(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItemUri(trackIndex), 0);
                    }
                    changed = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setProgress(playlist.getItemUri(trackIndex), 0);
                    changed = true;
                }
                if (changed) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter == null) {
                        break;
                    }
                    adapter.notifyDataSetChanged();
                }
                break;
            // Deletes the cached file directly, or through a DELETE start command when the cache
            // service is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(audioItem.uri);
                        } else {
                            Intent intent = new Intent(
                                    "com.telrefen.burung.parkit.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                            );
                            intent.putExtra(
                                    "com.telrefen.burung.parkit.extra.FROM_URI",
                                    audioItem.uri
                            );
                            startService(intent);
                        }
                    }
                }
                break;
            // Only records the item and opens the progress dialog; onPrepareDialog starts the
            // actual fetch.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingTrackInfoItem = audioItem;
                        showDialog(DOWNLOADING_TRACK_INFO_DIALOG);
                    }
                }
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Stores the text even when the view is missing so it can be restored later; the view lookup
     * is cached, and the cache is dropped in onStop and playTrackAt.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(com.telrefen.burung.parkit.R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTime(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(com.telrefen.burung.parkit.R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTime(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(com.telrefen.burung.parkit.R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * The seek bar is looked up lazily because onStop clears the field.
     */
    void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(com.telrefen.burung.parkit.R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * The running flag stops a second post while the timer is already going; nothing happens
     * without a timer.
     */
    private void startBlinking() {
        if (blinkTimer != null) {
            RepeatingTimer timer = blinkTimer;
            if (!timer.running) {
                timer.handler.postDelayed(timer.task, timer.intervalMillis);
                timer.running = true;
            }
        }
    }

    /**
     * Needs the time label because it must be made visible again; a blink can stop on the
     * invisible phase.
     */
    void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            RepeatingTimer timer = blinkTimer;
            timer.handler.removeCallbacks(timer.task);
            timer.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Moves the local cursor, then plays only when the adapter's playlist has an item at that
     * index and the service is bound. The service gets our list and a play action for the index;
     * trackTitleView is cleared so updatePlaybackUi rewrites the title for the new track.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = (adapter != null
                ? (adapter.playlist != null ? adapter.playlist.getItem(trackIndex) : null)
                : null);
        if (selectedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setPlayWhenReady(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.telrefen.burung.parkit.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            trackTitleView = null;
            // When not yet bound, the play intent is also used to bind, and onServiceConnected
            // refreshes the bar once the bind completes.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }

        }
    }

    /**
     * Each tick shows or hides the current-time label and flips the flag for the next tick.
     */
    private RepeatingTimer blinkTimer = new RepeatingTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility((progressBlinkVisible ? View.VISIBLE : View.INVISIBLE));
                progressBlinkVisible = !progressBlinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and time label from the service and schedules itself one second later
     * only while playing, so the ticker ends by itself on pause or stop. A position of -1 shows
     * "0:00".
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressTicker, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Looks the seek bar up again on each call. When this playlist is playing it sets the maximum
     * to the duration, fills position and total time, starts the ticker while playing and installs
     * a listener that seeks only on user drags. Otherwise the bar is disabled and reset, the title
     * becomes no_track, blinking stops and the list is redrawn.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(com.telrefen.burung.parkit.R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if (audioService != null && isPlayingPlaylist()) {
            int seekPosition = -1;
            seekBar.setEnabled(true);
            if (audioService.hasCurrentTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The title is taken from the service only when no view is cached, no status
                // exists or the status is the no_track placeholder, so error texts from broadcasts
                // are not overwritten.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                } else if (statusText == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                } else if (statusText.equals(Audio211153.this.getString(com.telrefen.burung.parkit.R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                seekPosition = audioService.getPosition();
                String currentTime;
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    currentTime = TimeFormatter.format(seekPosition);
                } else {
                    seekBar.setProgress(0);
                    currentTime = "0:00";
                }
                setCurrentTime(currentTime);

                int duration = audioService.getDuration();
                String totalTime;
                // A duration of -1 shows "0:00" as total time.
                if (duration != -1) {
                    totalTime = TimeFormatter.format(duration);
                } else {
                    totalTime = "0:00";
                }
                setTotalTime(totalTime);
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressTicker, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only drags by the user seek; progress set by the ticker also triggers this
                    // callback with fromUser false.
                    if (fromUser && audioService != null) {
                        if (isPlayingPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(Audio211153.this.getString(com.telrefen.burung.parkit.R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Parks the request, explains the need, and on OK opens the system screen for modifying system
     * settings for this package; onActivityResult receives code 50 when the user returns.
     */
    private void requestSettingsPermission(int soundType, int trackIndex) {
        pendingRequestCode = soundType;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(
                Audio211153.this.getString(com.telrefen.burung.parkit.R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.telrefen.burung.parkit"));
                                Audio211153.this.startActivityForResult(intent, REQUEST_MANAGE_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Below API 23 the settings permission needs no runtime grant, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * The grant is checked again because the result code does not say whether the user enabled it;
     * a granted pending action goes through setTrackAsSound, which may still ask for storage
     * permission.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_MANAGE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setTrackAsSound(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    /**
     * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE counts as
     * none.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return !(telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * The share entry is pinned as an always-visible action or removed; the refresh entry is kept
     * only when needed and picks up a spinner that was requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.telrefen.burung.parkit.R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(com.telrefen.burung.parkit.R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(com.telrefen.burung.parkit.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.telrefen.burung.parkit.R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(com.telrefen.burung.parkit.R.id.refresh);
            if (progressActive) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(com.telrefen.burung.parkit.R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(com.telrefen.burung.parkit.R.id.contentAdLayout));
    }

    /**
     * Refresh saves the list position and expands the playlist again. The shuffle entries change
     * the mode but report unhandled so the superclass still gets the item. Repeat entries are
     * handled only with a playlist. Share builds its text from the service's now-playing text and
     * shareable uri, else from the local current track, else from the activity title.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case com.telrefen.burung.parkit.R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getAudioEventName();
                getActivityTitleForAnalytics();
                break;
            case com.telrefen.burung.parkit.R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case com.telrefen.burung.parkit.R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case com.telrefen.burung.parkit.R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case com.telrefen.burung.parkit.R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case com.telrefen.burung.parkit.R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case com.telrefen.burung.parkit.R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case com.telrefen.burung.parkit.R.id.goto_current_track:
                Toast.makeText(this, Audio211153.this.getString(com.telrefen.burung.parkit.R.string.no_current_track), Toast.LENGTH_LONG).show();
                break;
            case com.telrefen.burung.parkit.R.id.share: {
                String musicPlayingText = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as a title.
                    if (title != null && title.length() > 0 && (!title.equals(Audio211153.this.getString(com.telrefen.burung.parkit.R.string.no_track)))) {
                        musicPlayingText = Audio211153.this.getString(com.telrefen.burung.parkit.R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (musicPlayingText.length() > 0) {
                            musicPlayingText += " ";
                        }
                        musicPlayingText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    musicPlayingText = buildNowPlayingText(audioItem);
                }
                if (musicPlayingText.length() == 0) {
                    musicPlayingText = this.getString(com.telrefen.burung.parkit.R.string.listening_to, ActivityTitles.get(this, activityIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, musicPlayingText);
                startActivity(intent);
                break;
            }
            default:
                handled = false;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(com.telrefen.burung.parkit.R.id.shuffle_mode);
        if (item != null) {
            SubMenu shuffleSubMenu = item.getSubMenu();
            if (shuffleSubMenu != null) {
                MenuItem modeItem;
                Playlist.ShuffleMode playlistMode = getShuffleMode();
                if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    modeItem = shuffleSubMenu.findItem(com.telrefen.burung.parkit.R.id.shuffle_mode_off);
                } else {
                    modeItem = shuffleSubMenu.findItem(com.telrefen.burung.parkit.R.id.shuffle_mode_on);
                }
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(com.telrefen.burung.parkit.R.id.repeat_mode);
        if (item != null) {
            SubMenu repeatSubMenu = item.getSubMenu();
            if (repeatSubMenu != null) {
                MenuItem modeItem;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int modeId = com.telrefen.burung.parkit.R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        modeId = com.telrefen.burung.parkit.R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        modeId = com.telrefen.burung.parkit.R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeId = com.telrefen.burung.parkit.R.id.repeat_mode_all;
                        break;
                }
                modeItem = repeatSubMenu.findItem(modeId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 come from setTrackAsSound; a grant finishes the action with pendingTrackIndex.
     * The pending fields are cleared afterwards in every case, including denial and unknown codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Inflates the player controls into their stub, wires the buttons, sets up the list, finds
     * this class's index among the configured activities and restores saved state. If the playlist
     * manager is idle, an expandable playlist is loaded from json and any other is built from
     * resource arrays and shown at once; if the manager is busy, its broadcast supplies the result
     * after onStart registers the receiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(com.telrefen.burung.parkit.R.string.Audio211153_activity_title);
        ViewStub stub = (ViewStub) findViewById(com.telrefen.burung.parkit.R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(com.telrefen.burung.parkit.R.layout.music_controls);
            // NO_ID keeps the inflated controls' own ids, so the button lookups below find them.
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.telrefen.burung.parkit.R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.telrefen.burung.parkit.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(com.telrefen.burung.parkit.R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(com.telrefen.burung.parkit.R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(com.telrefen.burung.parkit.R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(com.telrefen.burung.parkit.R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(com.telrefen.burung.parkit.R.id.recycler);
        // The layout must contain the recycler view; later code uses it without null checks.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (activityIndex == -1) {
            String[] activityClasses;
            activityClasses = this.getResources().getStringArray(com.telrefen.burung.parkit.R.array.activity_000_classes);
            String className = this.getClass().getName();
            // A match needs the full class name to equal the package name, a dot and the array
            // entry; for example an entry "Audio211153" at position 3 gives activityIndex 3 when
            // the class sits in that package.
            String checkName = getPackageName() + ".";
            int i = 0;
            for (String activityClass : activityClasses) {
                if (className.equals(checkName + activityClass)) {
                    activityIndex = i;
                    break;
                }
                i++;
            }
        }
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBadHtml");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = (pendingTrackInfoItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // These three flags restore refresh-menu behavior across recreation.
            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no auto-play was requested.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        if (!Audio211153_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefreshAction = true;
                // While a track info dialog is open or being fetched the maximum age is 0;
                // otherwise 24 hours, that is 86,400,000 ms.
                boolean isStale = !showingTrackInfo && !gettingTrackInfo;
                long maxAgeMilliseconds = (isStale ? 24L * 60L * 60L * 1000L : 0L);
                loadPlaylist(maxAgeMilliseconds);
            } else {
                // Non-expandable playlists are built synchronously from the four resource arrays,
                // so no manager broadcast is needed.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.path = "Audio211153/playlist_688129_667721_211153";
                builder.trackSource = Playlist.Builder.TrackSource.RESOURCES;
                Resources resources = getResources();
                builder.setTracks(
                        resources.getStringArray(com.telrefen.burung.parkit.R.array.Audio211153_track_files),
                        resources.getStringArray(com.telrefen.burung.parkit.R.array.Audio211153_track_titles),
                        resources.getStringArray(com.telrefen.burung.parkit.R.array.Audio211153_track_descriptions),
                        resources.getStringArray(com.telrefen.burung.parkit.R.array.Audio211153_track_types)
                );
                builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // After recreation the saved flags are kept; only a fresh start recomputes them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }
            if (Audio211153_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // Volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(com.telrefen.burung.parkit.R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the accent from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * With -1 the accent is the toolbar theme's primary text color, otherwise the given override.
     * The tint is the theme's secondary text color, with the accent passed as fallback. Transport
     * buttons and time labels get the accent; the shuffle and repeat indicators get the tint.
     */
    private void applyThemeColors(int accentOverride) {
        if (accentOverride == -1) {
            int toolbarThemeResourceId = ThemeUtils.resolveResourceId(this, com.telrefen.burung.parkit.R.attr.toolbar_theme);
            if (toolbarThemeResourceId != 0) {
                accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.loadTheme(this, toolbarThemeResourceId));
            }
        } else {
            accentColor = accentOverride;
        }
        tintColor = accentColor;
        int toolbarThemeResourceId = ThemeUtils.resolveResourceId(this, com.telrefen.burung.parkit.R.attr.toolbar_theme);
        if (toolbarThemeResourceId != 0) {
            tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.loadTheme(this, toolbarThemeResourceId), accentColor);
        }
        ImageView button = (ImageView) findViewById(com.telrefen.burung.parkit.R.id.play);
        if (button != null) {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(com.telrefen.burung.parkit.R.id.pause);
        if (button != null) {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView label = (TextView) findViewById(com.telrefen.burung.parkit.R.id.track_title);
        if (label != null) {
            label.setTextColor(accentColor);
        }
        label = (TextView) findViewById(com.telrefen.burung.parkit.R.id.time_current);
        if (label != null) {
            label.setTextColor(accentColor);
        }
        button = (ImageView) findViewById(com.telrefen.burung.parkit.R.id.prev);
        if (button != null) {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(com.telrefen.burung.parkit.R.id.next);
        if (button != null) {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(com.telrefen.burung.parkit.R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(com.telrefen.burung.parkit.R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        label = (TextView) findViewById(com.telrefen.burung.parkit.R.id.time_total);
        if (label != null) {
            label.setTextColor(accentColor);
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(com.telrefen.burung.parkit.R.string.Audio211153_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return Audio211153.this.getResources().getStringArray(com.telrefen.burung.parkit.R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper with the "material" argument.
        return Audio211153.helper.isReachable(this, "material");
    }

    /**
     * Yields "audio_event".
     */
    private static String getAudioEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    void trackScrollReset() {
        trackInfoScrollY = 0;
    }

    /**
     * The info dialog keeps its inflated view in trackInfoView, and OK or cancel clears
     * showingTrackInfo. The progress dialog's cancel stops a running fetch and removes the dialog,
     * so the next showDialog builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(com.telrefen.burung.parkit.R.layout.audio_track_info, null);
                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
                builder.setTitle(com.telrefen.burung.parkit.R.string.track_info_dialog_title);
                return builder.setView
                        (trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            case DOWNLOADING_TRACK_INFO_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(com.telrefen.burung.parkit.R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Without a running task, cancelling leaves the pending item and
                                // the dialog record alone.
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingTrackInfoItem = null;
                                    removeDialog(DOWNLOADING_TRACK_INFO_DIALOG);
                                }
                            }
                        });
                return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Runs each time a managed dialog is shown. For the info dialog it fills the title and hides
     * the heading, divider and text of every empty section. For the progress dialog it starts the
     * fetch for pendingTrackInfoItem: metadata for live streams, the asset file for bundled
     * tracks, the cache otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        final View view;
        switch (id) {
            case TRACK_INFO_DIALOG:
                // Nothing is filled unless the dialog is meant to show and its view exists.
                if (showingTrackInfo && trackInfoView != null) {
                    view = trackInfoView;
                    TextView textView;
                    View divider;
                    TextView shoutcastText;
                    View heading;
                    View descriptionScrollView;
                    textView = (TextView) view.findViewById(com.telrefen.burung.parkit.R.id.title_text);
                    if (textView != null) {
                        // An empty title shows the track_has_no_title text.
                        textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : Audio211153.this.getString(com.telrefen.burung.parkit.R.string.track_has_no_title)));
                    }
                    heading = view.findViewById(com.telrefen.burung.parkit.R.id.artist_heading);
                    divider = view.findViewById(com.telrefen.burung.parkit.R.id.artist_line);
                    textView = (TextView) view.findViewById(com.telrefen.burung.parkit.R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = view.findViewById(com.telrefen.burung.parkit.R.id.album_heading);
                    divider = view.findViewById(com.telrefen.burung.parkit.R.id.album_line);
                    textView = (TextView) view.findViewById(com.telrefen.burung.parkit.R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = view.findViewById(com.telrefen.burung.parkit.R.id.year_heading);
                    divider = view.findViewById(com.telrefen.burung.parkit.R.id.year_line);
                    textView = (TextView) view.findViewById(com.telrefen.burung.parkit.R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = view.findViewById(com.telrefen.burung.parkit.R.id.shoutcast_heading);
                    divider = view.findViewById(com.telrefen.burung.parkit.R.id.shoutcast_line);
                    shoutcastText = (TextView) view.findViewById(com.telrefen.burung.parkit.R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = view.findViewById(com.telrefen.burung.parkit.R.id.description_heading);
                    View descriptionDivider = view.findViewById(com.telrefen.burung.parkit.R.id.description_line);
                    TextView descriptionText = (TextView) view.findViewById(com.telrefen.burung.parkit.R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionDivider != null) {
                            descriptionDivider.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView descriptionScrollViewref;
                            descriptionScrollView = view.findViewById(com.telrefen.burung.parkit.R.id.scrollview);
                            if (descriptionScrollView != null) {
                                descriptionScrollViewref = (ScrollView) descriptionScrollView;
                                // Scrolling is posted so it runs after layout, when the
                                // description has its height; earlier the scroll would be clamped.
                                descriptionScrollViewref.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        descriptionScrollViewref.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionDivider != null) {
                            descriptionDivider.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DOWNLOADING_TRACK_INFO_DIALOG:
                final AudioItem audioItem = pendingTrackInfoItem;
                if (audioItem != null) {
                    // A live stream whose uri matches lastBadHtml opens with empty metadata; any
                    // other starts a MetadataFetchTask on the uri.
                    if (audioItem.type.isLiveStream()) {
                        if (!differsFromLastBadHtml(audioItem.uri)) {
                            showTrackInfo(audioItem, IcecastMetadata.empty());
                        } else {
                            pendingTrackInfoItem = audioItem;
                            MetadataListener metadataListener = new MetadataListener() {
                                @Override
                                public void onMetadataDownloaded(final MetadataFetchResult result) {
                                    if (result.status == MetadataFetchResult.Status.SUCCESS) {
                                        lastBadHtml = null;
                                        showTrackInfo(audioItem, result.metadata);
                                    } else {
                                        // On failure the returned HTML is kept, the bookkeeping
                                        // cleared, and the dialog removed and a toast shown on the
                                        // handler's thread.
                                        lastBadHtml = result.html;
                                        trackInfoTask = null;
                                        pendingTrackInfoItem = null;
                                        if (handler != null) {
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    removeDialog(DOWNLOADING_TRACK_INFO_DIALOG);
                                                    Toast.makeText(
                                                            Audio211153.this,
                                                            Audio211153.this.getString(com.telrefen.burung.parkit.R.string
                                                            .error_getting_metadata, audioItem.uri), Toast.LENGTH_LONG
                                                    ).show();
                                                }
                                            });
                                        }
                                    }
                                }
                            };
                            MetadataFetchTask metadataFetchTask = new MetadataFetchTask(metadataListener);
                            trackInfoTask = metadataFetchTask;
                            metadataFetchTask.execute(new String[]{audioItem.uri});
                        }
                    } else {
                        // Files that are not live streams share a single listener, whatever task
                        // reads them.
                        pendingTrackInfoItem = audioItem;
                        MetadataListener pageListener = new MetadataListener() {
                            @Override
                            public void onMetadataDownloaded(final MetadataFetchResult result) {
                                if (result.status == MetadataFetchResult.Status.SUCCESS) {
                                    lastBadHtml = null;
                                    showTrackInfo(audioItem, result.metadata);
                                } else {
                                    lastBadHtml = result.html;
                                    trackInfoTask = null;
                                    pendingTrackInfoItem = null;
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(DOWNLOADING_TRACK_INFO_DIALOG);
                                                Toast.makeText(
                                                        Audio211153.this,
                                                        Audio211153.this.getString(com.telrefen.burung.parkit.R.string.error_getting_metadata,
                                                                audioItem.uri), Toast.LENGTH_LONG
                                                ).show();
                                            }
                                        });
                                    }
                                }
                            }
                        };
                        if (audioItem.isAsset()) {
                            AssetTrackInfoTask assetTrackInfoTask = new AssetTrackInfoTask(pageListener);
                            trackInfoTask = assetTrackInfoTask;
                            try {
                                String assetFile = audioItem.uri;
                                String audioFolder = playlist.folder;
                                // The asset path puts the playlist folder before the uri when the
                                // folder is non-empty; for example folder "tracks" and uri "a.mp3"
                                // give "tracks/a.mp3".
                                String assetPath = audioFolder != null && !"".equals(audioFolder)
                                        ? audioFolder + "/" + assetFile : assetFile;
                                assetTrackInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DOWNLOADING_TRACK_INFO_DIALOG);
                                            Toast.makeText(
                                                    Audio211153.this,
                                                    Audio211153.this.getString(com.telrefen.burung.parkit.R.string.error_accessing_asset, audioItem.uri),
                                                    Toast.LENGTH_LONG
                                            ).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            CacheTrackInfoTask cacheTrackInfoTask = new CacheTrackInfoTask(pageListener);
                            trackInfoTask = cacheTrackInfoTask;
                            cacheTrackInfoTask.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    // Without a pending item there is nothing to fetch, so the progress dialog is
                    // removed.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DOWNLOADING_TRACK_INFO_DIALOG);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Ignores null or empty messages; the toast is created once and reused.
     */
    private void showToast(String message) {
        if (message == null || message.length() <= 0) {
            return;
        }

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * The scroll offset is read from the live view only while the dialog is up; otherwise the
     * stored value is kept out of the bundle. The keys match the ones read in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBadHtml", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View descriptionScrollView = trackInfoView.findViewById(com.telrefen.burung.parkit.R.id
                    .scrollview);
            if (descriptionScrollView != null) {
                trackInfoScrollY = descriptionScrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressActive);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Persists the list position whenever the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Saves the first fully visible row, with 0 when none is fully visible, under listIndex for
     * refreshPlaylistView, and adds the playlist's state name and current index when a playlist
     * exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == -1) {
                firstVisibleItem = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Binds the audio service with a START action unless a bind is done or under way, binds the
     * cache service, and registers the three local receivers; the null checks keep each one
     * registered once, since onStop clears them.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound) {
            if (!serviceBinding) {
                serviceBinding = true;
                Intent intent = new Intent("com.telrefen.burung.parkit.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.telrefen.burung.parkit.extra.PLAYER_TYPE", 0);
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (!cacheBound) {
            // The bindService return value becomes cacheBound, so a failed bind is not unbound
            // later.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.telrefen.burung.parkit.broadcast.STATE_CHANGED");
            filter.addAction("com.telrefen.burung.parkit.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.telrefen.burung.parkit.broadcast.POSITION_CHANGED");
            filter.addAction("com.telrefen.burung.parkit.broadcast.TRACK_CHANGED");
            filter.addAction("com.telrefen.burung.parkit.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.telrefen.burung.parkit.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.telrefen.burung.parkit.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.telrefen.burung.parkit.Audio211153.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.telrefen.burung.parkit.Audio211153.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.telrefen.burung.parkit.Audio211153.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.telrefen.burung.parkit.Audio211153.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.telrefen.burung.parkit.Audio211153.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Refreshes the bar with whatever service reference is held now; the connection callback
        // refreshes it again once the bind completes.
        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is saving or expanding, cancels the sync
     * task, unbinds a bind that is done or still pending, unregisters all receivers, and drops
     * cached views so later lookups start fresh.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && (!Audio211153_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * Cancels the info fetch so its listener has nothing to act on after the screen is gone.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Only expandable playlists refresh on return: a manager status of EXPANDED expands again and
     * SAVED reloads the json with a 24-hour maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistManagerStatus playlistManagerStatus = Audio211153_PlaylistManager.getStatus(this);
            if (playlistManagerStatus == PlaylistManagerStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistManagerStatus == PlaylistManagerStatus.SAVED) {
                long maxAgeMilliseconds = 24L * 60L * 60L * 1000L;
                loadPlaylist(maxAgeMilliseconds);
            }
        }
    }

    /**
     * Ignores every broadcast while the service is not playing this playlist, which also covers a
     * null service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.telrefen.burung.parkit.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.telrefen.burung.parkit.extra.STATE");
                intent.getIntExtra("com.telrefen.burung.parkit.extra.PLAYER_TYPE", 0);
                // valueOf throws on a state name that is not an AudioService.State.
                switch (AudioService.State.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    // A stopped player resets progress and clears the title unless it already
                    // shows the no_track placeholder.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && (!statusText.equals(Audio211153.this.getString(com.telrefen.burung.parkit.R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Each state change redraws the list so per-row play state stays current.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.telrefen.burung.parkit.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.telrefen.burung.parkit.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.telrefen.burung.parkit.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra("com.telrefen.burung.parkit.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the placeholder; a real text arriving after a stop is
                // blanked rather than shown.
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = Audio211153.this.getString(com.telrefen.burung.parkit.R.string.no_track);
                } else if (audioService != null
                    && audioService.getState() == AudioService.State.Stopped
                    && statusText != null
                    && (!statusText.equals(Audio211153.this.getString(com.telrefen.burung.parkit.R.string.no_track)))) {
                    trackTitle = "";
                }
                setTrackTitle(trackTitle);
            } else if ("com.telrefen.burung.parkit.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.telrefen.burung.parkit.broadcast.ERROR".equals(action)) {
                // An error message replaces the track title until the next state change.
                String error = intent.getStringExtra("com.telrefen.burung.parkit.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.telrefen.burung.parkit.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.telrefen.burung.parkit.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the playlist manager replies; loaded and expanded lists are adopted with the stored
     * modes, synced to the service and shown.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.telrefen.burung.parkit.Audio211153.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the playlist is replaced, so it tells whether the service had
                // no list or was playing the old one; being true also means audioService is
                // non-null for the calls below.
                boolean playlistSubsetEquals = (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist)));
                Playlist newPlaylist;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                newPlaylist = Audio211153_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded list is written back at once.
                    savePlaylist();
                    if (playlistSubsetEquals) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null) {
                        if (isPlayingPlaylist() && audioService.getState() == AudioService.State.Paused) {
                            startBlinking();
                        }
                    }
                }

            } else if ("com.telrefen.burung.parkit.Audio211153.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable stored list means building one from resources.
                expandPlaylist();
            } else if ("com.telrefen.burung.parkit.Audio211153.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistSubsetEquals = (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist)));
                Playlist newPlaylist;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                newPlaylist = Audio211153_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playlistSubsetEquals) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // Expansion ends the refresh spinner whether or not a list was delivered.
                hideRefreshProgress();
            } else if ("com.telrefen.burung.parkit.Audio211153.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.telrefen.burung.parkit.Audio211153.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.telrefen.burung.parkit.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistManagerStatus playlistManagerStatus =
                            PlaylistManagerStatus.valueOf(status);
                    switch (playlistManagerStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * A light color of -1 leaves the player bar background unchanged; the dark color goes to
     * applyThemeColors, where -1 means take the theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int lightVibrantColor, int darkVibrantColor) {
        if (lightVibrantColor != -1) {
            toolbarColor = lightVibrantColor;
            LinearLayout playerLayout = (LinearLayout) findViewById(com.telrefen.burung.parkit.R.id.music_controls);
            if (playerLayout != null) {
                playerLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(darkVibrantColor);
    }

    @Override
    protected void setContentView() {
        setContentView(com.telrefen.burung.parkit.R.layout.audio_main);
    }

    /**
     * With no refresh item yet, progressActive remembers the request for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(new android.widget.ProgressBar(this));
            progressActive = false;
        } else {
            progressActive = true;
        }
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        progressActive = false;
    }

    /**
     * Adds entries whose group id selects the action and whose item id is the track index,
     * matching onContextItemSelected; the info entry needs a track, and the ringtone entry also
     * needs a phone radio.
     */
    @Override
    public final void onContextMenuCreated(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, trackIndex, 0, Audio211153.this.getString(com.telrefen.burung.parkit.R.string.audio_context_menu_track_info));
            } else {
                menu.setHeaderTitle(Audio211153.this.getString(com.telrefen.burung.parkit.R.string.audio_context_menu_title));
            }
            if (ringtoneAllowed) {
                if (hasPhoneService()) {
                    menu.add(1, trackIndex, 0, Audio211153.this.getString(com.telrefen.burung.parkit.R.string.audio_context_menu_ringtone));
                }
            }
            if (notificationAllowed) {
                menu.add(2, trackIndex, 0, Audio211153.this.getString(com.telrefen.burung.parkit.R.string.audio_context_menu_notification_sound));
            }
            if (alarmAllowed) {
                menu.add(3, trackIndex, 0, Audio211153.this.getString(com.telrefen.burung.parkit.R.string.audio_context_menu_alarm_sound));
            }
            if (shareAllowed) {
                menu.add(4, trackIndex, 0, Audio211153.this.getString(com.telrefen.burung.parkit.R.string.audio_context_menu_share));
            }
        }
    }

    // Brings the cache states of the playlist items in line with the files on storage and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; the task reads the activity's playlist and both services
         * through it.
         */
        Audio211153 activity;

        /**
         * Checks each track of the playlist that has a cache entry against storage and the player.
         * Downloaded entries lose the flag when their file cannot be read; DOWNLOADED entries
         * without the flag gain it or fall back to NONE; queued remote tracks are requested again
         * while online; PLAYING or STREAMING on any other track becomes STOPPED. The current track
         * of a playing list gets STREAMING, PLAYING or PAUSED from the service. The result tells
         * whether anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                String externalStorageState = Environment.getExternalStorageState();
                // A read-only mount counts as available because only file existence is checked.
                boolean storageAvailable = Environment.MEDIA_MOUNTED.equals(externalStorageState)
                        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState);
                boolean online = NetworkState.isOnline();
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = currentPlaylist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (playingThisPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        // When another list is playing, the placeholder item is never used to set
                        // a state, because both state checks below also require
                        // playingThisPlaylist.
                        currentItem = AudioItem.empty();
                    }
                    int count = currentPlaylist.size();
                    changed = false;
                    for (int n = 0; n < count && !isCancelled(); n++) {
                        AudioItem audioItem = currentPlaylist.getItem(n);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent;
                            if (currentItem != null && audioItem.uri != null && currentItem.uri != null) {
                                // Uris are normalized and compared without case, so small spelling
                                // differences of one address still match.
                                isCurrent = AudioItem.normalizeUri(audioItem.uri).equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri));
                            } else {
                                isCurrent = false;
                            }
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.filePath))) {
                                        activity.audioCacheService.setCached(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.filePath)) {
                                        activity.audioCacheService.setCached(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.Status status = cacheItem.status;
                                if (online && status == CacheItem.Status.QUEUED) {
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.requestDownload(audioItem.uri);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                                        && (!playingThisPlaylist || !isCurrent)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            if (playingThisPlaylist && isCurrent) {
                                CacheItem.Status status;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        status = CacheItem.Status.STREAMING;
                                    } else {
                                        status = CacheItem.Status.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        // A current track that is neither playing nor paused, such
                                        // as stopped, keeps its stored status.
                                        continue;
                                    }
                                    status = CacheItem.Status.PAUSED;
                                }
                                activity.audioCacheService.setStatus(uri, status);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the file checks run, and no playback
                    // states are touched.
                    int count = currentPlaylist.size();
                    changed = false;
                    for (int n = 0; n < count && !isCancelled(); n++) {
                        AudioItem audioItem = currentPlaylist.getItem(n);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.filePath)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setCached(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.filePath)) {
                                        activity.audioCacheService.setCached(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        /**
         * Redraws only when something changed and the task was not cancelled, since onStop cancels
         * it.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
