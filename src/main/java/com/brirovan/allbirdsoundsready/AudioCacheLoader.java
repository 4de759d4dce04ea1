package com.brirovan.allbirdsoundsready;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that reads the map stored in the app's file FILENAME and broadcasts LOADED with
 * it as AUDIO_CACHE. A file that doesn't exist yet loads as an empty map; a file that can't be
 * read gives ERROR. When the service is stopped during a load, CANCELLED is broadcast instead.
 */
public class AudioCacheLoader extends IntentService
{
	private volatile boolean cancelled;

	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	public void onDestroy()
	{
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
			return;

		String fileName = intent.getStringExtra("com.brirovan.allbirdsoundsready.extra.FILENAME");
		AudioCacheMap cache = null;
		if ((fileName != null) && (fileName.length() > 0))
		{
			try
			{
				DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(fileName)));
				try
				{
					cache = AudioCacheMap.read(in);
				}
				finally
				{
					in.close();
				}
			}
			catch (FileNotFoundException e)
			{
				cache = new AudioCacheMap();
			}
			catch (IOException | IllegalArgumentException e)
			{
				e.printStackTrace();
			}
		}

		Intent reply = new Intent();
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra("com.brirovan.allbirdsoundsready.extra.FILENAME", fileName);
		if (cancelled)
		{
			reply.setAction("com.brirovan.allbirdsoundsready.AudioCacheLoader.broadcast.CANCELLED");
		}
		else if (cache != null)
		{
			reply.setAction("com.brirovan.allbirdsoundsready.AudioCacheLoader.broadcast.LOADED");
			reply.putExtra("com.brirovan.allbirdsoundsready.extra.AUDIO_CACHE", cache);
		}
		else
		{
			reply.setAction("com.brirovan.allbirdsoundsready.AudioCacheLoader.broadcast.ERROR");
		}
		sendBroadcast(reply);
	}
}
