package com.brirovan.allbirdsoundsready;

/**
 * The values of a SHOUTcast server's status page 7.html. A status of 0 means the source is
 * offline.
 */
public class ShoutcastInfo
{
	private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

	public final int currentListeners;
	public final int status;
	public final int peakListeners;
	public final int maxListeners;
	public final int uniqueListeners;
	public final int bitrate;
	private final String songTitle;

	/** The values in the order of the page's line. */
	ShoutcastInfo(int currentListeners, int status, int peakListeners, int maxListeners,
		int uniqueListeners, int bitrate, String songTitle)
	{
		this.currentListeners = currentListeners;
		this.status = status;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}

	/** Always the same instance, so that callers can recognize it by reference. */
	public static ShoutcastInfo empty()
	{
		return EMPTY;
	}

	public String getSongTitle()
	{
		return songTitle;
	}
}
