package com.brirovan.allbirdsoundsready;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

/**
 * IntentService that writes the AUDIO_CACHE map of each intent to the app's file FILENAME and
 * broadcasts SAVED, or ERROR when it can't. The map is written to FILENAME + ".tmp" first and
 * renamed once complete, so an interrupted save leaves the previous file as it was. When the
 * service is stopped during a save, the save is dropped and CANCELLED is broadcast.
 */
public class AudioCacheSaver extends IntentService
{
	private volatile boolean cancelled;

	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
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
		AudioCacheMap cache = intent.getParcelableExtra("com.brirovan.allbirdsoundsready.extra.AUDIO_CACHE");
		String result = "ERROR";
		if ((fileName != null) && (fileName.length() > 0) && (cache != null))
		{
			String tempName = fileName + ".tmp";
			try
			{
				DataOutputStream out = new DataOutputStream(
					new BufferedOutputStream(openFileOutput(tempName, MODE_PRIVATE)));
				try
				{
					cache.write(out);
				}
				finally
				{
					out.close();
				}

				if (cancelled)
					result = "CANCELLED";
				else if (getFileStreamPath(tempName).renameTo(getFileStreamPath(fileName)))
					result = "SAVED";
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			File temp = getFileStreamPath(tempName);
			if (temp.exists())
				temp.delete();
		}

		Intent reply = new Intent();
		reply.setAction("com.brirovan.allbirdsoundsready.AudioCacheSaver.broadcast." + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra("com.brirovan.allbirdsoundsready.extra.FILENAME", fileName);
		sendBroadcast(reply);
	}
}
