package com.brirovan.allbirdsoundsready;

import android.os.Handler;

/**
 * Runs a Runnable every interval milliseconds once runnable has been posted to handler. The
 * owner posts runnable and sets running; clearing running (and removing the callbacks) ends the
 * chain.
 */
public class Blinker
{
	public final Handler handler = new Handler();
	public final Runnable runnable;
	public boolean running;
	public int interval = 500;

	public Blinker(final Runnable blink)
	{
		runnable = new Runnable()
		{
			public void run()
			{
				if (running)
				{
					blink.run();
					handler.postDelayed(this, interval);
				}
			}
		};
	}
}
