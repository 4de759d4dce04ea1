/*
 * Drives playback through the launched activity's views and menus, then checks the AudioService
 * the host created, the views and the broadcasts sent. Each test gets a fresh host, activity and
 * service in launch. The helpers act on a view, menu item or context entry and then call host.run
 * before the test asserts. Time passes only through wait, which moves the main looper's clock, so
 * progress text, blinking and track ends are checked at exact offsets. The assertions name the
 * rows as 0 European Robin, 1 Common Blackbird, 2 Eurasian Wren and 3 Common Cuckoo.
 */
package com.brirovan.allbirdsoundsready;

import static com.brirovan.allbirdsoundsready.AudioService.PlayerState.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.stream.Collectors;

/**
 * The control bar's and the track list's playback jobs, run through AndroidHost.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest
{
	/**
	 * JUnit makes a new test instance for each test, so each test gets its own host.
	 */
	private final AndroidHost host = new AndroidHost();
	private Audio251330 a;
	private AudioService s;

	@Before
	public void launch()
	{
		// The activity and service are fetched once per test; every helper reads views from a and
		// playback state from s.
		a = host.<Audio251330>launch().get();
		s = host.service(AudioService.class);
	}

	private View row(int i)
	{
		// Looks the row up by adapter position, so i is a playlist index and not an index among
		// the laid-out child views.
		return ((RecyclerView) a.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(i).itemView;
	}

	private void click(View v)
	{
		// Clicks without touch events, then runs the host so the assertions see what the click
		// started.
		v.performClick();
		host.run();
	}

	private void click(int id)
	{
		click(a.findViewById(id));
	}

	private void menu(int id)
	{
		// Selects the options menu item through Robolectric's activity shadow, as a toolbar tap
		// would.
		shadowOf(a).clickMenuItem(id);
		host.run();
	}

	private void context(int i, int group)
	{
		// Asserts the entry group is offered for row i; the assertFalse checks elsewhere rely on
		// chooseContextEntry returning false for entries that aren't offered.
		assertTrue(host.chooseContextEntry(a, i, group));
	}

	private String text(int id)
	{
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private String rowState(int i)
	{
		return ((TextView) row(i).findViewById(R.id.item_state)).getText().toString();
	}

	private SeekBar bar()
	{
		return a.findViewById(R.id.seekbar);
	}

	private SharedPreferences prefs()
	{
		// The preferences file that holds REPEAT_MODE and PLAYLIST_MODE; the shuffle and repeat
		// test reads both keys from it.
		return a.getSharedPreferences("com.brirovan.allbirdsoundsready.AudioActivity", Context.MODE_PRIVATE);
	}

	private void wait(int millis)
	{
		// Advances the main looper's clock by millis, running everything posted within that span,
		// then runs the host.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		host.run();
	}

	@Test
	public void playFromRowMenuAndButton()
	{
		// Every data source reports 3725000 ms, so the bar's max and the total time can be
		// checked: 3725 s is 1 h 2 min 5 s, shown as 1:02:05.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3725000, 0));
		click(row(1));
		// Keeps only the STATE_CHANGED broadcasts, joined in order, so the row click must have
		// sent exactly Preparing and then Playing.
		assertEquals("Preparing,Playing", shadowOf(host.app).getBroadcastIntents().stream()
			.filter(i -> i.getAction().endsWith(".STATE_CHANGED"))
			.map(i -> i.getStringExtra("com.brirovan.allbirdsoundsready.extra.STATE")).collect(Collectors.joining(",")));
		assertEquals(View.GONE, a.findViewById(R.id.play).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.pause).getVisibility());
		assertEquals("Common Blackbird", text(R.id.track_title));
		assertEquals("Playing", rowState(1));
		assertEquals(3725000, bar().getMax());
		assertEquals("1:02:05", text(R.id.time_total));
		// Two seconds of looper time move the current time text to 0:02.
		wait(2000);
		assertEquals("0:02", text(R.id.time_current));

		// Entry 15 on row 2 starts that row's track while another track is playing.
		context(2, 15);
		assertEquals(Playing, s.getState());
		assertEquals("Eurasian Wren", s.getCurrentItem().title);
		// After a stop, pressing play plays the current track again, and that track stays Eurasian
		// Wren rather than the row first clicked.
		menu(R.id.stop);
		click(R.id.play);
		assertEquals(Playing, s.getState());
		assertEquals("Eurasian Wren", text(R.id.track_title));
	}

	@Test
	public void pauseBlinksAndPlayResumes()
	{
		click(row(0));
		wait(2000);
		// Pauses after two seconds of play; the blink checks below step 500 ms at a time.
		click(R.id.pause);
		assertEquals(Paused, s.getState());
		assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
		assertEquals("Paused", rowState(0));
		// The paused time text blinks: it is hidden after 500 ms and shown again after another 500
		// ms.
		wait(500);
		assertEquals(View.INVISIBLE, a.findViewById(R.id.time_current).getVisibility());
		wait(500);
		assertEquals(View.VISIBLE, a.findViewById(R.id.time_current).getVisibility());

		click(R.id.play);
		assertEquals(Playing, s.getState());
		// Resuming keeps the position within 500 ms of the 2000 ms reached before the pause.
		assertEquals(2000, s.getCurrentPosition(), 500);
		context(0, 16);
		assertEquals(Paused, s.getState());
		// The paused track offers resume (14) instead of play (15), and no pause.
		assertFalse(host.chooseContextEntry(a, 0, 15) || host.chooseContextEntry(a, 0, 16));
		context(0, 14);
		assertEquals(Playing, s.getState());
		assertEquals(2000, s.getCurrentPosition(), 500);

		// A paused track doesn't stand in for another row's track.
		click(R.id.pause);
		click(row(1));
		assertEquals("Common Blackbird", s.getCurrentItem().title);
		// A position near 0 shows the new track started over instead of taking over the paused
		// track's 2000 ms.
		assertEquals(0, s.getCurrentPosition(), 500);
	}

	@Test
	public void stopResetsTheBar()
	{
		click(row(0));
		wait(2000);
		menu(R.id.stop);
		assertEquals(Stopped, s.getState());
		// Stop puts the bar and the time text back to zero and shows the play button again.
		assertEquals(0, bar().getProgress());
		assertEquals("0:00", text(R.id.time_current));
		assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());

		click(row(1));
		// Entry 17 on row 1 stops the track; a stopped service then reports position -1, not 0.
		context(1, 17);
		assertEquals(Stopped, s.getState());
		assertEquals(-1, s.getCurrentPosition());
		// Stop is offered only while the current track isn't stopped; an asset has no cache entries.
		assertFalse(host.chooseContextEntry(a, 1, 17) || host.chooseContextEntry(a, 1, 11));
	}

	@Test
	public void previousAndNextPlayTheNewTrack()
	{
		click(row(1));
		// next moves from index 1 to 2 and keeps playing; two prev presses then go from 2 to 1 to
		// 0, which is European Robin.
		click(R.id.next);
		assertEquals(2, s.getPlaylist().getCurrentIndex());
		assertEquals(Playing, s.getState());
		assertEquals("Eurasian Wren", text(R.id.track_title));
		click(R.id.prev);
		click(R.id.prev);
		assertEquals("European Robin", s.getCurrentItem().title);
		assertEquals(Playing, s.getState());
	}

	@Test
	public void seekBarSeeksAndResetGoesToStart()
	{
		click(row(0));
		// Calls the listener directly with fromUser true, as a drag would, so the service seeks to
		// 3000 ms.
		shadowOf(bar()).getOnSeekBarChangeListener().onProgressChanged(bar(), 3000, true);
		host.run();
		assertEquals(3000, s.getCurrentPosition(), 500);
		assertEquals("0:03", text(R.id.time_current));
		// Entry 18 on the playing row brings the position and the time text back to the start, as
		// the assertions check.
		context(0, 18);
		assertEquals(0, s.getCurrentPosition(), 500);
		assertEquals("0:00", text(R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatAreKeptAndFollowed()
	{
		// The toasts in the order the indicator cycles through them; click i expects toasts[i -
		// 1].
		String[] toasts = { a.getString(R.string.repeating_current_song), a.getString(R.string.repeating_all_songs),
			a.getString(R.string.repeat_is_off) };
		Playlist.RepeatMode[] modes = Playlist.RepeatMode.values();
		// Click i sets modes[i % 3], so clicks 1, 2 and 3 give modes 1, 2 and 0, and three clicks
		// return to the first mode; each mode is stored under its name in REPEAT_MODE.
		for (int i = 1; i <= 3; i++)
		{
			click(R.id.indicator_repeat);
			assertEquals(toasts[i - 1], ShadowToast.getTextOfLatestToast());
			assertEquals(modes[i % 3], s.getRepeatMode());
			assertEquals(modes[i % 3].name(), prefs().getString("REPEAT_MODE", null));
		}
		// The menu entry sets ONE_TRACK directly, and the indicator's drawable changes to match.
		menu(R.id.repeat_mode_single);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, s.getRepeatMode());
		assertEquals(R.drawable.ic_repeat_one_black_24dp,
			shadowOf(((ImageView) a.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());

		// Shuffle is kept in PLAYLIST_MODE: SHUFFLE after the click, SEQUENTIAL after the menu
		// turns it off.
		click(R.id.indicator_shuffle);
		assertEquals(a.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, s.getShuffleMode());
		assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));
		menu(R.id.shuffle_mode_off);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, s.getShuffleMode());
		assertEquals("SEQUENTIAL", prefs().getString("PLAYLIST_MODE", null));
	}

	@Test
	public void endedTrackPlaysTheNextOrStops()
	{
		click(row(2));
		// After TRACK_MILLIS the Wren track ends and the next row, Common Cuckoo, plays. When that
		// last track ends under the starting repeat mode, playback stops and the index stays at 3.
		wait(AndroidHost.TRACK_MILLIS);
		assertEquals(Playing, s.getState());
		assertEquals("Common Cuckoo", text(R.id.track_title));
		wait(AndroidHost.TRACK_MILLIS);
		assertEquals(Stopped, s.getState());
		assertEquals(3, s.getPlaylist().getCurrentIndex());

		// Under ONE_TRACK, Common Blackbird plays again when it ends instead of moving on.
		menu(R.id.repeat_mode_single);
		click(row(1));
		wait(AndroidHost.TRACK_MILLIS);
		assertEquals(Playing, s.getState());
		assertEquals("Common Blackbird", s.getCurrentItem().title);
	}

	@Test
	public void shareSendsWhatIsPlaying()
	{
		click(row(0));
		menu(R.id.share);
		// Share starts an ACTION_SEND activity whose text names the playing track.
		Intent sent = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals(a.getString(R.string.listening_to, "European Robin"), sent.getStringExtra(Intent.EXTRA_TEXT));
		// Entry 4 on row 1 shares that row's track, not the one that is playing.
		context(1, 4);
		assertEquals(a.getString(R.string.listening_to, "Common Blackbird"),
			shadowOf(a).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void gotoCurrentTrackAndErrorTitle()
	{
		// With nothing played yet, going to the current track only shows a toast.
		menu(R.id.goto_current_track);
		assertEquals(a.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

		// Every asset file descriptor maps to the data source "asset", which is set to throw
		// IOException. Playing row 0 then fails, the service stops, and the title shows the error
		// text with the track name.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		ShadowMediaPlayer.addException(DataSource.toDataSource("asset"), new IOException());
		click(row(0));
		assertEquals(Stopped, s.getState());
		assertEquals(a.getString(R.string.playback_error_cannot_play, "European Robin"), text(R.id.track_title));
	}
}
