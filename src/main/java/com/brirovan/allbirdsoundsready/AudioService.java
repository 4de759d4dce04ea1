package com.brirovan.allbirdsoundsready;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer. Audio251330 starts it with the action
 * intents below and binds it for the getters. Every change is broadcast with category DEFAULT
 * under the com.brirovan.allbirdsoundsready.broadcast actions that Audio251330.AudioServiceReceiver
 * reads.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
	MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener
{
	public enum PlayerState
	{
		Preparing, Playing, Paused, Stopped
	}

	private static final String ACTION_PLAY = "com.brirovan.allbirdsoundsready.audio.action.PLAY";
	private static final String ACTION_PAUSE = "com.brirovan.allbirdsoundsready.audio.action.PAUSE";
	private static final String ACTION_STOP = "com.brirovan.allbirdsoundsready.audio.action.STOP";
	private static final String ACTION_PREVIOUS = "com.brirovan.allbirdsoundsready.audio.action.PREVIOUS";
	private static final String ACTION_NEXT = "com.brirovan.allbirdsoundsready.audio.action.NEXT";

	private static final String EXTRA_TRACK_INDEX = "com.brirovan.allbirdsoundsready.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = "com.brirovan.allbirdsoundsready.extra.PLAYER_TYPE";

	private static final String BROADCAST = "com.brirovan.allbirdsoundsready.broadcast.";
	private static final String EXTRA = "com.brirovan.allbirdsoundsready.extra.";

	/**
	 * Position in milliseconds at which the next track that gets prepared starts.
	 */
	public int startPosition;

	private MediaPlayer player;
	private PlayerState state = PlayerState.Stopped;
	private Playlist playlist;
	private AudioItem currentItem;
	private int trackIndex = -1;
	private String nowPlayingText = "";
	private boolean trackLoaded;
	private boolean streaming;
	private boolean autoplay;
	private int playerType;

	@Override
	public IBinder onBind(Intent intent)
	{
		return new LocalBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent.getAction();

		if (ACTION_PLAY.equals(action))
		{
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
			int index = intent.getIntExtra(EXTRA_TRACK_INDEX,
				(playlist != null) ? playlist.getCurrentIndex() : -1);
			play(index);
		}
		else if (ACTION_PAUSE.equals(action))
		{
			pause();
		}
		else if (ACTION_STOP.equals(action))
		{
			stop();
		}
		else if (ACTION_PREVIOUS.equals(action))
		{
			if (playlist != null)
			{
				playlist.previous();
				playTrack(playlist.getCurrentIndex());
			}
		}
		else if (ACTION_NEXT.equals(action))
		{
			if (playlist != null)
			{
				if (playlist.next(Playlist.AdvanceReason.MANUAL))
					playTrack(playlist.getCurrentIndex());
				else
					stop();
			}
		}

		// START only brings the service up; there is nothing to play yet.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy()
	{
		releasePlayer();
		setState(PlayerState.Stopped);
		super.onDestroy();
	}

	public String getPlayAction()
	{
		return ACTION_PLAY;
	}

	public String getPauseAction()
	{
		return ACTION_PAUSE;
	}

	public String getStopAction()
	{
		return ACTION_STOP;
	}

	public String getPreviousAction()
	{
		return ACTION_PREVIOUS;
	}

	public String getNextAction()
	{
		return ACTION_NEXT;
	}

	public PlayerState getState()
	{
		return state;
	}

	public Playlist getPlaylist()
	{
		return playlist;
	}

	/**
	 * Replaces the playlist without touching the loaded track. With autoplay on and the player
	 * stopped, the new playlist's current track starts at startPosition.
	 */
	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		if (playlist != null)
		{
			playlist.playerState = state;
			if (autoplay && (state == PlayerState.Stopped))
				playTrack(playlist.getCurrentIndex());
		}
	}

	public void setAutoplay(boolean autoplay)
	{
		this.autoplay = autoplay;
	}

	public AudioItem getCurrentItem()
	{
		return currentItem;
	}

	public String getNowPlayingText()
	{
		return nowPlayingText;
	}

	public boolean isPlaying()
	{
		return state == PlayerState.Playing;
	}

	public boolean isPaused()
	{
		return state == PlayerState.Paused;
	}

	public boolean isStopped()
	{
		return state == PlayerState.Stopped;
	}

	/**
	 * True while the track plays from a URL rather than from an asset or a cached file.
	 */
	public boolean isStreaming()
	{
		return streaming;
	}

	/**
	 * True once the track is prepared, until it is stopped or replaced.
	 */
	public boolean isTrackLoaded()
	{
		return trackLoaded;
	}

	/**
	 * @return The position in milliseconds, or -1 without a loaded track.
	 */
	public int getCurrentPosition()
	{
		return trackLoaded ? player.getCurrentPosition() : -1;
	}

	/**
	 * @return The duration in milliseconds, or -1 without a loaded track.
	 */
	public int getDuration()
	{
		return trackLoaded ? player.getDuration() : -1;
	}

	public Playlist.RepeatMode getRepeatMode()
	{
		return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode)
	{
		if (playlist != null)
			playlist.repeatMode = repeatMode;
	}

	public Playlist.ShuffleMode getShuffleMode()
	{
		return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	/**
	 * Seeks the loaded track; POSITION_CHANGED follows once the seek completes.
	 */
	public void seekTo(int milliseconds)
	{
		if (trackLoaded)
			player.seekTo(milliseconds);
	}

	/**
	 * Resumes the paused track when it is the one at index, otherwise plays the track at index.
	 */
	private void play(int index)
	{
		if ((state == PlayerState.Paused) && (index == trackIndex) && (playlist != null) &&
			AudioItem.isSameItem(playlist.getItem(index), currentItem))
		{
			player.start();
			setState(PlayerState.Playing);
		}
		else
		{
			playTrack(index);
		}
	}

	/**
	 * Loads the track at index: an asset through the asset manager (under the playlist's folder,
	 * if it has one), a downloaded file from the cache, anything else from its URL. Preparing is
	 * broadcast at once and Playing when the player is ready. A track that can't be opened
	 * stops the player and is reported as ERROR.
	 */
	private void playTrack(int index)
	{
		AudioItem item = (playlist != null) ? playlist.getItem(index) : null;
		if (item == null)
			return;

		releasePlayer();
		if (playlist.getCurrentIndex() != index)
			playlist.setCurrentIndex(index);
		currentItem = item;
		trackIndex = index;
		nowPlayingText = (item.title != null) ? item.title : "";

		broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
		Intent textIntent = new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
		textIntent.putExtra(EXTRA + "NOW_PLAYING_TEXT", nowPlayingText);
		broadcast(textIntent);

		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		player.setOnSeekCompleteListener(this);

		try
		{
			if (item.isAsset())
			{
				String path = item.uri;
				if ((playlist.folder != null) && (!"".equals(playlist.folder)))
					path = playlist.folder + "/" + path;
				AssetFileDescriptor afd = getAssets().openFd(path);
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				afd.close();
				streaming = false;
			}
			else
			{
				String cachePath = item.isDownloadable() ? new AudioCacheMap().createPath(item.uri) : null;
				if ((cachePath != null) && new File(cachePath).exists())
				{
					player.setDataSource(cachePath);
					streaming = false;
				}
				else
				{
					player.setDataSource(item.uri);
					streaming = true;
				}
			}
			setState(PlayerState.Preparing);
			player.prepareAsync();
		}
		catch (IOException e)
		{
			failTrack();
		}
	}

	private void pause()
	{
		if (state == PlayerState.Playing)
		{
			player.pause();
			setState(PlayerState.Paused);
		}
	}

	private void stop()
	{
		releasePlayer();
		setState(PlayerState.Stopped);
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		trackLoaded = true;
		if (startPosition > 0)
			mp.seekTo(startPosition);
		mp.start();
		setState(PlayerState.Playing);
	}

	/**
	 * A finished track advances the playlist as TRACK_ENDED, so repeat and shuffle decide what
	 * comes next; when the playlist has ended the player stops.
	 */
	@Override
	public void onCompletion(MediaPlayer mp)
	{
		if ((playlist != null) && playlist.next(Playlist.AdvanceReason.TRACK_ENDED))
			playTrack(playlist.getCurrentIndex());
		else
			stop();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		failTrack();
		// Handled here, so the player doesn't also report completion.
		return true;
	}

	@Override
	public void onSeekComplete(MediaPlayer mp)
	{
		Intent intent = new Intent(BROADCAST + "POSITION_CHANGED");
		intent.putExtra(EXTRA + "SEEK_POSITION", mp.getCurrentPosition());
		broadcast(intent);
	}

	/**
	 * Stopped goes out before ERROR, so the receiver's title reset on Stopped doesn't wipe the
	 * error text.
	 */
	private void failTrack()
	{
		String title = (currentItem != null) ? currentItem.title : "";
		stop();
		Intent intent = new Intent(BROADCAST + "ERROR");
		intent.putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.playback_error_cannot_play, title));
		broadcast(intent);
	}

	private void releasePlayer()
	{
		trackLoaded = false;
		if (player != null)
		{
			player.release();
			player = null;
		}
	}

	private void setState(PlayerState newState)
	{
		state = newState;
		if (playlist != null)
			playlist.playerState = newState;

		Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
		intent.putExtra(EXTRA + "STATE", newState.name());
		intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
		broadcast(intent);
	}

	private void broadcast(Intent intent)
	{
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(intent);
	}
}
