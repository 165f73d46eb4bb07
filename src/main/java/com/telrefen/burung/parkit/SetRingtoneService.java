/*
 * Background service that makes one track the device's ringtone, notification or alarm sound.
 * onHandleIntent opens the track from the app's assets or from a downloaded copy in the audio
 * cache and copies it into the matching public sound directory. It then replaces any media store
 * row for that file with one flagged for the chosen use, sets it as the default for that type, and
 * reports the outcome by local broadcast. A failure after the copy starts deletes the copied file.
 */
package com.telrefen.burung.parkit;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

public class SetRingtoneService extends IntentService {
	/**
	 * Keys of the request's extras; RINGTONE_TYPE, RINGTONE_URI and ERROR_MESSAGE also label the
	 * broadcasts.
	 */
	private static final String EXTRA_AUDIO_ITEM = "com.telrefen.burung.parkit.SetRingtoneService.AUDIO_ITEM";
	private static final String EXTRA_AUDIO_FOLDER = "com.telrefen.burung.parkit.SetRingtoneService.AUDIO_FOLDER";
	private static final String EXTRA_RINGTONE_TYPE = "com.telrefen.burung.parkit.SetRingtoneService.RINGTONE_TYPE";
	private static final String EXTRA_RINGTONE_URI = "com.telrefen.burung.parkit.SetRingtoneService.RINGTONE_URI";
	private static final String EXTRA_ERROR_MESSAGE = "com.telrefen.burung.parkit.SetRingtoneService.ERROR_MESSAGE";
	private static final String BROADCAST_RINGTONE_SET = "com.telrefen.burung.parkit.SetRingtoneService.RINGTONE_SET";
	private static final String BROADCAST_ERROR = "com.telrefen.burung.parkit.SetRingtoneService.ERROR";

