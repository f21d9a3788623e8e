/*
 * Binds a playlist's tracks to rows in a RecyclerView. Each bind reads the track, its cache label
 * and the playlist's current index and playback state. Click and context-menu callbacks are wired
 * once per holder and report the row's adapter position to the two listeners. Swapping the
 * playlist through setPlaylist redraws every row.
 */
package com.elvaria.Jannifer.Lopez;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Rows of a playlist: title, description with the track's cache state, and a playing or paused
 * marker on the current track. Clicks and context menus go to the screen with the row position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder>
{
    public interface ItemClickListener
    {
        void onItemClick(int position);
    }

    public interface ContextMenuListener
    {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    /**
     * Looks up the three row views once, so binds do not search the layout again.
     */
    static class ViewHolder extends RecyclerView.ViewHolder
    {
        final TextView title, description;
        final ImageView stateIcon;

        ViewHolder(View v)
        {
            super(v);
            title = v.findViewById(R.id.row_title);
            description = v.findViewById(R.id.row_description);
            stateIcon = v.findViewById(R.id.row_state_icon);
        }
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayout;
    /**
     * May be null, which getItem and getItemCount treat as an empty list.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context ctx, ItemClickListener click, ContextMenuListener menu, Playlist playlist, int rowLayout)
    {
        context = ctx;
        clickListener = click;
        menuListener = menu;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /**
     * Redraws every row, because there is no diff between the old and new lists.
     */
    public void setPlaylist(Playlist p)
    {
        playlist = p;
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position)
    {
        return playlist == null ? null : playlist.itemAt(position);
    }

    @Override
    public int getItemCount()
    {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        final ViewHolder holder = new ViewHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
        // The position is read when the click happens, so a row moved since creation still reports
        // where it is now. The listeners are set once per holder, not on each bind.
        holder.itemView.setOnClickListener(v -> clickListener.onItemClick(holder.getAdapterPosition()));
        holder.itemView.setOnCreateContextMenuListener((m, v, info) -> menuListener.onCreateContextMenu(m, holder.getAdapterPosition()));
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position)
    {
        AudioItem item = getItem(position);
        if (item == null)
            return;
        // Falls back from title to uri to a fixed string; a track with title "" and uri "a.mp3"
        // shows "a.mp3".
        holder.title.setText(!TextUtils.isEmpty(item.title) ? item.title
                : !TextUtils.isEmpty(item.uri) ? item.uri : context.getString(R.string.track_has_no_title));
        String description = item.description == null ? "" : item.description;
        int cacheState = cacheState(item.uri);
        // A description "Live" with a downloading track becomes "Live · " plus the downloading
        // text; an empty description becomes the state text alone.
        if (cacheState != 0)
            description += (description.isEmpty() ? "" : " · ") + context.getString(cacheState);
        holder.description.setText(description);
        // GONE collapses the line when there is neither a description nor a cache state.
        holder.description.setVisibility(description.isEmpty() ? View.GONE : View.VISIBLE);

        boolean current = position == playlist.currentIndex();
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        AudioService.PlaybackState state = playlist.playbackState;
        // Preparing counts as playing, so it shows the play arrow.
        boolean playing = state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing;
        // Recycled holders may still carry an icon, so each bind sets visibility. INVISIBLE keeps
        // the icon's space, so titles stay aligned across rows.
        if (current && (playing || state == AudioService.PlaybackState.Paused))
        {
            holder.stateIcon.setImageResource(playing ? R.drawable.ic_play_arrow_black_24dp : R.drawable.ic_pause_black_24dp);
            holder.stateIcon.setVisibility(View.VISIBLE);
        }
        else
            holder.stateIcon.setVisibility(View.INVISIBLE);
    }

    /** The string of the uri's download state in the shared cache index, or 0. */
    private static int cacheState(String uri)
    {
        // The cache index is fetched on every bind; when there is no index or no uri, the row gets
        // no cache label.
        AudioCacheMap map = AudioCacheService.getCache(AudioService.CACHE_FILE);
        if (map == null || uri == null || !map.isAvailable(uri))
            return 0;
        CacheItem cached = map.getItem(uri);
        if (cached.state == CacheItem.State.DOWNLOADING)
            return R.string.cache_state_downloading;
        if (cached.state == CacheItem.State.QUEUED)
            return R.string.cache_state_queued;
        // Any state other than downloading or queued gets a label only when the entry is pinned.
        return cached.pinned ? R.string.cache_state_downloaded : 0;
    }
}
