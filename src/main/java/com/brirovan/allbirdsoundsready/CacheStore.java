package com.brirovan.allbirdsoundsready;

/**
 * The audio cache, keyed by the URI of the remote file. Getters of a URI that the store doesn't
 * hold give neutral values (false, NONE, "", an empty item); setters add the URI's entry.
 */
public interface CacheStore
{
	boolean contains(String fromUri);

	/** True while the item is available, that is its file has been downloaded and not deleted. */
	boolean isCached(String fromUri);

	CacheItem.CacheStatus getStatus(String fromUri);

	String getPath(String fromUri);

	String getFileName(String fromUri);

	/** The path in getCacheFolder() where the file of fromUri is to be stored. */
	String createPath(String fromUri);

	CacheItem getItem(String fromUri);

	String getCacheFolder();

	void setListener(CacheListener listener);

	void setProgress(String fromUri, int progress);

	void setProgressAndStatus(String fromUri, int progress, CacheItem.CacheStatus status);

	void setStatus(String fromUri, CacheItem.CacheStatus status);

	void setPath(String fromUri, String path);

	void setAvailable(String fromUri, boolean available);
}
