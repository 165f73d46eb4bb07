/*
 * Holds an ordered list of audio tracks with a current position, repeat and shuffle modes and
 * playback state, and moves through it with next and previous. Builder makes a playlist from
 * parallel arrays of files, titles, descriptions and types. PlaylistExpander first swaps remote
 * .m3u or .pls entries for the streams they list and returns such a Builder. PlaylistLoader saves
 * a playlist as JSON and reads it back, and the public constructor copies what a loader has read.
 */
package com.telrefen.burung.parkit;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class Playlist {
	public String folder;
	public RepeatMode repeatMode;
	public ShuffleMode shuffleMode;
	/**
	 * Item indices in play order for SHUFFLE mode; ignored unless it holds each index exactly once
	 * (see playOrder).
	 */
	public List<Integer> shuffleOrder = new ArrayList<>();
	public List<AudioItem> items = new ArrayList<>();
	public String path;
	public String id;
	public String ownerClassName;
	public UpdateMode updateMode;
	/**
	 * Index into items of the current track, or -1 for none; setCurrentIndex and load turn any
	 * out-of-range value into -1.
	 */
	public int position = -1;
	public AudioService.State state = AudioService.State.Stopped;
	public String name;
	public int type;
	public int flags;
	public int source;
	public int version;

	public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

	public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

	public enum UpdateMode {AUTOMATIC}

	public enum AdvanceReason {MANUAL, AUTOMATIC}

	private Playlist() {
	}

	/**
	 * Copies every field of the loader's playlist into new lists, so adding or removing tracks
	 * here leaves the loaded playlist untouched, though the AudioItem objects are shared. load
	 * must have succeeded first, or this throws IllegalStateException.
	 */
	public Playlist(PlaylistLoader loader, Context context) {
		Playlist read = loader.playlist;
		if (read == null) {
			throw new IllegalStateException("No playlist has been loaded");
		}
		folder = read.folder;
		repeatMode = read.repeatMode;
		shuffleMode = read.shuffleMode;
		shuffleOrder = new ArrayList<>(read.shuffleOrder);
		items = new ArrayList<>(read.items);
		path = read.path;
		id = read.id;
		ownerClassName = read.ownerClassName;
		updateMode = read.updateMode;
		position = read.position;
		state = read.state;
		name = read.name;
		type = read.type;
		flags = read.flags;
		source = read.source;
		version = read.version;
	}

	/**
	 * Compares ids only, so two playlists that both have a null id count as the same; a null other
	 * never does.
	 */
	public boolean isSameAs(Playlist other) {
		return other != null && Objects.equals(id, other.id);
	}

	public int size() {
		// A null items list counts as empty, which makes every index invalid.
		return items != null ? items.size() : 0;
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < size();
	}

	public int getCurrentIndex() {
		return position;
	}

	public void setCurrentIndex(int index) {
		position = isValidIndex(index) ? index : -1;
	}

	public boolean isCurrentIndex(int index) {
		return isValidIndex(index) && position == index;
	}

	public AudioItem getCurrentItem() {
		return getItem(position);
	}

	public String getItemUri(int index) {
		AudioItem item = getItem(index);
		// Gives an empty string, never null, for an invalid index or an item without a uri.
		return item != null && item.uri != null ? item.uri : "";
	}

	/**
	 * Steps back in play order and wraps from first to last whatever the repeat mode; with no
	 * current track it goes to the first in order. Example: order [2, 0, 1] and position 2 gives
	 * at = 0, then (0 - 1 + 3) % 3 = 2, so position becomes 1.
	 */
	public boolean previous() {
		List<Integer> order = playOrder();
		if (order.isEmpty()) {
			return false;
		}
		int at = order.indexOf(position);
		position = at < 0 ? order.get(0) : order.get((at - 1 + order.size()) % order.size());
		return true;
	}

	/**
	 * A MANUAL advance always moves and wraps past the end. An AUTOMATIC one behaves by repeat
	 * mode: under ONE_TRACK it keeps the track and returns true; at the last track it returns
	 * false unless the mode is ALL_TRACKS; otherwise it moves. Example: three items, position 2,
	 * repeat OFF gives false for AUTOMATIC and position 0 for MANUAL.
	 */
	public boolean next(AdvanceReason reason) {
		List<Integer> order = playOrder();
		if (order.isEmpty()) {
			return false;
		}
		int at = order.indexOf(position);
		if (at < 0) {
			position = order.get(0);
			return true;
		}
		if (reason == AdvanceReason.AUTOMATIC) {
			if (repeatMode == RepeatMode.ONE_TRACK) {
				return true;
			}
			if (repeatMode != RepeatMode.ALL_TRACKS && at == order.size() - 1) {
				return false;
			}
		}
		position = order.get((at + 1) % order.size());
		return true;
	}

	/**
	 * Builds a fresh random permutation of 0..size-1 and replaces shuffleOrder with it, so a list
	 * returned earlier by playOrder is not changed.
	 */
	public void shuffle() {
		List<Integer> order = new ArrayList<>();
		for (int n = 0; n < size(); n++) {
			order.add(n);
		}
		Collections.shuffle(order);
		shuffleOrder = order;
	}

	public static void verifyState() {
	}

	/**
	 * True when any entry of the track-file array resource is a remote .m3u or .pls address,
	 * meaning PlaylistExpander would have something to fetch.
	 */
	public static boolean isExpandable(Context context) {
		String[] files = context.getResources().getStringArray(R.array.Audio211153_track_files);
		if (files != null) {
			for (String file : files) {
				if (isPlaylistFile(file)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Uses shuffleOrder itself in SHUFFLE mode when it is a full permutation of the indices, and
	 * otherwise the natural order. Example: size 3 with [0, 2, 2] fails on the repeated 2 and
	 * yields [0, 1, 2]; an order left from a different item count fails the size check.
	 */
	private List<Integer> playOrder() {
		int size = size();
		if (shuffleMode == ShuffleMode.SHUFFLE && shuffleOrder != null && shuffleOrder.size() == size) {
			boolean[] seen = new boolean[size];
			boolean complete = true;
			for (Integer index : shuffleOrder) {
				if (index == null || index < 0 || index >= size || seen[index]) {
					complete = false;
					break;
				}
				seen[index] = true;
			}
			if (complete) {
				return shuffleOrder;
			}
		}
		List<Integer> order = new ArrayList<>();
		for (int n = 0; n < size; n++) {
			order.add(n);
		}
		return order;
	}

	/**
	 * Cuts at the first ? and then at the first #, and lowercases with a fixed locale so the
	 * extension test ignores the device language: "Radio.M3U?id=7#top" gives "radio.m3u".
	 */
	private static String stripQuery(String file) {
		String result = file.trim();
		int cut = result.indexOf('?');
		if (cut >= 0) {
			result = result.substring(0, cut);
		}
		cut = result.indexOf('#');
		if (cut >= 0) {
			result = result.substring(0, cut);
		}
		return result.toLowerCase(Locale.US);
	}

	private static boolean isPlaylistFile(String file) {
		if (file == null) {
			return false;
		}
		String lower = stripQuery(file);
		return (lower.startsWith("http://") || lower.startsWith("https://"))
				&& (lower.endsWith(".m3u") || lower.endsWith(".pls"));
	}

	/**
	 * A null array, an index past its end or a null element all read as an empty string, so titles
	 * or types may be shorter than files.
	 */
	private static String entry(String[] values, int index) {
		return values != null && index < values.length && values[index] != null ? values[index] : "";
	}

	/**
	 * org.json's isNull is true for a missing key as well as an explicit null, so both give null
	 * here instead of throwing.
	 */
	private static String string(JSONObject json, String key) throws JSONException {
		return json.isNull(key) ? null : json.getString(key);
	}

	/**
	 * Stores JSONObject.NULL for a Java null, so the key still appears in the saved JSON.
	 */
	private static Object orNull(Object value) {
		return value != null ? value : JSONObject.NULL;
	}

	/**
	 * Enum.valueOf throws IllegalArgumentException for an unknown name, which load reports as an
	 * IOException.
	 */
	private static <E extends Enum<E>> E enumValue(Class<E> type, String value) {
		return value != null ? Enum.valueOf(type, value) : null;
	}

	private static String enumName(Enum<?> value) {
		return value != null ? value.name() : null;
	}

	public static class Builder {
		public String path;
		public UpdateMode updateMode;
		public ShuffleMode shuffleMode;
		public RepeatMode repeatMode;
		public String ownerClassName;
		public TrackSource trackSource;
		String id;
		String name;
		int type;
		int flags;
		int source;
		int version;
		private final List<AudioItem> items = new ArrayList<>();

		public enum TrackSource {RESOURCES}

		public Builder(Context context) {
		}

		/**
		 * Replaces any earlier tracks with one AudioItem per file. Missing titles, descriptions
		 * and types become empty strings, and a blank type makes AudioItem.Type.fromString work
		 * from the file string itself.
		 */
		public Builder setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			items.clear();
			if (files != null) {
				for (int n = 0; n < files.length; n++) {
					String file = entry(files, n);
					String typeName = entry(types, n);
					items.add(new AudioItem(file, entry(titles, n), entry(descriptions, n),
							AudioItem.Type.fromString(typeName.trim().isEmpty() ? file : typeName)));
				}
			}
			return this;
		}

		/**
		 * path and id fall back to each other, and folder is the path up to its first slash (path
		 * "shows/morning" gives folder "shows"). Unset modes default to AUTOMATIC, SEQUENTIAL and
		 * OFF. Items are copied, so later setTracks calls leave the built playlist alone, and
		 * SHUFFLE gets a fresh order.
		 */
		public Playlist build() {
			Playlist playlist = new Playlist();
			playlist.path = path != null ? path : id;
			playlist.id = id != null ? id : playlist.path;
			if (playlist.path != null) {
				int slash = playlist.path.indexOf('/');
				playlist.folder = slash >= 0 ? playlist.path.substring(0, slash) : playlist.path;
			}
			playlist.updateMode = updateMode != null ? updateMode : UpdateMode.AUTOMATIC;
			playlist.shuffleMode = shuffleMode != null ? shuffleMode : ShuffleMode.SEQUENTIAL;
			playlist.repeatMode = repeatMode != null ? repeatMode : RepeatMode.OFF;
			playlist.ownerClassName = ownerClassName;
			playlist.items = new ArrayList<>(items);
			playlist.name = name;
			playlist.type = type;
			playlist.flags = flags;
			playlist.source = source;
			playlist.version = version;
			if (playlist.shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
			return playlist;
		}
	}

	public static class PlaylistLoader {
		public long timestamp;
		/**
		 * Volatile, so a state such as CANCELLED written on another thread is seen by a running
		 * load.
		 */
		public volatile LoaderState state;
		private Playlist playlist;

		public enum LoaderState {LOADING, SAVING, DONE, FAILED, CANCELLED}

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Reads the whole file before decoding it as UTF-8, so a multibyte character is never
		 * split across reads. The parsed playlist replaces the held one only after every field was
		 * read, so a failed load keeps the previous one. After the start, a CANCELLED state is
		 * kept rather than replaced by DONE or FAILED.
		 */
		public void load(Context context, String fileName) throws IOException {
			state = LoaderState.LOADING;
			try {
				String text;
				InputStream in = context.openFileInput(fileName);
				try {
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					byte[] buffer = new byte[8192];
					int count;
					while ((count = in.read(buffer)) != -1) {
						bytes.write(buffer, 0, count);
					}
					text = bytes.toString("UTF-8");
				} finally {
					in.close();
				}
				JSONObject json = new JSONObject(text);
				Playlist read = new Playlist();
				read.folder = string(json, "folder");
				read.repeatMode = enumValue(RepeatMode.class, string(json, "repeatMode"));
				read.shuffleMode = enumValue(ShuffleMode.class, string(json, "shuffleMode"));
				JSONArray order = json.optJSONArray("shuffleOrder");
				for (int n = 0; order != null && n < order.length(); n++) {
					read.shuffleOrder.add(order.getInt(n));
				}
				JSONArray items = json.optJSONArray("items");
				for (int n = 0; items != null && n < items.length(); n++) {
					JSONObject item = items.getJSONObject(n);
					AudioItem audioItem = new AudioItem(string(item, "uri"), string(item, "title"),
							string(item, "description"), enumValue(AudioItem.Type.class, string(item, "type")));
					audioItem.artist = item.optString("artist", "");
					audioItem.album = item.optString("album", "");
					audioItem.year = item.optString("year", "");
					read.items.add(audioItem);
				}
				read.path = string(json, "path");
				read.id = string(json, "id");
				read.ownerClassName = string(json, "ownerClassName");
				read.updateMode = enumValue(UpdateMode.class, string(json, "updateMode"));
				// Items are read before this check, so position is validated against the loaded
				// list; a missing or out-of-range value becomes -1.
				read.position = json.optInt("position", -1);
				if (!read.isValidIndex(read.position)) {
					read.position = -1;
				}
				AudioService.State readState = enumValue(AudioService.State.class, string(json, "state"));
				read.state = readState != null ? readState : AudioService.State.Stopped;
				read.name = string(json, "name");
				read.type = json.optInt("type");
				read.flags = json.optInt("flags");
				read.source = json.optInt("source");
				read.version = json.optInt("version");
				timestamp = json.optLong("timestamp");
				playlist = read;
			} catch (JSONException | IllegalArgumentException e) {
				if (state != LoaderState.CANCELLED) {
					state = LoaderState.FAILED;
				}
				throw new IOException("Could not read playlist " + fileName, e);
			} catch (IOException e) {
				if (state != LoaderState.CANCELLED) {
					state = LoaderState.FAILED;
				}
				throw e;
			}
			if (state != LoaderState.CANCELLED) {
				state = LoaderState.DONE;
			}
		}

		/**
		 * Writes the held playlist as one UTF-8 JSON document in the layout load reads, with enums
		 * as names and the current time as timestamp; with no playlist held it throws IOException.
		 */
		public void write(DataOutputStream out) throws IOException {
			if (playlist == null) {
				throw new IOException("No playlist to write");
			}
			try {
				JSONObject json = new JSONObject();
				json.put("folder", orNull(playlist.folder));
				json.put("repeatMode", orNull(enumName(playlist.repeatMode)));
				json.put("shuffleMode", orNull(enumName(playlist.shuffleMode)));
				JSONArray order = new JSONArray();
				if (playlist.shuffleOrder != null) {
					for (Integer index : playlist.shuffleOrder) {
						order.put(index);
					}
				}
				json.put("shuffleOrder", order);
				JSONArray items = new JSONArray();
				if (playlist.items != null) {
					for (AudioItem audioItem : playlist.items) {
						JSONObject item = new JSONObject();
						item.put("uri", orNull(audioItem.uri));
						item.put("title", orNull(audioItem.title));
						item.put("description", orNull(audioItem.description));
						item.put("artist", orNull(audioItem.artist));
						item.put("album", orNull(audioItem.album));
						item.put("year", orNull(audioItem.year));
						item.put("type", orNull(enumName(audioItem.type)));
						items.put(item);
					}
				}
				json.put("items", items);
				json.put("path", orNull(playlist.path));
				json.put("id", orNull(playlist.id));
				json.put("ownerClassName", orNull(playlist.ownerClassName));
				json.put("updateMode", orNull(enumName(playlist.updateMode)));
				json.put("position", playlist.position);
				json.put("state", orNull(enumName(playlist.state)));
				json.put("name", orNull(playlist.name));
				json.put("type", playlist.type);
				json.put("flags", playlist.flags);
				json.put("source", playlist.source);
				json.put("version", playlist.version);
				json.put("timestamp", System.currentTimeMillis());
				out.write(json.toString().getBytes("UTF-8"));
			} catch (JSONException e) {
				throw new IOException("Could not write playlist", e);
			}
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}
	}

	/**
	 * Turns track entries into a Builder, fetching each remote .m3u or .pls entry and putting its
	 * streams in its place. state moves from PENDING through RUNNING to DONE and is volatile, so
	 * cancel() from another thread stops the work at the next entry or playlist line.
	 */
	public static class PlaylistExpander {
		public int type;
		public int flags;
		public int source;
		public int version;
		public volatile ExpanderState state = ExpanderState.PENDING;
		private final String id;
		private final String name;

		public enum ExpanderState {PENDING, RUNNING, DONE, CANCELLED}

		public PlaylistExpander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		public void cancel() {
			state = ExpanderState.CANCELLED;
		}

		public boolean isCancelled() {
			return state == ExpanderState.CANCELLED;
		}

		/**
		 * Non-playlist entries pass through unchanged. Each fetched stream becomes a LIVE_STREAM
		 * track that keeps the entry's title when the stream has none, and a playlist that cannot
		 * be fetched is dropped. Example: a local file plus a .pls listing two streams gives three
		 * tracks. Once cancelled, the tracks gathered so far are still returned.
		 */
		public Builder expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			if (!isCancelled()) {
				state = ExpanderState.RUNNING;
			}
			List<String> outFiles = new ArrayList<>();
			List<String> outTitles = new ArrayList<>();
			List<String> outDescriptions = new ArrayList<>();
			List<String> outTypes = new ArrayList<>();
			for (int n = 0; files != null && n < files.length && !isCancelled(); n++) {
				String file = entry(files, n);
				String title = entry(titles, n);
				String description = entry(descriptions, n);
				if (!isPlaylistFile(file)) {
					outFiles.add(file);
					outTitles.add(title);
					outDescriptions.add(description);
					outTypes.add(entry(types, n));
					continue;
				}
				Map<Integer, String[]> streams;
				try {
					streams = fetchStreams(file.trim());
				} catch (IOException e) {
					continue;
				}
				for (String[] stream : streams.values()) {
					outFiles.add(stream[0]);
					outTitles.add(stream[1] != null ? stream[1] : title);
					outDescriptions.add(description);
					outTypes.add(AudioItem.Type.LIVE_STREAM.name());
				}
			}
			Builder builder = new Builder(null);
			builder.id = id;
			builder.name = name;
			builder.type = type;
			builder.flags = flags;
			builder.source = source;
			builder.version = version;
			builder.setTracks(outFiles.toArray(new String[0]), outTitles.toArray(new String[0]),
					outDescriptions.toArray(new String[0]), outTypes.toArray(new String[0]));
			if (!isCancelled()) {
				state = ExpanderState.DONE;
			}
			return builder;
		}

		/**
		 * Maps entry numbers to {uri, title} pairs sorted by number; a reply other than 200 throws
		 * IOException, which makes expand skip the entry.
		 */
		private Map<Integer, String[]> fetchStreams(String file) throws IOException {
			boolean pls = stripQuery(file).endsWith(".pls");
			URL url = new URL(file);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			Map<Integer, String[]> streams = new TreeMap<>();
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + connection.getResponseCode() + " for " + file);
				}
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(connection.getInputStream(), "UTF-8"));
				try {
					String line;
					while ((line = reader.readLine()) != null && !isCancelled()) {
						line = line.replace("\uFEFF", "").trim();
						if (line.isEmpty()) {
							continue;
						}
						if (!pls) {
							if (!line.startsWith("#")) {
								// M3U: each line not starting with # is a stream, keyed by the
								// count so far to keep file order, and resolved against the
								// playlist URL.
								streams.put(streams.size(), new String[]{resolve(url, line), null});
							}
							continue;
						}
						int eq = line.indexOf('=');
						if (eq < 0) {
							continue;
						}
						// PLS keys match without case; only File<n> and Title<n> with a value
						// count, and a key with no number after it is skipped.
						String key = line.substring(0, eq).trim().toLowerCase(Locale.US);
						String value = line.substring(eq + 1).trim();
						boolean isFile = key.startsWith("file");
						boolean isTitle = key.startsWith("title");
						if ((!isFile && !isTitle) || value.isEmpty()) {
							continue;
						}
						int index;
						try {
							index = Integer.parseInt(key.substring(isFile ? 4 : 5));
						} catch (NumberFormatException e) {
							continue;
						}
						// File and Title lines with the same number fill one pair in any order:
						// File2=b, Title2=B, File1=a give 1 -> {a, null} and 2 -> {b, B}.
						String[] stream = streams.get(index);
						if (stream == null) {
							stream = new String[2];
							streams.put(index, stream);
						}
						stream[isFile ? 0 : 1] = isFile ? resolve(url, value) : value;
					}
				} finally {
					reader.close();
				}
			} finally {
				connection.disconnect();
			}
			// Numbers that only had a Title are dropped, so every returned pair has a uri.
			Map<Integer, String[]> result = new TreeMap<>();
			for (Map.Entry<Integer, String[]> stream : streams.entrySet()) {
				if (stream.getValue()[0] != null) {
					result.put(stream.getKey(), stream.getValue());
				}
			}
			return result;
		}

		/**
		 * A relative location is joined to the playlist URL and an absolute one is kept; a
		 * location that cannot form a URL is returned unchanged.
		 */
		private static String resolve(URL base, String location) {
			try {
				return new URL(base, location).toString();
			} catch (MalformedURLException e) {
				return location;
			}
		}
	}
}
