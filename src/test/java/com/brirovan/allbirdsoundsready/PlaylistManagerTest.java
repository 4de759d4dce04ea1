/*
 * Sends LOAD, EXPAND, SAVE and CANCEL intents straight to Audio251330_PlaylistManager. For each it
 * checks the broadcast produced and the static current playlist and status left behind. Intents
 * are queued with startCommand and handled only when the test idles the service's worker looper,
 * which is read by reflection from mServiceLooper. The current playlist is static, so setUp clears
 * it. EXPAND needs a shell playlist set first; without one it reports ERROR_EXPANDING.
 */
package com.brirovan.allbirdsoundsready;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.util.List;

/**
 * Drives the real Audio251330_PlaylistManager with its intents, running its worker looper.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
	private static final String PREFIX = "com.brirovan.allbirdsoundsready.Audio251330.PlaylistManager.";
	private static final String EXTRA = "com.brirovan.allbirdsoundsready.PlaylistManager.extra.";
	private static final String FILE = "Audio251330_playlist.json";

	private final Application app = RuntimeEnvironment.getApplication();
	private ServiceController<Audio251330_PlaylistManager> controller;
	private int startId;

	@Before
	public void setUp()
	{
		// Static state outlives a test, so each test starts with no current playlist.
		Audio251330_PlaylistManager.setCurrentPlaylist(null);
		controller = Robolectric.buildService(Audio251330_PlaylistManager.class).create();
	}

	private static Intent intent(String action, String filename)
	{
		Intent intent = new Intent(PREFIX + "action." + action);
		if (filename != null)
			intent.putExtra(EXTRA + "FILENAME", filename);
		return intent;
	}

	private Looper worker()
	{
		return ReflectionHelpers.getField(controller.get(), "mServiceLooper");
	}

	/** Starts the intents, runs the worker, and gives the last broadcast. */
	private Intent run(Intent... intents)
	{
		for (Intent intent : intents)
			controller.withIntent(intent).startCommand(0, ++startId);
		// Runs every queued command on the worker, then takes the newest broadcast; earlier
		// broadcasts stay in the list.
		shadowOf(worker()).idle();
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		return sent.get(sent.size() - 1);
	}

	private static Intent expand()
	{
		Intent intent = intent("EXPAND", FILE);
		// Resource ids of the four string arrays the expansion reads.
		intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio251330_track_files);
		intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio251330_track_titles);
		intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio251330_track_descriptions);
		intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio251330_track_types);
		// Makes the manager save after expanding, so the last broadcast of an expand is
		// PLAYLIST_SAVED.
		intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		return intent;
	}

	private void setShell()
	{
		// An empty playlist with contentId "birds" that EXPAND fills with the four tracks.
		Playlist.PlaylistExpander shell = new Playlist.PlaylistExpander(app);
		shell.contentId = "birds";
		Audio251330_PlaylistManager.setCurrentPlaylist(shell.build());
	}

	@Test
	public void loadExpandSaveAndLoad() throws Exception
	{
		// With no file yet, LOAD reports PLAYLIST_NOT_LOADED with status NOT_FOUND.
		Intent result = run(intent("LOAD", FILE));
		assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", result.getAction());
		assertEquals("NOT_FOUND", result.getStringExtra(EXTRA + "STATUS"));

		setShell();
		assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", run(expand()).getAction());
		Playlist expanded = Audio251330_PlaylistManager.getCurrentPlaylist();
		assertEquals(4, expanded.size());
		assertEquals("European Robin", expanded.getItem(0).title);
		assertEquals(PlaylistStatus.SAVED, Audio251330_PlaylistManager.getStatus(app));

		// Clearing the static playlist makes the following LOAD the only source of the current
		// playlist.
		Audio251330_PlaylistManager.setCurrentPlaylist(null);
		assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", run(intent("LOAD", FILE)).getAction());
		Playlist loaded = Audio251330_PlaylistManager.getCurrentPlaylist();
		assertEquals(expanded.items, loaded.items);
		assertTrue(loaded.isSameAs(expanded));
		assertEquals(PlaylistStatus.FRESH, Audio251330_PlaylistManager.getStatus(app));

		// After 20 ms the saved file is older than the 10 ms maximum age, so the same load reports
		// STALE.
		Thread.sleep(20);
		Intent stale = intent("LOAD", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L);
		assertEquals("STALE", run(stale).getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void errorsAreBroadcastWithTheirStatus() throws Exception
	{
		// setUp left no current playlist, so EXPAND fails. SAVE with nothing to save and LOAD
		// without a FILENAME extra each give their own error status.
		assertEquals("ERROR_EXPANDING", run(expand()).getStringExtra(EXTRA + "STATUS"));
		Intent result = run(intent("SAVE", FILE));
		assertEquals(PREFIX + "broadcast.ERROR", result.getAction());
		assertEquals("ERROR_SAVING", result.getStringExtra(EXTRA + "STATUS"));
		assertEquals("ERROR_LOADING", run(intent("LOAD", null)).getStringExtra(EXTRA + "STATUS"));
		assertFalse(Audio251330_PlaylistManager.isLoading(app));

		// A file that is no playlist is not loaded, so the caller expands again.
		FileOutputStream out = app.openFileOutput(FILE, 0);
		out.write("{\"items\":".getBytes("UTF-8"));
		out.close();
		assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", run(intent("LOAD", FILE)).getAction());
		assertNull(Audio251330_PlaylistManager.getCurrentPlaylist());
	}

	@Test
	public void cancelStopsAnExpansion()
	{
		setShell();
		// Pausing the worker holds the EXPAND so that the CANCEL arrives before the expansion has
		// run.
		shadowOf(worker()).pause();
		controller.withIntent(expand()).startCommand(0, ++startId);
		controller.withIntent(intent("CANCEL", null)).startCommand(0, ++startId);
		// Kept to show that a cancelled expansion leaves this very object as the current playlist.
		Playlist shell = Audio251330_PlaylistManager.getCurrentPlaylist();
		shadowOf(worker()).unPause();
		// Runs the queued expansion; the first broadcast is its result, carrying
		// CANCELLED_EXPANDING and the shell's id birds.
		run();
		Intent result = shadowOf(app).getBroadcastIntents().get(0);
		assertEquals("CANCELLED_EXPANDING", result.getStringExtra(EXTRA + "STATUS"));
		assertEquals("birds", result.getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertSame(shell, Audio251330_PlaylistManager.getCurrentPlaylist());
		assertFalse(Audio251330_PlaylistManager.isExpanding(app));
	}
}
