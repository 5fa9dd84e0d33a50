/*
 * Binds the episodes of a Playlist to RecyclerView rows inflated from a layout id that the caller
 * supplies. Row clicks and context menu requests go to two listener interfaces, keyed by adapter
 * position. Either setter can swap the playlist or the cache at any time, and each one redraws
 * every row. Rows are filled from the playlist and the cache at bind time, so the play marks and
 * cache labels show what those objects hold at that moment.
 */
package net.rendavo.SaidAlKamali;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of a list screen: one per episode of the playlist, with its title, its download cache
 * status, and a play or pause mark on the current row while it plays or is paused.
 */
public class PodcastListAdapter extends RecyclerView.Adapter<PodcastListAdapter.EpisodeHolder>
{
	public interface EpisodeClickListener
	{
		void onEpisodeClick(int position);
	}

	public interface ListActionListener
	{
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	class EpisodeHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
	{
		final TextView title;
		final TextView status;
		final ImageView state;

		EpisodeHolder(View itemView)
		{
			super(itemView);
			title = itemView.findViewById(R.id.episode_title);
			status = itemView.findViewById(R.id.episode_status);
			state = itemView.findViewById(R.id.episode_state);
			itemView.setOnClickListener(this);
			itemView.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view)
		{
			// The position is read at click time rather than at bind time, so it stays correct
			// after rows move.
			clickListener.onEpisodeClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
		{
			actionListener.onCreateItemContextMenu(menu, getAdapterPosition());
		}
	}

	private final Context context;
	private final EpisodeClickListener clickListener;
	private final ListActionListener actionListener;
	private final int rowLayout;
	private Playlist playlist;
	private AudioCache cache;

	/** The playlist and the cache may be null: there are no rows, or no status is shown. */
	public PodcastListAdapter(Context context, EpisodeClickListener clickListener, ListActionListener actionListener,
		Playlist playlist, AudioCache cache, int rowLayout)
	{
		this.context = context;
		this.clickListener = clickListener;
		this.actionListener = actionListener;
		this.playlist = playlist;
		this.cache = cache;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		// notifyDataSetChanged rebinds every row because no per-item change is known.
		notifyDataSetChanged();
	}

	public void setCache(AudioCache cache)
	{
		this.cache = cache;
		notifyDataSetChanged();
	}

	/** The episode at position, or null when there is none. */
	public Object getItem(int position)
	{
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount()
	{
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public EpisodeHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		// attachToRoot is false because the RecyclerView attaches the row itself, while passing
		// the parent still lets the row layout's params apply.
		return new EpisodeHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(EpisodeHolder holder, int position)
	{
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item.title);
		// Holders are reused, so when there is no cache the label is cleared instead of keeping
		// text from an earlier binding.
		holder.status.setText(cache != null ? cache.getStatus(item.uri).getLabel(context) : "");
		// Only the current row takes the playlist's player state; other rows get null and hide the
		// mark. For example, current index 2 with state Paused gives row 2 the pause icon.
		AudioService.PlayerState state = playlist.isCurrentIndex(position) ? playlist.state : null;
		if (state == AudioService.PlayerState.Playing || state == AudioService.PlayerState.Paused)
		{
			holder.state.setImageResource(state == AudioService.PlayerState.Playing ? R.drawable.ic_play : R.drawable.ic_pause);
			holder.state.setVisibility(View.VISIBLE);
		}
		else
			holder.state.setVisibility(View.GONE);
	}
}
