/*
 * Turns a Playlist into RecyclerView rows, where the row layout given by id must be a single
 * TextView. Binding reads the playlist's current index and playback state, and asks the audio
 * cache service for each track's cache item. A row's text therefore only changes when the row is
 * rebound, and setPlaylist rebinds every row. Each RowHolder passes taps to the click listener and
 * long presses to the menu listener, then appends the playback and cache entries, whose group
 * tells the chosen action.
 */
package com.Velsarel.SibadLagiTampan;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist: each shows its track's title, marks the current track with the
 * player's state and a remote track with its state in the audio cache. A tap reports the row; a
 * long press opens the row's menu, built by the screen and completed with the playback and cache
 * entries that apply to the track.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder>
{
    /**
     * Receives the adapter position of a tapped row, which can be RecyclerView.NO_POSITION when
     * the row has no current position.
     */
    public interface TrackClickListener
    {
        void onTrackClick(int position);
    }

    /**
     * Fills the row menu first, and is called even when the position is NO_POSITION; in that case
     * no playback entries follow.
     */
    public interface TrackMenuListener
    {
        void onCreateTrackMenu(ContextMenu menu, int position);
    }

    /** The groups of the row menu's playback and cache entries; each entry's id is the row. */
    static final int MENU_PLAY_FROM_CACHE = 11;
    static final int MENU_START_CACHE_DOWNLOAD = 12;
    static final int MENU_PAUSE_CACHE_DOWNLOAD = 13;
    static final int MENU_PLAY = 14;
    static final int MENU_PLAY_REMOTE = 15;
    static final int MENU_PAUSE_PLAYER = 16;
    static final int MENU_STOP_PLAYER = 17;
    static final int MENU_CLEAR_PLAYBACK_POSITION = 18;
    static final int MENU_CLEAR_CACHE_DOWNLOAD = 19;

    /** Whether the row menu gets the playback and cache entries; a screen that has none clears it. */
    public boolean showPlaybackEntries = true;

    /**
     * Used to inflate rows and to read the cache state strings.
     */
    private final Context context;
    private final TrackClickListener clickListener;
    private final TrackMenuListener menuListener;
    /**
     * Inflated for every row; its root is cast to TextView when binding.
     */
    private final int rowLayoutId;
    /**
     * May be null, in which case the list has no rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, TrackClickListener clickListener, TrackMenuListener menuListener,
            Playlist playlist, int rowLayoutId)
    {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    /**
     * Rebinds all rows, since both the positions and the contents may differ.
     */
    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * Unlike binding, this tolerates a missing playlist and returns null.
     */
    public Object getItem(int position)
    {
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount()
    {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // Inflated with the parent so it gets layout params, but not attached; the RecyclerView
        // attaches it itself.
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position)
    {
        // Only called for positions below getItemCount, so the playlist is non-null here.
        AudioItem item = playlist.getItem(position);
        StringBuilder text = new StringBuilder();
        boolean current = playlist.isCurrentIndex(position);
        // The current track gets a prefix for the player's state: a triangle while playing, bars
        // while paused, and a dot for any other state.
        if(current)
        {
            text.append(playlist.playbackState == AudioService.PlaybackState.Playing ? "\u25B6 "
                    : playlist.playbackState == AudioService.PlaybackState.Paused ? "\u275A\u275A " : "\u2022 ");
        }
        text.append(item.title);
        // Looked up on every bind, so the cache text follows the map as it was at the last rebind.
        CacheItem cacheItem = getCacheItem(item);
        CacheItem.CacheStatus status = cacheItem.status;
        // A downloaded copy wins over any status. A queued or downloading track shows the
        // downloading text, and any other status adds nothing.
        if(cacheItem.available)
            { text.append(" \u2014 ").append(context.getString(R.string.cache_state_downloaded)); }
        else if( (status == CacheItem.CacheStatus.QUEUED) || (status == CacheItem.CacheStatus.DOWNLOADING) )
            { text.append(" \u2014 ").append(context.getString(R.string.cache_state_downloading)); }
        TextView row = (TextView) holder.itemView;
        row.setText(text);
        // Set on every bind because recycled rows keep the last typeface they were given.
        row.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
    }

    private static CacheItem getCacheItem(AudioItem item)
    {
        // The map is reached by its file name. When the cache service has none loaded, every track
        // gets the empty cache item.
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap("audio_cache.dat");
        return (cacheMap != null) ? cacheMap.getItem(item.url) : CacheItem.empty();
    }

    /** Adds the playback and cache entries that apply to the row's track. */
    private void addPlaybackEntries(ContextMenu menu, int position)
    {
        AudioItem item = playlist.getItem(position);
        // A position no longer in the playlist adds nothing.
        if(item == null)
            { return; }
        // Play is offered for every track.
        menu.add(MENU_PLAY, position, 0, R.string.audio_context_menu_play);
        // Pause and stop are only offered for the current track, and only while the player is not
        // stopped.
        if(playlist.isCurrentIndex(position) && (playlist.playbackState != AudioService.PlaybackState.Stopped))
        {
            menu.add(MENU_PAUSE_PLAYER, position, 0, R.string.audio_context_menu_pause);
            menu.add(MENU_STOP_PLAYER, position, 0, R.string.audio_context_menu_stop);
        }
        CacheItem cacheItem = getCacheItem(item);
        // A saved playback position, kept in the cache item, can be cleared.
        if(cacheItem.progress > 0)
            { menu.add(MENU_CLEAR_PLAYBACK_POSITION, position, 0, R.string.audio_context_menu_clear_position); }
        // Tracks that cannot be cached get no cache entries.
        if(!item.isCacheable())
            { return; }
        // Exactly one of three sets follows: with a cached copy, play from the server or delete
        // the copy; while queued or downloading, cancel; otherwise, download and play or just
        // download.
        if(cacheItem.available)
        {
            menu.add(MENU_PLAY_REMOTE, position, 0, R.string.audio_context_menu_play_remote);
            menu.add(MENU_CLEAR_CACHE_DOWNLOAD, position, 0, R.string.audio_context_menu_delete_download);
        }
        else if( (cacheItem.status == CacheItem.CacheStatus.QUEUED) ||
                 (cacheItem.status == CacheItem.CacheStatus.DOWNLOADING) )
            { menu.add(MENU_PAUSE_CACHE_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download); }
        else
        {
            menu.add(MENU_PLAY_FROM_CACHE, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(MENU_START_CACHE_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
        }
    }

    /**
     * Holds one row and takes its clicks and long presses; as an inner class it reaches the
     * adapter's listeners and playlist.
     */
    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener
    {
        RowHolder(View row)
        {
            super(row);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view)
        {
            // The position is read at click time, so it reflects inserts and removals made since
            // binding.
            clickListener.onTrackClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
        {
            int position = getAdapterPosition();
            menuListener.onCreateTrackMenu(menu, position);
            // These entries come after the screen's own, and are added only if showPlaybackEntries
            // is set at the moment of the long press.
            if(showPlaybackEntries && (position != RecyclerView.NO_POSITION))
                { addPlaybackEntries(menu, position); }
        }
    }
}
