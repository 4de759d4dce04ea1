package com.brirovan.allbirdsoundsready;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.CountDownLatch;

/**
 * The activity's cache jobs (its context entries 11-14 and 19 and the sync task), run through
 * AndroidHost with remote tracks served from 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheJobsTest
{
	private static final String X = "com.brirovan.allbirdsoundsready.";

	private final CountDownLatch release = new CountDownLatch(1);
	private AndroidHost host = new AndroidHost();
	private HttpServer server;
	private ActivityController<Audio251330> c;

	@Before
	public void setUp() throws Exception
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		server = CacheTest.serve(release);
		c = host.launch();
	}

	@After
	public void tearDown()
	{
		release.countDown();
		server.stop(0);
	}

	/** Adds a remote track to the shown playlist and returns its row. */
	private int addTrack(String name)
	{
		RecyclerView view = c.get().findViewById(R.id.recycler);
		Playlist list = ((AudioListAdapter) view.getAdapter()).playlist;
		list.items.add(new AudioItem(CacheTest.url(server, name), name, "", AudioItem.TrackType.AUDIO));
		view.getAdapter().notifyDataSetChanged();
		return list.size() - 1;
	}

	/** Chooses a row's entry and lets the app settle. */
	private void choose(int entry, int row)
	{
		assertTrue(host.chooseContextEntry(c.get(), row, entry));
	}

	/**
	 * Chooses the entry as the menu would, without waiting for the app to settle: a held
	 * download would keep host.run() waiting.
	 */
	private void select(int entry, int row)
	{
		RoboMenuItem item = new RoboMenuItem(row);
		item.setGroupId(entry);
		c.get().onContextItemSelected(item);
	}

	private AudioCacheService cache()
	{
		return host.service(AudioCacheService.class);
	}

	private Intent last(String action)
	{
		Intent found = null;
		for (Intent intent : shadowOf(host.app).getBroadcastIntents())
			if ((X + "AudioCache.broadcast." + action).equals(intent.getAction()))
				found = intent;
		return found;
	}

	@Test
	public void downloadedTrackPlaysFromTheCache()
	{
		int robin = addTrack("robin.wav");
		int wren = addTrack("wren.wav");
		String uri = CacheTest.url(server, "robin.wav");
		choose(11, robin);
		assertTrue(cache().isCached(uri));
		assertTrue(new File(new AudioCacheMap().createPath(uri)).exists());
		assertTrue(last("DOWNLOADED").getBooleanExtra(X + "extra.AUTOPLAY", false));
		assertTrue(host.service(AudioService.class).isPlaying());
		assertFalse(host.service(AudioService.class).isStreaming());

		// chosen again on the cached track, after a stop, it plays from the cache too
		choose(17, robin);
		assertFalse(host.service(AudioService.class).isPlaying());
		choose(11, robin);
		assertTrue(last("ALREADY_IN_CACHE").getBooleanExtra(X + "extra.AUTOPLAY", false));
		assertTrue(host.service(AudioService.class).isPlaying());
		assertFalse(host.service(AudioService.class).isStreaming());

		// the next download's sync gives the playing track its status
		choose(12, wren);
		assertFalse(last("DOWNLOADED").getBooleanExtra(X + "extra.AUTOPLAY", true));
		assertEquals(CacheItem.CacheStatus.PLAYING, cache().getStatus(uri));
	}

	@Test
	public void deleteRemovesTheFileAndSyncDropsMissingFiles()
	{
		int robin = addTrack("robin.wav");
		int wren = addTrack("wren.wav");
		choose(12, robin);
		choose(12, wren);
		String robinUri = CacheTest.url(server, "robin.wav");
		String wrenUri = CacheTest.url(server, "wren.wav");
		assertTrue(new File(cache().getPath(wrenUri)).delete());

		choose(19, robin);
		assertFalse(new File(cache().getPath(robinUri)).exists());
		assertFalse(cache().isCached(robinUri));
		assertEquals(CacheItem.CacheStatus.READY, cache().getStatus(robinUri));
		assertFalse(cache().isCached(wrenUri));
	}

	/** Hands the playlist manager a request for the playlist file, as the activity does. */
	private void manager(String action)
	{
		host.app.startService(new Intent(X + "Audio251330.PlaylistManager.action." + action, null, host.app,
			Audio251330_PlaylistManager.class).putExtra(X + "PlaylistManager.extra.FILENAME", "Audio251330_playlist.json"));
		host.run();
	}

	@Test
	public void playlistArrivingAfterTheCacheStartsTheSync()
	{
		String uri = CacheTest.url(server, "robin.wav");
		choose(12, addTrack("robin.wav"));
		manager("SAVE");
		assertTrue(new File(cache().getPath(uri)).delete());

		// the cache loaded at launch; the playlist comes now, and no cache broadcast follows
		manager("LOAD");
		assertFalse(cache().isCached(uri));
	}

	@Test
	public void cancelStopsTheRunningDownload() throws Exception
	{
		int slow = addTrack("slow.wav");
		String uri = CacheTest.url(server, "slow.wav");
		select(12, slow);
		// delivered by hand: host.run() would wait for the held download
		host.service(FileDownloader.class).onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 1);
		for (int i = 0; (i < 1000) && (cache().getStatus(uri) != CacheItem.CacheStatus.DOWNLOADING); i++)
		{
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}

		select(13, slow);
		host.service(FileDownloader.class).onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 2);
		release.countDown();
		host.run();
		assertEquals(CacheItem.CacheStatus.CANCELLED, cache().getStatus(uri));
		assertFalse(new File(cache().getPath(uri)).exists());
		assertFalse(new File(cache().getPath(uri) + ".part").exists());
	}

	@Test
	public void cacheIsSavedOnDestroyAndLoadedOnTheNextBind()
	{
		String uri = CacheTest.url(server, "robin.wav");
		choose(12, addTrack("robin.wav"));

		c.pause().stop().destroy();
		host.run();
		host.stopServices();
		host.run();
		host = new AndroidHost();
		c = host.launch();
		assertEquals("Audio251330_cache.dat", cache().loadedFileName);
		assertTrue(cache().isCached(uri));
	}
}
