/*
 * Stand-in for the ProGuard-renamed support-library class android.support.v4.view.g, the part of
 * MenuItemCompat that expands and collapses a menu item's action view. It hands on to the real
 * MenuItemCompat.
 */
package android.support.v4.view;

import android.view.MenuItem;

public class g
{
	/** Ends the item's progress: collapses its action view. */
	public static boolean a(MenuItem item)
	{
		return MenuItemCompat.collapseActionView(item);
	}

	/** Shows the item's progress: expands its action view. */
	public static boolean b(MenuItem item)
	{
		return MenuItemCompat.expandActionView(item);
	}
}
