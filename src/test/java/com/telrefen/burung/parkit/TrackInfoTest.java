/*
 * Checks the Track info item of the context menu for assets, live streams and remote tracks. It
 * covers the progress dialog, the track info dialog text, the error toasts, cancelling, and
 * restoring after recreation. A local HTTP server counts its requests and can hold each response
 * on a latch. Metadata tags are faked through Robolectric by keying each data source on the offset
 * it is read from. The static item, select and load helpers are also used by RingtoneTest to drive
 * the same context menu.
 */
package com.telrefen.burung.parkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** Context menu → Track info shows a progress dialog, then the track info dialog or a toast. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	/**
	 * The dialog tests expect this body to be read as listeners 5, unique 3, peak 10, max 100,
	 * bitrate 128 and song title "Dawn Chorus".
	 */
	private static final String STATUS_PAGE = "<html><body>5,1,10,100,3,128,Dawn Chorus</body></html>";
	/**
	 * The group id of the Track info item in the track context menu.
	 */
	private static final int TRACK_INFO = 6;

	private HttpServer server;
	/**
	 * Counts the status page fetches, so a test can tell whether the dialog was filled from a new
	 * request.
	 */
	private final AtomicInteger requests = new AtomicInteger();
	/**
	 * Volatile because the server thread reads it while the test thread changes it.
	 */
	private volatile String page = STATUS_PAGE;
	/**
	 * A count of 0 lets each request answer at once, and a test sets a count of 1 to hold replies
	 * until it counts down.
	 */
	private volatile CountDownLatch hold = new CountDownLatch(0);

	@Before
	public void setUp() throws IOException {
		// A file's tags are found by the offset it is read from: an asset's place in the package, 0 for a file
		DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
			@Override
			public String toString(FileDescriptor fd, long offset) {
				// The key has to match the string built in tag.
				return "offset " + offset;
			}
		});
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The live stream tests give a stream URL on this server, and the dialog shows this page,
		// so the screen gets a stream's status from this path on the stream's host.
		server.createContext("/7.html", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				requests.incrementAndGet();
				try {
					// The 10 second limit stops a held request from hanging the server if a test
					// never releases it.
					hold.await(10, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					// Restores the interrupt flag that catching the exception cleared.
					Thread.currentThread().interrupt();
				}
				byte[] body = page.getBytes("UTF-8");
				exchange.getResponseHeaders().set("Content-Type", "text/html");
				// The body length is known in advance, so it is sent as the content length.
				exchange.sendResponseHeaders(200, body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			}
		});
		server.start();
	}

	@After
	public void tearDown() {
		// Releases any held request first, so stopping the server does not wait on it.
		hold.countDown();
		server.stop(0);
	}

	@Test
	public void assetTrackShowsTitleSongAndDescriptionOrTheAccessError() throws Exception {
		Host host = Host.launch();
		// Tags the data at the asset's offset in the package, which is where the retriever reads
		// parakeet_song.wav.
		tag(host.app.getAssets().openFd("Audio211153/parakeet_song.wav").getStartOffset(), "Morning Song");
		select(host, TRACK_INFO, 1);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// The title line joins the track title and the tagged song title with a blank line.
		assertEquals("Parakeet Song\n\nMorning Song", text(dialog, R.id.title_text));
		assertEquals("A parakeet singing in the morning", text(dialog, R.id.description_text));

		load(host, "missing.wav", "asset");
		select(host, TRACK_INFO, 0);
		assertEquals("Error accessing asset missing.wav", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void liveStreamShowsTheStatusPageOrTheErrorThenSkipsTheBadPage() throws Exception {
		Host host = Host.launch();
		String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
		load(host, stream, "live_stream");
		select(host, TRACK_INFO, 0);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Test track\n\nDawn Chorus", text(dialog, R.id.title_text));
		assertEquals("Stream is online\nListeners: 5 (3 unique)\nPeak listeners: 10\nMax listeners: 100\nBitrate: 128 kbps",
				text(dialog, R.id.shoutcast_text));
		// Closes the dialog with its positive button before the next selection.
		dialog.getWindow().getDecorView().findViewById(android.R.id.button1).performClick();

		page = "<html><body>No status here</body></html>";
		select(host, TRACK_INFO, 0);
		assertEquals("Error getting metadata for " + stream, ShadowToast.getTextOfLatestToast());
		assertFalse(dialog.isShowing());

		// Robolectric prepares a managed dialog only when it creates it: the text stays, only the fetch count tells
		select(host, TRACK_INFO, 0);
		assertTrue(dialog.isShowing());
		// Only the first two selections fetched the page, and the third showed the dialog again
		// without a new request.
		assertEquals(2, requests.get());
	}

	@Test
	public void remoteTrackShowsItsCachedCopyOrTheError() throws Exception {
		Host host = Host.launch();
		// The first selection expects the metadata error toast for this address.
		String uri = "http://127.0.0.1:9/remote_song.wav";
		load(host, uri, "remote");
		select(host, TRACK_INFO, 0);
		assertEquals("Error getting metadata for " + uri, ShadowToast.getTextOfLatestToast());

		File copy = new File(host.app.getExternalFilesDir(null), "remote_song.wav");
		try (FileOutputStream out = new FileOutputStream(copy)) {
			// Any bytes will do, because the tags come from tag(0, ...) and a file is read from
			// offset 0.
			out.write(new byte[64]);
		}
		tag(0, "Evening Song");
		Intent downloaded = new Intent("com.telrefen.burung.parkit.AudioCacheUpdater.action.SET_DOWNLOADED", null,
				host.app, AudioCacheUpdater.class);
		downloaded.putExtra("com.telrefen.burung.parkit.extra.AUDIO_CACHE_FILENAME", "audio_cache.dat");
		downloaded.putExtra("com.telrefen.burung.parkit.extra.KEY", uri);
		downloaded.putExtra("com.telrefen.burung.parkit.extra.PATH", copy.getPath());
		// Records the copy as the downloaded file for the uri in the audio cache, so the next
		// Track info reads the local copy.
		host.deliver(downloaded);
		host.settle();
		select(host, TRACK_INFO, 0);
		assertEquals("Test track\n\nEvening Song", text(ShadowDialog.getLatestDialog(), R.id.title_text));
	}

	@Test
	public void cancellingTheProgressCancelsTheTaskAndRotationKeepsTheDialog() throws Exception {
		Host host = Host.launch();
		load(host, "http://127.0.0.1:" + server.getAddress().getPort() + "/stream", "live_stream");
		// Holds the status reply so the progress dialog is still showing when it is cancelled.
		hold = new CountDownLatch(1);
		host.activity.onContextItemSelected(item(host, TRACK_INFO, 0));
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());
		progress.cancel();
		shadowOf(Looper.getMainLooper()).idle();
		// Releases the held reply only after the cancel, so the finished task must not show its
		// dialog or a toast.
		hold.countDown();
		host.settle();
		assertFalse(progress.isShowing());
		// No dialog opened after the progress dialog.
		assertSame(progress, ShadowDialog.getLatestDialog());
		assertNull(ShadowToast.getTextOfLatestToast());

		// This selection is answered at once, because hold was counted down above.
		select(host, TRACK_INFO, 0);
		host.controller.recreate();
		// Recreate replaces the activity, so the host must point at the new one.
		host.activity = host.controller.get();
		host.settle();
		// Robolectric keeps managed dialogs itself and does not restore them: do it as Android's restoreManagedDialogs does
		host.activity.showDialog(2);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Test track\n\nDawn Chorus", text(dialog, R.id.title_text));
		assertTrue(text(dialog, R.id.shoutcast_text).startsWith("Stream is online"));
	}

	private static void tag(long offset, String songTitle) {
		// Keyed by the same "offset N" string the transform in setUp returns.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("offset " + offset),
				MediaMetadataRetriever.METADATA_KEY_TITLE, songTitle);
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	/** The item of the track's context menu, as the screen builds it on a long press. */
	static MenuItem item(Host host, int group, int track) {
		ContextMenuBuilder menu = new ContextMenuBuilder(host.activity);
		// Lets the screen fill the menu for the given track position.
		host.activity.onContextMenuCreated(menu, track);
		for (int n = 0; n < menu.size(); n++) {
			// Returns the first item in the group, or null when the screen left that group out.
			if (menu.getItem(n).getGroupId() == group) {
				return menu.getItem(n);
			}
		}
		return null;
	}

	static void select(Host host, int group, int track) {
		host.activity.onContextItemSelected(item(host, group, track));
		// Settles so any background work and dialogs from the selection have finished before the
		// caller asserts.
		host.settle();
	}

	/** Hands the screen a one-track playlist as the playlist manager does when it has loaded one. */
	static void load(Host host, String uri, String type) {
		// Only the fields needed for a playlist with one track are set.
		Playlist.Builder builder = new Playlist.Builder(host.app);
		builder.path = "Audio211153/test_playlist";
		builder.setTracks(new String[] {uri}, new String[] {"Test track"}, new String[] {"About the track"},
				new String[] {type});
		Audio211153_PlaylistManager.setCurrentPlaylist(builder.build());
		// The same action the playlist manager broadcasts after a load, so the screen picks up the
		// new current playlist.
		Intent loaded = new Intent("com.telrefen.burung.parkit.Audio211153.PlaylistManager.broadcast.PLAYLIST_LOADED");
		loaded.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(host.app).sendBroadcast(loaded);
		// Settles so the screen has handled the broadcast before the next selection.
		host.settle();
	}
}