	private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;

		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1);

		// Only the three RingtoneManager types have a directory; any other value, including the -1
		// used when the extra is missing, ends in an error broadcast.
		String directoryType = directoryFor(type);

		if (directoryType == null) {
			broadcastError(type, "Invalid ringtone type: " + type);
			return;
		}

		if ((item == null) || (item.uri == null) || (item.uri.length() <= 0)) {
			broadcastError(type, "No track to set");
			return;
		}

		String sourceName;
		InputStream in = null;
		File target = null;
		boolean done = false;

		try {
			if (item.isAsset()) {
				// Asset tracks are opened relative to the folder extra when one is given, so uri
				// song.ogg in folder tones opens tones/song.ogg.
				sourceName = ((folder != null) && (folder.length() > 0)) ? folder + "/" + item.uri : item.uri;
				in = getAssets().open(sourceName);
			} else {
				// Other tracks are usable only once downloaded; with no cached file the service
				// reports an error before touching storage.
				sourceName = cachedPath(item.uri);

				if (sourceName == null) {
					broadcastError(type, "No downloaded copy of " + item.uri);
					return;
				}

				in = new FileInputStream(sourceName);
			}

			String extension = extensionOf(sourceName);

			// A cached file may lack an extension, so the track uri supplies it: source abc with
			// uri ending song.mp3?x=1 gives mp3.
			if (extension.length() <= 0) extension = extensionOf(item.uri);

			File directory = Environment.getExternalStoragePublicDirectory(directoryType);

			if (!directory.isDirectory() && !directory.mkdirs()) {
				throw new IOException("Unable to create " + directory.getAbsolutePath());
			}

			// A blank title falls back to the source's file name.
			String title = ((item.title != null) && (item.title.trim().length() > 0)) ? item.title.trim() : fileNameOf(sourceName);

			target = new File(directory, safeFileName(title) + (extension.length() > 0 ? "." + extension : ""));

			copy(in, target);

			String path = target.getAbsolutePath();
			Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
			ContentResolver resolver = getContentResolver();

			// Removing any existing row for this path first leaves a single media store entry when
			// the same file is set again.
			resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});

			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, path);
			values.put(MediaStore.MediaColumns.TITLE, title);
			values.put(MediaStore.MediaColumns.MIME_TYPE, mimeTypeOf(extension));
			// Exactly one of the three usage flags is true, matching the requested type.
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

			Uri newUri = resolver.insert(contentUri, values);

			// No row was created, so done stays false and finally deletes the copied file.
			if (newUri == null) {
				broadcastError(type, "Unable to add " + path + " to the media store");
				return;
			}

			RingtoneManager.setActualDefaultRingtoneUri(this, type, newUri);

			// Set only after the default was changed, so every earlier failure path removes the
			// copy.
			done = true;

			broadcastRingtoneSet(type, newUri);
		} catch (IOException e) {
			e.printStackTrace();

			broadcastError(type, "Unable to copy " + item.title + ": " + e.getMessage());
		} catch (SecurityException e) {
			e.printStackTrace();

			broadcastError(type, "Not allowed to set " + item.title + ": " + e.getMessage());
		} catch (IllegalArgumentException e) {
			e.printStackTrace();

			broadcastError(type, "Unable to set " + item.title + ": " + e.getMessage());
		} finally {
			if (!done && (target != null)) target.delete();

			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private static String directoryFor(int type) {
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			return Environment.DIRECTORY_RINGTONES;
		case RingtoneManager.TYPE_NOTIFICATION:
			return Environment.DIRECTORY_NOTIFICATIONS;
		case RingtoneManager.TYPE_ALARM:
			return Environment.DIRECTORY_ALARMS;
		default:
			return null;
		}
	}

	// The downloaded copy of a remote track, or null when there is none
	private static String cachedPath(String uri) {
		// Gives a path only when the cache lists the uri and the recorded file still exists as a
		// regular file.
		AudioCacheMap cache = AudioCacheService.getCache(AUDIO_CACHE_FILENAME);

		if ((cache == null) || !cache.isCached(uri)) return null;

		String path = cache.getFilePath(uri);

		if ((path == null) || (path.length() <= 0) || !new File(path).isFile()) return null;

		return path;
	}

	private static void copy(InputStream in, File target) throws IOException {
		OutputStream out = new FileOutputStream(target);

		try {
			byte[] buffer = new byte[8192];
			int count;

			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
		} finally {
			out.close();
		}
	}

	/**
	 * Drops any query and keeps the text after the last slash: a/b/c.mp3?x=1 gives c.mp3.
	 */
	private static String fileNameOf(String path) {
		String name = path;
		int query = name.indexOf('?');

		if (query >= 0) name = name.substring(0, query);

		return name.substring(name.lastIndexOf('/') + 1);
	}

	private static String extensionOf(String path) {
		if (path == null) return "";

		String name = fileNameOf(path);
		int dot = name.lastIndexOf('.');

		// A leading dot, as in a hidden name like .mp3, or a trailing dot means no extension.
		if ((dot <= 0) || (dot >= name.length() - 1)) return "";

		String extension = name.substring(dot + 1);

		// Only 1 to 5 letters or digits count, so "v1.0 final" yields none.
		return extension.matches("[A-Za-z0-9]{1,5}") ? extension : "";
	}

	private static String safeFileName(String title) {
		// Turns characters not allowed in file names, and control characters, into _, strips
		// leading dots so the file is not hidden, caps the length at 100 and falls back to
		// ringtone when nothing remains: "...My/Tone?" gives My_Tone_.
		String name = title.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();

		while (name.startsWith(".")) name = name.substring(1);

		if (name.length() > 100) name = name.substring(0, 100).trim();

		return (name.length() > 0) ? name : "ringtone";
	}

	private static String mimeTypeOf(String extension) {
		String mimeType = null;

		if (extension.length() > 0) {
			mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.US));
		}

		return (mimeType != null) ? mimeType : "audio/*";
	}

	/**
	 * Both broadcasts stay inside the app through LocalBroadcastManager and carry the requested
	 * type, so a receiver can tell which sound a result is for.
	 */
	private void broadcastRingtoneSet(int type, Uri uri) {
		Intent intent = new Intent(BROADCAST_RINGTONE_SET);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_RINGTONE_TYPE, type);
		intent.putExtra(EXTRA_RINGTONE_URI, uri.toString());
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	private void broadcastError(int type, String message) {
		Intent intent = new Intent(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_RINGTONE_TYPE, type);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
