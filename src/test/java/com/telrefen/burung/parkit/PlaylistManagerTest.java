/*
 * Drives the playlist manager through its intents (save, load, expand, cancel) and checks the
 * local broadcasts it sends, the file it writes, the static current playlist and what reaches the
 * audio service and the screen. A receiver registered by start records each broadcast as its
 * action name plus any status, and run clears that record before delivering intents and settling
 * the host. Expander tests serve playlist files from a local HTTP server created on first use. The
 * current playlist is static and shared between tests, so tearDown resets it along with the
 * receiver, the activity and the server.
 */
package com.telrefen.burung.parkit;

import static com.telrefen.burung.parkit.Audio211153_PlaylistManager.getCurrentPlaylist;
import static com.telrefen.burung.parkit.Audio211153_PlaylistManager.setCurrentPlaylist;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	private static final String PREFIX = "com.telrefen.burung.parkit.Audio211153.PlaylistManager.";
	private static final String EXTRA = "com.telrefen.burung.parkit.PlaylistManager.extra.";
	private static final String FILE = "Audio211153_playlist.json";
	private static final List<String> SHIPPED = asList("Parakeet Chirp", "Parakeet Song", "Parakeet Call");
	/**
	 * Broadcasts seen since the last run, in arrival order, such as "PLAYLIST_NOT_LOADED STALE".
	 */
	private final List<String> heard = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String status = intent.getStringExtra(EXTRA + "STATUS");
			// The 10 skips "broadcast.", so "...PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
			// with status STALE is recorded as "PLAYLIST_NOT_LOADED STALE", and a broadcast
			// without a status is recorded as its bare action name.
			heard.add(intent.getAction().substring(PREFIX.length() + 10) + (status != null ? " " + status : ""));
		}
	};
	/**
	 * Set by start so that tearDown can unregister the receiver and destroy the activity.
	 */
	private Host host;
	/**
	 * Created by the first serve call and shared by later ones; tests that never serve leave it
	 * null.
	 */
	private HttpServer server;

	/**
	 * Must be called first in every test that uses host, because intent, run and the other helpers
	 * all read the field it sets.
	 */
	private Host start(Host started) {
		host = started;
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
			filter.addAction(PREFIX + "broadcast." + action);
		}
		// The broadcasts carry the default category (see broadcast below), and a filter only
		// matches an intent whose categories it lists.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(receiver, filter);
		return host;
	}

	@After
	public void tearDown() {
		if (host != null) {
			LocalBroadcastManager.getInstance(host.app).unregisterReceiver(receiver);
			if (host.controller != null) {
				host.controller.pause().stop().destroy();
			}
		}
		if (server != null) {
			server.stop(0);
		}
		// The current playlist is static, so a test that leaves one behind would be seen by the
		// next test.
		setCurrentPlaylist(null);
	}

	/** An intent to the manager as Audio211153 sends it. */
	private Intent intent(String action) {
		// Names the manager class explicitly, so the intent goes to that component whatever its
		// action, and every request carries the playlist file name.
		return new Intent(PREFIX + "action." + action, null, host.app, Audio211153_PlaylistManager.class).putExtra(EXTRA + "FILENAME", FILE);
	}

	private Intent load(long maxAge) {
		// The tests use 10 ms to make a saved file stale, and 0 to load a file saved just before.
		return intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
	}

	private Intent expand() {
		return intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Audio211153_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio211153_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio211153_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio211153_track_types)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	/**
	 * Settles once after all intents are delivered, so a pair such as expand then save is queued
	 * together before the host waits.
	 */
	private void run(Intent... intents) throws Exception {
		heard.clear();
		for (Intent intent : intents) {
			host.deliver(intent);
		}
		host.settle();
	}

	/** A playlist as the screen builds it; the first track an asset, the others remote. */
	private Playlist playlist(String... titles) {
		Playlist.Builder builder = new Playlist.Builder(host.app);
		builder.path = "Audio211153/playlist_688129_667721_211153";
		builder.ownerClassName = Audio211153.class.getName();
		builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		String[] files = new String[titles.length];
		for (int n = 0; n < titles.length; n++) {
			files[n] = n == 0 ? titles[n] + ".wav" : "https://127.0.0.1/" + titles[n] + ".mp3";
		}
		return builder.setTracks(files, titles, titles, null).build();
	}

	private static List<String> items(Playlist playlist) {
		List<String> items = new ArrayList<>();
		for (AudioItem item : playlist.items) {
			// Flattens each item to "uri title description type", so a whole playlist can be
			// compared as a list of strings.
			items.add(item.uri + " " + item.title + " " + item.description + " " + item.type);
		}
		return items;
	}

	@Test
	public void savedPlaylistLoadsBackWholeAndGoesToTheService() throws Exception {
		start(new Host());
		Playlist p = playlist("One", "Two");
		AudioItem item = p.items.get(1);
		// Gives the second item and the playlist values other than their defaults, so the round
		// trip shows that each field is written and read back.
		item.artist = "Artist"; item.album = "Album"; item.year = "1999";
		p.name = "Birds"; p.type = 1; p.flags = 2; p.source = 3; p.version = 4; p.position = 1;
		setCurrentPlaylist(p);
		run(intent("SAVE"));
		assertEquals(asList("PLAYLIST_SAVED"), heard);
		setCurrentPlaylist(null);
		run(load(86400000L));
		Playlist q = getCurrentPlaylist();
		assertEquals(asList("PLAYLIST_LOADED"), heard);
		assertNotSame(p, q);
		// Comparing two lists checks every field at once and names both sides when one differs.
		assertEquals(asList(p.folder, p.repeatMode, p.shuffleMode, p.shuffleOrder, p.items, p.path, p.id, p.ownerClassName,
				p.updateMode, p.position, p.state, p.name, p.type, p.flags, p.source, p.version),
				asList(q.folder, q.repeatMode, q.shuffleMode, q.shuffleOrder, q.items, q.path, q.id, q.ownerClassName,
				q.updateMode, q.position, q.state, q.name, q.type, q.flags, q.source, q.version));
		assertEquals(PlaylistManagerStatus.FRESH, Audio211153_PlaylistManager.getStatus(host.app));
		assertSame(q, host.service(AudioService.class).getPlaylist());
	}

	@Test
	public void staleMissingBrokenOrUnnamedFileIsNotLoaded() throws Exception {
		start(new Host());
		setCurrentPlaylist(playlist("One"));
		run(intent("SAVE"));
		// Makes the file older than the 10 ms limit used by the next load.
		Thread.sleep(20);
		run(load(10L));
		assertEquals(asList("PLAYLIST_NOT_LOADED STALE"), heard);
		assertTrue(new File(host.app.getFilesDir(), FILE).delete());
		run(load(0L));
		assertEquals(asList("PLAYLIST_NOT_LOADED NOT_FOUND"), heard);
		try (OutputStream out = host.app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
			out.write("{\"items\": [".getBytes("UTF-8"));
		}
		run(load(0L));
		assertEquals(asList("PLAYLIST_NOT_LOADED ERROR_LOADING"), heard);
		// Without a file name the manager reports a general ERROR, not NOT_LOADED.
		run(load(0L).putExtra(EXTRA + "FILENAME", (String) null));
		assertEquals(asList("ERROR ERROR_LOADING"), heard);
	}

	@Test
	public void expandGivesTheShippedTracksToTheServiceAndSavesThem() throws Exception {
		start(new Host());
		setCurrentPlaylist(playlist());
		run(expand());
		assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
		Playlist expanded = getCurrentPlaylist();
		// The third shipped track, built from the resource arrays that expand passes, is an asset
		// with its own file name and description.
		assertEquals("parakeet_call.wav Parakeet Call A parakeet calling its flock ASSET", items(expanded).get(2));
		assertSame(expanded, host.service(AudioService.class).getPlaylist());
		setCurrentPlaylist(null);
		run(load(0L));
		assertEquals(expanded.items, getCurrentPlaylist().items);
	}

	@Test
	public void expandOrSaveWithoutAPlaylistFails() throws Exception {
		start(new Host());
		run(expand(), intent("SAVE"));
		assertEquals(asList("ERROR ERROR_EXPANDING", "ERROR ERROR_SAVING"), heard);
		// Save fails before any file is written.
		assertFalse(new File(host.app.getFilesDir(), FILE).exists());
	}

	/** Serves body at path (other paths: 404); when given, the expander is cancelled before what follows '|' is sent. */
	private String serve(String path, final String body, final Playlist.PlaylistExpander expander) throws IOException {
		if (server == null) {
			// Port 0 lets the system pick a free port, and the URL returned below carries the port
			// that was actually bound.
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.start();
		}
		server.createContext(path, new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				exchange.sendResponseHeaders(200, 0);
				OutputStream out = exchange.getResponseBody();
				String[] parts = (body + "|").split("\\|");
				// What comes before '|' is sent and flushed first, so the expander has already
				// started reading when cancel is called.
				out.write(parts[0].getBytes("UTF-8"));
				out.flush();
				if (expander != null) {
					expander.cancel();
					out.write(parts[1].getBytes("UTF-8"));
				}
				out.close();
			}
		});
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	@Test
	public void expanderTurnsPlaylistFilesIntoTheirStreamsUntilCancelled() throws Exception {
		// The second entry's "two" is relative and has no title, so it should resolve against this
		// file's URL and keep the caller's title "Radio".
		String pls = serve("/radio.pls", "[playlist]\nFile1=http://127.0.0.1/one\nTitle1=One FM\nFile2=two\nNumberOfEntries=2\n", null);
		String m3u = serve("/mix.m3u", "#EXTM3U\n#EXTINF:-1,Three\nhttp://127.0.0.1/three\n", null);
		Playlist playlist = new Playlist.PlaylistExpander("id", "name").expand(new String[] {"a.wav", pls, m3u.replace("mix", "gone"), m3u + "?x=1"},
				new String[] {"A", "Radio", "Gone", "Mix"}, new String[] {"a", "r", "g", "m"}, new String[] {"asset", "remote", "remote", "remote"}).build();
		// Entries from the .pls keep its title when one is given, the 404 for "gone" drops that
		// track, the m3u is still found despite the query string and keeps the title "Mix", and
		// every expanded entry becomes a LIVE_STREAM.
		assertEquals(asList("a.wav A a ASSET", "http://127.0.0.1/one One FM r LIVE_STREAM",
				pls.replace("radio.pls", "two") + " Radio r LIVE_STREAM", "http://127.0.0.1/three Mix m LIVE_STREAM"), items(playlist));
		// cancelled while it reads a playlist file: nothing sent after the cancel is taken, nor any later entry
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "name");
		String slow = serve("/slow.m3u", "http://127.0.0.1/one\n|http://127.0.0.1/two\n", expander);
		playlist = expander.expand(new String[] {slow, "after.wav"}, null, null, null).build();
		assertTrue(expander.isCancelled());
		assertFalse(items(playlist).toString().matches(".*(two|after).*"));
	}

	@Test
	public void cancelEndsALoadInProgress() throws Exception {
		start(new Host());
		ByteArrayOutputStream json = new ByteArrayOutputStream();
		new Playlist.PlaylistLoader(playlist("One")).write(new DataOutputStream(json));
		File fifo = new File(host.app.getFilesDir(), FILE);
		// A named pipe makes the manager's read block until the test writes, which holds the load
		// open. The test needs the mkfifo command.
		assertEquals(0, new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor());
		host.deliver(load(0L));
		// Opening a pipe for writing blocks until a reader opens it, so the CANCEL below arrives
		// while the load is under way.
		FileOutputStream writer = new FileOutputStream(fifo); // opens once the manager reads the file
		host.deliver(intent("CANCEL"));
		writer.write(json.toByteArray());
		writer.close();
		host.settle();
		assertEquals(asList("ERROR CANCELLED_LOADING"), heard);
		assertNull(getCurrentPlaylist());
	}

	private List<String> titles() {
		RecyclerView list = (RecyclerView) host.activity.findViewById(R.id.recycler);
		List<String> titles = new ArrayList<>();
		for (int n = 0; n < list.getChildCount(); n++) {
			titles.add(((TextView) list.getChildAt(n).findViewById(R.id.track_row_title)).getText().toString());
		}
		return titles;
	}

	private void broadcast(String action, String status) {
		// Sends the broadcast as the manager would, then idles the main looper so the screen's
		// receiver runs before the test checks anything.
		Intent intent = new Intent(PREFIX + "broadcast." + action).addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(host.app).sendBroadcast(intent.putExtra(EXTRA + "STATUS", status));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void screenListsAndHandsOnTheLoadedOrExpandedPlaylist() throws Exception {
		start(Host.launch());
		Playlist loaded = playlist("One", "Two");
		setCurrentPlaylist(loaded);
		broadcast("PLAYLIST_LOADED", null);
		assertEquals(asList("One", "Two"), titles());
		assertSame(loaded, host.service(AudioService.class).getPlaylist());
		Playlist expanded = playlist("Three");
		setCurrentPlaylist(expanded);
		broadcast("PLAYLIST_EXPANDED", null);
		assertEquals(asList("Three"), titles());
		assertSame(expanded, host.service(AudioService.class).getPlaylist());
	}

	@Test
	public void refreshOrNotLoadedExpandsWithProgressUntilExpandedOrFailed() throws Exception {
		// Building the activity here, not with Host.launch, lets the saved state be passed to
		// setup.
		Host launched = new Host(); // the refresh action is there when the screen's saved state asks for it
		Bundle state = new Bundle();
		state.putBoolean("NeedRefreshAction", true);
		Intent intent = launched.app.getPackageManager().getLaunchIntentForPackage(launched.app.getPackageName());
		launched.controller = Robolectric.buildActivity(Audio211153.class, intent).setup(state);
		launched.activity = launched.controller.get();
		start(launched).settle();
		MenuItem refresh = shadowOf(host.activity).getOptionsMenu().findItem(R.id.refresh);
		// While the expand runs, the refresh item shows a progress bar.
		assertTrue(host.activity.onOptionsItemSelected(refresh));
		assertTrue(refresh.getActionView() instanceof ProgressBar);
		host.settle();
		// The progress bar is removed once the expansion is broadcast.
		assertNull(refresh.getActionView());
		assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
		assertEquals(SHIPPED, titles());
		assertSame(getCurrentPlaylist(), host.service(AudioService.class).getPlaylist());
		broadcast("PLAYLIST_NOT_LOADED", "NOT_FOUND");
		// A NOT_LOADED status makes the screen start an expand on its own, and the progress bar
		// shows again.
		assertEquals(PREFIX + "action.EXPAND", shadowOf(host.app).getNextStartedService().getAction());
		assertTrue(refresh.getActionView() instanceof ProgressBar);
		broadcast("ERROR", "ERROR_EXPANDING");
		// An expand error also removes the progress bar.
		assertNull(refresh.getActionView());
	}
}
