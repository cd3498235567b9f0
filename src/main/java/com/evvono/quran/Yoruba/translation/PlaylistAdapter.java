/*
 * Each row's text and background come from the playlist at bind time, so only setPlaylist or a
 * notify call changes what rows show. The click and context-menu listeners are attached once per
 * holder in onCreateViewHolder and read the holder's adapter position when they fire, so a reused
 * or moved row reports its current index. A null playlist gives zero rows.
 */
package com.evvono.quran.Yoruba.translation;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a playlist: each track's title and description, the playlist's current track marked. A
 * tap selects the track; a long press opens the context menu that the long-click listener builds.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {
    /**
     * The index is the row's adapter position, which is the track's index in the playlist.
     */
    public interface ItemClickListener { void onTrackSelected(int index); }
    public interface ItemLongClickListener { void onCreateContextMenu(ContextMenu menu, int index); }

    /**
     * Looks up both text views once per inflated row, so binding does no view searches; the layout
     * must contain row_title and row_state.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final TextView title;
        public final TextView state;

        public ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.row_title);
            state = (TextView) itemView.findViewById(R.id.row_state);
        }
    }

    /**
     * Assigning this directly does not redraw rows; setPlaylist does.
     */
    public Playlist playlist;
    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ItemLongClickListener longClickListener;
    /**
     * Computed once from the theme, so a theme change needs a new adapter.
     */
    private final int currentColor;
    /**
     * The protected constructor lets a subclass use its own row layout with the same two view ids.
     */
    private final int rowLayout;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ItemLongClickListener longClickListener, Playlist playlist) {
        this(context, clickListener, longClickListener, playlist, R.layout.playlist_item);
    }

    protected PlaylistAdapter(Context context, ItemClickListener clickListener, ItemLongClickListener longClickListener, Playlist playlist, int rowLayout) {
        this.rowLayout = rowLayout;
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.longClickListener = longClickListener;
        this.playlist = playlist;
        // A theme without colorAccent gives gray; the TypedArray must be recycled after its one
        // read.
        TypedArray a = context.obtainStyledAttributes(new int[] { R.attr.colorAccent });
        int accent = a.getColor(0, Color.GRAY);
        a.recycle();
        // The accent at a fifth of its strength keeps the row's text readable.
        currentColor = Color.argb(0x33, Color.red(accent), Color.green(accent), Color.blue(accent));
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The whole list may differ, so every row is rebound instead of diffed.
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ViewHolder holder = new ViewHolder(inflater.inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is NO_POSITION while the row's removal or change waits for layout,
                // and such taps are dropped.
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION && clickListener != null) {
                    clickListener.onTrackSelected(position);
                }
            }
        });
        // Setting this listener also makes the row long-clickable, which is how a long press opens
        // the menu.
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION && longClickListener != null) {
                    longClickListener.onCreateContextMenu(menu, position);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // A missing item leaves title and description null, giving the no-title text and a hidden
        // description line.
        AudioItem item = playlist != null ? playlist.getItem(position) : null;
        String title = item != null ? item.title : null;
        String description = item != null ? item.description : null;
        // For example, with current index 3, row 3 gets bold text and the accent background.
        boolean current = playlist != null && playlist.isCurrentIndex(position);

        holder.title.setText(title != null && title.length() > 0
            ? title : holder.itemView.getContext().getString(R.string.row_no_title));
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.state.setText(description);
        holder.state.setVisibility(description != null && description.length() > 0 ? View.VISIBLE : View.GONE);
        // Reused holders may carry another row's marking, so every branch sets bold, visibility
        // and background explicitly.
        holder.itemView.setBackgroundColor(current ? currentColor : Color.TRANSPARENT);
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }
}
