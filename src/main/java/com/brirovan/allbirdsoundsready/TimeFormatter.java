package com.brirovan.allbirdsoundsready;

import java.util.Locale;

public final class TimeFormatter
{
	private TimeFormatter()
	{
	}

	/**
	 * Formats milliseconds as "m:ss", or as "h:mm:ss" from one hour on. Example: 65000 gives
	 * "1:05" and 3725000 gives "1:02:05".
	 */
	public static String format(int milliseconds)
	{
		int totalSeconds = milliseconds / 1000;
		int hours = totalSeconds / 3600;
		int minutes = (totalSeconds / 60) % 60;
		int seconds = totalSeconds % 60;

		if (hours > 0)
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
		return String.format(Locale.US, "%d:%02d", minutes, seconds);
	}
}
