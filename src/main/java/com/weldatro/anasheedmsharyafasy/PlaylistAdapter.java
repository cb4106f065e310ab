/*
 * Binds each track of a Playlist to a row. The row shows the track's title, or its uri when the
 * title is empty, and its description, which is hidden when empty. The current track's row is bold
 * on the theme's highlight colour, but only while the playlist's player state is Playing or
 * Paused. Taps and long-press menu requests go to the two listener interfaces, with the row's
 * position read when the event comes. A null playlist counts as an empty list, and setPlaylist
 * swaps the list and redraws every row.
 */
package com.weldatro.anasheedmsharyafasy;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of the track list. A tap plays the track; a long press opens the context menu, which
 * the activity fills and whose choices reach its onContextItemSelected through the window.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    /**
     * Given the adapter position of the tapped row, which is RecyclerView.NO_POSITION (-1) when
     * the row is being removed or the data changed before the next layout.
     */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Lets the caller fill the menu of the long-pressed row, given that row's position, which may
     * also be NO_POSITION.
     */
    public interface ItemContextMenuListener {
        void onCreateItemMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ItemContextMenuListener contextMenuListener;
    private Playlist playlist;
    /**
     * Background of the marked row: the theme's colorControlHighlight, or the fixed fallback when
     * the theme lacks it.
     */
    private final int markColor;
    /**
     * Resource id of the theme's selectableItemBackground for unmarked rows; 0 when unset, which
     * setBackgroundResource takes as no background.
     */
    private final int rowBackground;

    public PlaylistAdapter(Context context, ItemClickListener clickListener,
                           ItemContextMenuListener contextMenuListener, Playlist playlist) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;

        // The theme's own colors, so the mark fits a light or a dark theme.
        TypedValue value = new TypedValue();
        // One TypedValue serves both lookups; each resolveAttribute overwrites it, so each result
        // is taken right after its own call.
        markColor = context.getTheme().resolveAttribute(R.attr.colorControlHighlight, value, true)
                ? value.data : 0x1F000000;
        rowBackground = context.getTheme().resolveAttribute(R.attr.selectableItemBackground, value, true)
                ? value.resourceId : 0;
    }

    /**
     * No finer change is known, so every row is rebound; null empties the list.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.get(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.audio_list_item, parent, false);
        final ViewHolder holder = new ViewHolder(view);
        // The position is read when the event comes, since rows are reused for other tracks.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    clickListener.onItemClick(holder.getAdapterPosition());
                }
            }
        });
        view.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                if (contextMenuListener != null) {
                    contextMenuListener.onCreateItemMenu(menu, holder.getAdapterPosition());
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = playlist != null ? playlist.get(position) : null;
        String title = item != null ? item.title : null;
        String description = item != null ? item.description : null;
        // A track without a title shows its uri so the row is not blank; a null item leaves both
        // texts null.
        if ((title == null || title.length() == 0) && item != null) {
            title = item.uri;
        }
        holder.title.setText(title);
        holder.description.setText(description);
        // GONE rather than INVISIBLE, so a row without a description takes no height for it.
        holder.description.setVisibility(description != null && description.length() > 0 ? View.VISIBLE : View.GONE);

        // A stopped or preparing track is not marked: the mark says what is heard, or paused.
        boolean marked = playlist != null && playlist.isCurrentIndex(position)
                && (playlist.playerState == AudioService.PlayerState.Playing
                || playlist.playerState == AudioService.PlayerState.Paused);
        // Both cases set the typeface and the background each time, since a reused row may still
        // carry the mark of the track it showed before.
        holder.title.setTypeface(null, marked ? Typeface.BOLD : Typeface.NORMAL);
        if (marked) {
            holder.itemView.setBackgroundColor(markColor);
        } else {
            holder.itemView.setBackgroundResource(rowBackground);
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        ViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.item_title);
            description = (TextView) view.findViewById(R.id.item_description);
        }
    }
}
