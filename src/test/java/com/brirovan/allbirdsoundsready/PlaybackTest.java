package com.brirovan.allbirdsoundsready;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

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
		View row = list.findViewHolderForAdapterPosition(1).itemView;
		boolean r = row.performLongClick();
		host.run();
		Dialog d = ShadowDialog.getLatestDialog();
		System.out.println("long " + r + " dialog " + d + " " + (d == null ? null : d.getClass()));
		if (d != null) System.out.println(d.getWindow().getDecorView());
	}
}
