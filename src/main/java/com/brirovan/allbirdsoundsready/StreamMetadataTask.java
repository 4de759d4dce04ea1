package com.brirovan.allbirdsoundsready;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the metadata of a remote file from its URL. The retriever goes to onComplete, and
 * whoever takes it releases it.
 */
public class StreamMetadataTask extends TrackInfoTask<String>
{
	public StreamMetadataTask(AsyncTaskListener listener)
	{
		super(listener);
	}

	@Override
	protected Object read(String source) throws IOException
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			retriever.setDataSource(source, new HashMap<String, String>());
		}
		catch (RuntimeException e)
		{
			retriever.release();
			throw e;
		}
		return retriever;
	}

}
