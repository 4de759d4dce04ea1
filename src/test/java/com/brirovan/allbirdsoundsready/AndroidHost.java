package com.brirovan.allbirdsoundsready;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays Android's part under Robolectric, and no more: it starts the launcher activity, hands each
 * intent that the app passes to startService to one live instance of that service (created on
 * first use), gives bindService the service's own binder, and runs the main looper and the
 * services' worker threads until nothing is pending. Background tasks run on the posting thread,
 * and the media player takes each track as TRACK_MILLIS long.
 */
final class AndroidHost
{
	static final int TRACK_MILLIS = 5000;

	final Application app = RuntimeEnvironment.getApplication();
	private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
	/** The intents that the app only binds with: Robolectric lists them as started too. */
	private final List<Intent.FilterComparison> bindOnly = new ArrayList<>();
	private int startId;

	AndroidHost()
	{
		// A new process holds no playlist from an earlier run.
		Audio251330_PlaylistManager.setCurrentPlaylist(null);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));

		AudioService audioService = service(AudioService.class);
		IBinder audioBinder = audioService.onBind(null);
		bindable(new Intent("com.brirovan.allbirdsoundsready.audio.action.START", null, app, AudioService.class), audioBinder, true);
		bindable(new Intent(audioService.getPlayAction(), null, app, AudioService.class), audioBinder, false);
		bindable(new Intent(app, AudioCacheService.class), service(AudioCacheService.class).onBind(null), true);
	}

	private void bindable(Intent intent, IBinder binder, boolean onlyBound)
	{
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
		if (onlyBound)
			bindOnly.add(new Intent.FilterComparison(intent));
	}

	/**
	 * Starts the activity that the manifest names as launcher, as Android does, and runs until it
	 * settles.
	 */
	@SuppressWarnings("unchecked")
	<A extends Activity> ActivityController<A> launch()
	{
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		try
		{
			Class<A> activityClass = (Class<A>) Class.forName(intent.getComponent().getClassName());
			ActivityController<A> controller = Robolectric.buildActivity(activityClass, intent).setup();
			run();
			return controller;
		}
		catch (ClassNotFoundException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The live instance of a service, created on first use.
	 */
	@SuppressWarnings("unchecked")
	<S extends Service> S service(Class<S> serviceClass)
	{
		ServiceController<? extends Service> controller = services.get(serviceClass);
		if (controller == null)
		{
			controller = Robolectric.buildService(serviceClass).create();
			services.put(serviceClass, controller);
		}
		return (S) controller.get();
	}

	/**
	 * Delivers the started services' intents and idles the loopers, until nothing is pending.
	 */
	@SuppressWarnings("unchecked")
	void run()
	{
		boolean busy = true;
		while (busy)
		{
			busy = !shadowOf(Looper.getMainLooper()).isIdle();
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent;
			while ((intent = shadowOf(app).getNextStartedService()) != null)
			{
				busy = true;
				if (bindOnly.contains(new Intent.FilterComparison(intent)))
					continue;
				try
				{
					Class<? extends Service> serviceClass =
						(Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
					service(serviceClass);
					services.get(serviceClass).withIntent(intent).startCommand(0, ++startId);
				}
				catch (ClassNotFoundException e)
				{
					throw new IllegalStateException(e);
				}
			}
			for (Looper looper : ShadowLooper.getAllLoopers())
			{
				if (looper != Looper.getMainLooper())
					shadowOf(looper).idle();
			}
			busy |= !shadowOf(Looper.getMainLooper()).isIdle();
		}
	}

	/**
	 * Long-presses a row of the activity's list as Android does: lays the list out, builds the row's context menu,
	 * selects its entry of the given group, and runs until the app settles. False when the menu
	 * has no such entry.
	 */
	boolean chooseContextEntry(Activity activity, int position, int group)
	{
		RecyclerView list = activity.findViewById(R.id.recycler);
		// Lays the list out as a frame would, with room for every row.
		list.measure(0, 0);
		list.layout(0, 0, 480, 4000);
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		list.findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++)
		{
			MenuItem item = menu.getItem(i);
			if (item.getGroupId() == group)
			{
				activity.onContextItemSelected(item);
				run();
				return true;
			}
		}
		return false;
	}

	/**
	 * Destroys the live services, as Android does when the app's process ends.
	 */
	void stopServices()
	{
		for (ServiceController<? extends Service> controller : services.values())
			controller.destroy();
		services.clear();
	}
}
