package com.brirovan.allbirdsoundsready;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by a local service's onBind. The service is held weakly, so a bound client
 * that outlives the service gets null from serviceRef instead of keeping the service alive.
 */
public class LocalBinder<S> extends Binder
{
	public final WeakReference<S> serviceRef;

	public LocalBinder(S service)
	{
		serviceRef = new WeakReference<S>(service);
	}
}
