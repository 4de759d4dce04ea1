package com.brirovan.allbirdsoundsready;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The CacheStore that AudioCacheService keeps: a map from the URI of a remote file to its
 * CacheItem. It travels between the services as a Parcelable and is stored in the app's files by
 * AudioCacheSaver (write) and AudioCacheLoader (read). Its methods are synchronized because the
 * sync task and the saver reach it from worker threads; the listener is called outside the lock.
 */
public class AudioCacheMap implements CacheStore, Parcelable
{
	/** Placeholder for "no cache yet"; AudioCacheService replaces it with a map of its own. */
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	/** A parcel carries the map in the form that write(DataOutputStream) gives it. */
	public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>()
	{
		@Override
		public AudioCacheMap createFromParcel(Parcel in)
		{
			try
			{
				return read(new DataInputStream(new ByteArrayInputStream(in.createByteArray())));
			}
			catch (IOException e)
			{
				throw new IllegalStateException(e);
			}
		}

		@Override
		public AudioCacheMap[] newArray(int size)
		{
			return new AudioCacheMap[size];
		}
	};

	private final HashMap<String, CacheItem> items = new HashMap<>();
	private CacheListener listener;

	public AudioCacheMap()
	{
	}

	/**
	 * Reads a map written by write(DataOutputStream).
	 */
	static AudioCacheMap read(DataInputStream in) throws IOException
	{
		AudioCacheMap map = new AudioCacheMap();
		int size = in.readInt();
		for (int i = 0; i < size; i++)
		{
			String uri = in.readUTF();
			CacheItem item = new CacheItem();
			item.path = in.readUTF();
			item.progress = in.readInt();
			item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
			item.available = in.readBoolean();
			map.items.put(uri, item);
		}
		return map;
	}

	/**
	 * Writes every entry: its URI, path, progress, status name and available flag.
	 */
	synchronized void write(DataOutputStream out) throws IOException
	{
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet())
		{
			CacheItem item = entry.getValue();
			out.writeUTF(entry.getKey());
			out.writeUTF(item.path);
			out.writeInt(item.progress);
			out.writeUTF(item.status.name());
			out.writeBoolean(item.available);
		}
	}

	@Override
	public synchronized boolean contains(String fromUri)
	{
		return items.containsKey(fromUri);
	}

	@Override
	public synchronized boolean isCached(String fromUri)
	{
		CacheItem item = items.get(fromUri);
		return (item != null) && item.available;
	}

	@Override
	public synchronized CacheItem.CacheStatus getStatus(String fromUri)
	{
		CacheItem item = items.get(fromUri);
		return (item != null) ? item.status : CacheItem.CacheStatus.NONE;
	}

	@Override
	public synchronized String getPath(String fromUri)
	{
		CacheItem item = items.get(fromUri);
		return (item != null) ? item.path : "";
	}

	/**
	 * The last part of the item's path, "" without one.
	 */
	@Override
	public synchronized String getFileName(String fromUri)
	{
		CacheItem item = items.get(fromUri);
		return (item != null) ? new File(item.path).getName() : "";
	}

	/**
	 * A file in getCacheFolder() named after the URI, each character other than a letter, a digit,
	 * '.', '-' or '_' turned into '_': "http://host:80/a/robin.mp3" gives "http___host_80_a_robin.mp3".
	 * Needs no Context, so that AudioService finds a downloaded file with new AudioCacheMap().
	 */
	@Override
	public String createPath(String fromUri)
	{
		return new File(getCacheFolder(), fromUri.replaceAll("[^A-Za-z0-9._-]", "_")).getPath();
	}

	/**
	 * A copy of the item, or an empty item for a URI that the map doesn't hold.
	 */
	@Override
	public synchronized CacheItem getItem(String fromUri)
	{
		CacheItem copy = CacheItem.createEmpty();
		CacheItem item = items.get(fromUri);
		if (item != null)
		{
			copy.status = item.status;
			copy.available = item.available;
			copy.path = item.path;
			copy.progress = item.progress;
		}
		return copy;
	}

	/**
	 * The app's folder for downloaded audio on external storage.
	 */
	@Override
	public String getCacheFolder()
	{
		return new File(Environment.getExternalStorageDirectory(),
			"Android/data/com.brirovan.allbirdsoundsready/cache/audio").getPath();
	}

	@Override
	public synchronized void setListener(CacheListener listener)
	{
		this.listener = listener;
	}

	@Override
	public synchronized void setProgress(String fromUri, int progress)
	{
		entry(fromUri).progress = progress;
	}

	@Override
	public void setProgressAndStatus(String fromUri, int progress, CacheItem.CacheStatus status)
	{
		CacheListener notify;
		synchronized (this)
		{
			CacheItem item = entry(fromUri);
			item.progress = progress;
			notify = changeStatus(item, status);
		}
		if (notify != null)
			notify.onStatusChanged(fromUri, status);
	}

	@Override
	public void setStatus(String fromUri, CacheItem.CacheStatus status)
	{
		CacheListener notify;
		synchronized (this)
		{
			notify = changeStatus(entry(fromUri), status);
		}
		if (notify != null)
			notify.onStatusChanged(fromUri, status);
	}

	@Override
	public synchronized void setPath(String fromUri, String path)
	{
		entry(fromUri).path = path;
	}

	@Override
	public synchronized void setAvailable(String fromUri, boolean available)
	{
		entry(fromUri).available = available;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try
		{
			write(new DataOutputStream(bytes));
		}
		catch (IOException e)
		{
			throw new IllegalStateException(e);
		}
		dest.writeByteArray(bytes.toByteArray());
	}

	/** The item of fromUri, added first when the map doesn't hold it yet. */
	private CacheItem entry(String fromUri)
	{
		CacheItem item = items.get(fromUri);
		if (item == null)
		{
			item = new CacheItem();
			items.put(fromUri, item);
		}
		return item;
	}

	/** Sets the status; returns the listener to tell when it changed, else null. */
	private CacheListener changeStatus(CacheItem item, CacheItem.CacheStatus status)
	{
		if (item.status == status)
			return null;
		item.status = status;
		return listener;
	}
}
