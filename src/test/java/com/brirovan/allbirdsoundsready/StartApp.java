/*
 * Launches the activity through AndroidHost and prints the toolbar title, the text of each
 * laid-out row in the recycler and the text of the control bar, for viewing the screen without a
 * device.
 */
package com.brirovan.allbirdsoundsready;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric and prints what its screen shows: the toolbar title, the list's
 * rows and the control bar. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
	@Test
	public void start()
	{
		Activity activity = new AndroidHost().launch().get();
		System.out.println("Title: " + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
		RecyclerView list = activity.findViewById(R.id.recycler);
		for (int i = 0; i < list.getChildCount(); i++)
			System.out.println("Row " + (i + 1) + ": " + texts(list.getChildAt(i)));
		System.out.println("Control bar: " + texts(activity.findViewById(R.id.music_controls)));
	}

	/**
	 * Walks the view tree depth first. Hidden views give nothing, and a TextView gives its text
	 * and a space. Other views give their content description in brackets and then their
	 * children's text, so a TextView's own description is never printed.
	 */
	private static String texts(View view)
	{
		if (view.getVisibility() != View.VISIBLE)
			return "";
		if (view instanceof TextView)
			return ((TextView) view).getText() + " ";
		StringBuilder text = new StringBuilder();
		if (view.getContentDescription() != null)
			text.append('[').append(view.getContentDescription()).append("] ");
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				text.append(texts(((ViewGroup) view).getChildAt(i)));
		return text.toString();
	}
}
