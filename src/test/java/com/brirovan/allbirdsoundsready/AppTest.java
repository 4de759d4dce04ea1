/*
 * Launches the app through AndroidHost and checks the screen it shows. The first test checks the
 * action bar title, one list row per entry of the track title array in the same order, the play
 * button shown with pause hidden, and the current time at "0:00". The second chooses context
 * entries on two rows, recreates the activity as a rotation would, and expects the open dialog and
 * the status text to be the same afterwards.
 */
package com.brirovan.allbirdsoundsready;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The screen as the launcher starts it, and as a rotation recreates it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppTest
{
	/**
	 * A new host per test instance; its constructor clears the playlist manager's current
	 * playlist, so no test sees another's playlist.
	 */
	private final AndroidHost host = new AndroidHost();

	/**
	 * Fails the test with an exception when the id is missing or its view is not a TextView.
	 */
	private static String text(View parent, int id)
	{
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	@Test
	public void startShowsTitleTracksAndControlBar()
	{
		Audio251330 activity = host.<Audio251330>launch().get();

		assertEquals("Bird Sounds", activity.getSupportActionBar().getTitle());
		RecyclerView list = activity.findViewById(R.id.recycler);
		String[] titles = activity.getResources().getStringArray(R.array.Audio251330_track_titles);
		assertEquals(titles.length, list.getAdapter().getItemCount());
		for (int i = 0; i < titles.length; i++)
			assertEquals(titles[i], text(list.findViewHolderForAdapterPosition(i).itemView, R.id.item_title));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
		assertEquals("0:00", text(activity.getWindow().getDecorView(), R.id.time_current));
	}

	@Test
	public void rotationKeepsTrackInfoAndStatusText()
	{
		ActivityController<Audio251330> controller = host.launch();
		// The boolean that chooseContextEntry returns is ignored here, so a missing entry shows
		// only as the later assertions failing.
		host.chooseContextEntry(controller.get(), 0, 15);
		// Read before recreation so that it can be compared with the rebuilt activity's text.
		String status = text(controller.get().getWindow().getDecorView(), R.id.track_title);
		host.chooseContextEntry(controller.get(), 1, 6);
		assertEquals("Common Blackbird", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.title_text));

		controller.recreate();
		// Recreation only rebuilds the activity; run delivers the intents it starts and idles the
		// loopers before anything is checked.
		host.run();

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Common Blackbird", text(dialog.getWindow().getDecorView(), R.id.title_text));
		assertEquals(status, text(controller.get().getWindow().getDecorView(), R.id.track_title));
		assertTrue(status.contains("European Robin"));
	}
}
