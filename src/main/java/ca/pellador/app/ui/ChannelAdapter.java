/*
 * Binds channels to list rows or tiles, filling number, name, logo, favourite star and the
 * programme on now with its progress, plus the next programme when showNext is set. Favourites and
 * the guide come from the owner through setFavourites and setEpg and are read on each bind; with
 * no guide set, every row shows the no-guide text. Selection is held as a channel key, and
 * setSelectedKey repaints only the old and new rows. Clicks, long clicks, focus gains and star
 * taps go to Listener with the row's position at the moment of the event.
 */
package ca.pellador.app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ca.pellador.app.R;
import ca.pellador.app.epg.EpgRepository;
import ca.pellador.app.source.Channel;
import ca.pellador.app.source.Program;
import ca.pellador.app.util.ImageLoader;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Shared channel row/tile: number, name, logo, favourite star, what's on now
 * with its progress, and optionally what's on next.
 */
final class ChannelAdapter extends RecyclerView.Adapter<ChannelAdapter.VH> {

    interface Listener {
        void onClick(int position, Channel c);
        void onLongClick(int position, Channel c);
        void onFocus(int position, Channel c);
        void onFavourite(int position, Channel c);
    }

    private final boolean showNext;
    /**
     * When true, a row with no current programme keeps the space of its progress bar, and focused
     * rows scale up.
     */
    private final boolean tile;
    private final int layoutRes;
    private final List<Channel> items = new ArrayList<>();
    private final Listener listener;
    private final Context ctx;

    private Set<String> favourites = new HashSet<>();
    private EpgRepository epg;
    private String selectedKey;

    ChannelAdapter(Context ctx, boolean showNext, int layoutRes, boolean tile, Listener l) {
        this.ctx = ctx;
        this.showNext = showNext;
        this.layoutRes = layoutRes;
        this.tile = tile;
        this.listener = l;
    }

    /** Convenience for the common (non-tile) list row. */
    ChannelAdapter(Context ctx, boolean showNext, Listener l) {
        this(ctx, showNext, R.layout.item_channel, false, l);
    }

    void setItems(List<Channel> list) {
        items.clear();
        items.addAll(list);
        notifyDataSetChanged();
    }

    List<Channel> items() { return items; }

    /**
     * Only swaps the set; rows show the change once the caller notifies them, as the guide screen
     * does with notifyItemChanged after a toggle.
     */
    void setFavourites(Set<String> f) { favourites = f; }

    void setEpg(EpgRepository r) { epg = r; }

    void setSelectedKey(String key) {
        String prev = selectedKey;
        selectedKey = key;
        // Only repaint rows whose state actually changed, not the whole list.
        int n = items.size();
        for (int i = 0; i < n; i++) {
            String k = items.get(i).key;
            // On the first call the previous key is null, which no key equals, so only the new row
            // repaints; selecting the same key again repaints that one row once.
            if (k.equals(prev) || k.equals(key)) notifyItemChanged(i);
        }
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int vt) {
        return new VH(LayoutInflater.from(parent.getContext()).inflate(layoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(VH h, int pos) {
        Channel c = items.get(pos);

        h.number.setText(c.number > 0 ? String.valueOf(c.number) : "");
        h.name.setText(c.name);
        ImageLoader.get().load(c.logo, h.logo, R.drawable.ic_tv);

        boolean fav = favourites.contains(c.key);
        h.fav.setImageResource(fav ? R.drawable.ic_star : R.drawable.ic_star_outline);
        h.itemView.setSelected(c.key.equals(selectedKey));

        List<Program> np = epg == null ? null : epg.nowNext(c);
        long now = System.currentTimeMillis();
        Program current = null;
        Program next = null;
        // The loop takes the first programme on air now as current and, of the others, the first
        // starting at or after now as next, so the order nowNext returns decides which wins when
        // several qualify.
        if (np != null) {
            for (Program p : np) {
                if (current == null && p.isOnAt(now)) current = p;
                else if (next == null && p.start >= now) next = p;
            }
        }

        if (current != null) {
            h.now.setText(current.title + "  ·  " + Ui.minutesLeft(current, now));
            h.progress.setVisibility(View.VISIBLE);
            h.progress.setProgress(current.progressAt(now));
        } else {
            h.now.setText(ctx.getString(R.string.no_guide));
            // Keep the tile height stable whether or not a bar is present.
            h.progress.setVisibility(tile ? View.INVISIBLE : View.GONE);
        }

        if (showNext && next != null) {
            h.next.setVisibility(View.VISIBLE);
            // Reads "Next", the start time as Ui.time formats it, two spaces, then the title.
            h.next.setText("Next " + Ui.time(ctx, next.start) + "  " + next.title);
        } else {
            h.next.setVisibility(View.GONE);
        }

        // Handlers read getBindingAdapterPosition when the event fires rather than the pos bound
        // here, so they report the row's current position after inserts or moves; it is
        // RecyclerView.NO_POSITION (-1) for a row no longer bound, which the guide screen rejects.
        h.itemView.setOnClickListener(v -> listener.onClick(h.getBindingAdapterPosition(), c));
        h.itemView.setOnLongClickListener(v -> {
            listener.onLongClick(h.getBindingAdapterPosition(), c);
            // Returning true consumes the long press so no click follows it.
            return true;
        });
        h.itemView.setOnFocusChangeListener((v, hasFocus) -> {
            if (tile) {
                // Tiles pop when focused so the row reads at a glance.
                v.animate().scaleX(hasFocus ? 1.06f : 1f)
                        .scaleY(hasFocus ? 1.06f : 1f)
                        .translationZ(hasFocus ? 8f : 0f)
                        .setDuration(120).start();
            }
            // Focus is reported to the listener only when it is gained, not when it is lost.
            if (hasFocus) listener.onFocus(h.getBindingAdapterPosition(), c);
        });
        h.fav.setOnClickListener(v -> listener.onFavourite(h.getBindingAdapterPosition(), c));
    }

    @Override
    public int getItemCount() { return items.size(); }

    static final class VH extends RecyclerView.ViewHolder {
        final TextView number, name, now, next;
        final ImageView logo, fav;
        final ProgressBar progress;

        VH(View v) {
            super(v);
            number = v.findViewById(R.id.number);
            name = v.findViewById(R.id.name);
            now = v.findViewById(R.id.now);
            next = v.findViewById(R.id.next);
            logo = v.findViewById(R.id.logo);
            fav = v.findViewById(R.id.fav);
            progress = v.findViewById(R.id.progress);
        }
    }
}
