package com.brirovan.allbirdsoundsready;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads colours from themes, so that the toolbar theme's colours reach the control bar.
 */
public class ThemeUtils
{
	/**
	 * The resource that a reference attribute of the context's theme names, or 0.
	 */
	public static int getThemeResource(Context context, int attr)
	{
		TypedValue value = new TypedValue();
		if (context.getTheme().resolveAttribute(attr, value, true))
			return value.resourceId;
		return 0;
	}

	public static Resources.Theme resolveTheme(Context context, int themeId)
	{
		Resources.Theme theme = context.getResources().newTheme();
		theme.applyStyle(themeId, true);
		return theme;
	}

	/**
	 * The theme's primary text colour, white without one.
	 */
	public static int getActiveColor(Resources.Theme theme)
	{
		return getColor(theme, android.R.attr.textColorPrimary, 0xFFFFFFFF);
	}

	/**
	 * The theme's secondary text colour, or the given colour without one.
	 */
	public static int getInactiveColor(Resources.Theme theme, int activeColor)
	{
		return getColor(theme, android.R.attr.textColorSecondary, activeColor);
	}

	public static int getColorAttribute(Context context, int attr)
	{
		return getColor(context.getTheme(), attr, 0);
	}

	private static int getColor(Resources.Theme theme, int attr, int defaultColor)
	{
		TypedArray array = theme.obtainStyledAttributes(new int[]{attr});
		try
		{
			return array.getColor(0, defaultColor);
		}
		finally
		{
			array.recycle();
		}
	}
}
