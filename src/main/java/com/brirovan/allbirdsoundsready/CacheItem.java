package com.brirovan.allbirdsoundsready;

/**
 * One entry of the audio cache: where the remote file of a URI is (or will be) stored, how far
 * its playback got, its download/playback status and whether the file is there to be played.
 */
public class CacheItem
{
	public enum CacheStatus
	{
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	public CacheStatus status = CacheStatus.NONE;
	public boolean available;
	/** Never null: "" until a path has been set, so new File(path) is always safe. */
	public String path = "";
	public int progress;

	/**
	 * The item that stands in for a URI that the cache doesn't hold: status NONE, unavailable,
	 * no path, no progress.
	 */
	public static CacheItem createEmpty()
	{
		return new CacheItem();
	}
}
