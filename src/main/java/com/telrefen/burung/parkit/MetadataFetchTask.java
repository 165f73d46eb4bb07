/*
 * Fetches now-playing data for a stream in the background. doInBackground takes the stream uri,
 * and fetchStatusPage derives the server's status page from the uri's protocol, host and port and
 * downloads it. readPage collects the body, and parseStatusPage turns its comma-separated fields
 * into IcecastMetadata. Every failure, from a missing uri to a bad response to a malformed page,
 * ends as an error result; the listener is handed to the TrackInfoTask base class.
 */
package com.telrefen.burung.parkit;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

public class MetadataFetchTask extends TrackInfoTask<String> {
	private static final int TIMEOUT_MILLIS = 10000;

	public interface ErrorListener {
		void onResult(IcecastMetadata track);

		void onError(String badHtml, int errorStatus);
	}

	public MetadataFetchTask(MetadataListener listener) {
		super(listener);
	}

	@Override
	protected MetadataFetchResult doInBackground(String... uris) {
		// Only the first uri is used; a null or empty array is treated like an empty uri.
		String uri = (uris != null && uris.length > 0) ? uris[0] : null;

		if ((uri == null) || (uri.length() <= 0)) return MetadataFetchResult.error(uri);

		String page = fetchStatusPage(uri);

		IcecastMetadata metadata = (page != null) ? parseStatusPage(page) : null;

		// On failure the stream's uri is handed back, so that the next request for it skips the fetch
		if (metadata == null) return MetadataFetchResult.error(uri);

		return MetadataFetchResult.success(metadata);
	}

	// Reads the SHOUTcast status page (/7.html) of the server the stream comes from; null when it can't be read
	private String fetchStatusPage(String streamUri) {
		HttpURLConnection connection = null;

		try {
			URL streamUrl = new URL(streamUri);
			String protocol = streamUrl.getProtocol();

			if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol)) return null;

			int port = streamUrl.getPort();

			if (port < 0) port = streamUrl.getDefaultPort();

			// Keeps only the stream's scheme, host and port and drops its path and query, so a
			// stream on port 8000 at /live is queried at /7.html on port 8000.
			URL statusUrl = new URL(protocol, streamUrl.getHost(), port, "/7.html");

			connection = (HttpURLConnection) statusUrl.openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");

			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;

			return readPage(connection.getInputStream());
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();

			return null;
		} finally {
			if (connection != null) connection.disconnect();
		}
	}

	private String readPage(InputStream in) throws IOException {
		Reader reader = new InputStreamReader(in, "UTF-8");

		try {
			StringBuilder page = new StringBuilder();
			char[] buffer = new char[1024];
			int count;

			while ((count = reader.read(buffer)) != -1) {
				// A cancelled task stops reading and yields null, which the caller turns into an
				// error result.
				if (isCancelled()) return null;

				page.append(buffer, 0, count);
			}

			return page.toString();
		} finally {
			reader.close();
		}
	}

	// <html><body>currentListeners,streamStatus,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle</body></html>
	private static IcecastMetadata parseStatusPage(String page) {
		String text = page.replaceAll("(?s)<[^>]*>", "").trim();
		// The limit of 7 keeps commas inside the song title: "5,1,10,100,4,128,A, B" gives a last
		// part of "A, B".
		String[] parts = text.split(",", 7);

		if (parts.length < 7) return null;

		int[] values = new int[6];

		try {
			for (int i = 0; i < values.length; i++) {
				values[i] = Integer.parseInt(parts[i].trim());
			}
		} catch (NumberFormatException e) {
			return null;
		}

		// The page order differs from the constructor's; in the example above, current is 5,
		// status 1, peak 10, max 100, unique 4 and bitrate 128.
		return new IcecastMetadata(values[1], values[0], values[4], values[2], values[3], values[5],
				unescape(parts[6].trim()));
	}

	private static String unescape(String text) {
		// &amp; is decoded last, so text like &amp;lt; becomes &lt; rather than <.
		return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'")
				.replace("&amp;", "&");
	}
}
