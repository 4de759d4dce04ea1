package com.brirovan.allbirdsoundsready;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest
{
	private final AndroidHost host = new AndroidHost();

	@Test
	public void tapPlays()
	{
		ActivityController<Audio251330> c = host.launch();
		Audio251330 a = c.get();
		RecyclerView list = a.findViewById(R.id.recycler);
		System.out.println("children " + list.getChildCount());
		list.getChildAt(1).performClick();
		host.run();
		AudioService s = host.service(AudioService.class);
		System.out.println(s.getState() + " " + ((TextView) a.findViewById(R.id.track_title)).getText()
			+ " " + ((SeekBar) a.findViewById(R.id.seekbar)).getMax()
			+ " " + ((TextView) a.findViewById(R.id.time_total)).getText()
			+ " " + a.findViewById(R.id.pause).getVisibility());
	}
}
