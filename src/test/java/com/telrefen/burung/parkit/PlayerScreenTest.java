/*
 * Drives the player screen as a user would under Robolectric. Each test launches it through Host,
 * clicks views, taps track rows or picks menu items, then settles. The screen's text and views are
 * then checked against the state of AudioService. MediaPlayer reports every track as TRACK_MILLIS
 * long, and play() advances the main looper's clock so ticks and track ends happen without
 * waiting. The three tracks by index are Parakeet Chirp, Song and Call.
 */
package com.telrefen.burung.parkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.PorterDuffColorFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {
	private Host host;
	private Audio211153 screen;

	@Before
	public void launch() {
		host = Host.launch();
		screen = host.activity;
	}

	private AudioService service() {
		return host.service(AudioService.class);
	}

	private Playlist playlist() {
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		// The adapter's playlist is the screen's copy, compared with the service's own.
		return ((TrackListAdapter) list.getAdapter()).playlist;
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private void click(int id) {
		// Every action is followed by settle so the intents it starts reach the services.
		screen.findViewById(id).performClick();
		host.settle();
	}

	private void tapTrack(int index) {
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		list.getChildAt(index).performClick();
		host.settle();
	}

	private void menu(int id) {
		screen.onOptionsItemSelected(new RoboMenuItem(id));
		host.settle();
	}

	private void play(Duration duration) {
		// idleFor advances the looper clock, running timer ticks and track completion.
		shadowOf(Looper.getMainLooper()).idleFor(duration);
		host.settle();
	}

	private String sharedText() {
		// The share must be the next activity started, as a send intent.
		Intent share = shadowOf(host.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		return share.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void opensWithTheShippedTracksAndNoTrack() {
		assertEquals("Parakeet Sounds", screen.getTitle().toString());
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		assertEquals(3, list.getAdapter().getItemCount());
		assertEquals("Parakeet Song",
				((TextView) list.getChildAt(1).findViewById(R.id.track_row_title)).getText().toString());
		assertEquals("No track", text(R.id.track_title));
		// The play button is drawn with a color filter even before anything plays.
		assertNotNull(((ImageView) screen.findViewById(R.id.play)).getColorFilter());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
	}

	@Test
	public void tappingATrackPlaysItAndTheTimeTicks() {
		tapTrack(1);
		assertEquals(AudioService.State.Playing, service().getState());
		assertEquals("Parakeet Song", text(R.id.track_title));
		assertEquals(Host.TRACK_MILLIS, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
		assertEquals("0:30", text(R.id.time_total));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		// 2100 ms shows as 0:02, whole seconds only.
		play(Duration.ofMillis(2100));
		assertEquals("0:02", text(R.id.time_current));
		assertTrue(playlist().isCurrentIndex(1));
	}

	@Test
	public void pauseResumesThenStopResetsTheTime() {
		tapTrack(0);
		play(Duration.ofMillis(3100));
		click(R.id.pause);
		assertEquals(AudioService.State.Paused, service().getState());
		click(R.id.play);
		assertEquals(AudioService.State.Playing, service().getState());
		// Resuming keeps the position at or past the 3000 ms reached before pausing.
		assertTrue(service().getPosition() >= 3000);
		click(R.id.stop);
		assertEquals(AudioService.State.Stopped, service().getState());
		// Stop resets the shown time to zero.
		assertEquals("0:00", text(R.id.time_current));
		tapTrack(0);
		// The stop menu item stops playback just as the button does.
		menu(R.id.stop);
		assertEquals(AudioService.State.Stopped, service().getState());
	}

	@Test
	public void previousAndNextGoToTheServiceWhilePlayingElseMoveTheSelection() {
		// With nothing playing, next moves the selection from none to 0 and prev wraps from 0 to
		// the last index, 2, without starting the service.
		click(R.id.next);
		assertTrue(playlist().isCurrentIndex(0));
		click(R.id.prev);
		assertTrue(playlist().isCurrentIndex(2));
		assertEquals(AudioService.State.Stopped, service().getState());
		// The selected row is shown as activated.
		assertTrue(((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(2).isActivated());
		tapTrack(1);
		// While Song (1) plays, next and prev go through the service: to Call, then back to Song.
		click(R.id.next);
		assertEquals("Parakeet Call", service().getCurrentItem().title);
		click(R.id.prev);
		assertEquals("Parakeet Song", service().getCurrentItem().title);
		assertEquals(AudioService.State.Playing, service().getState());
	}

	@Test
	public void draggingTheSeekBarSeeks() {
		tapTrack(0);
		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		// Calls the listener as a user drag (fromUser true) to 12000 ms.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 12000, true);
		host.settle();
		assertTrue(service().getPosition() >= 12000);
		assertEquals("0:12", text(R.id.time_current));
	}

	@Test
	public void shuffleTogglesAndTheServiceFollowsItsOrder() {
		tapTrack(0);
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
		assertEquals(playlist().shuffleOrder, service().getPlaylist().shuffleOrder);
		// The service's shuffle order covers all three tracks.
		java.util.List<Integer> order = service().getPlaylist().shuffleOrder;
		assertEquals(3, order.size());
		click(R.id.next);
		// Next plays the track after track 0 in the shuffle order, wrapping modulo 3: with order
		// [2, 0, 1], 0 sits at index 1, so track 1 follows.
		assertEquals(playlist().items.get(order.get((order.indexOf(0) + 1) % 3)), service().getCurrentItem());
		// The shuffle mode is saved under PLAYLIST_MODE.
		assertEquals("SHUFFLE", screen.getSharedPreferences("com.telrefen.burung.parkit.AudioActivity", 0)
				.getString("PLAYLIST_MODE", ""));
		PorterDuffColorFilter on = (PorterDuffColorFilter) ((ImageView) screen.findViewById(R.id.indicator_shuffle)).getColorFilter();
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
		PorterDuffColorFilter off = (PorterDuffColorFilter) ((ImageView) screen.findViewById(R.id.indicator_shuffle)).getColorFilter();
		// The indicator's tint differs between on and off.
		assertNotEquals(on.getColor(), off.getColor());
		// The menu sets shuffle directly instead of toggling it.
		menu(R.id.shuffle_mode_on);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
	}

	@Test
	public void repeatCyclesAndTheServiceHonoursItAtTheEndOfATrack() {
		// Each click cycles repeat from off to single, all and back to off.
		click(R.id.indicator_repeat);
		assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());

		tapTrack(2);
		menu(R.id.repeat_mode_single);
		// 500 ms past the 30000 ms end, single repeat keeps Call playing.
		play(Duration.ofMillis(Host.TRACK_MILLIS + 500));
		assertEquals("Parakeet Call", service().getCurrentItem().title);
		assertEquals(AudioService.State.Playing, service().getState());
		menu(R.id.repeat_mode_all);
		// Repeat all wraps from the last track, Call, to the first, Chirp.
		play(Duration.ofMillis(Host.TRACK_MILLIS + 500));
		assertEquals("Parakeet Chirp", service().getCurrentItem().title);
		menu(R.id.repeat_mode_off);
		tapTrack(2);
		play(Duration.ofMillis(Host.TRACK_MILLIS + 500));
		// With repeat off, playback stops after the last track ends.
		assertEquals(AudioService.State.Stopped, service().getState());
	}

	@Test
	public void shareTellsThePlayingTrackOrTheSelectedOneOrTheTitle() {
		// With nothing selected the title is shared, then the selected track (Chirp after next),
		// then the playing one (Song).
		menu(R.id.share);
		assertEquals("Listening to Parakeet Sounds", sharedText());
		click(R.id.next);
		menu(R.id.share);
		assertEquals("Listening to Parakeet Chirp", sharedText());
		tapTrack(1);
		menu(R.id.share);
		assertEquals("Listening to Parakeet Song", sharedText());
	}

	@Test
	public void contextMenuSharesThatTrack() {
		RoboMenuItem share = new RoboMenuItem(2);
		share.setGroupId(4);
		screen.onContextItemSelected(share);
		assertEquals("Listening to Parakeet Call", sharedText());
	}

	@Test
	public void goToCurrentTrackToastsAndTheLaunchIntentAutoPlays() {
		menu(R.id.goto_current_track);
		assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
		// A second launch with AutoPlayTrack 2 starts Call at once.
		Host autoPlay = Host.launch(new Intent().putExtra("AutoPlayTrack", 2));
		assertEquals(AudioService.State.Playing, autoPlay.service(AudioService.class).getState());
		assertEquals("Parakeet Call", autoPlay.service(AudioService.class).getCurrentItem().title);
	}

	@Test
	public void errorsReachTheStatusLineOrAToast() {
		tapTrack(0);
		MediaPlayer player = ReflectionHelpers.getField(service(), "player");
		// Fires the player's error listener as a failed playback would; the status line names the
		// track and the service drops its current item.
		shadowOf(player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		host.settle();
		assertEquals("Unable to play Parakeet Chirp", text(R.id.track_title));
		assertNull(service().getCurrentItem());

		// Clearing the screen's playlist field sends next down the no-playlist path, which toasts.
		ReflectionHelpers.setField(screen, "playlist", null);
		click(R.id.next);
		assertEquals("No playlist", ShadowToast.getTextOfLatestToast());
	}
}
