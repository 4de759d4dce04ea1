package com.brirovan.allbirdsoundsready;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * AudioCacheService driven through its intents; the intents that it starts are delivered to one
 * instance per service class, as Android does, and its remote files come from 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest
{
	/**
	 * Prefix of every action and extra name used in these tests.
	 */
	private static final String X = "com.brirovan.allbirdsoundsready.";
	/**
	 * The body of every answer; the downloaded file's bytes are compared with it.
	 */
	static final byte[] SOUND = "RIFF-robin-sound-bytes".getBytes();

	private final Application app = RuntimeEnvironment.getApplication();
	private final HashMap<String, ServiceController<? extends Service>> services = new HashMap<>();
	private HttpServer server;
	/**
	 * Written on the server's thread and read on the test thread, hence volatile; holds the Accept
	 * header of the latest request.
	 */
	static volatile String accepted;
	private AudioCacheService cache;

	/**
	 * Serves SOUND as audio/x-wav, a .html path as text/html and missing.wav as 404; slow.wav
	 * sends SOUND twice, the second time once release is counted down.
	 */
	static HttpServer serve(CountDownLatch release) throws Exception
	{
		// Port 0 lets the system pick a free port; url reads the real one back through getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange ->
		{
			String path = exchange.getRequestURI().getPath();
			accepted = exchange.getRequestHeaders().getFirst("Accept");
			// The type depends only on the path's ending, and the 404 answer for missing.wav still
			// carries SOUND as its body.
			exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/x-wav");
			// A length of 0 makes HttpServer send a chunked body of any length, which slow.wav
			// needs for its second write.
			exchange.sendResponseHeaders(path.endsWith("missing.wav") ? 404 : 200, 0);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(SOUND);
				// The first copy is flushed so the client receives it while the handler waits; if
				// the latch is never counted down, the second copy is still sent after 10 seconds.
				if (path.endsWith("slow.wav"))
				{
					out.flush();
					release.await(10, TimeUnit.SECONDS);
					out.write(SOUND);
				}
			}
			catch (InterruptedException e)
			{
				// Restores the interrupt flag; try-with-resources has already closed the body.
				Thread.currentThread().interrupt();
			}
		});
		server.start();
		return server;
	}

	@Before
	public void setUp() throws Exception
	{
		// A latch already at zero, so slow.wav would not be held in these tests.
		server = serve(new CountDownLatch(0));
		cache = service(AudioCacheService.class);
	}

	@After
	public void tearDown()
	{
		server.stop(0);
	}

	static String url(HttpServer server, String name)
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
	}

	private String url(String name)
	{
		return url(server, name);
	}

	@SuppressWarnings("unchecked")
	private <S extends Service> S service(Class<S> cls)
	{
		// Keyed by class name; the first request builds the service and runs onCreate, and every
		// later request returns that same instance.
		return (S) services.computeIfAbsent(cls.getName(), n -> Robolectric.buildService(cls).create()).get();
	}

	/**
	 * Skips Android's delivery entirely: the intent carries one string extra named by the prefix
	 * plus "extra.", and every call uses start id 1.
	 */
	private void start(Service target, String action, String extra, String value)
	{
		Intent intent = new Intent(action, null, app, target.getClass());
		intent.putExtra(X + "extra." + extra, value);
		target.onStartCommand(intent, 0, 1);
	}

	/**
	 * Delivers started services' intents, parcelled as Android passes them, and runs the main
	 * looper until done holds.
	 */
	private void runUntil(BooleanSupplier done) throws Exception
	{
		// At most 1000 rounds with a 10 ms sleep each, about ten seconds, before the test fails.
		for (int i = 0; i < 1000; i++)
		{
			Intent next;
			while ((next = shadowOf(app).getNextStartedService()) != null)
			{
				// Writing and reading the intent back gives the service a copy rebuilt from the
				// parcel rather than the object the sender holds.
				Parcel parcel = Parcel.obtain();
				next.writeToParcel(parcel, 0);
				parcel.setDataPosition(0);
				// asSubclass throws a ClassCastException when the component names a class that is
				// not a Service.
				Class<?> cls = Class.forName(next.getComponent().getClassName());
				service(cls.asSubclass(Service.class)).onStartCommand(Intent.CREATOR.createFromParcel(parcel), 0, 1);
				parcel.recycle();
			}
			// Draining comes first, so broadcasts and results posted by the delivered intents run
			// in the same round; the sleep gives other threads time between rounds.
			ShadowLooper.idleMainLooper();
			if (done.getAsBoolean())
				return;
			Thread.sleep(10);
		}
		fail("timed out");
	}

	/**
	 * Scans the whole list and keeps the last match, so it returns the newest broadcast with that
	 * action, or null when there is none.
	 */
	private Intent lastBroadcast(String action)
	{
		Intent found = null;
		for (Intent intent : shadowOf(app).getBroadcastIntents())
			if (action.equals(intent.getAction()))
				found = intent;
		return found;
	}

	@Test
	public void downloadIntentFetchesAudioIntoCacheFolder() throws Exception
	{
		String uri = url("robin.wav");
		start(cache, X + "AudioCache.action.DOWNLOAD", "FROM_URI", uri);
		// Checked right after the start call, before any intent the service started has been
		// delivered.
		assertEquals(CacheItem.CacheStatus.QUEUED, cache.getStatus(uri));

		runUntil(() -> cache.getStatus(uri) == CacheItem.CacheStatus.DOWNLOADED);
		String path = new AudioCacheMap().createPath(uri);
		assertEquals(path, cache.getPath(uri));
		assertTrue(path.startsWith(cache.getCacheFolder()));
		assertArrayEquals(SOUND, Files.readAllBytes(new File(path).toPath()));
		assertFalse(new File(path + ".part").exists());
		assertTrue(cache.isCached(uri));
		assertEquals("audio/*", accepted);
		assertEquals(path, lastBroadcast(X + "AudioCache.broadcast.DOWNLOADED").getStringExtra(X + "extra.TO_PATH"));

		// a second download of a cached file is answered from the cache
		start(cache, X + "AudioCache.action.DOWNLOAD", "FROM_URI", uri);
		// A cached URI starts no further service; its status becomes READY and the answer carries
		// the same path as the download did.
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals(CacheItem.CacheStatus.READY, cache.getStatus(uri));
		assertEquals(path, lastBroadcast(X + "AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(X + "extra.TO_PATH"));
	}

	@Test
	public void htmlOrFailedAnswerIsAnError() throws Exception
	{
		// Each pair is a file name and the text that the error broadcast's FILE extra must
		// contain: the content type for the page, the status code for the missing file.
		String[][] cases = {{"page.html", "text/html"}, {"missing.wav", "404"}};
		for (String[] c : cases)
		{
			String uri = url(c[0]);
			start(cache, X + "AudioCache.action.DOWNLOAD", "FROM_URI", uri);
			runUntil(() -> cache.getStatus(uri) == CacheItem.CacheStatus.ERROR);
			assertFalse(cache.isCached(uri));
			assertFalse(new File(cache.getPath(uri)).exists());
			assertFalse(new File(cache.getPath(uri) + ".part").exists());
			assertTrue(lastBroadcast(X + "AudioCache.broadcast.ERROR").getStringExtra(X + "extra.FILE").contains(c[1]));
		}
	}

	@Test
	public void deleteIntentRemovesCachedFile() throws Exception
	{
		String uri = url("robin.wav");
		start(cache, X + "AudioCache.action.DOWNLOAD", "FROM_URI", uri);
		runUntil(() -> cache.isCached(uri));
		File file = new File(cache.getPath(uri));

		// Deleting leaves the entry with status READY rather than removing it, and the broadcast
		// names the URI.
		start(cache, X + "AudioCache.action.DELETE", "FROM_URI", uri);
		runUntil(() -> !cache.isCached(uri));
		assertFalse(file.exists());
		assertEquals(CacheItem.CacheStatus.READY, cache.getStatus(uri));
		assertEquals(uri, lastBroadcast(X + "AudioCache.broadcast.DELETED").getStringExtra(X + "extra.FROM_URI"));
	}

	@Test
	public void cacheFileIsSavedAndLoadedAgain() throws Exception
	{
		// a missing file loads as an empty map
		start(cache, X + "AudioCache.action.LOAD_CACHE", "FILENAME", "Audio251330_cache.dat");
		runUntil(() -> "Audio251330_cache.dat".equals(cache.loadedFileName));
		assertNotNull(lastBroadcast(X + "AudioCache.broadcast.LOADED"));
		String uri = url("robin.wav");
		// Sets path, progress, status and availability by hand, so each field can be checked after
		// the save and load.
		cache.setPath(uri, "/sdcard/robin.wav");
		cache.setProgressAndStatus(uri, 1234, CacheItem.CacheStatus.PAUSED);
		cache.setAvailable(uri, true);

		start(cache, X + "AudioCache.action.SAVE_CACHE", "FILENAME", "Audio251330_cache.dat");
		runUntil(() -> lastBroadcast(X + "AudioCache.broadcast.SAVED") != null);
		assertTrue(app.getFileStreamPath("Audio251330_cache.dat").exists());

		AudioCacheService next = service(AudioCacheService.class);
		start(next, X + "AudioCache.action.LOAD_CACHE", "FILENAME", "Audio251330_cache.dat");
		runUntil(() -> next.contains(uri));
		CacheItem item = next.getItem(uri);
		assertEquals("/sdcard/robin.wav", item.path);
		assertEquals(1234, item.progress);
		assertEquals(CacheItem.CacheStatus.PAUSED, item.status);
		assertTrue(item.available);
	}

	@Test
	public void loadAskedForDuringSaveWaitsForIt() throws Exception
	{
		String uri = url("robin.wav");
		start(cache, X + "AudioCache.action.LOAD_CACHE", "FILENAME", "other.dat");
		runUntil(() -> "other.dat".equals(cache.loadedFileName));
		// Set only in memory, after the load, so it is not in either file.
		cache.setStatus(uri, CacheItem.CacheStatus.QUEUED);

		// what Audio251330 does on binding while the service holds another file
		cache.pendingFileName = "Audio251330_cache.dat";
		// Saving with a pending name starts only AudioCacheSaver; the following assertNull shows
		// no load was queued beside it.
		cache.saveCache(cache.loadedFileName);
		Intent save = shadowOf(app).getNextStartedService();
		assertEquals(AudioCacheSaver.class.getName(), save.getComponent().getClassName());
		assertNull(shadowOf(app).getNextStartedService());
		// Delivered by hand, so that runUntil delivers whatever the saver starts after it.
		service(AudioCacheSaver.class).onStartCommand(save, 0, 1);
		runUntil(() -> "Audio251330_cache.dat".equals(cache.loadedFileName));
		assertEquals("", cache.pendingFileName);
		// The status set only in memory is gone once the pending file has been loaded, and the
		// earlier file exists because the save wrote it.
		assertFalse(cache.contains(uri));
		assertTrue(app.getFileStreamPath("other.dat").exists());
	}
}
