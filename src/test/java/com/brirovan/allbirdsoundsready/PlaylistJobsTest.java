/*
 * Checks how the activity gets its playlist across launches. The first start expands the list and
 * saves Audio251330_playlist.json, and the next start loads that file. An old timestamp in the
 * file makes a start expand again, a start without a network still builds the list, and the
 * refresh menu item expands again. Broadcasts are counted on host.app by their action under
 * BROADCAST, and the counts keep adding up over all launches within one test.
 */
package com.brirovan.allbirdsoundsready;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;

/**
 * The activity's playlist jobs, run through AndroidHost.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistJobsTest
{
	private static final String BROADCAST = "com.brirovan.allbirdsoundsready.Audio251330.PlaylistManager.broadcast.";

	private AndroidHost host = new AndroidHost();

	/**
	 * Reads the playlist the list adapter shows; this is the object the assertions compare and
	 * move.
	 */
	private static Playlist shown(ActivityController<Audio251330> c)
	{
		RecyclerView list = c.get().findViewById(R.id.recycler);
		return ((AudioListAdapter) list.getAdapter()).playlist;
	}

	private int count(String broadcast)
	{
		return (int) shadowOf(host.app).getBroadcastIntents().stream()
			.filter(i -> (BROADCAST + broadcast).equals(i.getAction())).count();
	}

	/** Ends the activity and the app's process; stopping saves the list. */
	private void end(ActivityController<Audio251330> c)
	{
		// Ends the lifecycle first so the stop saves the list, then stops the services and makes a
		// new AndroidHost for the next launch.
		c.pause().stop().destroy();
		host.run();
		host.stopServices();
		host = new AndroidHost();
	}

	@Test
	public void firstStartExpandsAndSavesThenLaterStartsLoad() throws Exception
	{
		ActivityController<Audio251330> c = host.launch();
		assertEquals(1, count("PLAYLIST_EXPANDED"));
		assertEquals("European Robin", shown(c).getItem(0).title);
		File file = host.app.getFileStreamPath("Audio251330_playlist.json");
		assertTrue(file.exists());

		// Written before end, so the next launch must take the repeat mode from these preferences
		// into the loaded list.
		host.app.getSharedPreferences("com.brirovan.allbirdsoundsready.AudioActivity", Context.MODE_PRIVATE)
			.edit().putString("REPEAT_MODE", "ALL_TRACKS").commit();
		Playlist first = shown(c);
		end(c);
		c = host.launch();
		assertEquals(1, count("PLAYLIST_LOADED"));
		assertEquals(first.items, shown(c).items);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, shown(c).repeatMode);

		// A file saved 25 hours ago is stale and expanded again.
		end(c);
		// Rewrites only the file's timestamp field and leaves the items alone, so the second
		// expansion is caused by age alone.
		JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
		json.put("timestamp", System.currentTimeMillis() - 90000000L);
		Files.write(file.toPath(), json.toString().getBytes("UTF-8"));
		c = host.launch();
		assertEquals(2, count("PLAYLIST_EXPANDED"));
		assertEquals(4, shown(c).size());
	}

	@Test
	public void offlineBuildsInPlaceAndMovesTheListsTrack()
	{
		ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// There is no active network, and the service holds a one-track playlist named "other"
		// before the launch.
		shadowOf(cm).setActiveNetworkInfo(null);
		Playlist.PlaylistExpander other = new Playlist.PlaylistExpander(host.app);
		other.contentId = "other";
		other.setTracks(new String[]{"wren.wav"}, new String[]{"Wren"}, new String[]{""}, new String[]{"AUDIO"});
		host.service(AudioService.class).setPlaylist(other.build());

		ActivityController<Audio251330> c = host.launch();
		// The status stays UNKNOWN, yet the shown list has the four tracks rather than the
		// service's single one.
		assertEquals(PlaylistStatus.UNKNOWN, Audio251330_PlaylistManager.getStatus(host.app));
		Playlist list = shown(c);
		assertEquals(4, list.size());
		// After next, next and prev, the shown list's own index ends at 1.
		c.get().findViewById(R.id.next).performClick();
		c.get().findViewById(R.id.next).performClick();
		c.get().findViewById(R.id.prev).performClick();
		assertEquals(1, list.getCurrentIndex());
	}

	@Test
	public void refreshSavesThePositionAndExpandsAgain()
	{
		ActivityController<Audio251330> c = host.launch();
		MenuItem refresh = shadowOf(c.get()).getOptionsMenu().findItem(R.id.refresh);
		// Selecting refresh expands its action view until host.run finishes the work. After that
		// the second expansion is counted, listIndex is saved and the status is SAVED.
		c.get().onOptionsItemSelected(refresh);
		assertTrue(refresh.isActionViewExpanded());
		host.run();
		assertFalse(refresh.isActionViewExpanded());
		assertEquals(2, count("PLAYLIST_EXPANDED"));
		assertTrue(c.get().getPreferences(Context.MODE_PRIVATE).contains("listIndex"));
		assertEquals(PlaylistStatus.SAVED, Audio251330_PlaylistManager.getStatus(host.app));
	}
}
