/*
 * Tests Playlist and AudioItem on their own, built through PlaylistExpander. It covers how next
 * and previous move under the repeat and shuffle modes and how expand reads metadata and stops on
 * cancel. It also checks how an AudioItem survives a Parcel round trip and how it classes its URI.
 * The four files are a live stream, two remote files and a bare file name, with the letters a to d
 * as titles and descriptions.
 */
package com.brirovan.allbirdsoundsready;

import static org.junit.Assert.*;

import android.media.MediaMetadataRetriever;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
	private static final String ROBIN = "http://birds.test/robin.mp3";
	private static final String WREN = "http://birds.test/wren.mp3";
	private static final String RADIO = "http://birds.test/radio";
	private static final String[] FILES = {RADIO, ROBIN, WREN, "cuckoo.wav"};
	private static final String[] TEXTS = {"a", "b", "c", "d"};
	private static final String[] TYPES = {"LIVE_STREAM", "AUDIO", "AUDIO", "AUDIO"};

	private static Playlist playlist(Playlist.RepeatMode repeatMode)
	{
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
		expander.setTracks(FILES, TEXTS, TEXTS, TYPES);
		expander.repeatMode = repeatMode;
		return expander.build();
	}

	@Test
	public void nextAndPreviousFollowRepeatAndShuffleRules()
	{
		Playlist list = playlist(Playlist.RepeatMode.ONE_TRACK);
		// Under ONE_TRACK an ended track stays at index 0, while a manual next still moves to 1.
		assertTrue(list.next(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(0, list.getCurrentIndex());
		assertTrue(list.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(1, list.getCurrentIndex());

		list.repeatMode = Playlist.RepeatMode.OFF;
		// At the last index under OFF, an ended track gives false and the index stays 3;
		// ALL_TRACKS wraps to 0, and previous wraps back to 3.
		list.setCurrentIndex(3);
		assertFalse(list.next(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(3, list.getCurrentIndex());
		list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		assertTrue(list.next(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(0, list.getCurrentIndex());
		list.previous();
		assertEquals(3, list.getCurrentIndex());

		// Callers set SHUFFLE without shuffling: next makes an order, one entry per item.
		list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		list.next(Playlist.AdvanceReason.MANUAL);
		ArrayList<Integer> order = new ArrayList<>(list.shuffleOrder);
		order.sort(null);
		assertEquals(Arrays.asList(0, 1, 2, 3), order);
		// With the order 2, 0, 3, 1 and index 0, next takes the entry after 0 in the order, which
		// is 3; previous twice walks back from 3 to 0 to 2.
		list.shuffleOrder = new ArrayList<>(Arrays.asList(2, 0, 3, 1));
		list.setCurrentIndex(0);
		list.next(Playlist.AdvanceReason.MANUAL);
		assertEquals(3, list.getCurrentIndex());
		list.previous();
		list.previous();
		assertEquals(2, list.getCurrentIndex());
	}

	@Test
	public void expandReadsEachTracksMetadataAndStopsWhenCancelled()
	{
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("birds", "Birds");
		// The artist "Ann " comes back trimmed to Ann, and a genre with no metadata becomes an
		// empty string.
		ShadowMediaMetadataRetriever.addMetadata(ROBIN, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann ");
		ShadowMediaMetadataRetriever.addMetadata(ROBIN, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
		ShadowMediaMetadataRetriever.addMetadata(RADIO, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Live");
		// The wren can't be read, and the expansion is cancelled while it is read.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(WREN), new RuntimeException()
		{
			// Throwable's constructor also calls this method; the RUNNING check stops that call,
			// made before expand starts, from cancelling.
			@Override
			public synchronized Throwable fillInStackTrace()
			{
				if (expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING)
					expander.cancel();
				return this;
			}
		});

		// Cancelled while the wren is read, the expansion ends with three items. The live stream's
		// item has an empty artist although metadata was registered for it, and the playlist id
		// comes from the expander's constructor.
		Playlist list = expander.expand(FILES, TEXTS, TEXTS, TYPES).build();
		assertTrue(expander.isCancelled());
		assertEquals(3, list.size());
		assertEquals("", list.getItem(0).artist);
		assertEquals(Arrays.asList("Ann", "", "2001"),
			Arrays.asList(list.getItem(1).artist, list.getItem(1).genre, list.getItem(1).year));
		assertEquals("", list.getItem(2).artist);
		assertEquals("birds", list.playlistId);
	}

	@Test
	public void audioItemSurvivesAParcelAndTellsItsKind()
	{
		Playlist list = playlist(Playlist.RepeatMode.OFF);
		AudioItem robin = list.getItem(1);
		robin.artist = "Ann";
		Parcel parcel = Parcel.obtain();
		// Writes the item to a Parcel and reads it back; the copy equals the original and indexOf
		// finds it at 1, so equality is by value.
		parcel.writeParcelable(robin, 0);
		parcel.setDataPosition(0);
		AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
		assertEquals(robin, copy);
		assertEquals(1, list.items.indexOf(copy));
		assertTrue(AudioItem.isSameItem(robin, copy));

		// A remote file is downloadable and shareable, a live stream is shareable only, and a bare
		// file name is an asset and neither.
		assertTrue(robin.isDownloadable() && robin.isUriShareable() && !robin.isAsset());
		AudioItem radio = list.getItem(0);
		assertTrue(radio.type.isLiveStream() && !radio.isDownloadable() && radio.isUriShareable());
		AudioItem cuckoo = list.getItem(3);
		assertTrue(cuckoo.isAsset() && !cuckoo.isDownloadable() && !cuckoo.isUriShareable());
		// The leading space is trimmed and %20 is decoded to a space.
		assertEquals("http://birds.test/a b.mp3", AudioItem.normalizeUri(" http://birds.test/a%20b.mp3"));
	}
}
