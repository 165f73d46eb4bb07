/*
 * Downloads one URI per intent to a target path on a worker thread. Data is written to a ".part"
 * file, which is renamed only after the download completes, and every outcome is sent as a local
 * broadcast that echoes the request's extras. Cancellation uses per-URI counters. onStartCommand,
 * which runs as a request arrives, increments the counter at once, while the same intent
 * decrements it when its turn comes in the queue. As a result, every download of that URI queued
 * before the cancel is skipped or aborted, and later ones run normally.
 */
package com.telrefen.burung.parkit;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class FileDownloader extends IntentService {
	private static final String EXTRA = "com.telrefen.burung.parkit.extra.";
	private static final String BROADCAST = "com.telrefen.burung.parkit.FileDownloader.broadcast.";
	private static final String ACTION_CANCEL = "com.telrefen.burung.parkit.FileDownloader.action.CANCEL";

	/**
	 * Shared between the main thread, where onStartCommand runs, and the worker thread, so it is
	 * accessed only through synchronized methods.
	 */
	private final Map<String, Integer> cancelRequests = new HashMap<>();

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");

			if (fromUri != null) countCancel(fromUri, 1);
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;

		String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");

		if (ACTION_CANCEL.equals(intent.getAction())) {
			// Every download queued before this request has been handled now
			if (fromUri != null) countCancel(fromUri, -1);

			return;
		}

		String toPath = intent.getStringExtra(EXTRA + "TO_PATH");

		if ((fromUri == null) || (fromUri.length() == 0) || (toPath == null) || (toPath.length() == 0)) {
			broadcast(intent, "ERROR", "Missing source or destination");
			return;
		}

		if (isCancelled(fromUri)) {
			broadcast(intent, "CANCELLED", null);
			return;
		}

		File target = new File(toPath);

		// An existing target without OVERWRITE is reported as DOWNLOADED without any network
		// access.
		if (!intent.getBooleanExtra(EXTRA + "OVERWRITE", false) && target.exists()) {
			broadcast(intent, "DOWNLOADED", null);
			return;
		}

		broadcast(intent, "DOWNLOADING", null);

		File temp = new File(toPath + ".part");
		HttpURLConnection connection = null;

		try {
			connection = connect(fromUri, intent.getStringExtra(EXTRA + "ACCEPT_HEADER"));

			int code = connection.getResponseCode();

			// Also catches a 3xx left over when connect stops after five hops or gets a redirect
			// without a Location header.
			if (code >= 300) {
				broadcast(intent, "ERROR", "HTTP " + code + " " + connection.getResponseMessage());
				return;
			}

			String mimeType = connection.getContentType();
			List<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");

			if ((mimeType != null) && (unacceptable != null)) {
				// Media-type parameters are dropped, so "Audio/MPEG; charset=x" is compared as
				// "audio/mpeg".
				int semicolon = mimeType.indexOf(';');

				if (semicolon >= 0) mimeType = mimeType.substring(0, semicolon);

				mimeType = mimeType.trim().toLowerCase(Locale.US);

				for (String type : unacceptable) {
					if (mimeType.equalsIgnoreCase(type)) {
						broadcast(intent, "ERROR", "Unacceptable content type " + mimeType);
						return;
					}
				}
			}

			// An unknown length (-1) becomes 0, which turns off the completeness check below.
			long totalBytes = Math.max(connection.getContentLength(), 0);
			long progressBytes = 0;
			long lastProgressTime = SystemClock.elapsedRealtime();
			File dir = temp.getParentFile();

			if (dir != null) dir.mkdirs();

			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(temp);

			try {
				byte[] buffer = new byte[16384];
				int count;

				while ((count = in.read(buffer)) != -1) {
					// Cancellation is checked after each read, and the chunk just read is
					// discarded.
					if (isCancelled(fromUri)) break;

					out.write(buffer, 0, count);
					progressBytes += count;

					long now = SystemClock.elapsedRealtime();

					// Progress is broadcast at most once every 500 ms of elapsed real time.
					if (now - lastProgressTime >= 500) {
						lastProgressTime = now;

						Intent progress = echo(intent, "PROGRESS");

						progress.putExtra(EXTRA + "PROGRESS_BYTES", progressBytes);
						progress.putExtra(EXTRA + "TOTAL_BYTES", totalBytes);

						LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
					}
				}
			} finally {
				out.close();
				in.close();
			}

			if (isCancelled(fromUri)) {
				temp.delete();
				broadcast(intent, "CANCELLED", null);
			} else if ((totalBytes > 0) && (progressBytes < totalBytes)) {
				temp.delete();
				broadcast(intent, "ERROR", "Download incomplete: " + progressBytes + " of " + totalBytes + " bytes");
			} else if (!temp.renameTo(target)) {
				temp.delete();
				broadcast(intent, "ERROR", "Unable to rename " + temp.getPath() + " to " + toPath);
			} else {
				broadcast(intent, "DOWNLOADED", null);
			}
		} catch (IOException | RuntimeException e) {
			// Any failure removes the partial file, so the target path never holds an incomplete
			// download.
			temp.delete();
			broadcast(intent, "ERROR", (e.getMessage() != null) ? e.getMessage() : e.toString());
		} finally {
			if (connection != null) connection.disconnect();
		}
	}

	/**
	 * Follows redirects that the platform does not follow itself, such as those between http and
	 * https, resolving each Location against the current URL. After five hops the last response is
	 * returned as is, and the caller reports it as an HTTP error.
	 */
	private HttpURLConnection connect(String uri, String accept) throws IOException {
		URL url = new URL(uri);

		for (int redirects = 0; ; redirects++) {
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();

			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			connection.setInstanceFollowRedirects(true);

			if ((accept != null) && (accept.length() > 0)) connection.setRequestProperty("Accept", accept);

			int code = connection.getResponseCode();
			String location = connection.getHeaderField("Location");

			if ((code < 300) || (code >= 400) || (location == null) || (redirects >= 5)) return connection;

			connection.disconnect();

			url = new URL(url, location);
		}
	}

	/**
	 * A counter that falls to zero or below is removed, so isCancelled only needs to check whether
	 * the key is present.
	 */
	private synchronized void countCancel(String fromUri, int delta) {
		Integer current = cancelRequests.get(fromUri);
		int count = ((current != null) ? current : 0) + delta;

		if (count > 0) {
			cancelRequests.put(fromUri, count);
		} else {
			cancelRequests.remove(fromUri);
		}
	}

	private synchronized boolean isCancelled(String fromUri) {
		return cancelRequests.containsKey(fromUri);
	}

	/**
	 * Copies all request extras, such as FROM_URI and TO_PATH, so receivers can match the
	 * broadcast to their request.
	 */
	private Intent echo(Intent request, String name) {
		Intent intent = new Intent(BROADCAST + name);

		intent.addCategory(Intent.CATEGORY_DEFAULT);

		if (request.getExtras() != null) intent.putExtras(request.getExtras());

		return intent;
	}

	private void broadcast(Intent request, String name, String errorMessage) {
		Intent intent = echo(request, name);

		if (errorMessage != null) intent.putExtra(EXTRA + "ERROR_MESSAGE", errorMessage);

		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
