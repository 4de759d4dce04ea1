package com.brirovan.allbirdsoundsready;

import android.content.Context;

/**
 * The titles of the activities listed in activity_000_classes, by index: the string
 * <class>_activity_title of each.
 */
public class ActivityTitles
{
	public static String getTitle(Context context, int index)
	{
		String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
		if ((index < 0) || (index >= classes.length))
			return "";
		int titleId = context.getResources().getIdentifier(
			classes[index] + "_activity_title", "string", context.getPackageName());
		return (titleId != 0) ? context.getString(titleId) : "";
	}
}
