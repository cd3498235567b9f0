/*
 * Binds one podcast episode per row on top of the playlist rows the base adapter builds. The base
 * binding runs first, and then this class fills the date view and the holder's state view from the
 * item at that position. Each of the two views is hidden when its text comes out empty.
 */
package com.evvono.quran.Yoruba.translation;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import java.util.Date;

/**
 * Rows of a podcast feed: each episode's title, its date (relative where it can be parsed) and the
 * start of its description as plain text. A tap selects the episode; a long press opens the
 * context menu that the long-click listener builds.
 */
public class PodcastAdapter extends PlaylistAdapter {
    public interface ItemClickListener extends PlaylistAdapter.ItemClickListener { }
    public interface ItemLongClickListener extends PlaylistAdapter.ItemLongClickListener { }

    public PodcastAdapter(Context context, ItemClickListener clickListener, ItemLongClickListener longClickListener, Playlist playlist) {
        super(context, clickListener, longClickListener, playlist, R.layout.podcast_item);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Called first so that the date and description set below are what these views end up
        // showing.
        super.onBindViewHolder(holder, position);
        // Without a playlist there is no item, so both texts fall back to empty and both views are
        // hidden.
        AudioItem item = playlist != null ? playlist.getItem(position) : null;

        String date = item != null && item.date != null ? item.date : "";
        // An unparsable date leaves parsed null, and the raw string is then shown unchanged.
        Date parsed = date.length() > 0 ? DateParser.parse(date) : null;
        if (parsed != null) {
            // The resolution is one minute, so times less than a minute apart read the same. Both
            // the relative words and the month names are abbreviated.
            date = DateUtils.getRelativeTimeSpanString(parsed.getTime(), System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS,
                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
        }
        TextView dateView = (TextView) holder.itemView.findViewById(R.id.row_date);
        dateView.setText(date);
        // GONE rather than INVISIBLE so the row closes up. Rows are reused, so the visibility must
        // be set again on every bind.
        dateView.setVisibility(date.length() > 0 ? View.VISIBLE : View.GONE);

        // The row shows the description cut to its lines by the layout.
        String description = item != null && item.description != null ? item.description : "";
        holder.state.setText(description);
        // Same rule as for the date: an item with no description gets no empty line.
        holder.state.setVisibility(description.length() > 0 ? View.VISIBLE : View.GONE);
    }
}
