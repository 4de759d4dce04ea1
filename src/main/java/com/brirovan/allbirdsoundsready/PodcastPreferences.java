/*
 * Reads the chosen player type from the app's private preferences file.
 */
package com.brirovan.allbirdsoundsready;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The player settings kept in the app's preferences.
 */
public class PodcastPreferences
{
	public static PlayerType getPlayerType(Context context)
	{
		SharedPreferences prefs = context.getSharedPreferences(
			"com.brirovan.allbirdsoundsready.PodcastPreferences", Context.MODE_PRIVATE);
		// An unset key gives STREAM; a stored name that is no PlayerType makes valueOf throw
		// IllegalArgumentException.
		return PlayerType.valueOf(prefs.getString("PLAYER_TYPE", PlayerType.STREAM.name()));
	}
}
