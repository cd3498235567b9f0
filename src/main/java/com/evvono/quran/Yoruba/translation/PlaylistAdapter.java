package com.evvono.quran.Yoruba.translation;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;

// CONTRACT STUB: owner replaces it with the real class and keeps every member below.
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {
    public interface ItemClickListener { void onTrackSelected(int index); }
    public interface ItemLongClickListener { void onCreateContextMenu(ContextMenu menu, int index); }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View itemView) { super(itemView); }
    }

    public Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ItemLongClickListener longClickListener, Playlist playlist) {
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) { this.playlist = playlist; }
    @Override public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) { return null; }
    @Override public void onBindViewHolder(ViewHolder holder, int position) { }
    @Override public int getItemCount() { return 0; }
}
