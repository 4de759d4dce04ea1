package com.brirovan.allbirdsoundsready;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * IntentService that downloads FROM_URI to TO_PATH, one download at a time, asking for
 * ACCEPT_HEADER and refusing an answer whose content type is in UNACCEPTABLE_MIME_TYPES. It
 * broadcasts DOWNLOADING once the server's answer is accepted, then DOWNLOADED (with AUTOPLAY),
 * ERROR (with ERROR_MESSAGE) or CANCELLED, each with FROM_URI and TO_PATH. The file is written to
 * TO_PATH + ".part" and renamed to TO_PATH only when complete, so a half file is never taken for
 * a cached one.
 */
public class FileDownloader extends IntentService
{
	static final String ACTION_CANCEL = "com.brirovan.allbirdsoundsready.FileDownloader.action.CANCEL";

	/** The URI being downloaded, null between downloads. */
	private volatile String currentUri;
	private volatile boolean cancelled;

	public FileDownloader()
	{
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
		{
			// CANCEL is acted on here, on the main thread: queued, it would wait behind the
			// download it is meant to stop. It stops only the download of the URI it names; the
			// intent still goes to super, and onHandleIntent ignores it.
			String uri = intent.getStringExtra("com.brirovan.allbirdsoundsready.extra.FROM_URI");
			if ((uri != null) && uri.equals(currentUri))
				cancelled = true;
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if ((intent == null) || ACTION_CANCEL.equals(intent.getAction()))
			return;

		String fromUri = intent.getStringExtra("com.brirovan.allbirdsoundsready.extra.FROM_URI");
		String toPath = intent.getStringExtra("com.brirovan.allbirdsoundsready.extra.TO_PATH");
		String accept = intent.getStringExtra("com.brirovan.allbirdsoundsready.extra.ACCEPT_HEADER");
		boolean autoplay = intent.getBooleanExtra("com.brirovan.allbirdsoundsready.extra.AUTOPLAY", false);
		ArrayList<String> unacceptable =
			intent.getStringArrayListExtra("com.brirovan.allbirdsoundsready.extra.UNACCEPTABLE_MIME_TYPES");

		cancelled = false;
		currentUri = fromUri;
		File partFile = new File(toPath + ".part");
		try
		{
			HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
			try
			{
				if (accept != null)
					connection.setRequestProperty("Accept", accept);
				int code = connection.getResponseCode();
				if ((code < 200) || (code > 299))
				{
					broadcast("ERROR", fromUri, toPath,
						getString(R.string.download_http_error, code, fromUri));
					return;
				}

				// "text/html; charset=utf-8" is compared as "text/html".
				String type = connection.getContentType();
				if ((type != null) && (unacceptable != null))
				{
					String mime = type.split(";")[0].trim();
					for (String refused : unacceptable)
					{
						if (refused.equalsIgnoreCase(mime))
						{
							broadcast("ERROR", fromUri, toPath,
								getString(R.string.download_unacceptable_type, mime, fromUri));
							return;
						}
					}
				}

				broadcast("DOWNLOADING", fromUri, toPath, null);

				byte[] buffer = new byte[8192];
				InputStream in = connection.getInputStream();
				OutputStream out = new FileOutputStream(partFile);
				try
				{
					int count;
					while (!cancelled && ((count = in.read(buffer)) != -1))
						out.write(buffer, 0, count);
				}
				finally
				{
					out.close();
					in.close();
				}
			}
			finally
			{
				connection.disconnect();
			}

			if (cancelled)
			{
				partFile.delete();
				broadcast("CANCELLED", fromUri, toPath, null);
			}
			else if (partFile.renameTo(new File(toPath)))
			{
				Intent downloaded = reply("DOWNLOADED", fromUri, toPath);
				downloaded.putExtra("com.brirovan.allbirdsoundsready.extra.AUTOPLAY", autoplay);
				sendBroadcast(downloaded);
			}
			else
			{
				partFile.delete();
				broadcast("ERROR", fromUri, toPath, getString(R.string.download_failed, fromUri, toPath));
			}
		}
		catch (IOException e)
		{
			partFile.delete();
			broadcast("ERROR", fromUri, toPath, getString(R.string.download_failed, fromUri, e.toString()));
		}
		finally
		{
			currentUri = null;
		}
	}

	private Intent reply(String what, String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.brirovan.allbirdsoundsready.FileDownloader.broadcast." + what);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.brirovan.allbirdsoundsready.extra.FROM_URI", fromUri);
		intent.putExtra("com.brirovan.allbirdsoundsready.extra.TO_PATH", toPath);
		return intent;
	}

	private void broadcast(String what, String fromUri, String toPath, String errorMessage)
	{
		Intent intent = reply(what, fromUri, toPath);
		if (errorMessage != null)
			intent.putExtra("com.brirovan.allbirdsoundsready.extra.ERROR_MESSAGE", errorMessage);
		sendBroadcast(intent);
	}
}
