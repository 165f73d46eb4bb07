/*
 * Exercises the download cache under Robolectric. A local HTTP server on a free port serves
 * fixed-size bodies, Host creates and starts the services and settles them, and a local broadcast
 * receiver collects cache, loader and track-change broadcasts for the checks. Path prefixes pick
 * the server's behaviour: missing answers 404, short sends fewer bytes than announced, slow stalls
 * after a first part until the test releases it, and .html answers as a web page. tearDown stops
 * the server, activities and services and clears the static cache registry so tests do not see
 * each other's maps.
 */
package com.telrefen.burung.parkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** The download cache: AudioCacheService with FileDownloader, FileDeleter and the cache saver, loader and updater. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
	private static final String PKG = "com.telrefen.burung.parkit.";
	private static final String EXTRA = PKG + "extra.";
	/**
	 * Every cache file name a test may register; tearDown clears each one from the static
	 * registry.
	 */
	private static final String[] CACHE_FILES = {"audio_cache.dat", "Audio211153_cache.dat", "saved_cache.dat", "other_cache.dat"};
	/**
	 * Length announced by each successful response, and the size a complete download must reach.
	 */
	private static final int BODY = 40000;

	private final Context app = RuntimeEnvironment.getApplication();
	private final List<Host> hosts = new ArrayList<>();
	/**
	 * Broadcasts collect here in arrival order; received(action) filters them by suffix.
	 */
	private final List<Intent> received = new ArrayList<>();
	/**
	 * partSent opens once the slow response has flushed its first part, and release lets it send
	 * the rest, so a test can act mid-download.
	 */
	private final CountDownLatch partSent = new CountDownLatch(1);
	private final CountDownLatch release = new CountDownLatch(1);
	private HttpServer server;

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			received.add(intent);
		}
	};

	@Before
	public void setUp() throws IOException {
		// Resets static state left by an earlier test before any service is built.
		Host.newProcess();
		// Port 0 takes any free port; url() reads the chosen one back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String path = exchange.getRequestURI().getPath();
				// Only the body's length is checked by the tests.
				byte[] body = new byte[BODY];
				if (path.startsWith("/missing")) {
					// A length of -1 sends the 404 with no body.
					exchange.sendResponseHeaders(404, -1);
					exchange.close();
					return;
				}
				exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
				// Every 200 answer announces the full BODY length, so a shorter body is a cut-off
				// transfer.
				exchange.sendResponseHeaders(200, body.length);
				OutputStream out = exchange.getResponseBody();
				// Sends 1000 of the 40000 announced bytes and closes, which the download must
				// treat as a failure.
				if (path.startsWith("/short")) {
					out.write(body, 0, 1000);
				} else if (path.startsWith("/slow")) {
					out.write(body, 0, 1000);
					out.flush();
					partSent.countDown();
					try {
						// The wait is capped at 10 seconds so a test that never releases cannot
						// hold the server thread forever.
						release.await(10, TimeUnit.SECONDS);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
					out.write(body, 1000, BODY - 1000);
				} else {
					out.write(body);
				}
				exchange.close();
			}
		});
		// A thread pool lets the stalled slow response run alongside other requests.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		IntentFilter filter = new IntentFilter();
		// Listens for each AudioCache broadcast the tests check.
		for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED"}) {
			filter.addAction(PKG + "AudioCache.broadcast." + action);
		}
		filter.addAction(PKG + "AudioCacheLoader.broadcast.LOADED");
		filter.addAction(PKG + "AudioCacheLoader.broadcast.FILE_NOT_FOUND");
		filter.addAction(PKG + "broadcast.TRACK_CHANGED");
		// Broadcasts that carry the default category still match because the filter lists it.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
	}

	@After
	public void tearDown() {
		// Releases any still-stalled slow response so stopping the server does not wait on it.
		release.countDown();
		server.stop(0);
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		for (Host host : hosts) {
			if (host.controller != null) {
				host.controller.pause().stop().destroy();
			}
			for (ServiceController<? extends Service> service : host.services.values()) {
				service.destroy();
			}
		}
		for (String name : CACHE_FILES) {
			// Clears each registered map so the next test starts with an empty registry.
			AudioCacheService.registerCache(name, null);
		}
	}

	private Host host(Host host) {
		hosts.add(host);
		return host;
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private Intent cacheIntent(String action, String uri) {
		// Builds an explicit intent for AudioCacheService with the action
		// AudioCache.action.<action> and the source URI in FROM_URI.
		return new Intent(PKG + "AudioCache.action." + action, null, app, AudioCacheService.class).putExtra(EXTRA + "FROM_URI", uri);
	}

	private List<Intent> received(String action) {
		List<Intent> found = new ArrayList<>();
		for (Intent intent : received) {
			// Matching on the end of the action, so callers pass enough of it to tell
			// AudioCache.broadcast.DOWNLOADED from other actions ending the same way.
			if (intent.getAction().endsWith(action)) {
				found.add(intent);
			}
		}
		return found;
	}

	@Test
	public void downloadCachesTheFileAndStartsAutoplay() throws Exception {
		// Launches the screen so the bound services exist as in the running app.
		Host host = host(Host.launch());
		AudioCacheService service = host.service(AudioCacheService.class);
		String uri = url("/song.mp3");
		// The PendingIntent wraps a PLAY request for track 1, to be fired once the download ends.
		Intent play = new Intent(PKG + "audio.action.PLAY", null, app, AudioService.class).putExtra(EXTRA + "TRACK_INDEX", 1);
		host.deliver(cacheIntent("DOWNLOAD", uri).putExtra(EXTRA + "AUTOPLAY", true)
				.putExtra(EXTRA + "AUTOPLAY_INTENT", PendingIntent.getService(app, 1, play, 0)));
		// Runs the service, the download and the autoplay start until nothing is left to do.
		host.settle();

		// The cached file must sit in the cache map's directory and hold the whole body.
		File file = new File(service.getFilePath(uri));
		assertEquals(new File(service.cacheMap.getDirectory()), file.getParentFile());
		assertEquals(BODY, file.length());
		assertTrue(service.isCached(uri));
		assertEquals(CacheItem.Status.DOWNLOADED, service.cacheMap.getStatus(uri));
		assertEquals(file.getPath(), received("AudioCache.broadcast.DOWNLOADED").get(0).getStringExtra(EXTRA + "TO_PATH"));
		// The autoplay intent reached the player, which started the track it names
		List<Intent> tracks = received("TRACK_CHANGED");
		// Only the latest track change is checked.
		assertEquals(1, tracks.get(tracks.size() - 1).getIntExtra(EXTRA + "TRACK_INDEX", -1));

		// A second plain download of a cached URI answers ALREADY_IN_CACHE and leaves the
		// DOWNLOADED count at 1.
		host.deliver(cacheIntent("DOWNLOAD", uri));
		host.settle();
		assertEquals(1, received("ALREADY_IN_CACHE").size());
		assertEquals(1, received("AudioCache.broadcast.DOWNLOADED").size());
		// No foreground notification is left once the service has settled.
		assertNull(shadowOf(service).getLastForegroundNotification());

		// Overwrite fetches the cached file again
		new FileOutputStream(file).close();
		host.deliver(cacheIntent("DOWNLOAD", uri).putExtra(EXTRA + "OVERWRITE", true));
		host.settle();
		assertEquals(BODY, file.length());
	}

	@Test
	public void htmlAnswerHttpErrorAndCancelEndTheDownload() throws Exception {
		// A host without the screen: only the services the test delivers to are created.
		Host host = host(new Host());
		AudioCacheService service = host.service(AudioCacheService.class);
		String page = url("/page.html");
		String missing = url("/missing.mp3");
		String cut = url("/short.mp3");
		// All three failing downloads are queued before one settle.
		host.deliver(cacheIntent("DOWNLOAD", page));
		host.deliver(cacheIntent("DOWNLOAD", missing));
		host.deliver(cacheIntent("DOWNLOAD", cut));
		host.settle();
		List<Intent> errors = received("AudioCache.broadcast.ERROR");
		// Errors arrive in delivery order: index 0 is the HTML page and index 1 the 404; the
		// cut-off transfer is only counted.
		assertEquals(3, errors.size());
		assertTrue(errors.get(0).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
		assertTrue(errors.get(1).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
		for (String uri : new String[] {page, missing, cut}) {
			assertEquals(CacheItem.Status.ERROR, service.cacheMap.getStatus(uri));
			assertFalse(service.isCached(uri));
			// A failed download leaves no partial file behind.
			assertFalse(new File(service.getFilePath(uri)).exists());
		}

		String slow = url("/slow.mp3");
		host.deliver(cacheIntent("DOWNLOAD", slow));
		// Hands on the started service intent at once rather than calling settle, which would keep
		// looping while the response is stalled.
		host.deliver(shadowOf(host.app).getNextStartedService());
		// Waits until the server has flushed the first 1000 bytes.
		assertTrue(partSent.await(10, TimeUnit.SECONDS));
		// Runs queued main-thread work before the status is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(CacheItem.Status.DOWNLOADING, service.cacheMap.getStatus(slow));
		// The cancel goes to FileDownloader while the transfer is stalled; the release that
		// follows lets the server finish.
		host.deliver(new Intent(PKG + "FileDownloader.action.CANCEL", null, app, FileDownloader.class).putExtra(EXTRA + "FROM_URI", slow));
		release.countDown();
		host.settle();
		assertEquals(CacheItem.Status.CANCELLED, service.cacheMap.getStatus(slow));
		assertFalse(service.isCached(slow));
		assertFalse(new File(service.getFilePath(slow)).exists());

		// The cancel request is used up: the next download of the same file goes through
		host.deliver(cacheIntent("DOWNLOAD", slow));
		host.settle();
		assertTrue(service.isCached(slow));

		// A request with no file starts no download and leaves the service out of the foreground
		host.deliver(cacheIntent("DOWNLOAD", ""));
		assertNull(shadowOf(service).getLastForegroundNotification());
	}

	@Test
	public void deleteRemovesTheCachedFile() throws Exception {
		Host host = host(new Host());
		AudioCacheService service = host.service(AudioCacheService.class);
		String uri = url("/song.mp3");
		host.deliver(cacheIntent("DOWNLOAD", uri));
		host.settle();
		File file = new File(service.getFilePath(uri));
		assertTrue(file.exists());

		// Delete runs on a URI that the download above cached.
		host.deliver(cacheIntent("DELETE", uri));
		host.settle();
		assertFalse(file.exists());
		assertFalse(service.isCached(uri));
		// After a delete the entry goes back to READY rather than being removed.
		assertEquals(CacheItem.Status.READY, service.cacheMap.getStatus(uri));
		assertEquals(file.getPath(), received("DELETED").get(0).getStringExtra(EXTRA + "TO_PATH"));
	}

	@Test
	public void savedCacheLoadsInANewService() throws Exception {
		Host first = host(new Host());
		AudioCacheService service = first.service(AudioCacheService.class);
		String uri = url("/song.mp3");
		String unfinished = url("/other.mp3");
		first.deliver(cacheIntent("DOWNLOAD", uri));
		first.settle();
		// Progress set by hand to check it survives a save and a load.
		service.setProgress(uri, 1234);
		// An entry left DOWNLOADING at save time.
		service.setStatus(unfinished, CacheItem.Status.DOWNLOADING);
		first.deliver(new Intent(PKG + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class).putExtra(EXTRA + "FILENAME", "saved_cache.dat"));
		first.settle();
		assertEquals(1, received("AudioCache.broadcast.SAVED").size());

		// Drops the registered copy so the second host must read the file from disk.
		AudioCacheService.registerCache("saved_cache.dat", null);
		Host second = host(new Host());
		second.deliver(new Intent(PKG + "AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class).putExtra(EXTRA + "FILENAME", "saved_cache.dat"));
		// other_cache.dat was never written, giving FILE_NOT_FOUND.
		second.deliver(new Intent(PKG + "AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class).putExtra(EXTRA + "FILENAME", "other_cache.dat"));
		second.settle();
		AudioCacheMap loaded = AudioCacheService.getCache("saved_cache.dat");
		assertTrue(loaded.isCached(uri));
		assertEquals(service.getFilePath(uri), loaded.getFilePath(uri));
		assertEquals(CacheItem.Status.DOWNLOADED, loaded.getStatus(uri));
		assertEquals(1234, loaded.getItem(uri).progress);
		// The saved DOWNLOADING entry is loaded as QUEUED.
		assertEquals(CacheItem.Status.QUEUED, loaded.getStatus(unfinished));
		assertEquals("other_cache.dat", received("FILE_NOT_FOUND").get(0).getStringExtra(EXTRA + "FILENAME"));
	}

	@Test
	public void downloadOfAnotherCacheFileIsRecordedByTheUpdater() throws Exception {
		Host host = host(new Host());
		AudioCacheService service = host.service(AudioCacheService.class);
		String uri = url("/song.mp3");
		// Makes other_cache.dat the current file when the download starts.
		service.setCurrentFile("other_cache.dat", false);
		host.deliver(cacheIntent("DOWNLOAD", uri));
		// The screen switches the service to the shared cache while the download runs
		service.close("other_cache.dat");
		service.setCurrentFile("audio_cache.dat", false);
		host.settle();

		AudioCacheMap other = AudioCacheMap.readFile(app, "other_cache.dat");
		assertTrue(other.isCached(uri));
		assertEquals(CacheItem.Status.DOWNLOADED, other.getStatus(uri));
		assertTrue(new File(other.getFilePath(uri)).exists());
		// The now current shared map never gains the entry.
		assertFalse(service.hasItem(uri));
		assertEquals(other.getFilePath(uri), received("AudioCache.broadcast.DOWNLOADED").get(0).getStringExtra(EXTRA + "TO_PATH"));
	}

	@Test
	public void screenMergesItsOldCacheAndSyncsTheStates() throws Exception {
		String chirp = "parakeet_chirp.wav", song = "parakeet_song.wav", call = "parakeet_call.wav";
		// Shared cache: call is cached with an existing file.
		AudioCacheMap shared = new AudioCacheMap(null);
		File kept = new File(shared.getDirectory(), "chirp.wav");
		File called = new File(shared.getDirectory(), "call.wav");
		kept.getParentFile().mkdirs();
		new FileOutputStream(kept).close();
		new FileOutputStream(called).close();
		shared.setPath(call, called.getPath());
		shared.setCached(call, true);
		shared.writeFile(app, "audio_cache.dat");
		// Old per-screen cache: chirp points at an existing file, song at gone.wav which is never
		// created, and call is marked ERROR.
		AudioCacheMap old = new AudioCacheMap(null);
		old.setPath(chirp, kept.getPath());
		old.setCached(chirp, true);
		old.setPath(song, new File(old.getDirectory(), "gone.wav").getPath());
		old.setCached(song, true);
		old.setStatus(call, CacheItem.Status.ERROR);
		old.writeFile(app, "Audio211153_cache.dat");

		Host host = host(Host.launch());
		AudioCacheService service = host.service(AudioCacheService.class);
		// The launch switches to audio_cache.dat, registers its map and deletes the old cache
		// file; call stays cached from the shared map.
		assertEquals("audio_cache.dat", service.currentFile);
		assertSame(service.cacheMap, AudioCacheService.getCache("audio_cache.dat"));
		assertFalse(app.getFileStreamPath("Audio211153_cache.dat").exists());
		assertTrue(service.isCached(call));

		// The sync of the first start ran before the cache files were read: the next start brings the states in line
		host.controller.stop();
		host.controller.start();
		host.settle();
		// Chirp is carried over because its file exists; song is not, as its file is missing.
		assertTrue(service.isCached(chirp));
		assertTrue(service.isCached(call));
		assertFalse(service.isCached(song));
	}
}
