/*
 * Stand-in for the ad service: it shows no ad, and hides the place kept for one.
 */
package com.brirovan.allbirdsoundsready;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public class AdsHelper
{
	public static void setupContentAd(Activity activity, LinearLayout layout)
	{
		if (layout != null)
			layout.setVisibility(View.GONE);
	}

	public static void refresh()
	{
	}
}
