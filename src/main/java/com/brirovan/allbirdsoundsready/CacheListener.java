package com.brirovan.allbirdsoundsready;

/**
 * Hears each change of an item's status in a CacheStore.
 */
public interface CacheListener
{
	void onStatusChanged(String fromUri, CacheItem.CacheStatus status);
}
