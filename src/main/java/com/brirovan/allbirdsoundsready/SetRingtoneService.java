/*
 * onHandleIntent runs on the service's worker thread, one intent at a time. It picks the public
 * folder from the type and names the copy after the last path segment of the item's uri. It opens
 * the source with open, writes it through copy along one of two storage paths, and only then sets
 * the default sound. Any IOException or RuntimeException on the way, an unknown type included,
 * ends in the ERROR broadcast instead of a crash.
 */
package com.brirovan.allbirdsoundsready;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Makes a track the default ringtone, notification or alarm sound (RINGTONE_TYPE, a
 * RingtoneManager type). The track of AUDIO_ITEM is copied into the public folder for that type
 * (Ringtones, Notifications or Alarms) under the file name of its uri: an asset from under
 * AUDIO_FOLDER, a remote file from the audio cache when it is cached there, else from its URL. The
 * copy is added to MediaStore (from Android 10 on, MediaStore makes the file and the copy is written
 * through it) and set with RingtoneManager. Broadcasts RINGTONE_SET, or ERROR with a MESSAGE.
 */
public class SetRingtoneService extends IntentService
{
	static final String EXTRA_AUDIO_ITEM = "com.brirovan.allbirdsoundsready.SetRingtoneService.AUDIO_ITEM";
	static final String EXTRA_AUDIO_FOLDER = "com.brirovan.allbirdsoundsready.SetRingtoneService.AUDIO_FOLDER";
	static final String EXTRA_RINGTONE_TYPE = "com.brirovan.allbirdsoundsready.SetRingtoneService.RINGTONE_TYPE";
	static final String EXTRA_MESSAGE = "com.brirovan.allbirdsoundsready.SetRingtoneService.MESSAGE";
	static final String ACTION_RINGTONE_SET = "com.brirovan.allbirdsoundsready.SetRingtoneService.RINGTONE_SET";
	static final String ACTION_ERROR = "com.brirovan.allbirdsoundsready.SetRingtoneService.ERROR";

	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// A missing type falls back to TYPE_RINGTONE.
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

		try
		{
			// Done first, so an unknown type throws before any stream is opened or file written.
			String directory = getDirectory(type);
			// An asset uri "robin.wav" gives "robin.wav"; this one name names the copy and,
			// through its extension, gives the MIME type.
			String name = Uri.parse(item.uri).getLastPathSegment();
			ContentValues values = getValues(item, name, type);
			// The stream opened here is closed only by the finally below, since copy closes just
			// its output.
			InputStream in = open(item, folder);
			Uri soundUri;
			try
			{
				// From Android 10 on, the MediaStore row is inserted first and its uri opened for
				// writing. Before that, the file is written to the public folder and then
				// registered with its absolute path in DATA.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
				{
					values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
					values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
					soundUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
					// A null uri means MediaStore added no row, so there is nothing to write into.
					if (soundUri == null)
						throw new IOException(getString(R.string.set_sound_not_added, directory + "/" + name));
					copy(in, getContentResolver().openOutputStream(soundUri));
				}
				else
				{
					File dir = Environment.getExternalStoragePublicDirectory(directory);
					// The result of mkdirs is ignored; if the folder can't be made, the
					// FileOutputStream below throws and the ERROR path runs.
					dir.mkdirs();
					File file = new File(dir, name);
					copy(in, new FileOutputStream(file));
					values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
					soundUri = getContentResolver().insert(
						MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
					if (soundUri == null)
						throw new IOException(getString(R.string.set_sound_not_added, file.getAbsolutePath()));
				}
			}
			finally
			{
				in.close();
			}

			// Reached only when the copy finished and is in MediaStore, so the default is set only
			// after the whole file is written.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);

			sendBroadcast(reply(ACTION_RINGTONE_SET));
		}
		catch (IOException | RuntimeException e)
		{
			Intent reply = reply(ACTION_ERROR);
			// The message carries the track's title and the exception's message.
			reply.putExtra(EXTRA_MESSAGE, getString(R.string.set_sound_failed, item.title, e.getMessage()));
			sendBroadcast(reply);
		}
	}

	/**
	 * Unknown types throw IllegalArgumentException, which onHandleIntent reports as ERROR.
	 */
	private static String getDirectory(int type)
	{
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				return Environment.DIRECTORY_RINGTONES;
			case RingtoneManager.TYPE_NOTIFICATION:
				return Environment.DIRECTORY_NOTIFICATIONS;
			case RingtoneManager.TYPE_ALARM:
				return Environment.DIRECTORY_ALARMS;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	/**
	 * The asset "robin.wav" in folder "sounds" is opened as "sounds/robin.wav"; a null or empty
	 * folder leaves the name as it is.
	 */
	private InputStream open(AudioItem item, String folder) throws IOException
	{
		if (item.isAsset())
		{
			String path = item.uri;
			if ((folder != null) && (!"".equals(folder)))
				path = folder + "/" + path;
			return getAssets().open(path);
		}

		// A remote track that already has a file at the path AudioCacheMap.createPath gives for
		// its uri is read from disk instead of the network.
		File cached = new File(new AudioCacheMap().createPath(item.uri));
		if (cached.exists())
			return new FileInputStream(cached);

		HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
		int code = connection.getResponseCode();
		// Only 200 is accepted: any other code, even another 2xx, disconnects and throws.
		if (code != HttpURLConnection.HTTP_OK)
		{
			connection.disconnect();
			throw new IOException(getString(R.string.download_http_error, code, item.uri));
		}
		return connection.getInputStream();
	}

	/**
	 * Copies until end of stream and closes out even on failure; in stays open for the caller to
	 * close.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException
	{
		try
		{
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1)
				out.write(buffer, 0, count);
		}
		finally
		{
			out.close();
		}
	}

	private static ContentValues getValues(AudioItem item, String name, int type)
	{
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		// The text after the last dot, lower-cased: "Robin.WAV" gives "wav". A name without a dot
		// is taken whole, since lastIndexOf gives -1.
		String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
		values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
		// For each of the three valid types exactly one of these flags is true, and the copy is
		// not marked as music.
		values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.Media.IS_MUSIC, false);
		return values;
	}

	private static Intent reply(String action)
	{
		// Each reply gets CATEGORY_DEFAULT, as the FileDownloader broadcasts do.
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}
}
