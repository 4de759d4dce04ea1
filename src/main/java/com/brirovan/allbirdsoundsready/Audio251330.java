package com.brirovan.allbirdsoundsready;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Activity that serves as click listener for the player controls and as track-selection and
 * context-menu callback for its AudioListAdapter. audioService and cacheService are non-null only
 * between their onServiceConnected callbacks and onDestroy or disconnect, so nearly every path
 * checks them before use.
 */
public class Audio251330 extends AndromoActivity implements View.OnClickListener,
	AudioListAdapter.OnTrackSelectedListener, AudioListAdapter.OnTrackContextMenuListener
{
	/**
	 * Receives the cache service's LOADED, DOWNLOADED, DELETED and ALREADY_IN_CACHE broadcasts,
	 * per the filter built in onStart.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// "Download and play" (context 11): the downloaded or already cached track is played.
			if (intent.getBooleanExtra("com.brirovan.allbirdsoundsready.extra.AUTOPLAY", false) && (currentPlaylist != null))
			{
				// Linear search over the playlist; only the first index whose URI equals FROM_URI
				// is played, so duplicate URIs in the list always resolve to the earliest row.
				String fromUri = intent.getStringExtra("com.brirovan.allbirdsoundsready.extra.FROM_URI");
				for (int i = 0; i < currentPlaylist.size(); i++)
				{
					if (ObjectUtils.equal(currentPlaylist.getItemUri(i), fromUri))
					{
						playTrackAt(i);
						break;
					}
				}
			}

			// Runs for every cache broadcast, autoplay or not, so row icons catch up with the new
			// cache state; startSyncTask does nothing while an earlier sync is still running.
			startSyncTask();
		}
	}

	/**
	 * Translates AudioService broadcasts into seek bar, time label, title and play/pause button
	 * changes.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Every broadcast is dropped unless the service holds a playlist that isSameAs this
			// screen's playlist, so playback of another list never disturbs this screen's
			// controls.
			if (isPlaylistPlaying())
			{
				if ("com.brirovan.allbirdsoundsready.broadcast.STATE_CHANGED".equals(action))
				{
					String stateStr = intent.getStringExtra("com.brirovan.allbirdsoundsready.extra.STATE");
					intent.getIntExtra("com.brirovan.allbirdsoundsready.extra.PLAYER_TYPE", 0);

					// The STATE extra must be the exact name of a PlayerState constant; valueOf
					// throws IllegalArgumentException for any other text and NullPointerException
					// when the extra is absent.
					switch (AudioService.PlayerState.valueOf(stateStr))
					{
						// A new track is being prepared: show its title, show the pause button,
						// stop the paused-state blinking with the time label left visible, and
						// reset position to zero.
						case Preparing:
							if (audioService != null)
							{
								String titleStr = audioService.getNowPlayingText();
								setTrackTitle(titleStr);
							}
							updatePlayPauseButtons(true);
							if (blinker != null)
							{
								if (currentTimeView != null)
								{
									// Stop the blinker, set visibility to VISIBLE, and clear the blink state
									blinker.handler.removeCallbacks(blinker.runnable);
									blinker.running = false;
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}

							// -- Reset progress bar.
							if (seekBar != null)
								seekBar.setProgress(0);
							setCurrentTime("0:00");
							break;

						// updateSeekBar reads duration and position again and, since the service
						// is playing, starts the once-per-second progressUpdater.
						case Playing:
							updateSeekBar();
							updatePlayPauseButtons(true);
							if (blinker != null)
							{
								if (currentTimeView != null)
								{
									// Stop the blinker, set visibility to VISIBLE, and clear the blink state
									blinker.handler.removeCallbacks(blinker.runnable);
									blinker.running = false;
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}
							break;

						// The running flag keeps repeated Paused broadcasts from posting a second
						// blink runnable; the blinking stops only when Preparing, Playing or
						// Stopped removes the callbacks.
						case Paused:
							updatePlayPauseButtons(false);
							if (blinker != null)
							{
								if (!blinker.running)
								{
									blinker.handler.postDelayed(blinker.runnable, blinker.interval);
									blinker.running = true;
								}
							}
							break;

						// onStop clears seekBar, so the view is looked up again here before the
						// progress is reset.
						case Stopped:
							// -- Reset progress bar.
							if (seekBar == null)
								seekBar = findViewById(R.id.seekbar);
							if (seekBar != null)
								seekBar.setProgress(0);
							setCurrentTime("0:00");
							updatePlayPauseButtons(false);
							if (blinker != null)
							{
								if (currentTimeView != null)
								{
									// Stop the blinker, set visibility to VISIBLE, and clear the blink state
									blinker.handler.removeCallbacks(blinker.runnable);
									blinker.running = false;
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}
							// After a stop the title is blanked, except when it already shows the
							// no-track text, which stays.
							if (statusText != null && !statusText.equals(getString(R.string.no_track)))
								setTrackTitle("");
							break;

						default:
							break;
					}

					// recyclerView is set in onCreate and never cleared, so it is read without a
					// check; redrawing every row lets the per-track state icons follow the new
					// player state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else if ("com.brirovan.allbirdsoundsready.broadcast.POSITION_CHANGED".equals(action))
				{
					// -- Update progress bar.
					if (seekBar != null)
					{
						// The position extra is in the same units as the seek bar maximum, which
						// updateSeekBar sets from getDuration; a missing extra reads as 0.
						int seekPos = intent.getIntExtra("com.brirovan.allbirdsoundsready.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPos);
						setCurrentTime(TimeFormatter.format(seekPos));
					}
				}
				else if ("com.brirovan.allbirdsoundsready.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String nowPlaying = intent.getStringExtra("com.brirovan.allbirdsoundsready.extra.NOW_PLAYING_TEXT");

					// A null or empty text becomes the no-track string. A real text is replaced by
					// an empty title when the service is already stopped and the title does not
					// read no-track; for example, a late "Wren" after a stop, with the title still
					// showing the old track, clears the title.
					if (nowPlaying == null || nowPlaying.length() == 0)
						nowPlaying = getString(R.string.no_track);
					else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped)
					{
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							nowPlaying = "";
					}

					setTrackTitle(nowPlaying);
				}
				else if ("com.brirovan.allbirdsoundsready.broadcast.TRACK_CHANGED".equals(action))
				{
				}
				else if ("com.brirovan.allbirdsoundsready.broadcast.ERROR".equals(action))
				{
					// Error text from the service replaces the track title; an error without a
					// message leaves the title as it was.
					String msg = intent.getStringExtra("com.brirovan.allbirdsoundsready.extra.ERROR_MESSAGE");
					if (msg != null)
						setTrackTitle(msg);
				}
			}
		}
	}

	/**
	 * Listens for the RINGTONE_SET and ERROR results of SetRingtoneService; both branches take no
	 * action in this class.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.brirovan.allbirdsoundsready.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.brirovan.allbirdsoundsready.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Reacts to the playlist manager's load, expand, save and error broadcasts by adopting the
	 * playlist it produced and pushing it to the service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// -- Message from PlaylistManager indicating that the playlist has been loaded.
			if ("com.brirovan.allbirdsoundsready.Audio251330.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Must be computed before currentPlaylist is replaced, because the service is
				// compared with the old list; a service that holds no playlist at all also counts
				// as playing this one.
				boolean isPlaylistPlaying = ((audioService != null) &&
					((audioService.getPlaylist() == null) ||
						(audioService.getPlaylist().isSameAs(currentPlaylist))));

				// The stored repeat and shuffle choices are read from preferences and forced onto
				// the loaded playlist, so the user's setting wins over whatever modes the saved
				// file carried.
				Playlist.RepeatMode currentRepeatMode = getRepeatMode();
				Playlist.ShuffleMode currentShuffleMode =
					getShuffleMode();

				// The manager service hands its result over through this static slot instead of
				// the broadcast; null means nothing usable was produced and the whole update is
				// skipped.
				Playlist loadedPlaylist = Audio251330_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					currentPlaylist = loadedPlaylist;
					currentPlaylist.repeatMode = currentRepeatMode;
					currentPlaylist.shuffleMode = currentShuffleMode;

					// Reconciles the new instance with the service's current item before the list
					// is redrawn.
					applyPlaylistToService(currentPlaylist);

					refreshList();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Writes the adopted playlist, with the modes applied above, back to the same
					// JSON file it came from.
					savePlaylistFile();

					if (isPlaylistPlaying)
					{
						// -- Replace the track list in the AudioService with that from
						//		the newly loaded playlist.
						audioService.setPlaylist(currentPlaylist);
						audioService.startPosition = 0;
					}

					// -- Update the seek bar.
					updateSeekBar();

					// -- Start the blinker, if necessary.
					if ((audioService != null) && (isPlaylistPlaying()))
					{
						// A playlist reload must not lose the paused blinking, so it is restarted
						// here when the service is paused on this playlist.
						AudioService.PlayerState state = audioService.getState();

						if (state == AudioService.PlayerState.Paused)
						{
							if (blinker != null)
							{
								if (!blinker.running)
								{
									blinker.handler.postDelayed(blinker.runnable, blinker.interval);
									blinker.running = true;
								}
							}
						}
					}

					startSyncTask();
				}

			}
			else if ("com.brirovan.allbirdsoundsready.Audio251330.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// -- The playlist wasn't loaded from file, so expand it.
				expandPlaylist();
			}
			else if ("com.brirovan.allbirdsoundsready.Audio251330.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same adoption steps as PLAYLIST_LOADED, without the immediate save, because the
				// expand request built in expandPlaylist already asks the manager to save after
				// expanding.
				boolean isPlaylistPlaying = ((audioService != null) &&
					((audioService.getPlaylist() == null) ||
						(audioService.getPlaylist().isSameAs(currentPlaylist))));

				Playlist.RepeatMode currentRepeatMode =
					getRepeatMode();
				Playlist.ShuffleMode currentShuffleMode =
					getShuffleMode();

				Playlist loadedPlaylist = Audio251330_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					currentPlaylist = loadedPlaylist;
					currentPlaylist.repeatMode = currentRepeatMode;
					currentPlaylist.shuffleMode = currentShuffleMode;

					applyPlaylistToService(currentPlaylist);

					refreshList();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (isPlaylistPlaying)
					{
						// -- Replace the track list in the AudioService with that from
						//		the newly expanded playlist.
						audioService.setPlaylist(currentPlaylist);
						audioService.startPosition = 0;
					}

					startSyncTask();
				}

				// The refresh spinner stops whether or not an expanded playlist was available, so
				// a failed expansion does not leave it turning.
				stopRefreshAnimation();
			}
			else if ("com.brirovan.allbirdsoundsready.Audio251330.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.brirovan.allbirdsoundsready.Audio251330.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The STATUS extra must be a PlaylistStatus constant name or valueOf throws; only
				// ERROR_EXPANDING has an effect, ending the refresh animation started by
				// expandPlaylist.
				String statusString = intent.getStringExtra(
					"com.brirovan.allbirdsoundsready.PlaylistManager.extra.STATUS");

				if (statusString != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Background pass that brings each track's cache record in line with storage, network and the
	 * service's playback. doInBackground returns a Boolean telling onPostExecute whether any
	 * record changed and the list must be redrawn; an AsyncTask instance runs only once, so
	 * startSyncTask makes a new one each time.
	 */
	final class PlaylistCacheSyncTask extends AsyncTask
	{
		/**
		 * Must be set before execute; startSyncTask does this. Activity fields are read from the
		 * worker thread through it.
		 */
		Audio251330 activity;

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected Object doInBackground(Object[] objects)
		{
			boolean updateRecycler = false;

			if ((activity.currentPlaylist != null) && (activity.cacheService != null))
			{
				// Both MOUNTED and MOUNTED_READ_ONLY set writeable; in any other storage state
				// every cached item that is still marked available is marked unavailable below.
				String status = Environment.getExternalStorageState();
				boolean writeable = false;
				if (Environment.MEDIA_MOUNTED.equals(status))
				{
					writeable = true;
				}
				else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(status))
				{
					writeable = true;
				}

				// Checked once per pass, so a network change during the loop takes effect only on
				// the next sync.
				boolean networkAvailable = NetworkChecker.isAvailable();

				if (activity.audioService != null)
				{
					// -- Get the current item being played.
					boolean tracksMatch = activity.currentPlaylist.isSameAs(activity.audioService.getPlaylist());
					// When the service plays another playlist, an empty item stands in for the
					// current one, and tracksMatch false makes every PLAYING or STREAMING mark in
					// this list stale.
					AudioItem curAudioItem;
					if (tracksMatch)
						curAudioItem = activity.audioService.getCurrentItem();
					else
						curAudioItem = AudioItem.empty();

					// The size is read once; the loop also stops early when the task is cancelled,
					// as onStop does.
					int playlistSize = activity.currentPlaylist.size();

					// -- Loop thru playlist items, checking and updating their statuses.
					for (int i = 0; (i < playlistSize) && (!isCancelled()); i++)
					{
						AudioItem item = activity.currentPlaylist.getItem(i);
						if (item != null)
						{
							String uriStr = item.uri;

							// URIs are normalized and compared ignoring case, so two spellings of
							// the same address count as the current track.
							boolean sameUri = false;
							if ((curAudioItem != null) &&
								(item.uri != null) && (curAudioItem.uri != null))
							{
								String cacheUri = AudioItem.normalizeUri(item.uri);
								String curItemUri = AudioItem.normalizeUri(
									curAudioItem.uri);

								sameUri = cacheUri.equalsIgnoreCase(curItemUri);
							}

							if (activity.cacheService.contains(uriStr))
							{
								// Availability is only ever cleared here, never set back to true:
								// a record loses it when storage is unusable or its file is gone
								// from the cache path.
								CacheItem cacheItem = activity.cacheService.getItem(uriStr);

								// -- Check if available. If not, set availability to false.
								if (cacheItem.available && !(writeable && activity.isCached(uriStr)))
								{
									activity.cacheService.setAvailable(uriStr, false);
									updateRecycler = true;
								}

								// A QUEUED record starts downloading only with network up and only
								// for downloadable, non-live items; otherwise a record still
								// marked PLAYING or STREAMING that is not the service's current
								// track of this list is reset to STOPPED.
								CacheItem.CacheStatus currentStatus = cacheItem.status;
								if ((networkAvailable) &&
									(currentStatus == CacheItem.CacheStatus.QUEUED))
								{
									// -- Download item if it isn't live stream.
									if ((item.isDownloadable() && (!item.type.isLiveStream())))
									{
										activity.cacheService.download(item.uri, false, false);
									}
								}
								else if (((currentStatus == CacheItem.CacheStatus.PLAYING) ||
										  (currentStatus == CacheItem.CacheStatus.STREAMING)) &&
										 ((!tracksMatch) || (!sameUri)))
								{
									// -- Item is marked as currently playing but isn't.
									activity.cacheService.setStatus(uriStr, CacheItem.CacheStatus.STOPPED);
									updateRecycler = true;
								}
							}

							// -- Check if the current item is being played. If so, synch
							//		its cache status to the current audio status.
							if ((tracksMatch) && (sameUri))
							{
								// For the service's current track the cache status mirrors the
								// service: STREAMING or PLAYING while playing, PAUSED while
								// paused; in any other service state the record is left untouched.
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.cacheService.setStatus(uriStr, CacheItem.CacheStatus.STREAMING);
									}
									else
									{
										activity.cacheService.setStatus(uriStr, CacheItem.CacheStatus.PLAYING);
									}
									updateRecycler = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.cacheService.setStatus(uriStr, CacheItem.CacheStatus.PAUSED);
									updateRecycler = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a bound audio service only the availability check runs; playback
					// marks are left as they are.
					int playlistSize = activity.currentPlaylist.size();
					for (int i = 0; (i < playlistSize) && (!isCancelled()); i++)
					{
						AudioItem item = activity.currentPlaylist.getItem(i);
						if (item != null)
						{
							String uriStr = item.uri;
							if (activity.cacheService.contains(uriStr) &&
								activity.cacheService.getItem(uriStr).available &&
								!(writeable && activity.isCached(uriStr)))
							{
								activity.cacheService.setAvailable(uriStr, false);
								updateRecycler = true;
							}
						}
					}
				}
			}

			return updateRecycler;
		}

		/**
		 * Runs on the main thread after the background pass; a cancelled task or an unchanged
		 * cache skips the redraw.
		 */
		@Override
		protected void onPostExecute(Object result)
		{
			Boolean updateRecycler = (Boolean) result;

			if (!isCancelled() && updateRecycler && (activity.recyclerView != null))
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Builds share text for a track. With a title, non-empty artist, genre and year follow in
	 * parentheses, comma-separated in that order; without a title the URI alone is used. Example:
	 * title "Wren", artist "Choir", genre "Nature", no year gives "Wren (Choir, Nature)". The
	 * result always passes through the listening_to format, even when empty.
	 */
	private String describeTrack(AudioItem item)
	{
		String trackDesc = "";

		if ((item != null) && (item.title != null) && (item.title.length() > 0))
		{
			trackDesc = item.title;
			String artist = item.artist;
			String genre = item.genre;
			String year = item.year;

			boolean hasArtist = ((artist != null) && (artist.length() > 0));
			boolean hasGenre = ((genre != null) && (genre.length() > 0));
			boolean hasYear = ((year != null) && (year.length() > 0));

			if (hasArtist || hasGenre || hasYear)
			{
				trackDesc += " (";
				if (hasArtist)
				{
					trackDesc += artist;
					if (hasGenre)
						trackDesc += ", " + genre;
					if (hasYear)
						trackDesc += ", " + year;
				}
				else if (hasGenre)
				{
					trackDesc += genre;
					if (hasYear)
						trackDesc += ", " + year;
				}
				else if (hasYear)
				{
					trackDesc += year;
				}
				trackDesc += ")";
			}

			// The URI is appended after a space only when the item reports it as shareable.
			if (item.isUriShareable())
			{
				if (trackDesc.length() > 0)
					trackDesc += " ";
				trackDesc += item.uri;
			}
		}
		else if ((item != null) && (item.uri != null) && (item.uri.length() > 0))
		{
			trackDesc = item.uri;
		}

		trackDesc = getString(R.string.listening_to, trackDesc);

		return trackDesc;
	}

	/**
	 * soundType 1, 2 or 3 selects ringtone, notification or alarm, and the same number is used as
	 * the permission request code so onRequestPermissionsResult can tell the three apart. The
	 * pending pair is stored first because the dialog and permission callbacks finish the work
	 * later.
	 */
	private void setSoundWithPermission(int soundType, int index)
	{
		pendingType = soundType;
		pendingIndex = index;
		// Storage permission is needed first; without it the request is made, through a rationale
		// dialog when the system asks for one.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// Request missing storage permission.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Only the OK button requests the permission; Cancel and any other button fall
				// through to clearing the pending choice.
				DialogInterface.OnClickListener requestListener =
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case Dialog.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(
										Audio251330.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingType);
									break;
								default:
								case Dialog.BUTTON_NEGATIVE:
									pendingType = -1;
									pendingIndex = -1;
									break;
							}
						}
					};

				DialogInterface.OnCancelListener cancelListener =
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingType = -1;
							pendingIndex = -1;
						}
					};

				showConfirmDialog(getString(R.string.file_save_permission_request), requestListener, cancelListener);
			}
			else
			{
				// Without a rationale the system prompt is shown at once; its answer comes back in
				// onRequestPermissionsResult under request code soundType.
				ActivityCompat.requestPermissions(
					this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					soundType);
			}
		}
		else
		{
			// Permission already held: act at once. Any soundType other than 1, 2 or 3 does
			// nothing here apart from clearing the pending choice.
			switch (soundType)
			{
				case 1:
					// -- Ringtone sound.
					setAsSound(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					// -- Notification sound.
					setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					// -- Alarm sound.
					setAsSound(index, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingType = -1;
			pendingIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager to load the saved JSON playlist; maxAge is a limit in milliseconds
	 * sent with the request. The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent loadIntent = new Intent("com.brirovan.allbirdsoundsready.Audio251330.PlaylistManager.action.LOAD",
			null, this, Audio251330_PlaylistManager.class);
		loadIntent.putExtra("com.brirovan.allbirdsoundsready.PlaylistManager.extra.FILENAME",
			"Audio251330_playlist.json");
		loadIntent.putExtra("com.brirovan.allbirdsoundsready.PlaylistManager.extra.MAX_AGE_MILLISECS",
			maxAge);
		startService(loadIntent);
	}

	private static boolean firstStart = true;
	/**
	 * Static, so one checker serves every instance of this activity; used by isParentReachable.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * State of the track info dialogs (ids 2 and 3). All of it is written in onSaveInstanceState
	 * and read back in onCreate, so a dialog open or a fetch running during recreation can be
	 * shown again.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	boolean showingTrackInfo;

	/**
	 * May become the very instance held by the AudioService, see onServiceConnected, so shuffle
	 * and index changes then apply to playback directly.
	 */
	private Playlist currentPlaylist;
	private CacheStore cacheStore;
	private AudioCacheServiceReceiver cacheReceiver;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * At most one sync task is kept; startSyncTask replaces it only after it has finished.
	 */
	private PlaylistCacheSyncTask syncTask;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Position of this class in the parent class list, computed in onCreate; -1 means not computed
	 * or not found.
	 */
	int activityIndex = -1;
	/**
	 * pendingType 1 to 3 and pendingIndex as a track index describe a sound assignment waiting for
	 * permission; -1 in both means nothing is pending.
	 */
	private int pendingType = -1;
	private int pendingIndex = -1;

	/**
	 * Replaced from preferences in every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private Toast toast = null;

	/**
	 * Start-up tints only; applyThemeColor replaces both in onCreate and again when the toolbar
	 * swatch is ready.
	 */
	private int themeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	private int swatchColor;
	/**
	 * True while a bindService call is in flight, so onStart does not bind twice; onStop clears it
	 * together with serviceBound.
	 */
	private boolean serviceBinding = false;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	/**
	 * Whether the playlist comes from the playlist manager rather than straight from resources;
	 * decides loading, saving on stop and refreshing on restart.
	 */
	private boolean playlistExpandable;
	/**
	 * Autoplay request consumed by onServiceConnected or refreshList, whichever sees it first;
	 * onCreate always resets it to false.
	 */
	private boolean pendingAutoplay;
	/**
	 * Set just before a configuration-change retain and reset in each onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Mirror of the title text, kept even when the title view is absent; compared against the
	 * no-track string to decide when the title may be cleared.
	 */
	private String statusText;
	/**
	 * Alternates on each blink run: true makes the time label visible, false hides it.
	 */
	private boolean blinkOn = false;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private MenuItem refreshItem;
	/**
	 * Records a refresh animation asked for before the menu existed; onCreateOptionsMenu replays
	 * it once the refresh item is found.
	 */
	private boolean progressWhenReady;
	/**
	 * Decides whether the options menu keeps the refresh item.
	 */
	private boolean refreshNeeded;
	private int lastRotation = -1;

	/**
	 * URI for which a live-stream info fetch is skipped; read and written across threads, hence
	 * volatile, and saved under the key "LastBad7Html".
	 */
	volatile String lastBadHtml;

	/**
	 * Created with the activity on the main thread, so runnables posted to it from task callbacks
	 * run on the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Blink runnable for the paused state: each run flips the current-time label between visible
	 * and invisible. Callers post it on blinker.handler after blinker.interval and set
	 * blinker.running so it is never posted twice.
	 */
	private Blinker blinker = new Blinker(new Runnable()
	{
		public void run()
		{
			if (currentTimeView != null)
			{
				if (blinkOn) currentTimeView.setVisibility(View.VISIBLE);
				else currentTimeView.setVisibility(View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Updates the seek bar and time label once, then posts itself again after 1000 ms only while
	 * the service is playing, so it ends by itself after a pause or stop.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int pos = audioService.getCurrentPosition();
					// -1 means the service has no position; the label then shows 0:00.
					if (pos != -1)
					{
						seekBar.setProgress(pos);
						String timeStr = TimeFormatter.format(pos);
						setCurrentTime(timeStr);
					}
					else
					{
						seekBar.setProgress(pos);
						String timeStr = "0:00";
						setCurrentTime(timeStr);
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	// -- ServiceConnection listener for local service Binder.
	private boolean serviceBound = false;

	/**
	 * Binding callbacks for AudioService. On connect it decides which playlist instance the two
	 * sides share and runs any pending autoplay.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		// -- Called when connection with the activity is established.
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder is a LocalBinder whose serviceRef yields the service object.
			audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
			serviceBound = true;

			updateSeekBar();

			// -- Start the blinker, if necessary.
			if (audioService.getState() == AudioService.PlayerState.Paused)
			{
				if (blinker != null)
				{
					if (!blinker.running)
					{
						blinker.handler.postDelayed(blinker.runnable, blinker.interval);
						blinker.running = true;
					}
				}
			}

			// Three cases: the service has no tracks, so it takes this playlist; it holds a
			// playlist that isSameAs this one, so the activity adopts the service's instance; or
			// it holds another playlist, which is left playing untouched.
			if (currentPlaylist != null)
			{
				if (audioService != null)
				{
					// -- Check if there's a playlist in the service.
					Playlist playlist = audioService.getPlaylist();
					if ((playlist == null) || (playlist.size() == 0))
					{
						// -- No playlist in the service, so give it the activity's playlist.
						audioService.setPlaylist(currentPlaylist);
						audioService.startPosition = 0;
						audioService.setAutoplay(false);
					}
					else
					{
						// -- There was a playlist in the AudioService.
						if (currentPlaylist.isSameAs(playlist))
						{
							// -- Same playlist as in the service, so use the service's instance.
							currentPlaylist = playlist;
							// The adapter must switch too, or rows would keep showing the old
							// instance's current index.
							audioService.startPosition = 0;
							audioService.setAutoplay(false);

							AudioListAdapter adapter =
								(AudioListAdapter) recyclerView.getAdapter();
							if (adapter != null)
								adapter.setPlaylist(playlist);
						}
					}

					// Autoplay waits for the service to be bound; the first track plays and the
					// request is consumed.
					if (pendingAutoplay)
					{
						playTrackAt(0);
						pendingAutoplay = false;
					}
				}
			}

			// The indicators show the stored preferences, which may differ from the adopted
			// instance's modes.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		// -- Called when connection with the activity is disestablished.
		public void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	// -- ServiceConnection listener for local service Binder.
	private boolean cacheBound = false;

	private AudioCacheService cacheService;

	/**
	 * Binding callbacks for AudioCacheService; on connect the service is pointed at this screen's
	 * cache file.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		// -- Called when connection with the activity is established.
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			cacheService =
					(AudioCacheService) ((LocalBinder) service).serviceRef.get();
			cacheBound = true;

			// -- Load the cache file.
			if ("Audio251330_cache.dat".length() > 0)
			{
				// If the service already has another cache file loaded, that file is saved first
				// and this name is left in pendingFileName; the same name clears pendingFileName;
				// if nothing is loaded yet, this file is loaded directly.
				if ((cacheService.loadedFileName != null) &&
					(cacheService.loadedFileName.length() != 0))
				{
					if (!"Audio251330_cache.dat".equals(cacheService.loadedFileName))
					{
						cacheService.pendingFileName = "Audio251330_cache.dat";
						cacheService.saveCache(cacheService.loadedFileName);
					}
					else
					{
						cacheService.pendingFileName = "";
					}
				}
				else
				{
					cacheService.loadCache("Audio251330_cache.dat");
				}
			}
		}

		// -- Called when connection with the activity is disestablished.
		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			// Clears cacheStore, while cacheService keeps its reference.
			cacheStore = null;
		}
	};

	/**
	 * SEQUENTIAL and any unknown mode set the shuffle icon with the inactive tint; SHUFFLE only
	 * changes the tint, keeping the drawable already shown.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode currentMode)
	{
		// -- Set the shuffle mode indicator icon.
		ImageButton shuffleButton =
			findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			switch (currentMode)
			{
				case SEQUENTIAL:
				default:
					shuffleButton.setImageDrawable(
						getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(
						inactiveColor,
						PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleButton.setColorFilter(
						themeColor,
						PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies a shuffle mode to this screen's playlist and to the service's playlist, updates the
	 * indicator, stores the mode under PLAYLIST_MODE and shows message if it is non-empty.
	 */
	private void setShuffleMode(Playlist.ShuffleMode newMode, String message)
	{
		if (currentPlaylist != null)
		{
			currentPlaylist.shuffleMode = newMode;
			if (newMode == Playlist.ShuffleMode.SHUFFLE)
				currentPlaylist.shuffle();
		}

		Playlist playlist = null;
		if (audioService != null)
			playlist = audioService.getPlaylist();
		if (playlist != null)
		{
			playlist.shuffleMode = newMode;
			if (newMode == Playlist.ShuffleMode.SHUFFLE)
			{
				// The service's list takes a copy of this screen's shuffle order only when the
				// order exists and the sizes agree, or the service list is empty. Example: an
				// order of size 3 with 3 service items is copied; with 5 service items the service
				// list is shuffled on its own instead.
				boolean invalidPlaylist = true;

				// -- Check if current playlist matches the service's one.
				if (currentPlaylist != null)
				{
					if (currentPlaylist.shuffleOrder != null)
					{
						if ((playlist.items == null) ||
							(playlist.items.size() == 0) ||
								(currentPlaylist.shuffleOrder.size() ==
								playlist.items.size()))
						{
							invalidPlaylist = false;
							// -- Apply the current playlist's shuffle order.
							playlist.shuffleOrder =
								new ArrayList<>(currentPlaylist.shuffleOrder);
						}
					}
				}

				if (invalidPlaylist)
				{
					// -- No usable shuffle order, so just shuffle the service's playlist.
					playlist.shuffle();
				}
			}
		}

		updateShuffleIndicator(newMode);

		// -- Make mode persistent.
		SharedPreferences prefs = getSharedPreferences(
			"com.brirovan.allbirdsoundsready.AudioActivity",
			MODE_PRIVATE);
		// commit writes synchronously, so the mode is stored before any later read by
		// getShuffleMode.
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE",
					newMode.name());
				editor.commit();
			}
		}

		// -- Show shuffle mode message. Set to null to not show it.
		if ((message != null) && (message.length() > 0))
			showToast(message);
	}

	/**
	 * OFF and any unknown mode get the plain repeat icon in the inactive tint; ONE_TRACK gets the
	 * repeat-one icon and ALL_TRACKS the plain icon, both in themeColor.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode currentMode)
	{
		// -- Set the repeat indicator icon.
		ImageView repeatIcon = findViewById(
			R.id.indicator_repeat);
		if (repeatIcon != null)
		{
			switch (currentMode)
			{
				case OFF:
					repeatIcon.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(
						inactiveColor,
						PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIcon.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
					repeatIcon.setColorFilter(
						themeColor,
						PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIcon.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(ThemeUtils.getColorAttribute(this, R.attr.colorPrimary));
					repeatIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIcon.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(
						inactiveColor,
						PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the repeat mode to the service and to this screen's playlist, updates the icon,
	 * stores it under REPEAT_MODE and shows message if it is non-empty.
	 */
	private void setRepeatMode(Playlist.RepeatMode newMode, String message)
	{
		if (audioService != null)
			audioService.setRepeatMode(newMode);
		if (currentPlaylist != null)
			currentPlaylist.repeatMode = newMode;

		updateRepeatIndicator(newMode);

		// -- Make mode persistent.
		SharedPreferences prefs = getSharedPreferences(
			"com.brirovan.allbirdsoundsready.AudioActivity",
			MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE",
					newMode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0))
			showToast(message);
	}

	private void showConfirmDialog(
		String message,
		DialogInterface.OnClickListener yesButtonListener,
		DialogInterface.OnCancelListener cancelListener
	)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, yesButtonListener);
		// -- Add a Cancel button using the same listener.
		builder.setNegativeButton(android.R.string.cancel, yesButtonListener);
		// Back or a touch outside goes to cancelListener; both buttons go to yesButtonListener,
		// which must therefore check which button was pressed.
		builder
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Exactly one of play and pause is visible: pause only when isPlaying is true and this
	 * playlist is the service's; otherwise play.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		boolean hideButton = isPlaying && isPlaylistPlaying();

		if (playButton == null) playButton = findViewById(R.id.play);
		if (playButton != null)
		{
			if (hideButton) playButton.setVisibility(View.GONE);
			else playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null) pauseButton = findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (hideButton) pauseButton.setVisibility(View.VISIBLE);
			else pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * null never passes, so a null URI never starts a live-stream fetch.
	 */
	private boolean isNotLastBad(String html)
	{
		return ((html != null) && (!html.equals(lastBadHtml)));
	}

	/**
	 * True only when the cache service is bound, the URI is non-empty and a file exists at the
	 * cache path for it.
	 */
	private boolean isCached(String uri)
	{
		return (cacheService != null) && (uri != null) && (uri.length() > 0) &&
			new File(cacheService.getPath(uri)).exists();
	}

	/**
	 * Stores the pending choice and asks the user to open the system write-settings screen for
	 * this package. The return lands in onActivityResult with request code 50, which resumes
	 * through setSoundWithPermission; Cancel or dismissal clears the choice.
	 */
	private void requestWriteSettings(int soundType, int index)
	{
		pendingType = soundType;
		pendingIndex = index;

		DialogInterface.OnClickListener requestListener =
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case Dialog.BUTTON_POSITIVE:
							Intent intent =
								new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.brirovan.allbirdsoundsready"));
							startActivityForResult(intent, 50);
							break;
						default:
						case Dialog.BUTTON_NEGATIVE:
							pendingType = -1;
							pendingIndex = -1;
							break;
					}
				}
			};

		DialogInterface.OnCancelListener cancelListener =
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingType = -1;
					pendingIndex = -1;
				}
			};

		showConfirmDialog(getString(R.string.write_settings_permission_request),
			requestListener, cancelListener);
	}

	/**
	 * Hands playlist to the service while keeping the service's current track where possible. With
	 * no service playlist it is simply set. If currentPlaylist differs from the service's and the
	 * service's playlist is not isSameAs the new one, the service is left alone. Otherwise the
	 * service's current item is located in the new playlist before it replaces the old one.
	 */
	private void applyPlaylistToService(Playlist playlist)
	{
		if (audioService != null)
		{
			if (playlist != null)
			{
				Playlist audioServicePlaylist = audioService.getPlaylist();
				if (audioServicePlaylist != null)
				{
					boolean playlistsSame = false;

					Playlist.validate();

					// -- Check if the current playlist is the same as the service's one.
					Playlist curPlaylist = currentPlaylist;
					// Same instance, or equal on every listed field, means the service already has
					// this content and no index needs recovering.
					if (curPlaylist == audioServicePlaylist)
						playlistsSame = true;
					else if (curPlaylist != null)
					{
						if (ObjectUtils.equal(
							audioServicePlaylist.contentId,
							curPlaylist.contentId) &&
							ObjectUtils.equal(
								audioServicePlaylist.name,
								curPlaylist.name) &&
							ObjectUtils.equal(
								audioServicePlaylist.ownerClassName,
								curPlaylist.ownerClassName) &&
							ObjectUtils.equal(
								audioServicePlaylist.folder,
								curPlaylist.folder) &&
							ObjectUtils.equal(
								audioServicePlaylist.shuffleMode,
								curPlaylist.shuffleMode) &&
							ObjectUtils.equal(
								audioServicePlaylist.updateMode,
								curPlaylist.updateMode) &&
							ObjectUtils.equal(
								audioServicePlaylist.repeatMode,
								curPlaylist.repeatMode) &&
							ObjectUtils.equal(
								audioServicePlaylist.lastUpdated,
								curPlaylist.lastUpdated) &&
							ObjectUtils.equal(
								audioServicePlaylist.items,
								curPlaylist.items) &&
							ObjectUtils.equal(
								audioServicePlaylist.shuffleOrder,
								curPlaylist.shuffleOrder))
						{
							playlistsSame = true;
						}
					}

					if (!playlistsSame)
					{
						// Early return: the service keeps its own playlist, and startPosition is
						// not reset.
						if (!audioServicePlaylist.isSameAs(playlist))
							return;

						int index = -1;

						// First try the service playlist's own index, kept only when the item
						// there is the item the service is playing; this relies on both lists
						// having the same order.
						int itemIndex = audioServicePlaylist.getCurrentIndex();
						if (itemIndex != -1)
						{
							AudioItem serviceItem = audioServicePlaylist.getItem(itemIndex);
							if (AudioItem.isSameItem(serviceItem, audioService.getCurrentItem()))
								index = itemIndex;
						}

						if (index == -1)
						{
							AudioItem serviceItem = audioService.getCurrentItem();
							if (serviceItem != null)
							{
								String audioUri = serviceItem.uri;

								// -- Search by item.
								if (playlist.items != null)
									index = playlist.items.indexOf(serviceItem);
								else
									index = -1;

								if ((index == -1) && (audioUri != null))
								{
									// -- Search by URI.
									if (playlist.items != null)
									{
										int count = playlist.items.size();
										for (int i = 0; i < count; i++)
										{
											AudioItem item = playlist.items.get(i);
											if (audioUri
												.equalsIgnoreCase(item.uri))
											{
												index = i;
												break;
											}
										}
									}
								}
							}
						}

						// An index that is still -1 or out of range leaves the new playlist's
						// current index unchanged.
						if (playlist.isValidIndex(index)) playlist.setCurrentIndex(index);
					}

					// The service's player state is copied so rows show the right play or pause
					// state.
					playlist.playerState = audioService.getState();
				}

				// startPosition is reset so the next play starts from the beginning of the track.
				audioService.setPlaylist(playlist);

				audioService.startPosition = 0;
			}
		}
	}

	/**
	 * A single Toast is reused, so rapid messages replace each other instead of queueing; null or
	 * empty messages are ignored.
	 */
	private void showToast(String message)
	{
		if ((message != null) && (message.length() > 0))
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * themeActivityColor -1 means take the active color from the toolbar theme; any other value is
	 * used as is. inactiveColor starts equal to themeColor and is replaced by the theme's inactive
	 * color when a toolbar theme resource exists. Shuffle and repeat buttons start with the
	 * inactive tint; the other controls get themeColor.
	 */
	private void applyThemeColor(int themeActivityColor)
	{
		if (themeActivityColor == -1)
		{
			// -- Get the color from the toolbar theme of the activity.
			int themeId = ThemeUtils.getThemeResource(this, R.attr.toolbar_theme);
			if (themeId != 0)
			{
				themeColor = ThemeUtils.getActiveColor(ThemeUtils.resolveTheme(this, themeId));
			}
		}
		else
		{
			themeColor = themeActivityColor;
		}

		// -- Set the toolbar button color.
		inactiveColor = themeColor;

		int themeId = ThemeUtils.getThemeResource(this, R.attr.toolbar_theme);
		if (themeId != 0)
		{
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, themeId), themeColor);
		}

		ImageView playButton = findViewById(R.id.play);
		if (playButton != null)
			playButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseButton = findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		TextView trackTitleView = findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setTextColor(themeColor);
		TextView currentTimeView = findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setTextColor(themeColor);
		ImageView prevButton = findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		ImageView nextButton = findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		ImageView shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		ImageView repeatButton = findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		TextView totalTimeView = findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setTextColor(themeColor);
	}

	/**
	 * Checks, in order, that external storage is mounted, that a playlist and a valid item exist,
	 * that the item is not a live stream, and that a ringtone is not being set on a device without
	 * telephony; only then does SetRingtoneService get the item, folder and type.
	 */
	private void setAsSound(int index, int type)
	{
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			if (currentPlaylist != null)
			{
				AudioItem item = (currentPlaylist.isValidIndex(index)) ? currentPlaylist.getItem(index) : null;
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
							Toast.LENGTH_LONG).show();
					}
					else if ((!hasTelephony()) && (type == RingtoneManager.TYPE_RINGTONE))
					{
						// hasTelephony is false only when the phone type is NONE; notification and
						// alarm sounds are allowed there anyway.
						Toast.makeText(this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent intent = new Intent(Audio251330.this, SetRingtoneService.class);
						intent.putExtra("com.brirovan.allbirdsoundsready.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.brirovan.allbirdsoundsready.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
						intent.putExtra("com.brirovan.allbirdsoundsready.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
				else
				{
					Toast.makeText(this,
						R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this,
					R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
				Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The view is looked up on first use and cached.
	 */
	private void setTotalTime(String timeStr)
	{
		if (totalTimeView == null)
			totalTimeView = findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(timeStr);
	}

	/**
	 * Set in onServiceConnected and cleared in onDestroy; a disconnect leaves it set.
	 */
	private AudioService audioService;

	/**
	 * Makes index current in this screen's playlist and asks the service to play it. The item is
	 * read from the adapter's playlist, so nothing plays when the adapter has none or the index
	 * holds no item; recyclerView must already exist.
	 */
	private void playTrackAt(int index)
	{
		if (currentPlaylist != null)
			currentPlaylist.setCurrentIndex(index);

		AudioListAdapter adapter =
			(AudioListAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null)
		{
			Playlist adapterPlaylist = adapter.playlist;
			if (adapterPlaylist != null)
				item = adapterPlaylist.getItem(index);
		}

		if (item != null)
		{
			if (audioService != null)
			{
				// -- Set the playlist in the service.
				audioService.setPlaylist(currentPlaylist);

				// Playback starts at position 0 with autoplay off, whatever the service held
				// before.
				audioService.startPosition = 0;

				audioService.setAutoplay(false);

				// -- Now start playing the track.
				Intent serviceIntent = new Intent(audioService.getPlayAction(),
					null,
					this,
					audioService.getClass());
				// The service learns which track to play only from this extra.
				serviceIntent.putExtra("com.brirovan.allbirdsoundsready.extra.TRACK_INDEX", index);
				startService(serviceIntent);

				// Clearing the cached view makes the next updateSeekBar take the new title from
				// the service.
				trackTitleView = null;

				// If not bound yet, binding with the same play intent triggers onServiceConnected,
				// which refreshes the seek bar; when already bound it is refreshed at once.
				if (!serviceBound)
				{
					serviceBinding = true;
					bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					updateSeekBar();
				}
			}
		}
	}

	/**
	 * The view is looked up on first use and cached; onStop leaves it cached.
	 */
	private void setCurrentTime(String timeStr)
	{
		if (currentTimeView == null)
			currentTimeView = findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(timeStr);
	}

	/**
	 * statusText changes even when the title view cannot be found, so saved state keeps the latest
	 * title.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	/**
	 * Accepts only the three RingtoneManager types used in this class; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type)
	{
		String name;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventName()
	{
		final String eventSuffix = "_event";
		return "Audio".toLowerCase() + eventSuffix;
	}

	/**
	 * Starts a full expansion: a fresh playlist shell with the current modes is placed in the
	 * manager's static slot, and the manager is asked to fill it from the four resource arrays and
	 * save it to the JSON file. The outcome arrives as PLAYLIST_EXPANDED or ERROR in
	 * PlaylistManagerReceiver.
	 */
	private void expandPlaylist()
	{
		Intent expandIntent = new Intent("com.brirovan.allbirdsoundsready.Audio251330.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Audio251330_PlaylistManager.class);

		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.contentId = "Audio251330/playlist_732148_647262_251330";
		playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = getRepeatMode();
		playlistExpander.ownerClassName = getClass().getName();
		// Must be set before startService, since the manager reads this slot when the intent
		// arrives.
		Audio251330_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

		expandIntent.putExtra("com.brirovan.allbirdsoundsready.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio251330_track_files);
		expandIntent.putExtra("com.brirovan.allbirdsoundsready.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio251330_track_titles);
		expandIntent.putExtra("com.brirovan.allbirdsoundsready.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio251330_track_descriptions);
		expandIntent.putExtra("com.brirovan.allbirdsoundsready.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio251330_track_types);
		expandIntent.putExtra("com.brirovan.allbirdsoundsready.PlaylistManager.extra.FILENAME",
			"Audio251330_playlist.json");
		expandIntent.putExtra("com.brirovan.allbirdsoundsready.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);

		// Spins the refresh item, or records the request in progressWhenReady if the menu is not
		// built yet.
		startRefreshAnimation();
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio251330_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Entries are class names relative to the package, as onCreate's index search assumes.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		String[] parentNamesArray = getResources().getStringArray(R.array.activity_000_classes);
		return parentNamesArray;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * Reachability is checked through the static checker against "material".
	 */
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Request code 50 is the write-settings screen opened by requestWriteSettings. If writing is
	 * now allowed and a choice is pending, setSoundWithPermission resumes it, which may still ask
	 * for storage permission; otherwise the choice is dropped. super always runs.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			// -- Returning from the write settings permission screen.
			case 50:
				if (canWriteSettings())
				{
					if ((pendingType != -1) && (pendingIndex != -1))
						setSoundWithPermission(pendingType, pendingIndex);
				}
				else
				{
					pendingType = -1;
					pendingIndex = -1;
				}
				break;
			default:
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Player controls. Play hands currentPlaylist to the service and plays its current index, or 0
	 * without a playlist. Prev and next go to the service when it holds this playlist, else they
	 * only move the list's current row. Shuffle toggles; repeat cycles OFF, ONE_TRACK, ALL_TRACKS,
	 * then OFF.
	 */
	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			Intent intent = null;
			int viewId = v.getId();

			if (viewId == R.id.play)
			{
				// -- Begin or resume playing current track in list.
				if (audioService != null)
				{
					// -- Set the playlist in the service.
					audioService.setPlaylist(currentPlaylist);

					audioService.startPosition = 0;

					// -- Now start playing the track.
					Intent playIntent = new Intent(audioService.getPlayAction(),
						null,
						this,
						audioService.getClass());
					// PLAYER_TYPE is sent as 0 here, the same value onStart sends when binding.
					playIntent.putExtra("com.brirovan.allbirdsoundsready.extra.TRACK_INDEX",
						(currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0));
					playIntent.putExtra("com.brirovan.allbirdsoundsready.extra.PLAYER_TYPE",
						0);
					startService(playIntent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (viewId == R.id.pause)
			{
				// -- Pause currently playing track.
				if (audioService != null)
				{
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (viewId == R.id.stop)
			{
				if (audioService != null)
				{
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (viewId == R.id.prev)
			{
				if (isPlaylistPlaying())
				{
					intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (currentPlaylist != null)
				{
					// Nothing is playing from this list, so only the highlighted row moves; no
					// sound starts.
					currentPlaylist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this,
						R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.next)
			{
				if (isPlaylistPlaying())
				{
					intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (currentPlaylist != null)
				{
					currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this,
						R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.indicator_shuffle)
			{
				if (getShuffleMode() ==
					Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (viewId == R.id.indicator_repeat)
			{
				Playlist.RepeatMode curRepeatMode = getRepeatMode();

				switch (curRepeatMode)
				{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Context menu actions: the group id carries the action code and the item id the track index,
	 * as onCreateTrackContextMenu builds them. An index of -1 or an unknown code goes to super.
	 * Codes 1 to 3 set sounds, 4 shares, 6 shows track info, 11 to 13 download or cancel, 14 to 18
	 * control playback and 19 deletes the cached file.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean result = true;

		int context = item.getGroupId();
		int index = item.getItemId();
		Intent intent = null;

		if (index != -1)
		{
			AudioItem audioItem = null;

			switch (context)
			{
				// -- Context menu entries.
				case 1: // Set as ringtone.
					// The sound actions go through the write-settings check first;
					// setSoundWithPermission then handles storage permission.
					if (ringtoneEnabled)
					{
						if (canWriteSettings())
						{
							setSoundWithPermission(1, index);
						}
						else
						{
							requestWriteSettings(1, index);
						}
					}
					break;
				case 2: // Set as notification sound.
					if (notificationEnabled)
					{
						if (canWriteSettings())
						{
							setSoundWithPermission(2, index);
						}
						else
						{
							requestWriteSettings(2, index);
						}
					}
					break;
				case 3: // Set as alarm sound.
					if (alarmEnabled)
					{
						if (canWriteSettings())
						{
							setSoundWithPermission(3, index);
						}
						else
						{
							requestWriteSettings(3, index);
						}
					}
					break;
				// The share text comes from describeTrack for the chosen row; the chooser starts
				// only when an item was found.
				case 4: // Share this song.
					if (shareEnabled)
					{
						if (currentPlaylist != null)
						{
							audioItem = currentPlaylist.getItem(index);

							if (audioItem != null)
							{
								String shareText = describeTrack(audioItem);
								if (shareText.length() == 0)
								{
									shareText = getString(R.string.listening_to,
										ActivityTitles.getTitle(this, activityIndex));
								}

								intent = new Intent(android.content.Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
							}
							else
							{
								Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this,
								R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (intent != null)
							startActivity(intent);
					}
					break;
				// Stores the item and opens dialog 3; onPrepareDialog for that id starts the
				// metadata fetch.
				case 6: // Track Info.
					if (currentPlaylist != null)
					{
						audioItem = currentPlaylist.getItem(index);
						if (audioItem != null)
						{
							audioItem.type.isLiveStream();
							trackInfoItem = audioItem;
							showDialog(3);
						}
					}
					break;
				// With the cache service bound, download is called directly with autoplay set;
				// otherwise a DOWNLOAD intent with AUTOPLAY true starts the service, and its
				// broadcast plays the track in AudioCacheServiceReceiver.
				case 11:  // Download cache item and play it.
					if (currentPlaylist != null)
					{
						AudioItem audioItemData = currentPlaylist.getItem(index);
						if (audioItemData != null)
						{
							if (audioItemData.isDownloadable() && (!audioItemData.type.isLiveStream()))
							{
								if (cacheService != null)
								{
									cacheService.download(audioItemData.uri, false, true);
								}
								else
								{
									intent = new Intent("com.brirovan.allbirdsoundsready.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.brirovan.allbirdsoundsready.extra.FROM_URI", audioItemData.uri);
									intent.putExtra("com.brirovan.allbirdsoundsready.extra.AUTOPLAY", true);
									startService(intent);
								}

								getEventName();
								getActivityTitleForAnalytics();
							}
						}
					}
					break;
				case 12:  // Manually download a cache item.
					if (currentPlaylist != null)
					{
						AudioItem audioItemData = currentPlaylist.getItem(index);
						if (audioItemData != null)
						{
							if (audioItemData.isDownloadable() && (!audioItemData.type.isLiveStream()))
							{
								if (cacheService != null)
								{
									cacheService.download(audioItemData.uri, false, false);
								}
								else
								{
									intent = new Intent("com.brirovan.allbirdsoundsready.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.brirovan.allbirdsoundsready.extra.FROM_URI", audioItemData.uri);
									intent.putExtra("com.brirovan.allbirdsoundsready.extra.AUTOPLAY", false);
									startService(intent);
								}
							}
						}
					}
					break;
				case 13:  // Cancel pending download.
					if (currentPlaylist != null)
					{
						if (cacheService != null)
						{
							AudioItem audioItemData = currentPlaylist.getItem(index);
							if (audioItemData != null)
							{
								AudioCacheService service = cacheService;
								String uri = audioItemData.uri;
								if ((service.cache != null) && (uri != null) && (uri.length() > 0))
								{
									CacheItem.CacheStatus status = service.cache.getStatus(uri);
									// Only a download whose status is DOWNLOADING is cancelled,
									// through a CANCEL intent sent to FileDownloader from the
									// cache service's context.
									if ((status != CacheItem.CacheStatus.QUEUED) &&
										(status == CacheItem.CacheStatus.DOWNLOADING))
									{
										Intent cancelIntent = new Intent(
											"com.brirovan.allbirdsoundsready.FileDownloader.action.CANCEL",
											null, service.getApplicationContext(), FileDownloader.class);
										cancelIntent.putExtra("com.brirovan.allbirdsoundsready.extra.FROM_URI", uri);
										service.startService(cancelIntent);
									}
								}
							}
						}
					}
					break;
				// Codes 14 and 15 do the same: play the chosen row.
				case 14:  // Play / Resume.
					playTrackAt(index);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case 15:  // Play File (default).
					playTrackAt(index);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				// Pause and stop act only when the row is the current track of the playlist the
				// service holds, so a menu on another row does nothing.
				case 16:  // Pause.
					if (audioService != null)
					{
						if (currentPlaylist != null)
						{
							if ((currentPlaylist.isSameAs(audioService.getPlaylist()))
								&& (currentPlaylist.isCurrentIndex(index)))
							{
								audioService.startPosition = 0;
								audioService.setAutoplay(false);

								intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
								startService(intent);
							}
						}
					}
					break;
				case 17:  // Stop.
					if (audioService != null)
					{
						if (currentPlaylist != null)
						{
							if ((currentPlaylist.isSameAs(audioService.getPlaylist()))
								&& (currentPlaylist.isCurrentIndex(index)))
							{
								audioService.startPosition = 0;
								audioService.setAutoplay(false);

								intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
								startService(intent);
							}
						}
					}
					break;
				// For the service's current track this seeks to 0 and resets stored progress; for
				// any other row only the stored progress is reset, which needs the cache service.
				case 18:  // Reset playback position to beginning.
					if (audioService != null)
					{
						if (currentPlaylist != null)
						{
							boolean refreshAdapter = false;
							if ((currentPlaylist.isSameAs(audioService.getPlaylist()))
								&& (currentPlaylist.isCurrentIndex(index)))
							{
								audioService.startPosition = 0;
								audioService.setAutoplay(false);

								audioService.seekTo(0);

								if (cacheService != null)
								{
									cacheService.setProgress(
										currentPlaylist.getItemUri(index), 0);
								}
								refreshAdapter = true;
							}
							else if (cacheService != null)
							{
								cacheService.setProgress(
									currentPlaylist.getItemUri(index), 0);
								refreshAdapter = true;
							}

							if (refreshAdapter)
							{
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null)
									adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				// Deletes directly when the cache service is bound, otherwise through a DELETE
				// intent; either way the resulting DELETED broadcast triggers a sync.
				case 19: // Delete cache file.
					if (currentPlaylist != null)
					{
						AudioItem audioItemData = currentPlaylist.getItem(index);
						if (audioItemData != null)
						{
							if (cacheService != null)
							{
								cacheService.deleteCachedFile(audioItemData.uri);
							}
							else
							{
								intent = new Intent("com.brirovan.allbirdsoundsready.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.brirovan.allbirdsoundsready.extra.FROM_URI", audioItemData.uri);
								startService(intent);
							}
						}
					}
					break;
				default:
					result = super.onContextItemSelected(item);
					break;
			}
		}
		else
		{
			result = super.onContextItemSelected(item);
		}

		return result;
	}

	/**
	 * Negative indexes from the adapter are ignored.
	 */
	@Override
	public void onTrackSelected(int index)
	{
		if (index >= 0)
		{
			playTrackAt(index);

			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Builds the long-press menu for a valid row. Group ids 1, 2, 3, 4 and 6 are the action codes
	 * onContextItemSelected reads, and the track index rides in the item id. Track info appears
	 * only when the row has an item.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int index)
	{
		if ((currentPlaylist != null) && (currentPlaylist.isValidIndex(index)))
		{
			AudioItem item = currentPlaylist.getItem(index);

			if (item != null)
			{
				menu.setHeaderTitle(item.title);

				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Ringtone needs telephony; notification, alarm and share depend only on their flags.
			if (ringtoneEnabled && (hasTelephony()))
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			if (notificationEnabled)
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			if (alarmEnabled)
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled)
				menu.add(4, index, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Sets up the screen in this order: title, the music controls inflated from their stub, click
	 * wiring, the list, this activity's index in the parent list, saved state, and finally the
	 * playlist, which is built at once or requested from the manager. The theme color is applied
	 * last, after the controls exist.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// -- Set the title.
		setToolbarTitle(R.string.Audio251330_activity_title);

		// NO_ID keeps the inflated layout's own root id; if inflation returns nothing the stub is
		// hidden.
		ViewStub controlBar = findViewById(R.id.music_controls);
		if (controlBar != null)
		{
			controlBar.setLayoutResource(R.layout.music_controls);
			controlBar.setInflatedId(View.NO_ID);
			View inflateResult = controlBar.inflate();
			if (inflateResult == null)
			{
				controlBar.setVisibility(View.GONE);
			}
		}

		if (playButton == null) playButton = findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null) pauseButton = findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton button = findViewById(R.id.prev);
		if (button != null)
			button.setOnClickListener(this);
		button = findViewById(R.id.next);
		if (button != null)
			button.setOnClickListener(this);
		button = findViewById(R.id.indicator_shuffle);
		if (button != null)
			button.setOnClickListener(this);
		button = findViewById(R.id.indicator_repeat);
		if (button != null)
			button.setOnClickListener(this);

		// -- Use this setting to improve performance if you know that changes
		//		in content do not change the layout size of the RecyclerView.
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		// -- Use a linear layout manager.
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// The counter is raised before each comparison, so the first match yields 0. Example:
		// entries "Main" and "Audio251330" give 1; with no match the index goes back to -1.
		if (activityIndex == -1)
		{
			// -- Compute index of current activity in the parent class list.
			boolean found = false;
			String[] parentClassNamesArray = getResources().getStringArray(R.array.activity_000_classes);
			String childClassName = getClass().getName();
			String fullPath = getPackageName() + ".";
			for (String parentClassName : parentClassNamesArray)
			{
				activityIndex++;
				String className = fullPath + parentClassName;
				if (childClassName.equals(className))
				{
					found = true;
					break;
				}
			}
			if (!found) activityIndex = -1;
		}

		// -- Restore savedInstanceState.
		boolean restoringTrackInfo = false;
		// Keys match those written in onSaveInstanceState; a fetch that was running or a dialog
		// that was open marks restoringTrackInfo.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			restoringTrackInfo = (trackInfoItem != null) || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		// Autoplay is never carried across recreation.
		pendingAutoplay = false;

		// If the manager is already loading, its broadcast will deliver the playlist and nothing
		// is requested here.
		if (!Audio251330_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this);
			if (playlistExpandable)
			{
				refreshNeeded = true;
				// A normal start accepts a saved playlist up to 86,400,000 ms, that is 24 hours
				// old; while track info is being restored the age limit sent is 0.
				loadPlaylist((!showingTrackInfo && !restoringTrackInfo) ? 86400000L : 0L);
			}
			else
			{
				// Non-expandable playlists are built synchronously from the four resource arrays
				// and shown at once, with no manager round trip.
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);

				playlistExpander.contentId = "Audio251330/playlist_732148_647262_251330";
				playlistExpander.state = Playlist.PlaylistExpander.ExpanderState.READY;

				// -- Obtain the playlist arrays from the resources.
				String[] files, titles, descriptions, trackTypes;
				Resources resources = getResources();

				files = resources.getStringArray(
					R.array.Audio251330_track_files);
				titles = resources.getStringArray(
					R.array.Audio251330_track_titles);
				descriptions = resources.getStringArray(
					R.array.Audio251330_track_descriptions);
				trackTypes = resources.getStringArray(
					R.array.Audio251330_track_types);

				// -- Set the playlist's items.
				playlistExpander.setTracks(files, titles, descriptions, trackTypes);

				playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				playlistExpander.shuffleMode = getShuffleMode();
				playlistExpander.repeatMode = getRepeatMode();
				playlistExpander.ownerClassName = this.getClass().getName();

				currentPlaylist = playlistExpander.build();

				refreshList();
			}
		}
		else
		{
			// Only a fresh start works out expandability here; after recreation the restored flags
			// stay.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this);
				refreshNeeded = playlistExpandable;
			}
			if (Audio251330_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}

		// The volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdsHelper.setupContentAd(this, findViewById(R.id.contentAdLayout));
		// The rotation at creation is kept in lastRotation.
		Display display =
			((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();
		applyThemeColor(-1);
	}

	/**
	 * Dialog 2 shows track info and dialog 3 is the progress shown while it is fetched. Both clear
	 * their flags on dismissal so a recreated screen does not show them again.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
		{
			// -- 2: Track Info.
			case 2:
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView =
					factory.inflate(R.layout.audio_track_info, null);

				AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
				alertBuilder.setTitle(R.string.track_info_dialog_title);
				dialog = alertBuilder
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
				break;

			// -- 3: Getting Track Info.
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);

				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling the progress dialog cancels the fetch and removes the dialog,
						// so the next showDialog(3) builds a new one and starts a new fetch.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/**
	 * Share is kept as a toolbar action when showShareAction is set, and refresh only when
	 * refreshNeeded; an animation requested before the menu existed is started now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (refreshNeeded)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) startRefreshAnimation();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * super runs first, then any track info task is cancelled and the service reference dropped;
	 * unbinding has already happened in onStop.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// -- Clean up.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
	}

	/**
	 * Returns true for handled items; the shuffle entries return false, and every false result is
	 * passed to super as well.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = true;

		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				Toast.makeText(this,
					R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
			// The scroll position is saved before re-expanding, so refreshList can return to it.
			case R.id.refresh:
			{
				// -- Save the current list state and then re-expand the current playlist.
				saveListState();

				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();

				result = true;
				break;
			}
			case R.id.stop:
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				result = true;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
					null);
				result = false;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
					null);
				result = false;
				break;
			case R.id.repeat_mode_off:
				if (currentPlaylist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				else
				{
					result = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (currentPlaylist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				else
				{
					result = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (currentPlaylist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				else
				{
					result = false;
				}
				break;
			// Share text prefers the service's now-playing text plus a shareable URI when a track
			// is loaded; otherwise this list's current item; if still empty, the activity title is
			// used.
			case R.id.share:
			{
				String shareText = "";
				if ((audioService != null) && (audioService.isTrackLoaded()))
				{
					String trackTitle = audioService.getNowPlayingText();
					if ((trackTitle != null) && (trackTitle.length() > 0) && (!trackTitle.equals(
						getString(R.string.no_track))))
						shareText = getString(R.string.listening_to, trackTitle);
					AudioItem serviceItem = audioService.getCurrentItem();
					if (serviceItem != null)
					{
						if (serviceItem.isUriShareable())
						{
							if (shareText.length() > 0)
								shareText += " ";
							shareText += serviceItem.uri;
						}
					}
				}
				else if ((currentPlaylist != null) && (currentPlaylist.getCurrentIndex() != -1))
				{
					AudioItem audioItem = currentPlaylist.getCurrentItem();
					shareText = describeTrack(audioItem);
				}

				if (shareText.length() == 0)
				{
					shareText = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
				}

				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				result = true;
			}
			break;
			default:
				result = false;
				break;
		}

		return result || super.onOptionsItemSelected(item);
	}

	/**
	 * The list scroll position is written on every pause.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		saveListState();

		retainingInstance = false;
	}

	/**
	 * Fills dialog 2 from the trackInfo fields, and for dialog 3 starts the fetch that will later
	 * fill them. Live streams use a Shoutcast query, asset tracks read metadata from the asset
	 * file, other tracks from their stream.
	 */
	@Override
	protected void onPrepareDialog(int id, final Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			// -- Show track info
			case 2:
				// Each optional section, heading, divider and text, is shown only when its field
				// is non-empty; the title always shows, falling back to track_has_no_title.
				if (showingTrackInfo && (trackInfoView != null))
				{
					// -- Set title text.
					TextView textControl = trackInfoView.findViewById(R.id.title_text);
					if (textControl != null)
					{
						if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
							textControl.setText(trackInfoTitle);
						else
							textControl.setText(getString(R.string.track_has_no_title));
					}

					// -- Set artist text.
					View artistLabel =
						trackInfoView.findViewById(R.id.artist_heading);
					View artistDivider =
						trackInfoView.findViewById(R.id.artist_line);
					TextView artistText =
						trackInfoView.findViewById(R.id.artist_text);
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
					{
						if (artistLabel != null) artistLabel.setVisibility(View.VISIBLE);
						if (artistDivider != null) artistDivider.setVisibility(View.VISIBLE);
						if (artistText != null)
						{
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistLabel != null) artistLabel.setVisibility(View.GONE);
						if (artistDivider != null) artistDivider.setVisibility(View.GONE);
						if (artistText != null) artistText.setVisibility(View.GONE);
					}

					// -- Set album text.
					View albumLabel =
						trackInfoView.findViewById(R.id.album_heading);
					View albumDivider =
						trackInfoView.findViewById(R.id.album_line);
					TextView albumText =
						trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
					{
						if (albumLabel != null) albumLabel.setVisibility(View.VISIBLE);
						if (albumDivider != null) albumDivider.setVisibility(View.VISIBLE);
						if (albumText != null)
						{
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumLabel != null) albumLabel.setVisibility(View.GONE);
						if (albumDivider != null) albumDivider.setVisibility(View.GONE);
						if (albumText != null) albumText.setVisibility(View.GONE);
					}

					// -- Set year text.
					View yearLabel =
						trackInfoView.findViewById(R.id.year_heading);
					View yearDivider =
						trackInfoView.findViewById(R.id.year_line);
					TextView yearText =
						trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
					{
						if (yearLabel != null) yearLabel.setVisibility(View.VISIBLE);
						if (yearDivider != null) yearDivider.setVisibility(View.VISIBLE);
						if (yearText != null)
						{
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearLabel != null) yearLabel.setVisibility(View.GONE);
						if (yearDivider != null) yearDivider.setVisibility(View.GONE);
						if (yearText != null) yearText.setVisibility(View.GONE);
					}

					// -- Set shoutcast text.
					View shoutcastLabel =
						trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastDivider =
						trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText =
						trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
					{
						if (shoutcastLabel != null) shoutcastLabel.setVisibility(View.VISIBLE);
						if (shoutcastDivider != null) shoutcastDivider.setVisibility(View.VISIBLE);
						if (shoutcastText != null)
						{
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastLabel != null) shoutcastLabel.setVisibility(View.GONE);
						if (shoutcastDivider != null) shoutcastDivider.setVisibility(View.GONE);
						if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
					}

					// -- Set description text.
					View descLabel =
						trackInfoView.findViewById(R.id.description_heading);
					View descDivider =
						trackInfoView.findViewById(R.id.description_line);
					TextView descText =
						trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
					{
						if (descLabel != null) descLabel.setVisibility(View.VISIBLE);
						if (descDivider != null) descDivider.setVisibility(View.VISIBLE);
						if (descText != null)
						{
							descText.setText(trackInfoDescription);
							descText.setVisibility(View.VISIBLE);

							// -- Set scroll position to what was previously saved.
							final ScrollView scrollView =
								trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// Posted so the scroll runs after the dialog has laid out the
								// text; scrolling earlier could not reach the saved offset.
								scrollView.post(new Runnable()
								{
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});

							}
						}
					}
					else
					{
						if (descLabel != null) descLabel.setVisibility(View.GONE);
						if (descDivider != null) descDivider.setVisibility(View.GONE);
						if (descText != null) descText.setVisibility(View.GONE);
					}
				}
				break;

			// Without an item the progress dialog is removed again through the handler and nothing
			// is fetched.
			case 3: // -- Get track information.
				final AudioItem audioItem = trackInfoItem;
				if (audioItem != null)
				{
					if (audioItem.type.isLiveStream())
					{
						// A live URI equal to lastBadHtml skips the network query and shows the
						// item's own details at once.
						if (isNotLastBad(audioItem.uri))
						{
							trackInfoItem = audioItem;

							AsyncTaskListener listener = new AsyncTaskListener()
							{
								public void onComplete(Object o)
								{
									ShoutcastInfo radioInfo =
										(ShoutcastInfo) o;
									showTrackInfo(audioItem, radioInfo);
								}
								public void onError(Object o)
								{
									showTrackInfo(audioItem, ShoutcastInfo.empty());
								}
							};

							// The task is kept in trackInfoTask so cancel and onDestroy can stop
							// it.
							ShoutcastInfoTask infoTask = new ShoutcastInfoTask(listener);
							trackInfoTask = infoTask;
							infoTask.execute(audioItem.uri);
						}
						else
						{
							showTrackInfo(audioItem, ShoutcastInfo.empty());
						}
					}
					else
					{
						trackInfoItem = audioItem;

						AsyncTaskListener listener = new AsyncTaskListener()
						{
							public void onComplete(Object o)
							{
								MediaMetadataRetriever mediaMetadataRetriever =
									(MediaMetadataRetriever) o;

								String artist =
									mediaMetadataRetriever.extractMetadata(
										MediaMetadataRetriever.METADATA_KEY_ARTIST);
								String title =
									mediaMetadataRetriever.extractMetadata(
										MediaMetadataRetriever.METADATA_KEY_TITLE);
								String album =
									mediaMetadataRetriever.extractMetadata(
										MediaMetadataRetriever.METADATA_KEY_ALBUM);
								String year =
									mediaMetadataRetriever.extractMetadata(
										MediaMetadataRetriever.METADATA_KEY_YEAR);

								// Tags win over the playlist data, except that an empty title
								// falls back to the item's title; album, artist and year are
								// trimmed, and null becomes an empty string.
								if ((title == null) || (title.length() == 0))
									title = audioItem.title;

								trackInfoTitle = title;
								trackInfoAlbum = (album != null) ? album.trim() : "";
								trackInfoArtist = (artist != null) ? artist.trim() : "";
								trackInfoYear = (year != null) ? year.trim() : "";
								trackInfoShoutcast = "";
								trackInfoDescription = audioItem.description;
								trackInfoScrollY = 0;

								// release may throw IOException; the error is printed and the
								// dialog flow goes on.
								try
								{
									mediaMetadataRetriever.release();
								}
								catch (IOException e)
								{
									e.printStackTrace();
								}

								trackInfoTask = null;
								trackInfoItem = null;

								// Dialog changes are posted to the main-thread handler: the
								// progress dialog goes away and dialog 2 opens with the new
								// fields.
								if (handler != null)
								{
									handler.post(new Runnable()
									{
										public void run()
										{
											removeDialog(3);

											showingTrackInfo = true;
											showDialog(2);
										}
									});
								}
							}

							// On error the progress dialog is removed and no info dialog opens.
							public void onError(Object o)
							{
								trackInfoTask = null;
								trackInfoItem = null;
								if (handler != null)
								{
									handler.post(new Runnable()
									{
										public void run()
										{
											removeDialog(3);
										}
									});
								}
							}
						};

						if (audioItem.isAsset())
						{
							AssetMetadataTask assetTask = new AssetMetadataTask(listener);
							trackInfoTask = assetTask;

							try
							{
								String audioSrc = audioItem.uri;
								// A non-empty playlist folder is put in front of the asset name.
								// Example: folder "sounds" and URI "wren.mp3" open
								// "sounds/wren.mp3".
								if ((currentPlaylist.folder != null) &&
									(!"".equals(currentPlaylist.folder)))
								{
									audioSrc = currentPlaylist.folder + "/" + audioSrc;
								}

								assetTask.execute(getAssets().openFd(audioSrc));
							}
							catch (IOException e)
							{
								e.printStackTrace();
								trackInfoTask = null;
								trackInfoItem = null;
								if (handler != null)
								{
									handler.post(new Runnable()
									{
										public void run()
										{
											removeDialog(3);
										}
									});
								}
							}
						}
						else
						{
							StreamMetadataTask streamTask = new StreamMetadataTask(listener);
							trackInfoTask = streamTask;
							streamTask.execute(audioItem.uri);
						}
					}
				}
				else
				{
					if (handler != null)
					{
						handler.post(new Runnable()
						{
							public void run()
							{
								removeDialog(3);
							}
						});
					}
				}
				break;

			default:
				break;
		}
	}

	/**
	 * Ticks the submenu entries that match the stored shuffle and repeat modes, with unknown
	 * repeat modes shown as off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem menuItem;

		menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null)
		{
			SubMenu menuGroup = menuItem.getSubMenu();
			if (menuGroup != null)
			{
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				int id = ((shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
					R.id.shuffle_mode_off :
					R.id.shuffle_mode_on);

				MenuItem checkedItem = menuGroup.findItem(id);
				if (checkedItem != null)
					checkedItem.setChecked(true);
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null)
		{
			SubMenu menuGroup = menuItem.getSubMenu();
			if (menuGroup != null)
			{
				Playlist.RepeatMode repeatMode =
					getRepeatMode();

				int id = 0;
				switch (repeatMode)
				{
					case OFF:
						id = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						id = R.id.repeat_mode_off;
						break;
				}

				MenuItem checkedItem = menuGroup.findItem(id);
				if (checkedItem != null)
					checkedItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 are the soundType values from setSoundWithPermission; a grant sets the
	 * pending track as that sound. An empty result array means the request was cancelled.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The pending choice is cleared after any result, granted or not.
		pendingType = -1;
		pendingIndex = -1;
	}

	/**
	 * For expandable playlists: an EXPANDED status starts a fresh expansion and a SAVED status
	 * reloads the file with the 24-hour limit; other statuses do nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdsHelper.refresh();

			PlaylistStatus status = Audio251330_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				// -- Start loading the saved playlist.
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Marks that the instance is being retained across a configuration change.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Stores track info and UI flags under the keys onCreate reads. The scroll offset of the info
	 * dialog is taken only while it is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (trackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null))
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the AudioService unless bound or already binding, always binds the AudioCacheService,
	 * and registers each receiver not already registered. Everything set up here is undone in
	 * onStop.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		// The stored player type is read, but the binding intent below sends 0 as PLAYER_TYPE.
		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound)
		{
			if (!serviceBinding)
			{
				serviceBinding = true;
				Intent serviceIntent =
					new Intent("com.brirovan.allbirdsoundsready.audio.action.START",
						null,
						this,
						AudioService.class);
				serviceIntent.putExtra(
					"com.brirovan.allbirdsoundsready.extra.PLAYER_TYPE",
					0);
				bindService(serviceIntent,
					audioConnection,
					Context.BIND_AUTO_CREATE);
			}
		}
		// -- Bind the AudioCacheService; onStop unbinds it.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// Each receiver field is null after onStop, so registration happens once per start.
		if (audioReceiver == null)
		{
			// -- Install the BroadcastReceiver to get updates on the audio state.
			IntentFilter audioIntentFilter = new IntentFilter("com.brirovan.allbirdsoundsready.broadcast.STATE_CHANGED");
			audioIntentFilter.addAction("com.brirovan.allbirdsoundsready.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioIntentFilter.addAction("com.brirovan.allbirdsoundsready.broadcast.POSITION_CHANGED");
			audioIntentFilter.addAction("com.brirovan.allbirdsoundsready.broadcast.TRACK_CHANGED");
			audioIntentFilter.addAction("com.brirovan.allbirdsoundsready.broadcast.ERROR");
			audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				registerReceiver(audioReceiver, audioIntentFilter);
		}

		if (ringtoneReceiver == null)
		{
			// -- Install the BroadcastReceiver to get the status on setting a ringtone.
			IntentFilter ringtoneIntentFilter = new IntentFilter("com.brirovan.allbirdsoundsready.SetRingtoneService.RINGTONE_SET");
			ringtoneIntentFilter.addAction("com.brirovan.allbirdsoundsready.SetRingtoneService.ERROR");
			ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				registerReceiver(ringtoneReceiver, ringtoneIntentFilter);
		}

		if (playlistReceiver == null)
		{
			// -- Install the BroadcastReceiver to get updates on the playlist state.
			IntentFilter playlistIntentFilter = new IntentFilter(
				"com.brirovan.allbirdsoundsready.Audio251330.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistIntentFilter.addAction("com.brirovan.allbirdsoundsready.Audio251330.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistIntentFilter.addAction("com.brirovan.allbirdsoundsready.Audio251330.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistIntentFilter.addAction("com.brirovan.allbirdsoundsready.Audio251330.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistIntentFilter.addAction("com.brirovan.allbirdsoundsready.Audio251330.PlaylistManager.broadcast.ERROR");
			playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				registerReceiver(playlistReceiver, playlistIntentFilter);
		}

		if (cacheReceiver == null)
		{
			// -- Install the BroadcastReceiver to sync the playlist with the audio cache.
			IntentFilter cacheIntentFilter = new IntentFilter("com.brirovan.allbirdsoundsready.AudioCache.broadcast.LOADED");
			cacheIntentFilter.addAction("com.brirovan.allbirdsoundsready.AudioCache.broadcast.DOWNLOADED");
			cacheIntentFilter.addAction("com.brirovan.allbirdsoundsready.AudioCache.broadcast.DELETED");
			cacheIntentFilter.addAction("com.brirovan.allbirdsoundsready.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			cacheReceiver = new AudioCacheServiceReceiver();
			registerReceiver(cacheReceiver, cacheIntentFilter);
		}

		// -- Update the UI (specifically seekbar and buttons).
		updateSeekBar();
	}

	/**
	 * Undoes onStart: saves an expandable playlist unless the manager is already saving, cancels
	 * the sync task, unbinds both services, unregisters all receivers and drops cached views so
	 * they are looked up again.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		// -- Save the playlist unless the PlaylistManager is already saving it.
		if (playlistExpandable)
		{
			if (!Audio251330_PlaylistManager.isSaving(this))
				savePlaylistFile();
		}

		// -- Cancel the cache sync task.
		if (syncTask != null)
		{
			syncTask.cancel(true);
			syncTask = null;
		}

		// -- Unbind from the AudioService.
		if (serviceBound)
		{
			// serviceBinding is cleared with serviceBound, letting the next onStart bind again.
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		// -- Unbind from the AudioCacheService.
		unbindService(cacheConnection);
		cacheBound = false;

		if (audioReceiver != null)
		{
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		if (cacheReceiver != null)
		{
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// These views are looked up again on next use; the AudioServiceReceiver Stopped case and
		// updateSeekBar do so.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	/**
	 * A vibrant color other than opaque white becomes the controls' background; the theme color is
	 * reapplied to the control tints either way.
	 */
	@Override
	protected void onToolbarSwatchReady(int vibrantColor, int themeColor)
	{
		if (vibrantColor != 0xFFFFFFFF)
		{
			swatchColor = vibrantColor;
			LinearLayout layout =
				findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(swatchColor);
		}

		applyThemeColor(themeColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Shows the info dialog for a live stream. The fields are filled on the main thread, after the
	 * progress dialog is removed: title plus current song title, and a status block with online
	 * state, listeners and bitrate.
	 */
	private void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo radioInfo)
	{
		trackInfoTask = null;
		trackInfoItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				public void run()
				{
					// -- Remove the progress dialog.
					removeDialog(3);

					String lineSeparator =
						System.getProperty("line.separator");

					// radioInfo is compared by reference with ShoutcastInfo.empty(); the error
					// path passes that same call, so only a real response builds the status block.
					if ((radioInfo != null) &&
						(radioInfo != ShoutcastInfo.empty()))
					{
						String cleansedTitle = "";
						// The song title is placed two line separators below the station title
						// when present.
						if (radioInfo.getSongTitle().length() > 0)
							cleansedTitle = audioItem.title + lineSeparator +
								lineSeparator + radioInfo.getSongTitle();
						else
							cleansedTitle =
								audioItem.title;

						trackInfoTitle = cleansedTitle;

						String status = "";
						// A non-zero status reads as online, zero as offline.
						if (radioInfo.status != 0)
							status += getString(R.string.metadata_status_online) +
								lineSeparator;
						else
							status += getString(R.string.metadata_status_offline) +
								lineSeparator;
						status += getString(
							R.string.metadata_current_listeners,
							radioInfo.currentListeners,
							radioInfo.uniqueListeners) +
							lineSeparator;
						status += getString(
							R.string.metadata_peak_listeners,
							radioInfo.peakListeners) +
							lineSeparator;
						status += getString(
							R.string.metadata_max_listeners,
							radioInfo.maxListeners) +
							lineSeparator;
						status += getString(
							R.string.metadata_bitrate,
							radioInfo.bitrate);

						trackInfoShoutcast = status;
					}
					else
					{
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
					}

					// Live streams have no artist, album or year sections; description comes from
					// the playlist item.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);

					isNotLastBad(audioItem.uri);
				}
			});
		}
	}

	/**
	 * Creates the list adapter on first call and later only swaps its playlist, then scrolls to
	 * the stored position and runs a pending autoplay.
	 */
	private void refreshList()
	{
		if (recyclerView != null)
		{
			if (recyclerView.getAdapter() == null)
			{
				AudioListAdapter adapter =
					new AudioListAdapter(Audio251330.this,
					this, this, currentPlaylist);
				recyclerView.setAdapter(adapter);
			}
			else
			{
				AudioListAdapter adapter =
					(AudioListAdapter) recyclerView.getAdapter();
				if (adapter != null)
					adapter.setPlaylist(currentPlaylist);
			}

			// "listIndex" is written by saveListState; the first row is used when none is stored.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				int pos = prefs.getInt("listIndex", 0);
				if (layoutManager != null)
				{
					layoutManager.scrollToPosition(pos);
				}
			}

			// -- Autoplay the first track if requested.
			if ((pendingAutoplay) && (currentPlaylist != null) && (audioService != null))
			{
				Playlist playlist = audioService.getPlaylist();
				boolean isPlaylistPlaying =
					currentPlaylist.isSameAs(playlist);

				// Autoplay starts only when the service is stopped, or paused on another playlist;
				// it never interrupts this playlist's playback.
				if ((audioService.isStopped()) ||
					((audioService.isPaused()) && (!isPlaylistPlaying)))
				{
					// -- Automatically play the first track in the set.
					playTrackAt(0);
				}

				pendingAutoplay = false;
			}
		}
	}

	/**
	 * The stored REPEAT_MODE wins, defaulting to OFF. valueOf throws if the stored text is not a
	 * constant name. The playlist and service fallbacks are used only when no preferences object
	 * is returned.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences prefs = getSharedPreferences(
			"com.brirovan.allbirdsoundsready.AudioActivity",
			MODE_PRIVATE);
		if (prefs != null)
		{
			String modeStr = prefs.getString("REPEAT_MODE",
				Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(modeStr);
		}
		if (repeatMode == null)
		{
			if (currentPlaylist != null)
				repeatMode = currentPlaylist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	/**
	 * Same rules as getRepeatMode, for PLAYLIST_MODE with SEQUENTIAL as default.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;

		SharedPreferences prefs = getSharedPreferences(
			"com.brirovan.allbirdsoundsready.AudioActivity",
			MODE_PRIVATE);
		if (prefs != null)
		{
			String shuffleStr = prefs.getString("PLAYLIST_MODE",
				Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleStr);
		}
		if (shuffleMode == null)
		{
			if (currentPlaylist != null)
				shuffleMode = currentPlaylist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Stores the first fully visible row and, with a playlist, its player state and current track
	 * in this activity's preferences.
	 */
	private void saveListState()
	{
		if (layoutManager != null)
		{
			int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, so the top is stored instead.
			if (pos == -1)
				pos = 0;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", pos);
					if (currentPlaylist != null)
					{
						editor.putString("playerState",
							currentPlaylist.playerState.name());
						editor.putInt("currentTrack",
							currentPlaylist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * True when the service holds a playlist isSameAs this one; it says nothing about whether
	 * audio is actually playing.
	 */
	private boolean isPlaylistPlaying()
	{
		return((audioService != null) &&
			(currentPlaylist != null) &&
			(currentPlaylist.isSameAs(audioService.getPlaylist())));
	}

	/**
	 * Before API 23 apps could write system settings without asking, so the check passes there.
	 */
	private boolean canWriteSettings()
	{
		return ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || (Settings.System.canWrite(this)));
	}

	/**
	 * No TelephonyManager counts as telephony present; only PHONE_TYPE_NONE returns false.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager telephonyMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return (telephonyMgr == null || telephonyMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Without the menu item yet, the request is deferred through progressWhenReady.
	 */
	private void startRefreshAnimation()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.expandActionView(refreshItem);
			progressWhenReady = false;
		}
		else
		{
			progressWhenReady = true;
		}
	}

	/**
	 * Clears any deferred request too, so a later menu build does not start the spinner.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshItem != null)
			MenuItemCompat.collapseActionView(refreshItem);

		progressWhenReady = false;
	}

	/**
	 * Starts a PlaylistCacheSyncTask unless one is already running.
	 */
	private void startSyncTask()
	{
		// A finished task cannot be executed again, so a new one is made; a task still pending or
		// running is left alone.
		if ((syncTask == null) || (syncTask.getStatus() == AsyncTask.Status.FINISHED))
		{
			syncTask = new PlaylistCacheSyncTask();
			syncTask.activity = this;
			syncTask.execute();
		}
	}

	/**
	 * Refreshes the seek bar and time labels from the service. The bar is enabled only while the
	 * service holds this playlist, and its maximum is the track duration in the same units as
	 * positions.
	 */
	private void updateSeekBar()
	{
		// Always looked up again, since onStop clears seekBar.
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if ((audioService != null) && (isPlaylistPlaying()))
			{
				// -- Bind track duration info from service to the UI.
				seekBar.setEnabled(true);

				// The title is taken from the service only when the title view is not cached,
				// which playTrackAt and onStop arrange by clearing it.
				if (audioService.isTrackLoaded())
				{
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null)
					{
						String titleStr = audioService.getNowPlayingText();
						setTrackTitle(titleStr);
					}

					int pos = audioService.getCurrentPosition();
					if (pos != -1)
					{
						seekBar.setProgress(pos);
						String timeStr = TimeFormatter.format(pos);
						setCurrentTime(timeStr);
					}
					else
					{
						seekBar.setProgress(0);
						String timeStr = "0:00";
						setCurrentTime(timeStr);
					}

					pos = audioService.getDuration();
					if (pos != -1)
					{
						String timeStr = TimeFormatter.format(pos);
						setTotalTime(timeStr);
					}
					else
					{
						String timeStr = "0:00";
						setTotalTime(timeStr);
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				// Replaces any earlier listener. A user drag seeks only while this playlist is the
				// service's, but the time label follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if ((fromUser) && (audioService != null))
						{
							if (isPlaylistPlaying())
								audioService.seekTo(progress);
							setCurrentTime(TimeFormatter.format(progress));
						}
					}
				});

				// The buttons follow the service's playing flag.
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				// Without a service holding this playlist the bar cannot be dragged.
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Asks the manager to write currentPlaylist to the JSON file; the static slot must be filled
	 * before startService, as the manager reads it when handling the intent.
	 */
	private void savePlaylistFile()
	{
		Intent saveIntent = new Intent("com.brirovan.allbirdsoundsready.Audio251330.PlaylistManager.action.SAVE",
			null, this, Audio251330_PlaylistManager.class);
		saveIntent.putExtra("com.brirovan.allbirdsoundsready.PlaylistManager.extra.FILENAME",
			"Audio251330_playlist.json");
		Audio251330_PlaylistManager.setCurrentPlaylist(currentPlaylist);
		startService(saveIntent);
	}
}
