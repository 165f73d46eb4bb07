/*
 * Tracks download and playback state for each cached audio key, usually a URI, in a synchronized
 * map. Status changes are applied under the lock, and the listener is then called outside it.
 * Writers build a snapshot under the lock and serialize it afterwards, and writeFile and readFile
 * move the map to and from an app-private file. createFilePath derives a unique local file name
 * for a URI.
 */
package com.telrefen.burung.parkit;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AudioCacheMap {
	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	/**
	 * Volatile because the listeners are read without holding the map's lock.
	 */
	volatile DeleteListener deleteListener;
	volatile CacheServiceApi.StatusListener statusListener;

	/**
	 * Insertion order is kept, so write emits entries in the order they were first touched and
	 * read restores that order.
	 */
	private final Map<String, CacheItem> items = new LinkedHashMap<>();

	public interface DeleteListener {
		void onDeleteResult(String key, String path, boolean deleted);
	}

	public AudioCacheMap(DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	public synchronized boolean hasItem(String key) {
		return (key != null) && items.containsKey(key);
	}

	public synchronized CacheItem getItem(String key) {
		CacheItem item = (key != null) ? items.get(key) : null;

		// Returns a copy, so callers cannot change stored entries. A missing key gives a fresh
		// empty item instead of null.
		return (item != null) ? new CacheItem(item) : CacheItem.empty();
	}

	public synchronized CacheItem.Status getStatus(String key) {
		CacheItem item = (key != null) ? items.get(key) : null;

		return (item != null) ? item.status : CacheItem.Status.NONE;
	}

	/**
	 * Creates the entry if it is absent. The listener fires only on a real change and is called
	 * after the lock is released, so a callback never runs while holding this map's monitor.
	 */
	public void setStatus(String key, CacheItem.Status status) {
		if ((key == null) || (status == null)) return;

		synchronized (this) {
			CacheItem item = obtain(key);

			if (item.status == status) return;

			item.status = status;
		}

		notifyStatus(key, status);
	}

	/**
	 * A change to the downloaded flag alone still notifies the listener, passing the entry's
	 * current, unchanged status.
	 */
	public void setCached(String key, boolean cached) {
		if (key == null) return;

		CacheItem.Status status;

		synchronized (this) {
			CacheItem item = obtain(key);

			if (item.downloaded == cached) return;

			item.downloaded = cached;
			status = item.status;
		}

		notifyStatus(key, status);
	}

	public synchronized boolean isCached(String key) {
		CacheItem item = (key != null) ? items.get(key) : null;

		return (item != null) && item.downloaded;
	}

	public synchronized void setProgress(String key, int progress) {
		if (key != null) obtain(key).progress = progress;
	}

	public synchronized void setPath(String key, String path) {
		if (key != null) obtain(key).filePath = (path != null) ? path : "";
	}

	public synchronized String getFilePath(String key) {
		CacheItem item = (key != null) ? items.get(key) : null;

		return (item != null) ? item.filePath : "";
	}

	public String getDirectory() {
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.telrefen.burung.parkit/files/audio_cache").getPath();
	}

	public String createFilePath(String uri) {
		if (uri == null) uri = "";

		String name = uri;
		int cut = name.indexOf('#');

		if (cut >= 0) name = name.substring(0, cut);

		cut = name.indexOf('?');

		if (cut >= 0) name = name.substring(0, cut);

		while (name.endsWith("/")) name = name.substring(0, name.length() - 1);

		name = name.substring(name.lastIndexOf('/') + 1);

		try {
			// If decoding fails, the still-encoded name is kept and then sanitized.
			name = URLDecoder.decode(name, "UTF-8");
		} catch (UnsupportedEncodingException | IllegalArgumentException e) {
		}

		name = name.replaceAll("[^A-Za-z0-9._-]", "_");

		// The last 80 characters are kept, so the file extension survives truncation.
		if (name.length() > 80) name = name.substring(name.length() - 80);

		// An empty name, or one made only of dots, becomes "audio".
		if (name.replace(".", "").length() == 0) name = "audio";

		return new File(getDirectory(), shortHash(uri) + "_" + name).getPath();
	}

	/**
	 * Copies the other map under its own lock, then applies the copy under this lock, so both
	 * locks are never held at once. An incoming entry wins only when this map lacks the key, or
	 * when it is downloaded there and not here.
	 */
	public void mergeFrom(AudioCacheMap other) {
		if ((other == null) || (other == this)) return;

		List<String> keys = new ArrayList<>();
		List<CacheItem> others = new ArrayList<>();

		synchronized (other) {
			for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
				keys.add(entry.getKey());
				others.add(new CacheItem(entry.getValue()));
			}
		}

		synchronized (this) {
			for (int i = 0; i < keys.size(); i++) {
				CacheItem mine = items.get(keys.get(i));
				CacheItem theirs = others.get(i);

				if ((mine == null) || (theirs.downloaded && !mine.downloaded)) items.put(keys.get(i), theirs);
			}
		}
	}

	/**
	 * Format: an int count, then for each entry the key, file path, downloaded flag, status name
	 * and progress. This order must match read.
	 */
	public void write(DataOutputStream out) throws IOException {
		List<String> keys = new ArrayList<>();
		List<CacheItem> copies = new ArrayList<>();

		synchronized (this) {
			for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
				keys.add(entry.getKey());
				copies.add(new CacheItem(entry.getValue()));
			}
		}

		out.writeInt(keys.size());

		for (int i = 0; i < keys.size(); i++) {
			CacheItem item = copies.get(i);

			out.writeUTF(keys.get(i));
			out.writeUTF(item.filePath);
			out.writeBoolean(item.downloaded);
			out.writeUTF(item.status.name());
			out.writeInt(item.progress);
		}
	}

	public static AudioCacheMap read(DataInputStream in) throws IOException {
		AudioCacheMap map = new AudioCacheMap(null);
		int count = in.readInt();

		if (count < 0) throw new IOException("Bad item count " + count);

		for (int i = 0; i < count; i++) {
			CacheItem item = new CacheItem();
			String key = in.readUTF();

			item.filePath = in.readUTF();
			item.downloaded = in.readBoolean();

			try {
				// A status name that is not a current enum constant loads as NONE.
				item.status = CacheItem.Status.valueOf(in.readUTF());
			} catch (IllegalArgumentException e) {
				item.status = CacheItem.Status.NONE;
			}

			// A download that was running when the file was written did not finish
			if (item.status == CacheItem.Status.DOWNLOADING) item.status = CacheItem.Status.QUEUED;

			item.progress = in.readInt();

			map.items.put(key, item);
		}

		return map;
	}

	/**
	 * Always closes the stream, including when read throws on a bad count or truncated data.
	 */
	static AudioCacheMap readFile(Context context, String fileName) throws IOException {
		DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)));

		try {
			return read(in);
		} finally {
			in.close();
		}
	}

	/**
	 * Only the ".tmp" file is opened for writing, so a failed or interrupted write leaves any
	 * existing file untouched. If the rename fails, the temp file is removed and the IOException
	 * is thrown.
	 */
	void writeFile(Context context, String fileName) throws IOException {
		String tempName = fileName + ".tmp";
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(tempName, Context.MODE_PRIVATE)));

		try {
			write(out);
		} finally {
			out.close();
		}

		if (!context.getFileStreamPath(tempName).renameTo(context.getFileStreamPath(fileName))) {
			context.deleteFile(tempName);

			throw new IOException("Unable to rename " + tempName + " to " + fileName);
		}
	}

	/**
	 * Returns the stored instance, creating and inserting an empty item on first use. Callers must
	 * hold the lock.
	 */
	private CacheItem obtain(String key) {
		CacheItem item = items.get(key);

		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}

		return item;
	}

	private void notifyStatus(String key, CacheItem.Status status) {
		// Reads the volatile field once, so the null check and the call use the same listener.
		CacheServiceApi.StatusListener listener = statusListener;

		if (listener != null) listener.onStatusChanged(key, status);
	}

	/**
	 * Returns the first 6 bytes of the SHA-1 digest as 12 lowercase hex characters; for example, a
	 * byte 0x0a becomes "0a". If SHA-1 or UTF-8 is unavailable, it falls back to the 8-hex-digit
	 * String.hashCode.
	 */
	private static String shortHash(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();

			for (int i = 0; i < 6; i++) sb.append(String.format("%02x", digest[i] & 0xff));

			return sb.toString();
		} catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
			return String.format("%08x", text.hashCode());
		}
	}
}
