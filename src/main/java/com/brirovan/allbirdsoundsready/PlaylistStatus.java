package com.brirovan.allbirdsoundsready;

/**
 * State of the playlist manager's last request. The manager stores the name in its preferences, and
 * its ERROR and PLAYLIST_NOT_LOADED broadcasts carry it, so receivers read it back with valueOf.
 */
public enum PlaylistStatus
{
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
