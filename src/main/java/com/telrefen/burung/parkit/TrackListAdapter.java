/*
 * RecyclerView adapter that shows each track of a Playlist as a row with title and description,
 * with the playlist's current track in bold and activated. Each row's holder forwards clicks and
 * context-menu creation to the two listeners, passing the row's adapter position. setPlaylist
 * swaps the data and rebinds every row, and a null playlist shows no rows.
 */
package com.telrefen.burung.parkit;

import android.content.Context;
import android.graphics.Typeface;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Lists the tracks of a playlist; the current track is marked.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackViewHolder> {

	public interface OnTrackSelectedListener {
		void onTrackSelected(int trackIndex);
	}

	public interface OnContextMenuCreatedListener {
		void onContextMenuCreated(ContextMenu menu, int trackIndex);
	}

	private final LayoutInflater inflater;
	private final OnTrackSelectedListener trackSelectedListener;
	private final OnContextMenuCreatedListener contextMenuListener;
	/**
	 * Assigning this field directly does not refresh the list; setPlaylist does.
	 */
	Playlist playlist;

	public TrackListAdapter(Context context, OnTrackSelectedListener trackSelectedListener,
			OnContextMenuCreatedListener contextMenuListener, Playlist playlist) {
		this.inflater = LayoutInflater.from(context);
		this.trackSelectedListener = trackSelectedListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		// A null playlist reports zero rows, so onBindViewHolder is never called with it.
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new TrackViewHolder(inflater.inflate(R.layout.audio_track_row, parent, false));
	}

	@Override
	public void onBindViewHolder(TrackViewHolder holder, int position) {
		AudioItem item = playlist.getItem(position);
		boolean current = playlist.isCurrentIndex(position);
		// A missing item is shown with empty title and description.
		holder.titleView.setText(item != null ? item.title : "");
		// Both styles are set explicitly because recycled rows keep the previous row's typeface
		// and activated state.
		holder.titleView.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
		holder.descriptionView.setText(item != null ? item.description : "");
		holder.itemView.setActivated(current);
	}

	final class TrackViewHolder extends RecyclerView.ViewHolder
			implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView titleView;
		final TextView descriptionView;

		TrackViewHolder(View itemView) {
			super(itemView);
			titleView = (TextView) itemView.findViewById(R.id.track_row_title);
			descriptionView = (TextView) itemView.findViewById(R.id.track_row_description);
			// The holder itself handles both events, so each row needs no separate listener
			// objects.
			itemView.setOnClickListener(this);
			itemView.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View v) {
			// The position can be NO_POSITION (-1) while a row is pending removal or a full data
			// change; listeners get it as it is.
			trackSelectedListener.onTrackSelected(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			contextMenuListener.onContextMenuCreated(menu, getAdapterPosition());
		}
	}
}
