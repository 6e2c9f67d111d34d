/*
 * Binds a list of guide programmes to rows and reports a tapped row's programme to the Listener.
 * setItems replaces the whole list and redraws it. The current time is read again on each bind, so
 * the "Now" bar, time text and dimming are correct only as of the last bind. currentIndex finds
 * the first programme not yet over.
 */
package ca.pellador.app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ca.pellador.app.R;
import ca.pellador.app.source.Program;

import java.util.ArrayList;
import java.util.List;

/**
 * The guide list. Marks the programme on now and dims those already over; a tapped programme goes
 * to the listener.
 */
final class ProgramAdapter extends RecyclerView.Adapter<ProgramAdapter.VH> {

    interface Listener {
        void onProgram(Program p);
    }

    private final Context ctx;
    private final List<Program> items = new ArrayList<>();
    private final Listener listener;

    ProgramAdapter(Context ctx, Listener listener) {
        this.ctx = ctx;
        this.listener = listener;
    }

    /**
     * Copies the given programmes into the adapter's own list and redraws every row.
     */
    void setItems(List<Program> p) {
        items.clear();
        items.addAll(p);
        notifyDataSetChanged();
    }

    /** Index of the first programme that hasn't ended yet, or 0 if there is none. */
    int currentIndex() {
        long now = System.currentTimeMillis();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).stop > now) {
                return i;
            }
        }
        return 0;
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        return new VH(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_program, parent, false));
    }

    @Override
    public void onBindViewHolder(VH h, int i) {
        Program p = items.get(i);
        long now = System.currentTimeMillis();
        // A programme on now gets the visible bar, red "Now" text and the minutes left; any other
        // shows its start day and time in secondary colour.
        boolean onNow = p.isOnAt(now);

        // INVISIBLE rather than GONE keeps the row layout the same whether or not the bar shows.
        h.nowBar.setVisibility(onNow ? View.VISIBLE : View.INVISIBLE);
        h.time.setText(onNow ? "Now\n" + Ui.minutesLeft(p, now)
                : Ui.dayTime(ctx, p.start));
        h.time.setTextColor(ctx.getColor(onNow ? R.color.maple_red_light : R.color.text2));
        h.title.setText(p.title.isEmpty() ? "(no title)" : p.title);

        String line = Ui.range(ctx, p);
        if (!p.description.isEmpty()) {
            line = line + "  \u00b7  " + p.description;
        }
        h.desc.setText(line);
        // Past programmes are dimmed.
        h.itemView.setAlpha(p.stop <= now ? 0.5f : 1f);
        h.itemView.setOnClickListener(v -> listener.onProgram(p));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static final class VH extends RecyclerView.ViewHolder {
        final View nowBar;
        final TextView time;
        final TextView title;
        final TextView desc;

        VH(View v) {
            super(v);
            nowBar = v.findViewById(R.id.nowBar);
            time = v.findViewById(R.id.time);
            title = v.findViewById(R.id.title);
            desc = v.findViewById(R.id.desc);
        }
    }
}
