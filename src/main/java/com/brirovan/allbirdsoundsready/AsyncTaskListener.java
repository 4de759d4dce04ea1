package com.brirovan.allbirdsoundsready;

/**
 * Receives the outcome of a TrackInfoTask: exactly one of the two calls, on the main thread, and
 * none once the task has been cancelled.
 */
public interface AsyncTaskListener
{
	/** The task's result: a MediaMetadataRetriever or a ShoutcastInfo, depending on the task. */
	void onComplete(Object o);

	/** The exception that kept the task from reading its source. */
	void onError(Object o);
}
