package com.ixlerel.dev2092.app59576;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a playlist, in the row layout the screen gives: the track's title and description, and
 * a mark for the current track ("▶") or a track whose file is in the shared cache ("✓"). The row
 * layout has the ids {@code row_title}, {@code row_description} and {@code row_status}.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    /** Told when a row is tapped, with its position. */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /** Asked for a row's context menu items on a long press, with the row's position. */
    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    /** The cache file the screens set as current on the cache service. */
    private static final String SHARED_CACHE_FILE = "audio_cache.dat";

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayoutRes;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
            Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The track at a position, or null. */
    public AudioItem getItem(int position) {
        // Covers both a null playlist and a position outside it.
        return playlist != null && playlist.isValidIndex(position) ? playlist.get(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        if (item == null) {
            return;
        }
        // An empty title shows the address instead.
        setText(holder.title, item.title != null && item.title.length() > 0 ? item.title : item.uri);
        setText(holder.description, item.description);
        // Looked up on every bind, so a cache registered later shows on the next refresh.
        AudioCacheMap cache = AudioCacheService.getRegisteredCache(SHARED_CACHE_FILE);
        // The current-track mark wins over the cached mark.
        String mark = playlist.isCurrentAt(position) ? "\u25b6" : cache != null && cache.isCached(item.uri) ? "\u2713" : "";
        setText(holder.status, mark);
    }

    private static void setText(TextView view, String text) {
        // A row layout without one of the ids gives a null view, which is skipped.
        if (view != null) {
            view.setText(text);
            // Empty text hides the view, so rows without a description shrink.
            view.setVisibility(text != null && text.length() > 0 ? View.VISIBLE : View.GONE);
        }
    }

    /** A row: a tap plays it, a long press opens its context menu. */
    class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final TextView status;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            status = (TextView) row.findViewById(R.id.row_status);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            if (clickListener != null) {
                // While the list is changing this can be RecyclerView.NO_POSITION (-1).
                clickListener.onItemClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            if (menuListener != null) {
                menuListener.onCreateContextMenu(menu, getAdapterPosition());
            }
        }
    }
}
