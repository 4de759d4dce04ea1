/*
 * Drives AudioService through a ServiceController with play intents that carry a track index,
 * while ShadowMediaPlayer answers with the media info registered for each data source. One test
 * checks that a remote track streams until a file exists at its cache path and then plays from
 * that file, telling the two sources apart by their durations of 5000 and 7000. The other checks
 * that a player error stops on the failing track, even with all-tracks repeat set, and broadcasts
 * an error message naming it.
 */
package com.brirovan.allbirdsoundsready;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.List;

/**
 * AudioService driven by its own intents, with the media player's part played by Robolectric.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
	private static final String OWL = "http://127.0.0.1/owl.mp3";
	private static final String LARK = "http://127.0.0.1/lark.mp3";

	/**
	 * The service is created once per test instance and never bound, so play intents reach it only
	 * through startCommand.
	 */
	private final ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class).create();
	private final AudioService service = controller.get();

	/**
	 * Uses start id 1 for every call, then idles the main looper so that work the service posted
	 * there runs before the caller checks its state.
	 */
	private void play(int index)
	{
		Intent intent = new Intent(service.getPlayAction(), null, service, AudioService.class);
		intent.putExtra("com.brirovan.allbirdsoundsready.extra.TRACK_INDEX", index);
		controller.withIntent(intent).startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The titles and types arrays always hold two entries, Owl and Lark, while uris may hold one
	 * or two; the first test passes only OWL.
	 */
	private static Playlist playlist(String... uris)
	{
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("birds", "Birds");
		String[] texts = { "Owl", "Lark" };
		expander.setTracks(uris, texts, texts, new String[] { "AUDIO", "AUDIO" });
		return expander.build();
	}

	/**
	 * The info is looked up by the exact source string, so a cache file path and its URL need
	 * separate entries.
	 */
	private static void media(String source, ShadowMediaPlayer.MediaInfo info)
	{
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), info);
	}

	@Test
	public void remoteTrackPlaysFromItsCacheFileElseStreams() throws Exception
	{
		// The test expects the service to look for a cache file at the path that
		// AudioCacheMap.createPath gives for the URL.
		File cached = new File(new AudioCacheMap().createPath(OWL));
		media(OWL, new ShadowMediaPlayer.MediaInfo(5000, 0));
		media(cached.getPath(), new ShadowMediaPlayer.MediaInfo(7000, 0));
		service.setPlaylist(playlist(OWL));

		play(0);
		assertTrue(service.isStreaming());
		assertEquals(5000, service.getDuration());

		// The file is created only after the first play, so that play finds none and streams
		// (duration 5000); the second finds it and reports 7000.
		cached.getParentFile().mkdirs();
		assertTrue(cached.createNewFile());
		play(0);
		assertFalse(service.isStreaming());
		assertEquals(7000, service.getDuration());
		assertEquals(AudioService.PlayerState.Playing, service.getPlaylist().playerState);
	}

	@Test
	public void playerErrorStopsWithoutAdvancing()
	{
		ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(5000, 0);
		// The error is due 1000 ms into Owl; idleFor moves the main looper clock by exactly that
		// much so it fires before the checks.
		failing.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
		media(OWL, failing);
		media(LARK, new ShadowMediaPlayer.MediaInfo(5000, 0));
		Playlist birds = playlist(OWL, LARK);
		birds.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		service.setPlaylist(birds);

		play(0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(AudioService.PlayerState.Stopped, birds.playerState);
		assertEquals(0, birds.getCurrentIndex());
		// The list holds every broadcast sent so far, so the last one is the newest.
		List<Intent> sent = shadowOf(service.getApplication()).getBroadcastIntents();
		Intent last = sent.get(sent.size() - 1);
		assertEquals("com.brirovan.allbirdsoundsready.broadcast.ERROR", last.getAction());
		assertEquals("Unable to play Owl", last.getStringExtra("com.brirovan.allbirdsoundsready.extra.ERROR_MESSAGE"));
	}
}
