package com.brirovan.allbirdsoundsready;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the track info lookups: reads its one parameter on a worker thread and reports the
 * result, or the exception that stopped it, to its AsyncTaskListener on the main thread. A
 * cancelled task reports nothing.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Object>
{
	protected final AsyncTaskListener listener;
	private Exception error;

	protected TrackInfoTask(AsyncTaskListener listener)
	{
		this.listener = listener;
	}

	/** Reads the source; any exception is handed to onError. */
	protected abstract Object read(P source) throws Exception;

	@Override
	protected Object doInBackground(P... params)
	{
		try
		{
			return read(params[0]);
		}
		catch (Exception e)
		{
			error = e;
			return null;
		}
	}

	@Override
	protected void onPostExecute(Object result)
	{
		if (error != null)
			listener.onError(error);
		else
			listener.onComplete(result);
	}

	/** A retriever that no listener will get is released here. */
	@Override
	protected void onCancelled(Object result)
	{
		if (result instanceof MediaMetadataRetriever)
		{
			try
			{
				((MediaMetadataRetriever) result).release();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}
}
