package com.brirovan.allbirdsoundsready;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * One track of a playlist. The uri is an asset file name (no scheme, under the playlist's folder when
 * it has one) or a web address.
 */
public class AudioItem implements Parcelable
{
	public enum TrackType
	{
		AUDIO,
		LIVE_STREAM;

		public boolean isLiveStream()
		{
			return this == LIVE_STREAM;
		}
	}

	public String uri;
	public String title;
	public String artist;
	public String genre;
	public String year;
	public String description;
	public TrackType type;

	public AudioItem(String uri, String title, String description, TrackType type)
	{
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
		artist = "";
		genre = "";
		year = "";
	}

	protected AudioItem(Parcel in)
	{
		uri = in.readString();
		title = in.readString();
		artist = in.readString();
		genre = in.readString();
		year = in.readString();
		description = in.readString();
		type = TrackType.valueOf(in.readString());
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(Parcel in)
		{
			return new AudioItem(in);
		}

		@Override
		public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};

	/**
	 * An item without a uri, so it is the same as no track of a playlist.
	 */
	public static AudioItem empty()
	{
		return new AudioItem(null, "", "", TrackType.AUDIO);
	}

	/**
	 * Trims the uri and decodes its %-escapes, so "a%20b.mp3" and "a b.mp3" give the same text.
	 */
	public static String normalizeUri(String uri)
	{
		return Uri.decode(uri.trim());
	}

	/**
	 * Equal items; null is never the same item.
	 */
	public static boolean isSameItem(AudioItem a, AudioItem b)
	{
		return (a != null) && a.equals(b);
	}

	private String getScheme()
	{
		return (uri != null) ? Uri.parse(uri).getScheme() : null;
	}

	/**
	 * A file in the app's assets: a uri without a scheme.
	 */
	public boolean isAsset()
	{
		return (uri != null) && (getScheme() == null);
	}

	/**
	 * A web address (http or https).
	 */
	public boolean isUriShareable()
	{
		String scheme = getScheme();
		return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
	}

	/**
	 * A remote file that can be cached: a web address that is not a live stream.
	 */
	public boolean isDownloadable()
	{
		return isUriShareable() && !type.isLiveStream();
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o)
			return true;
		if (!(o instanceof AudioItem))
			return false;
		AudioItem other = (AudioItem) o;
		return Objects.equals(uri, other.uri) && Objects.equals(title, other.title) &&
			Objects.equals(artist, other.artist) && Objects.equals(genre, other.genre) &&
			Objects.equals(year, other.year) && Objects.equals(description, other.description) &&
			type == other.type;
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(uri, title, artist, genre, year, description, type);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(uri);
		dest.writeString(title);
		dest.writeString(artist);
		dest.writeString(genre);
		dest.writeString(year);
		dest.writeString(description);
		dest.writeString(type.name());
	}
}
