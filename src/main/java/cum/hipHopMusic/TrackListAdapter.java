/*
 * Binds a Playlist to RecyclerView rows. Each row shows an item's title and description, with the
 * playlist's current index in bold, and taps and context menu creation go to two callbacks along
 * with the row's live adapter position. A null playlist gives zero rows, and setPlaylist swaps the
 * playlist and rebinds the rows. Holders are built in onCreateViewHolder with their listeners
 * attached once; onBindViewHolder only refreshes text, typeface and visibility, so a recycled
 * holder keeps no state from its previous position.
 */
package cum.hipHopMusic;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * RecyclerView adapter showing one row per playlist item, with the current item in bold.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.ViewHolder> {
    /**
     * Set at construction and called unchecked from every row click, so it must not be null.
     */
    public interface OnTrackSelectedListener {
        void onTrackSelected(int position);
    }

    /**
     * Adds entries to the menu the long-pressed row is building; the adapter adds none of its own,
     * so what the menu holds and does is up to the implementer.
     */
    public interface ContextMenuBuilder {
        void buildTrackContextMenu(ContextMenu menu, int position);
    }

    /**
     * Keeps the two text views found once per inflated row, so binding does not search the view
     * tree again.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView titleView;
        final TextView descriptionView;

        ViewHolder(View itemView) {
            super(itemView);
            this.titleView = itemView.findViewById(R.id.row_title);
            this.descriptionView = itemView.findViewById(R.id.row_description);
        }
    }

    /**
     * Created from the context given at construction and used for every row the RecyclerView asks
     * for.
     */
    private final LayoutInflater inflater;
    private final OnTrackSelectedListener trackSelectedListener;
    private final ContextMenuBuilder contextMenuBuilder;
    /**
     * Not final, because setPlaylist replaces it; it is read on every count, item and bind call.
     */
    private Playlist playlist;

    public TrackListAdapter(Context context, OnTrackSelectedListener trackSelectedListener, ContextMenuBuilder contextMenuBuilder, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.trackSelectedListener = trackSelectedListener;
        this.contextMenuBuilder = contextMenuBuilder;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Without this the RecyclerView would keep the old row count and views; every row is
        // rebound rather than only the changed ones.
        notifyDataSetChanged();
    }

    /**
     * Null when there is no playlist or no item at that position.
     */
    public AudioItem getItem(int position) {
        return this.playlist != null ? this.playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // A missing playlist gives an empty list instead of a failure.
        return this.playlist != null ? this.playlist.size() : 0;
    }

    /**
     * The listeners read the holder's position when they fire, so rows moved since binding report
     * where they are now (-1 when the row is gone).
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false: the parent only supplies layout params, and RecyclerView adds the
        // view itself.
        final ViewHolder holder = new ViewHolder(this.inflater.inflate(R.layout.audio_track_row, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TrackListAdapter.this.trackSelectedListener.onTrackSelected(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                TrackListAdapter.this.contextMenuBuilder.buildTrackContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    /**
     * An empty description hides its line.
     */
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // A null item clears both lines, so a recycled holder shows no leftover text.
        AudioItem item = getItem(position);
        String title = item != null ? item.title : null;
        String description = item != null ? item.description : null;
        holder.titleView.setText(title);
        // The typeface is set on every bind in both directions, because a recycled holder may
        // still be bold from another position; with current index 1, row 1 is bold and rows 0 and
        // 2 are normal.
        holder.titleView.setTypeface(null, this.playlist != null && this.playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
        holder.descriptionView.setText(description);
        // GONE rather than INVISIBLE, so a row without description shrinks to the title's height;
        // a null description is hidden too.
        holder.descriptionView.setVisibility(description != null && description.length() > 0 ? View.VISIBLE : View.GONE);
    }
}
