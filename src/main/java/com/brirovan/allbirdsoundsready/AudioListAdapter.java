package com.brirovan.allbirdsoundsready;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per playlist item: the track title and, on the playlist's current track, its play
 * state. A tap selects the track; a long press opens the track's context menu, whose group ids
 * are the cases of Audio251330.onContextItemSelected and whose item ids are the row position.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder>
{
	public interface OnTrackSelectedListener
	{
		void onTrackSelected(int index);
	}

	public interface OnTrackContextMenuListener
	{
		void onCreateTrackContextMenu(ContextMenu menu, int index);
	}

	public static class ViewHolder extends RecyclerView.ViewHolder
	{
		final TextView titleView;
		final TextView stateView;

		ViewHolder(View itemView)
		{
			super(itemView);
			titleView = itemView.findViewById(R.id.item_title);
			stateView = itemView.findViewById(R.id.item_state);
		}
	}

	public Playlist playlist;

	private final Context context;
	private final OnTrackSelectedListener selectedListener;
	private final OnTrackContextMenuListener contextMenuListener;

	public AudioListAdapter(Context context, OnTrackSelectedListener selectedListener,
		OnTrackContextMenuListener contextMenuListener, Playlist playlist)
	{
		this.context = context;
		this.selectedListener = selectedListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount()
	{
		return (playlist != null) ? playlist.size() : 0;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		View view = LayoutInflater.from(context).inflate(R.layout.audio_list_item, parent, false);
		final ViewHolder holder = new ViewHolder(view);

		view.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				int position = holder.getAdapterPosition();
				if ((position != RecyclerView.NO_POSITION) && (selectedListener != null))
					selectedListener.onTrackSelected(position);
			}
		});

		view.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
		{
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
			{
				int position = holder.getAdapterPosition();
				if (position != RecyclerView.NO_POSITION)
					createContextMenu(menu, position);
			}
		});

		return holder;
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position)
	{
		AudioItem item = playlist.getItem(position);
		holder.titleView.setText((item != null) ? item.title : "");

		if (playlist.isCurrentIndex(position))
		{
			holder.stateView.setText(stateText(playlist.playerState));
			holder.stateView.setVisibility(View.VISIBLE);
		}
		else
		{
			holder.stateView.setText("");
			holder.stateView.setVisibility(View.GONE);
		}
	}

	private String stateText(AudioService.PlayerState state)
	{
		switch (state)
		{
			case Preparing:
				return context.getString(R.string.playback_state_preparing);
			case Playing:
				return context.getString(R.string.playback_state_playing);
			case Paused:
				return context.getString(R.string.playback_state_paused);
			case Stopped:
			default:
				return context.getString(R.string.playback_state_stopped);
		}
	}

	/**
	 * Adds the playback and cache entries, then lets the listener add the track's own entries
	 * (header, info, sounds, share). Play is 14 (resume) on the current paused track and 15
	 * elsewhere; pause needs the current track playing and stop a current track that isn't
	 * stopped. The cache entries are only for downloadable items that aren't live streams.
	 */
	private void createContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null)
		{
			boolean current = playlist.isCurrentIndex(position);
			AudioService.PlayerState state = playlist.playerState;

			if (current && (state == AudioService.PlayerState.Paused))
				menu.add(14, position, 0, R.string.playback_context_resume);
			else
				menu.add(15, position, 0, R.string.playback_context_play);
			if (current && (state == AudioService.PlayerState.Playing))
				menu.add(16, position, 0, R.string.playback_context_pause);
			if (current && (state != AudioService.PlayerState.Stopped))
				menu.add(17, position, 0, R.string.playback_context_stop);
			menu.add(18, position, 0, R.string.playback_context_reset);

			AudioItem item = playlist.getItem(position);
			if ((item != null) && item.isDownloadable() && (!item.type.isLiveStream()))
			{
				menu.add(11, position, 0, R.string.playback_context_download_play);
				menu.add(12, position, 0, R.string.playback_context_download);
				menu.add(13, position, 0, R.string.playback_context_cancel_download);
				menu.add(19, position, 0, R.string.playback_context_delete_cached);
			}
		}

		if (contextMenuListener != null)
			contextMenuListener.onCreateTrackContextMenu(menu, position);
	}
}
