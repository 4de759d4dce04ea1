package com.brirovan.allbirdsoundsready;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * A list of tracks with its play order. playlistId names the list: it survives the manager's
 * expansion and the JSON file, so isSameAs compares by it.
 */
public class Playlist
{
	public enum RepeatMode
	{
		OFF,
		ONE_TRACK,
		ALL_TRACKS
	}

	public enum ShuffleMode
	{
		SEQUENTIAL,
		SHUFFLE
	}

	public enum ExpandMode
	{
		AUTOMATIC
	}

	public enum AdvanceReason
	{
		MANUAL,
		TRACK_ENDED
	}

	public ArrayList<AudioItem> items = new ArrayList<>();
	/**
	 * In SHUFFLE, the play order: one item index per position.
	 */
	public ArrayList<Integer> shuffleOrder = new ArrayList<>();
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public ExpandMode updateMode;
	public String contentId;
	public String name;
	public String ownerClassName;
	public String folder;
	public String playlistId;
	public String fileName;
	public String title;
	public String description;
	public long lastUpdated;
	public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

	private int currentIndex = 0;

	private Playlist()
	{
	}

	/**
	 * The playlist that loader read from its file.
	 */
	public Playlist(PlaylistLoader loader, Context context)
	{
		Playlist loaded = loader.playlist;
		items = new ArrayList<>(loaded.items);
		shuffleOrder = new ArrayList<>(loaded.shuffleOrder);
		repeatMode = loaded.repeatMode;
		shuffleMode = loaded.shuffleMode;
		updateMode = loaded.updateMode;
		contentId = loaded.contentId;
		name = loaded.name;
		ownerClassName = loaded.ownerClassName;
		folder = loaded.folder;
		playlistId = loaded.playlistId;
		fileName = loaded.fileName;
		title = loaded.title;
		description = loaded.description;
		lastUpdated = loaded.lastUpdated;
		currentIndex = loaded.currentIndex;
	}

	/**
	 * Kept for applyPlaylistToService, which calls it before comparing playlists. A playlist holds
	 * no shared state, so there is nothing to check.
	 */
	public static void validate()
	{
	}

	/**
	 * True while the context's ConnectivityManager reports a connected network: the list is then
	 * expanded by the manager, otherwise built in place.
	 */
	public static boolean isExpandable(Context context)
	{
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return (info != null) && info.isConnected();
	}

	/**
	 * The same list: equal playlistIds. null is never the same.
	 */
	public boolean isSameAs(Playlist other)
	{
		return (other != null) && (playlistId != null) && playlistId.equals(other.playlistId);
	}

	public int size()
	{
		return (items != null) ? items.size() : 0;
	}

	public boolean isValidIndex(int index)
	{
		return (index >= 0) && (index < size());
	}

