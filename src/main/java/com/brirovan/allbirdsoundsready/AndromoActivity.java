package com.brirovan.allbirdsoundsready;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens. onCreate sets the screen's layout through setContentView() and, when
 * the toolbar is enabled, makes the layout's toolbar the action bar, with the Up arrow when a parent
 * can be reached.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
	/**
	 * Tells whether an activity has a parent to go up to.
	 */
	public static class ParentChecker
	{
		public boolean isReachable(Activity activity, String theme)
		{
			return NavUtils.getParentActivityName(activity) != null;
		}
	}

	/**
	 * Sets the screen's layout.
	 */
	protected abstract void setContentView();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	/**
	 * Called with the colours of the toolbar's swatch once they are known.
	 */
	protected void onToolbarSwatchReady(int vibrantColor, int themeColor)
	{
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView();

		if (isToolbarEnabled())
		{
			Toolbar toolbar = findViewById(R.id.toolbar);
			if (toolbar != null)
			{
				setSupportActionBar(toolbar);
				ActionBar actionBar = getSupportActionBar();
				if ((actionBar != null) && isParentReachable())
					actionBar.setDisplayHomeAsUpEnabled(true);
			}
		}
	}

	protected void setToolbarTitle(int titleId)
	{
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
			actionBar.setTitle(titleId);
		else
			setTitle(titleId);
	}

	/**
	 * Ends a subclass's onCreateOptionsMenu, once it has inflated its menu.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean inflateDefaultMenu)
	{
		return super.onCreateOptionsMenu(menu);
	}
}
