/*
 * Covers the track info dialog and setting a track as a system sound, against a local HttpServer.
 * The server answers /7.html and /song.mp3 and gives 404 for every other path. Info comes from
 * context entry 6 through the activity's dialogs. Setting a sound goes through the activity's
 * write-settings and storage permission steps and then SetRingtoneService, whose reply broadcasts
 * the test reads. ShoutcastInfoTask is also run directly, against a server with the wrong page and
 * against no server. The service's extras and actions share the X prefix.
 */
package com.brirovan.allbirdsoundsready;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Track info (context entry 6) and setting a track as ringtone, notification or alarm sound
 * (entries 1-3), with remote files and the 7.html page served from 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
	private static final String X = "com.brirovan.allbirdsoundsready.SetRingtoneService.";
	private final byte[] song = "remote song".getBytes();
	private HttpServer server;
	private String base;
	private AndroidHost host;
	private Audio251330 activity;

	@Before
	public void setUp() throws Exception
	{
		// Port 0 lets the system pick a free port, and base is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange ->
		{
			String path = exchange.getRequestURI().getPath();
			// The assertions read this page as 3 listeners with 2 unique, a peak of 10, a maximum
			// of 100 and 128 kbps, and the song title keeps its own comma.
			byte[] body = path.equals("/7.html") ? "<html><body>3,1,10,100,2,128,Song, Part 2</body></html>".getBytes()
				: path.equals("/song.mp3") ? song : null;
			// A length of -1 tells HttpExchange there is no body, which fits the 404 case.
			exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
			if (body != null)
				exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		// Mounted storage and the wav and mp3 MIME types let the sound setting run; the last error
		// check removes the storage again.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("wav", "audio/x-wav");
		shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp3", "audio/mpeg");
	}

	@After
	public void tearDown()
	{
		server.stop(0);
	}

	/** The user's write-settings grant, kept by Android as an app op. */
	private static void canWrite(boolean allowed)
	{
		android.app.Application app = RuntimeEnvironment.getApplication();
		shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
			Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	private void launch()
	{
		host = new AndroidHost();
		activity = host.<Audio251330>launch().get();
	}

	private int add(String uri, AudioItem.TrackType type)
	{
		// Appends straight to the shown playlist and returns the new index, so tests can reach
		// URIs on the local server.
		Playlist list = ((AudioListAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).playlist;
		list.items.add(new AudioItem(uri, "Radio", "", type));
		return list.size() - 1;
	}

	private void select(int entry, int index)
	{
		// The row index becomes the item id and the entry becomes the group id, so an index past
		// the list's end, such as 99, can be tried.
		RoboMenuItem item = new RoboMenuItem(index);
		item.setGroupId(entry);
		activity.onContextItemSelected(item);
		host.run();
	}

	/** The info dialog after entry 6, closed with OK; null when only the progress dialog came. */
	private View info(int index)
	{
		select(6, index);
		// Dialog 3 must never appear after entry 6; dialog 2 is the info dialog, and any other
		// last shown id makes info return null.
		assertNull(shadowOf(activity).getDialogById(3));
		if (shadowOf(activity).getLastShownDialogId() != 2)
			return null;
		AlertDialog dialog = (AlertDialog) shadowOf(activity).getDialogById(2);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.run();
		// Robolectric's showDialog prepares a dialog only when it makes it, Android on each show.
		activity.removeDialog(2);
		return dialog.getWindow().getDecorView();
	}

	private static String text(View view, int id)
	{
		TextView text = view.findViewById(id);
		// Hidden fields read as null, so a test can tell a hidden row apart from an empty one.
		return (text.getVisibility() == View.VISIBLE) ? text.getText().toString() : null;
	}

	@Test
	public void trackInfoShowsRowsOfAssetRemoteFileAndLiveStream()
	{
		// Every asset file descriptor maps to the source "asset", so row 0's metadata is looked up
		// under that key.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		ShadowMediaMetadataRetriever.addMetadata("asset", METADATA_KEY_TITLE, "Robin song");
		ShadowMediaMetadataRetriever.addMetadata("asset", METADATA_KEY_ARTIST, " Birder ");
		ShadowMediaMetadataRetriever.addMetadata(base + "/song.mp3", METADATA_KEY_YEAR, "2020");
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(base + "/bad.mp3"), new IllegalArgumentException());
		launch();

		View view = info(0);
		assertEquals("Robin song", text(view, R.id.title_text));
		// The padded artist is trimmed, the missing album hides its row, and the description is
		// the track's own text.
		assertEquals("Birder", text(view, R.id.artist_text));
		assertNull(text(view, R.id.album_text));
		assertEquals("A thin, rippling warble, sung all year round.", text(view, R.id.description_text));

		view = info(add(base + "/song.mp3", AudioItem.TrackType.AUDIO));
		// A remote file without a title in its metadata shows the item's title, Radio; its year is
		// shown and its artist row is hidden.
		assertEquals("Radio", text(view, R.id.title_text));
		assertEquals("2020", text(view, R.id.year_text));
		assertNull(text(view, R.id.artist_text));

		String ls = System.lineSeparator();
		view = info(add(base + "/stream", AudioItem.TrackType.LIVE_STREAM));
		// The live stream's title is the item title, then a blank line, then the song from the
		// local page; the station lines come from the same page.
		assertEquals("Radio" + ls + ls + "Song, Part 2", text(view, R.id.title_text));
		assertEquals(String.join(ls, "The station is online.", "Listeners: 3 (2 unique)", "Peak listeners: 10",
			"Maximum listeners: 100", "Bitrate: 128 kbps"), text(view, R.id.shoutcast_text));

		// Metadata that throws for bad.mp3 leaves no info dialog, so info returns null.
		assertNull(info(add(base + "/bad.mp3", AudioItem.TrackType.AUDIO)));
	}

	private static byte[] defaultSound(int type) throws Exception
	{
		android.app.Application app = RuntimeEnvironment.getApplication();
		// Reads the bytes behind the default URI for the given sound type, so they can be compared
		// with the source file.
		try (InputStream in = app.getContentResolver().openInputStream(RingtoneManager.getActualDefaultRingtoneUri(app, type)))
		{
			return in.readAllBytes();
		}
	}

	@Test
	public void setSoundAsksForWriteSettingsThenStorageThenSetsIt() throws Exception
	{
		// With write settings denied, entry 1 first shows a dialog whose OK button starts the
		// system write-settings screen for a result.
		canWrite(false);
		launch();
		select(1, 0);
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.write_settings_permission_request),
			text(ask.getWindow().getDecorView(), android.R.id.message));
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.run();
		ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());

		// The grant is set before the result comes back, so the activity moves on to ask for
		// external storage.
		canWrite(true);
		shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
		String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
		assertArrayEquals(storage, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
		shadowOf(activity.getApplication()).grantPermissions(storage);
		// Granting storage and reporting it under the same request code lets the ringtone be set;
		// the ringtone's bytes then equal robin.wav from the assets.
		activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
			storage, new int[]{PackageManager.PERMISSION_GRANTED});
		host.run();
		assertArrayEquals(activity.getAssets().open("robin.wav").readAllBytes(), defaultSound(RingtoneManager.TYPE_RINGTONE));
	}

	@Test
	public void setSoundErrorsShowTheirToasts()
	{
		// Both grants are given, so each select reaches the check that its toast names.
		canWrite(true);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		launch();
		// Entry 2 refuses a live stream, and row 99 is past the list's end for entry 3.
		select(2, add(base + "/stream", AudioItem.TrackType.LIVE_STREAM));
		assertEquals("A live stream can't be set as the notification sound.", ShadowToast.getTextOfLatestToast());
		select(3, 99);
		assertEquals("Could not get the selected item.", ShadowToast.getTextOfLatestToast());
		// Having no phone blocks only the ringtone. Storage is removed last, so the earlier
		// selects still pass the storage check.
		shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		select(1, 0);
		assertEquals("A ringtone can't be set on a device without a phone.", ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		select(3, 0);
		assertEquals("The alarm sound can't be set without external storage.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shoutcastInfoTaskFailsWithoutStatusLineOrServer() throws Exception
	{
		// Every path now answers 200 with the seven bytes of "offline", a body without the page's
		// status line.
		server.removeContext("/");
		server.createContext("/", exchange ->
		{
			exchange.sendResponseHeaders(200, 7);
			exchange.getResponseBody().write("offline".getBytes());
			exchange.close();
		});
		// The first pass hits that page and the second the stopped server; both must reach
		// onError.
		for (int i = 0; i < 2; i++)
		{
			Object[] got = new Object[1];
			ShoutcastInfoTask task = new ShoutcastInfoTask(new AsyncTaskListener()
			{
				public void onComplete(Object o) { got[0] = o; }
				public void onError(Object o) { got[0] = "error"; }
			});
			// get waits for the background work, and idling the main looper then delivers the
			// callback.
			task.execute(base + "/stream").get();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals("error", got[0]);
			server.stop(0);
		}
	}

	/** Runs the service on its intent, as Android does, and returns its reply. */
	private Intent setSound(String uri, int type)
	{
		// Builds, creates and starts the service on one intent, then runs its worker looper for
		// the work and the main looper for the reply.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SetRingtoneService.class);
		intent.putExtra(X + "AUDIO_ITEM", new AudioItem(uri, "Song", "", AudioItem.TrackType.AUDIO));
		intent.putExtra(X + "RINGTONE_TYPE", type);
		SetRingtoneService service = Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1).get();
		shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
		shadowOf(Looper.getMainLooper()).idle();
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		return sent.get(sent.size() - 1);
	}

	@Test
	public void setRingtoneServiceTakesRemoteOrCachedFile() throws Exception
	{
		// A remote file is downloaded and becomes the notification sound, with the server's bytes.
		assertEquals(X + "RINGTONE_SET", setSound(base + "/song.mp3", RingtoneManager.TYPE_NOTIFICATION).getAction());
		assertArrayEquals(song, defaultSound(RingtoneManager.TYPE_NOTIFICATION));

		// A cached copy comes before the server, which doesn't have the file.
		String uri = base + "/gone.mp3";
		// The cache path for the URI comes from AudioCacheMap, so the service finds the file there
		// although the server has no gone.mp3.
		File cached = new File(new AudioCacheMap().createPath(uri));
		cached.getParentFile().mkdirs();
		Files.write(cached.toPath(), "cached".getBytes());
		setSound(uri, RingtoneManager.TYPE_ALARM);
		assertArrayEquals("cached".getBytes(), defaultSound(RingtoneManager.TYPE_ALARM));

		// A missing remote file with no cached copy gives an ERROR reply whose message contains
		// the 404.
		Intent reply = setSound(base + "/missing.mp3", RingtoneManager.TYPE_ALARM);
		assertEquals(X + "ERROR", reply.getAction());
		assertTrue(reply.getStringExtra(X + "MESSAGE").contains("404"));
	}
}
