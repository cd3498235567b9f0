package com.evvono.quran.Yoruba.translation;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Date;

/**
 * Rows of a podcast feed: each episode's title, its date (relative where it can be parsed) and the
 * start of its description as plain text. A tap selects the episode; a long press opens the
 * context menu that the long-click listener builds.
 */
public class PodcastAdapter extends RecyclerView.Adapter<PodcastAdapter.ViewHolder> {
    public interface ItemClickListener { void onTrackSelected(int index); }
    public interface ItemLongClickListener { void onCreateContextMenu(ContextMenu menu, int index); }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final TextView title;
        public final TextView date;
        public final TextView description;

        public ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.row_title);
            date = (TextView) itemView.findViewById(R.id.row_date);
            description = (TextView) itemView.findViewById(R.id.row_state);
        }
    }

    public Playlist playlist;
    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ItemLongClickListener longClickListener;

    public PodcastAdapter(Context context, ItemClickListener clickListener, ItemLongClickListener longClickListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.longClickListener = longClickListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ViewHolder holder = new ViewHolder(inflater.inflate(R.layout.podcast_item, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION && clickListener != null) {
                    clickListener.onTrackSelected(position);
                }
            }
        });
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
        AudioItem item = playlist != null ? playlist.getItem(position) : null;
        String title = item != null ? item.title : null;
        holder.title.setText(title != null && title.length() > 0
            ? title : holder.itemView.getContext().getString(R.string.row_no_title));

        String date = item != null && item.date != null ? item.date : "";
        Date parsed = date.length() > 0 ? DateParser.parse(date) : null;
        if (parsed != null) {
            date = DateUtils.getRelativeTimeSpanString(parsed.getTime(), System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS,
                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
        }
        holder.date.setText(date);
        holder.date.setVisibility(date.length() > 0 ? View.VISIBLE : View.GONE);

        // Feed descriptions are HTML; the row shows their text, cut to its lines by the layout.
        String description = item != null && item.description != null
            ? Html.fromHtml(item.description).toString().trim() : "";
        holder.description.setText(description);
        holder.description.setVisibility(description.length() > 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }
}
