/*
 * Shows categories as rows with a name, a count and a selected state, and reports taps through
 * Listener. The owner fills it with setItems, which also sets the selected id, and can move the
 * selection later with setSelected; both repaint every row. With chips set, each inflated row is
 * forced to wrap its content in width.
 */
package ca.pellador.app.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ca.pellador.app.R;
import ca.pellador.app.source.Category;

import java.util.ArrayList;
import java.util.List;

/**
 * Category list. Set {@code chips} to make each item only as wide as its
 * content.
 */
final class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.VH> {

    interface Listener { void onCategory(Category c); }

    private final boolean chips;
    private final int layoutRes;
    private final List<Category> items = new ArrayList<>();
    private final Listener listener;
    /**
     * Selection is tracked by category id rather than position, so it still holds after setItems
     * replaces the list; a row is shown selected when its id equals this string.
     */
    private String selected = "__all";

    CategoryAdapter(boolean chips, int layoutRes, Listener listener) {
        this.chips = chips;
        this.layoutRes = layoutRes;
        this.listener = listener;
    }

    Category get(int pos) { return items.get(pos); }

    void setItems(List<Category> list, String selectedId) {
        items.clear();
        items.addAll(list);
        this.selected = selectedId;
        notifyDataSetChanged();
    }

    void setSelected(String id) {
        this.selected = id;
        notifyDataSetChanged();
    }

    int indexOf(String id) {
        for (int i = 0; i < items.size(); i++) if (items.get(i).id.equals(id)) return i;
        // An id with no match, or an empty list, gives 0 rather than -1.
        return 0;
    }

    @Override public VH onCreateViewHolder(ViewGroup p, int t) {
        View v = LayoutInflater.from(p.getContext()).inflate(layoutRes, p, false);
        if (chips) {
            // Hug the content horizontally so a chip is only as wide as its label.
            ViewGroup.LayoutParams lp = v.getLayoutParams();
            lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            v.setLayoutParams(lp);
        }
        return new VH(v);
    }

    @Override public void onBindViewHolder(VH h, int pos) {
        Category c = items.get(pos);
        h.name.setText(c.name);
        // A count of zero or less shows as an empty label instead of a number.
        h.count.setText(c.count > 0 ? String.valueOf(c.count) : "");
        h.itemView.setSelected(c.id.equals(selected));
        h.itemView.setOnClickListener(v -> listener.onCategory(c));
    }

    @Override public int getItemCount() { return items.size(); }

    static final class VH extends RecyclerView.ViewHolder {
        final TextView name, count;
        VH(View v) {
            super(v);
            name = v.findViewById(R.id.name);
            count = v.findViewById(R.id.count);
        }
    }
}
