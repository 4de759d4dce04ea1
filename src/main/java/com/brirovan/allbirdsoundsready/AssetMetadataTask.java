package com.brirovan.allbirdsoundsready;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the metadata of an asset. The descriptor is closed once the retriever has it; the
 * retriever goes to onComplete, and whoever takes it releases it.
 */
public class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor>
{
	public AssetMetadataTask(AsyncTaskListener listener)
	{
		super(listener);
	}

	@Override
	protected Object read(AssetFileDescriptor source) throws IOException
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			retriever.setDataSource(source.getFileDescriptor(), source.getStartOffset(), source.getLength());
		}
		catch (RuntimeException e)
		{
			retriever.release();
			throw e;
		}
		finally
		{
			source.close();
		}
		return retriever;
	}

}