	/**
	 * Null when the index is out of range.
	 */
	public AudioItem getItem(int index)
	{
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getItemUri(int index)
	{
		AudioItem item = getItem(index);
		return (item != null) ? item.uri : null;
	}

	/**
	 * -1 when the list has no track at the current index.
	 */
	public int getCurrentIndex()
	{
		return isValidIndex(currentIndex) ? currentIndex : -1;
	}

	public void setCurrentIndex(int index)
	{
		currentIndex = index;
	}

	public boolean isCurrentIndex(int index)
	{
		return isValidIndex(index) && (index == currentIndex);
	}

	public AudioItem getCurrentItem()
	{
		return getItem(getCurrentIndex());
	}

	/**
	 * A new random play order with one entry per item.
	 */
	public void shuffle()
	{
		ArrayList<Integer> order = new ArrayList<>();
		for (int i = 0; i < size(); i++)
			order.add(i);
		Collections.shuffle(order);
		shuffleOrder = order;
	}

	/**
	 * Moves to the next track of the play order. A track that ended stays with ONE_TRACK. At the end
	 * of the list ALL_TRACKS wraps to the start; otherwise the list has ended and this returns false.
	 */
	public boolean next(AdvanceReason reason)
	{
		int count = size();
		if (count == 0)
			return false;
		if ((reason == AdvanceReason.TRACK_ENDED) && (repeatMode == RepeatMode.ONE_TRACK))
			return true;
		int position = toPosition(getCurrentIndex()) + 1;
		if (position >= count)
		{
			if (repeatMode != RepeatMode.ALL_TRACKS)
				return false;
			position = 0;
		}
		currentIndex = toIndex(position);
		return true;
	}

	/**
	 * Moves to the previous track of the play order. At the start ALL_TRACKS wraps to the end;
	 * otherwise the current track stays.
	 */
	public void previous()
	{
		int count = size();
		if (count == 0)
			return;
		int position = toPosition(getCurrentIndex()) - 1;
		if (position < 0)
		{
			if (repeatMode != RepeatMode.ALL_TRACKS)
				return;
			position = count - 1;
		}
		currentIndex = toIndex(position);
	}

	/**
	 * The position of an item index in the play order. Callers may set SHUFFLE without shuffling,
	 * so an order that doesn't fit the items is made here.
	 */
	private int toPosition(int index)
	{
		if (shuffleMode != ShuffleMode.SHUFFLE)
			return index;
		if ((shuffleOrder == null) || (shuffleOrder.size() != size()))
			shuffle();
		return shuffleOrder.indexOf(index);
	}

	private int toIndex(int position)
	{
		return (shuffleMode == ShuffleMode.SHUFFLE) ? shuffleOrder.get(position) : position;
	}

	/**
	 * Builds a playlist from the four track arrays (files, titles, descriptions, track types).
	 * setTracks only makes the items; expand also reads each track's artist, genre and year with
	 * MediaMetadataRetriever: an asset when the expander was made with a Context (the manager's
	 * expander has none), a remote file by its URL. Live streams and unreadable tracks keep them
	 * empty.
	 */
	public static class PlaylistExpander
	{
		public enum ExpanderState
		{
			PENDING,
			READY,
			RUNNING,
			DONE,
			CANCELLED
		}

		public volatile ExpanderState state = ExpanderState.PENDING;
		public String contentId;
		public String name;
		public String ownerClassName;
		public String folder;
		public String fileName;
		public String title;
		public String description;
		public ExpandMode expandMode;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;

		private final Context context;
		private final String playlistId;
		private final ArrayList<AudioItem> items = new ArrayList<>();
		private volatile boolean cancelled;

		/**
		 * The playlist built takes contentId as its playlistId.
		 */
		public PlaylistExpander(Context context)
		{
			this.context = context;
			this.playlistId = null;
		}

		public PlaylistExpander(String playlistId, String name)
		{
			this.context = null;
			this.playlistId = playlistId;
			this.name = name;
		}

		public void setTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
		{
			items.clear();
			for (int i = 0; i < files.length; i++)
				items.add(makeItem(i, files, titles, descriptions, trackTypes));
		}

		/**
		 * Like setTracks, reading each track's metadata. cancel() stops it between tracks.
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
		{
			state = ExpanderState.RUNNING;
			items.clear();
			for (int i = 0; (i < files.length) && !cancelled; i++)
			{
				AudioItem item = makeItem(i, files, titles, descriptions, trackTypes);
				readMetadata(item);
				items.add(item);
			}
			state = cancelled ? ExpanderState.CANCELLED : ExpanderState.DONE;
			return this;
		}

		public void cancel()
		{
			cancelled = true;
			state = ExpanderState.CANCELLED;
		}

		public boolean isCancelled()
		{
			return cancelled;
		}

		public Playlist build()
		{
			Playlist playlist = new Playlist();
			playlist.playlistId = (context != null) ? contentId : playlistId;
			playlist.contentId = contentId;
			playlist.name = name;
			playlist.ownerClassName = ownerClassName;
			playlist.folder = folder;
			playlist.fileName = fileName;
			playlist.title = title;
			playlist.description = description;
			playlist.updateMode = expandMode;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.items = new ArrayList<>(items);
			if (shuffleMode == ShuffleMode.SHUFFLE)
				playlist.shuffle();
			playlist.lastUpdated = System.currentTimeMillis();
			return playlist;
		}

		private static AudioItem makeItem(int i, String[] files, String[] titles, String[] descriptions, String[] trackTypes)
		{
			return new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.valueOf(trackTypes[i]));
		}

		private void readMetadata(AudioItem item)
		{
			if (item.type.isLiveStream() || (item.isAsset() && (context == null)))
				return;
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			try
			{
				if (item.isAsset())
				{
					String path = item.uri;
					if ((folder != null) && !"".equals(folder))
						path = folder + "/" + path;
					AssetFileDescriptor fd = context.getAssets().openFd(path);
					try
					{
						retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
						readMetadata(item, retriever);
					}
					finally
					{
						fd.close();
					}
				}
				else
				{
					retriever.setDataSource(item.uri, new HashMap<String, String>());
					readMetadata(item, retriever);
				}
			}
			catch (IOException | RuntimeException e)
			{
				// Unreadable: the fields stay empty.
			}
			finally
			{
				try
				{
					retriever.release();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		private static void readMetadata(AudioItem item, MediaMetadataRetriever retriever)
		{
			item.artist = text(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
			item.genre = text(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE));
			item.year = text(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
		}

		private static String text(String value)
		{
			return (value != null) ? value.trim() : "";
		}
	}

	/**
	 * Saves a playlist to, or loads one from, a JSON file in the app's files, with the time of
	 * saving as "timestamp".
	 */
	public static class PlaylistLoader
	{
		public enum LoaderState
		{
			PENDING,
			RUNNING,
			DONE,
			FAILED,
			CANCELLED
		}

		public volatile LoaderState state = LoaderState.PENDING;
		/**
		 * When the file was saved (ms since the epoch).
		 */
		public long timestamp;

		private Playlist playlist;

		public PlaylistLoader()
		{
		}

		public PlaylistLoader(Playlist playlist)
		{
			this.playlist = playlist;
		}

		public boolean isCancelled()
		{
			return state == LoaderState.CANCELLED;
		}

		/**
		 * Writes the playlist and the current time as JSON (UTF-8).
		 */
		public void write(DataOutputStream stream) throws IOException
		{
			timestamp = System.currentTimeMillis();
			try
			{
				JSONObject json = toJson(playlist);
				json.put("timestamp", timestamp);
				stream.write(json.toString().getBytes("UTF-8"));
			}
			catch (JSONException e)
			{
				throw new IOException(e);
			}
		}

		/**
		 * Reads the file (FileNotFoundException when there is none). A read error leaves FAILED and
		 * is thrown; a file that is no playlist leaves FAILED without an exception. A cancel during
		 * the load leaves CANCELLED.
		 */
		public void load(Context context, String filename) throws IOException
		{
			if (isCancelled())
				return;
			state = LoaderState.RUNNING;
			String text;
			try
			{
				InputStream in = context.openFileInput(filename);
				try
				{
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					byte[] buffer = new byte[8192];
					int count;
					while ((count = in.read(buffer)) != -1)
						bytes.write(buffer, 0, count);
					text = new String(bytes.toByteArray(), "UTF-8");
				}
				finally
				{
					in.close();
				}
			}
			catch (IOException e)
			{
				if (!isCancelled())
					state = LoaderState.FAILED;
				throw e;
			}
			if (isCancelled())
				return;
			try
			{
				JSONObject json = new JSONObject(text);
				Playlist loaded = fromJson(json);
				timestamp = json.getLong("timestamp");
				playlist = loaded;
				if (!isCancelled())
					state = LoaderState.DONE;
			}
			catch (JSONException | IllegalArgumentException e)
			{
				e.printStackTrace();
				if (!isCancelled())
					state = LoaderState.FAILED;
			}
		}

		private static JSONObject toJson(Playlist playlist) throws JSONException
		{
			JSONObject json = new JSONObject();
			json.put("playlistId", orNull(playlist.playlistId));
			json.put("contentId", orNull(playlist.contentId));
			json.put("name", orNull(playlist.name));
			json.put("ownerClassName", orNull(playlist.ownerClassName));
			json.put("folder", orNull(playlist.folder));
			json.put("fileName", orNull(playlist.fileName));
			json.put("title", orNull(playlist.title));
			json.put("description", orNull(playlist.description));
			json.put("updateMode", orNull(playlist.updateMode));
			json.put("repeatMode", playlist.repeatMode.name());
			json.put("shuffleMode", playlist.shuffleMode.name());
			json.put("lastUpdated", playlist.lastUpdated);
			json.put("currentIndex", playlist.currentIndex);
			json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
			JSONArray items = new JSONArray();
			for (AudioItem item : playlist.items)
			{
				JSONObject itemJson = new JSONObject();
				itemJson.put("uri", orNull(item.uri));
				itemJson.put("title", orNull(item.title));
				itemJson.put("artist", orNull(item.artist));
				itemJson.put("genre", orNull(item.genre));
				itemJson.put("year", orNull(item.year));
				itemJson.put("description", orNull(item.description));
				itemJson.put("type", item.type.name());
				items.put(itemJson);
			}
			json.put("items", items);
			return json;
		}

		private static Playlist fromJson(JSONObject json) throws JSONException
		{
			Playlist playlist = new Playlist();
			playlist.playlistId = getString(json, "playlistId");
			playlist.contentId = getString(json, "contentId");
			playlist.name = getString(json, "name");
			playlist.ownerClassName = getString(json, "ownerClassName");
			playlist.folder = getString(json, "folder");
			playlist.fileName = getString(json, "fileName");
			playlist.title = getString(json, "title");
			playlist.description = getString(json, "description");
			String updateMode = getString(json, "updateMode");
			playlist.updateMode = (updateMode != null) ? ExpandMode.valueOf(updateMode) : null;
			playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
			playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
			playlist.lastUpdated = json.getLong("lastUpdated");
			playlist.currentIndex = json.getInt("currentIndex");
			JSONArray order = json.getJSONArray("shuffleOrder");
			for (int i = 0; i < order.length(); i++)
				playlist.shuffleOrder.add(order.getInt(i));
			JSONArray items = json.getJSONArray("items");
			for (int i = 0; i < items.length(); i++)
			{
				JSONObject itemJson = items.getJSONObject(i);
				AudioItem item = new AudioItem(getString(itemJson, "uri"), getString(itemJson, "title"),
					getString(itemJson, "description"), AudioItem.TrackType.valueOf(itemJson.getString("type")));
				item.artist = getString(itemJson, "artist");
				item.genre = getString(itemJson, "genre");
				item.year = getString(itemJson, "year");
				playlist.items.add(item);
			}
			return playlist;
		}

		private static Object orNull(Object value)
		{
			return (value != null) ? value.toString() : JSONObject.NULL;
		}

		private static String getString(JSONObject json, String key) throws JSONException
		{
			return json.isNull(key) ? null : json.getString(key);
		}
	}
}
