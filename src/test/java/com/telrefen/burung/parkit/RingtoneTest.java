/*
 * Checks that choosing a context menu item for a track copies its sound into a media store row and
 * makes it the default ringtone, notification sound or alarm, and that a RINGTONE_SET broadcast
 * follows each one that succeeds. A fake provider, MediaStoreProvider, is registered under the
 * media authority in its place. It records each inserted row and answers the MIME type of the row
 * an id points to. Other tests check the storage permission and write-settings paths and the
 * refusals for live streams, missing storage and devices without a phone.
 */
package com.telrefen.burung.parkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Context menu → set a track as ringtone, notification sound or alarm. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
	/**
	 * Granted or denied per test through the shadow application.
	 */
	private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

	private MediaStoreProvider media;
	/**
	 * One entry per RINGTONE_SET broadcast, so its size counts the sounds that were set.
	 */
	private final List<Intent> ringtonesSet = new ArrayList<>();
	private Host host;

	/** Stands in for Android's media store: keeps the rows the app adds and tells their MIME type. */
	public static class MediaStoreProvider extends ContentProvider {
		/**
		 * Row ids are 1-based positions in this list.
		 */
		final List<ContentValues> rows = new ArrayList<>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			rows.add(new ContentValues(values));
			// The id is the new row count, so the first insert returns the uri with id 1 and the
			// second with id 2.
			return ContentUris.withAppendedId(uri, rows.size());
		}

		@Override
		public String getType(Uri uri) {
			// Maps id n back to row n - 1, so RingtoneManager gets the MIME type the app stored
			// for that sound.
			return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			return null;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	@Before
	public void setUp() {
		media = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		// RingtoneManager asks for the type of an external sound under the user's authority
		ShadowContentResolver.registerProviderInternal("0@media", media);
		// The receiver is registered after launch because it needs the launched application.
		host = Host.launch();
		// Only the default category is listed, so a broadcast is recorded only when it carries no
		// other category.
		IntentFilter filter = new IntentFilter("com.telrefen.burung.parkit.SetRingtoneService.RINGTONE_SET");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				ringtonesSet.add(intent);
			}
		}, filter);
	}

	@Test
	public void eachSoundTypeCopiesTheAssetAndBecomesTheDefault() throws Exception {
		shadowOf(host.app).grantPermissions(STORAGE);
		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
				MediaStore.Audio.AudioColumns.IS_ALARM};
		// The length of the asset, to compare with the copy made in external storage.
		long length = host.app.getAssets().openFd("Audio211153/parakeet_call.wav").getLength();
		for (int group = 1; group <= 3; group++) {
			// Group 1, 2 and 3 map to types[0], [1] and [2] (ringtone, notification, alarm), and
			// track 2 is the third shipped track, parakeet_call.wav.
			TrackInfoTest.select(host, group, 2);
			Uri sound = RingtoneManager.getActualDefaultRingtoneUri(host.app, types[group - 1]);
			// The default sound uri carries the provider row id, which leads back to the row the
			// app inserted.
			ContentValues row = media.rows.get((int) ContentUris.parseId(sound) - 1);
			File copy = new File(row.getAsString(MediaStore.MediaColumns.DATA));
			assertEquals("Parakeet Call.wav", copy.getName());
			assertEquals(length, copy.length());
			assertTrue(row.getAsBoolean(flags[group - 1]));
			// Exactly one broadcast is added for each type set so far.
			assertEquals(group, ringtonesSet.size());
		}
	}

	@Test
	public void permissionsAreAskedForAndTheTrackIsSetOnceGrantedButNotWhenDeclined() throws Exception {
		shadowOf(host.app).grantPermissions(STORAGE);
		// Storage is granted but writing settings is not, so the app has to ask for the settings
		// permission.
		setCanWriteSettings(false);
		TrackInfoTest.select(host, 2, 0);
		// Accepting the dialog sends the user to the system screen that grants this app
		// write-settings access.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();
		Intent settings = shadowOf(host.activity).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		assertEquals("package:com.telrefen.burung.parkit", settings.getDataString());
		setCanWriteSettings(true);
		// Returning from that screen after access is granted finishes setting the notification
		// sound.
		shadowOf(host.activity).receiveResult(settings, Activity.RESULT_OK, null);
		host.settle();
		assertTrue(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION) != null);

		shadowOf(host.app).denyPermissions(STORAGE);
		TrackInfoTest.select(host, 3, 0);
		// Without storage the app asks for it at runtime, and the grant answered below lets it set
		// the alarm.
		ShadowActivity.PermissionsRequest request = shadowOf(host.activity).getLastRequestedPermission();
		assertEquals(STORAGE, request.requestedPermissions[0]);
		shadowOf(host.app).grantPermissions(STORAGE);
		host.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[] {PackageManager.PERMISSION_GRANTED});
		host.settle();
		assertTrue(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM) != null);

		setCanWriteSettings(false);
		TrackInfoTest.select(host, 1, 0);
		// Declining the dialog drops the ringtone, even though access is granted later, so only
		// two broadcasts arrive.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		host.settle();
		setCanWriteSettings(true);
		shadowOf(host.activity).receiveResult(settings, Activity.RESULT_OK, null);
		host.settle();
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
		assertEquals(2, ringtonesSet.size());
	}

	@Test
	public void liveStreamsMissingStorageAndPhonelessRingtonesAreRefused() throws Exception {
		shadowOf(host.app).grantPermissions(STORAGE);
		TrackInfoTest.load(host, "http://127.0.0.1:9/stream", "live_stream");
		TrackInfoTest.select(host, 2, 0);
		assertEquals("A live stream cannot be set as notification sound", ShadowToast.getTextOfLatestToast());

		TrackInfoTest.load(host, "parakeet_song.wav", "asset");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		TrackInfoTest.select(host, 3, 0);
		assertEquals("No external storage to set the alarm sound", ShadowToast.getTextOfLatestToast());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE))
				.setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		// On a device without a phone the screen does not offer the ringtone item at all.
		assertNull(TrackInfoTest.item(host, 1, 0));
		ContextMenuBuilder menu = new ContextMenuBuilder(host.activity);
		// The item is built by hand because the screen leaves it out, and selecting it must still
		// be refused with a message.
		host.activity.onContextItemSelected(menu.add(1, 0, 0, "Set as ringtone"));
		host.settle();
		assertEquals("This device has no phone to set a ringtone for", ShadowToast.getTextOfLatestToast());
		assertTrue(ringtonesSet.isEmpty());
	}

	private void setCanWriteSettings(boolean allowed) {
		// MODE_ERRORED denies the write-settings op and MODE_ALLOWED grants it, for this app's uid
		// and package.
		shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
				AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
				allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}
}
