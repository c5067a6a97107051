/*
 * Shows a Playlist in a RecyclerView, one row per track, each inflated from the layout id given to
 * the constructor. onCreateViewHolder makes a row and attaches its click and context-menu handlers
 * once. onBindViewHolder fills that row from getItem, which reads the current playlist field. Taps
 * and context menus go to the two listeners with the row's position. setPlaylist swaps the data
 * and redraws every row.
 */
package com.alnolor.abuchaarwitutnnet;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a playlist: a row's position is the track's playlist index, and the current track's row
 * is marked as activated.
 */
public class AudioListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public interface PlaylistClickListener {
        void onPlaylistItemClick(int position);
    }

    public interface PlaylistContextMenuListener {
        void onPlaylistContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final PlaylistClickListener clickListener;
    private final PlaylistContextMenuListener contextMenuListener;
    private final int rowLayoutRes;
    private Playlist playlist;

    AudioListAdapter(Context context, PlaylistClickListener clickListener, PlaylistContextMenuListener contextMenuListener,
                     Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // ViewHolder is abstract, hence the empty anonymous subclass; the holder carries nothing
        // but its row view.
        final RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(inflater.inflate(rowLayoutRes, parent, false)) {
        };
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // The position is read at click time, not captured here, because the holder is
                // reused for other rows; while the row has no adapter position it is
                // RecyclerView.NO_POSITION (-1).
                clickListener.onPlaylistItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public final void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                contextMenuListener.onPlaylistContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        ((TextView) holder.itemView.findViewById(R.id.title_text)).setText(item.title);
        TextView description = holder.itemView.findViewById(R.id.description_text);
        description.setText(item.description);
        // A null or empty description is GONE, so it takes no space; a reused row gets VISIBLE
        // back when its track has one.
        description.setVisibility(item.description == null || item.description.length() == 0 ? View.GONE : View.VISIBLE);
        // Set on every bind, so a reused row loses the mark it had for another track and only the
        // current index is activated.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }
}
