package com.brirovan.allbirdsoundsready;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Looper;
import android.webkit.MimeTypeMap;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
	private HttpServer server;
	private String base;
	private final byte[] song = "ID3 remote song".getBytes();

	@Before
	public void startServer() throws Exception
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange ->
		{
			String path = exchange.getRequestURI().getPath();
			byte[] body = path.equals("/7.html") ? "<html><body>3,1,10,100,2,128,Song, Part 2</body></html>".getBytes()
				: path.equals("/song.mp3") ? song : null;
			exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
			if (body != null)
				try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer()
	{
		server.stop(0);
	}

	/** Runs a task to its end and returns what its listener got: {"complete"|"error", object}. */
	private Object[] run(TrackInfoTask task, Object source, Object[] got) throws Exception
	{
		task.execute(source);
		task.get(10, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
		return got;
	}

	private AsyncTaskListener recorder(final Object[] got)
	{
		return new AsyncTaskListener()
		{
			public void onComplete(Object o) { got[0] = "complete"; got[1] = o; }
			public void onError(Object o) { got[0] = "error"; got[1] = o; }
		};
	}

	@Test
	public void shoutcastInfoTaskReadsStatusLineOrFails() throws Exception
	{
		Object[] got = new Object[2];
		run(new ShoutcastInfoTask(recorder(got)), base + "/;stream.mp3", got);
		assertEquals("complete", got[0]);
		ShoutcastInfo info = (ShoutcastInfo) got[1];
		assertArrayEquals(new int[]{3, 1, 10, 100, 2, 128}, new int[]{info.currentListeners, info.status,
			info.peakListeners, info.maxListeners, info.uniqueListeners, info.bitrate});
		assertEquals("Song, Part 2", info.getSongTitle());

		// A page that isn't a status line, and no server at all.
		server.removeContext("/");
		server.createContext("/", exchange ->
		{
			exchange.sendResponseHeaders(200, 7);
			exchange.getResponseBody().write("offline".getBytes());
			exchange.close();
		});
		run(new ShoutcastInfoTask(recorder(got)), base + "/stream", got);
		assertEquals("error", got[0]);
		server.stop(0);
		run(new ShoutcastInfoTask(recorder(got)), base + "/stream", got);
		assertEquals("error", got[0]);
	}

	@Test
	public void metadataTasksHandOverRetrieverOrFail() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
			MediaMetadataRetriever.METADATA_KEY_TITLE, "Robin song");
		Object[] got = new Object[2];
		run(new AssetMetadataTask(recorder(got)), app.getAssets().openFd("robin.wav"), got);
		assertEquals("Robin song", ((MediaMetadataRetriever) got[1]).extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));

		ShadowMediaMetadataRetriever.addMetadata(base + "/song.mp3", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Birds");
		run(new StreamMetadataTask(recorder(got)), base + "/song.mp3", got);
		assertEquals("Birds", ((MediaMetadataRetriever) got[1]).extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM));

		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(base + "/none.mp3"), new IllegalArgumentException());
		run(new StreamMetadataTask(recorder(got)), base + "/none.mp3", got);
		assertEquals("error", got[0]);
	}

	private Intent setSound(AudioItem item, String folder, int type)
	{
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SetRingtoneService.class);
		intent.putExtra("com.brirovan.allbirdsoundsready.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.brirovan.allbirdsoundsready.SetRingtoneService.AUDIO_FOLDER", folder);
		intent.putExtra("com.brirovan.allbirdsoundsready.SetRingtoneService.RINGTONE_TYPE", type);
		SetRingtoneService service = Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1).get();
		shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
		shadowOf(Looper.getMainLooper()).idle();
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		return sent.get(sent.size() - 1);
	}

	/** The bytes of the default sound of that type. */
	private byte[] defaultSound(int type) throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		try (InputStream in = app.getContentResolver().openInputStream(RingtoneManager.getActualDefaultRingtoneUri(app, type)))
		{
			return in.readAllBytes();
		}
	}

	@Test
	public void setRingtoneServiceCopiesAndSetsEachSource() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("wav", "audio/x-wav");
		shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp3", "audio/mpeg");
		Intent reply = setSound(new AudioItem("robin.wav", "Robin", "", AudioItem.TrackType.AUDIO), null, RingtoneManager.TYPE_RINGTONE);
		assertEquals("com.brirovan.allbirdsoundsready.SetRingtoneService.RINGTONE_SET", reply.getAction());
		assertArrayEquals(app.getAssets().open("robin.wav").readAllBytes(), defaultSound(RingtoneManager.TYPE_RINGTONE));

		setSound(new AudioItem(base + "/song.mp3", "Song", "", AudioItem.TrackType.AUDIO), null, RingtoneManager.TYPE_NOTIFICATION);
		assertArrayEquals(song, defaultSound(RingtoneManager.TYPE_NOTIFICATION));

		// A cached copy is taken before the server, which doesn't have the file.
		String uri = base + "/gone.mp3";
		File cached = new File(new AudioCacheMap().createPath(uri));
		cached.getParentFile().mkdirs();
		Files.write(cached.toPath(), "cached".getBytes());
		setSound(new AudioItem(uri, "Gone", "", AudioItem.TrackType.AUDIO), null, RingtoneManager.TYPE_ALARM);
		assertArrayEquals("cached".getBytes(), defaultSound(RingtoneManager.TYPE_ALARM));

		reply = setSound(new AudioItem(base + "/missing.mp3", "Missing", "", AudioItem.TrackType.AUDIO), null, RingtoneManager.TYPE_ALARM);
		assertEquals("com.brirovan.allbirdsoundsready.SetRingtoneService.ERROR", reply.getAction());
		assertTrue(reply.getStringExtra("com.brirovan.allbirdsoundsready.SetRingtoneService.MESSAGE").contains("404"));
	}
}
