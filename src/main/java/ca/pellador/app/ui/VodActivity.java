/*
 * Shows a scrollable grid of movies or TV shows from the session's source, filtered by a category
 * and a search box. onCreate wires the views, picks side-list or button-and-dialog category mode,
 * and sizes the poster columns from the screen width. loadCategories then runs on session.io and
 * opens the first real category. selectCategory resets the paging state and calls loadMore, which
 * fetches pages by number; each page is appended to loaded, and applyFilter rebuilds the visible
 * list from it. Every background task captures the shared token and drops its result if token has
 * moved on. D-pad LEFT from the first grid column returns focus to the category list.
 */
package ca.pellador.app.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ca.pellador.app.R;
import ca.pellador.app.Session;
import ca.pellador.app.source.Category;
import ca.pellador.app.source.Channel;
import ca.pellador.app.source.VodItem;
import ca.pellador.app.source.VodPage;
import ca.pellador.app.util.ImageLoader;
import ca.pellador.app.util.WatchProgress;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Movies / TV Shows screen:
 *
 *   - On a TV (or a phone in landscape) the categories sit down the left edge and the
 *     posters fill the rest.
 *   - On a phone held upright the two columns can't share the width, so the categories
 *     become a single "Category ▾" button that opens a chooser. The poster grid gets the
 *     whole width it needs.
 *
 * The category is loaded first and titles are pulled in pages as you scroll.
 */
public class VodActivity extends BaseActivity {

    /**
     * Intent extra key; its value is compared only to VodItem.SERIES, so anything else, missing
     * included, means movies.
     */
    public static final String EXTRA_KIND = "kind";

    /**
     * Normalised in onCreate to exactly VodItem.MOVIE or VodItem.SERIES.
     */
    private int kind;                // 1 = movies, 2 = shows
    private Session session;
    /**
     * Read by PosterAdapter while binding, to draw each movie's watched bar.
     */
    private WatchProgress watch;

    private CategoryAdapter cats;
    private PosterAdapter posters;

    private RecyclerView catList, grid;
    private EditText search;
    private Button btnCategory, btnRetry;
    private View stateBox;
    private ProgressBar progress;
    private TextView stateText;

    /**
     * Set once in onCreate; it also gates the D-pad LEFT jump and the focus move after the first
     * page.
     */
    private boolean sideList;        // categories column to the left of the grid?

    /**
     * Once loaded, index 0 is the synthetic "__all" row; the dialog's item indices map straight
     * onto this list.
     */
    private final List<Category> categories = new ArrayList<>();
    /**
     * Every title fetched so far for the current category, across pages and unfiltered;
     * applyFilter derives the visible subset from it.
     */
    private final List<VodItem> loaded = new ArrayList<>();

    /**
     * Stays null until the first selectCategory; loadMore refuses to run while it is null, and
     * Retry uses it to decide what to reload.
     */
    private String categoryId;
    /**
     * Number of the last page that loaded successfully; loadMore asks for page + 1, so a fresh
     * category starts at page 1.
     */
    private int page = 0;
    private boolean hasMore = true;
    /**
     * True while a page request is in flight, so repeated scroll callbacks don't start a second
     * one.
     */
    private boolean loading = false;
    private int token = 0;           // bumped on every reload so a stale page can't paint over fresh results

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_vod);
        session = Session.get(this);
        // Any other value, including a missing extra, falls back to MOVIE.
        kind = getIntent().getIntExtra(EXTRA_KIND, VodItem.MOVIE) == VodItem.SERIES ? VodItem.SERIES : VodItem.MOVIE;
        watch = new WatchProgress(this);

        // Without a source and profile there is nothing to list, so leave before any views or
        // loads are set up.
        if (session.source == null || session.profile == null) { finish(); return; }

        View root = findViewById(R.id.root);
        // Horizontal padding in pixels, reused below to take both sides off the width available to
        // the grid.
        int s = dp(tv ? 28 : 12);
        root.setPadding(s, tv ? dp(20) : dp(10), s, 0);

        ((TextView) findViewById(R.id.title)).setText(kind == VodItem.SERIES ? R.string.shows : R.string.movies);
        findViewById(R.id.btnBack).setOnClickListener(v -> finish());

        search = findViewById(R.id.search);
        search.setHint(kind == VodItem.SERIES ? R.string.search_shows : R.string.search_movies);
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence c, int a, int b, int d) {}
            @Override public void onTextChanged(CharSequence c, int a, int b, int d) {}
            @Override public void afterTextChanged(Editable e) { applyFilter(); }
        });

        catList = findViewById(R.id.catList);
        grid = findViewById(R.id.grid);
        btnCategory = findViewById(R.id.btnCategory);
        stateBox = findViewById(R.id.stateBox);
        progress = findViewById(R.id.progress);
        stateText = findViewById(R.id.stateText);
        btnRetry = findViewById(R.id.btnRetry);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Screen width in dp; for example, 1080 px at density 2.625 is about 411 dp.
        float screenDp = dm.widthPixels / dm.density;
        boolean portrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

        // Side-by-side categories only make sense when there's room for them; otherwise
        // (phone, portrait) they collapse into a button above the grid.
        sideList = tv || !portrait;

        if (sideList) {
            // On a narrow landscape phone, shrink the category column to 180 dp so the posters
            // keep enough width.
            if (!tv && screenDp < 760) {
                ViewGroup.LayoutParams lp = catList.getLayoutParams();
                lp.width = dp(180);
                catList.setLayoutParams(lp);
            }
        } else {
            catList.setVisibility(View.GONE);
            btnCategory.setVisibility(View.VISIBLE);
            btnCategory.setOnClickListener(v -> pickCategory());
            ViewGroup.LayoutParams lp = search.getLayoutParams();
            lp.width = dp(150);
            search.setLayoutParams(lp);
        }

        // Row clicks go through selectCategory, the same path the dialog and Retry use.
        cats = new CategoryAdapter(false, R.layout.item_category, c -> selectCategory(c.id));
        catList.setLayoutManager(new LinearLayoutManager(this));
        catList.setAdapter(cats);

        // How many poster columns fit in whatever's left over for the grid.
        float left = screenDp - (sideList ? (catList.getLayoutParams().width / dm.density) + 10 : 0) - (s / dm.density) * 2;
        // Never fewer than 2 columns, however narrow the space.
        int columns = Math.max(2, (int) (left / (tv ? 150f : 118f)));
        int posterW = (int) (((left / columns) - 20) * dm.density);

        // Poster height is 1.5 × width, a 2:3 portrait shape.
        posters = new PosterAdapter(posterW * 3 / 2);
        GridLayoutManager glm = new GridLayoutManager(this, columns);
        grid.setLayoutManager(glm);
        grid.setAdapter(posters);

        grid.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override public void onScrolled(@NonNull RecyclerView rv, int dx, int dy) {
                int last = glm.findLastVisibleItemPosition();
                // Prefetches within three rows of the end; with 3 columns and 60 items, it fires
                // once position 51 is visible. loadMore ignores calls that arrive while a page is
                // loading.
                if (last >= posters.getItemCount() - columns * 3) loadMore();
            }
        });

        btnRetry.setOnClickListener(v -> {
            // With no category chosen yet, the failure was in the category list itself, so reload
            // that; otherwise restart the current category from page 1.
            if (categoryId == null) loadCategories(); else selectCategory(categoryId);
        });

        loadCategories();
    }

    @Override protected void onResume() {
        super.onResume();
        // A full rebind re-reads each movie's progress. posters is null only when onCreate
        // finished early.
        if (posters != null) posters.notifyDataSetChanged();   // pick up watched-progress changes
    }

    /**
     * Also the fallback name categoryName returns for an unknown id.
     */
    private String allLabel() { return kind == VodItem.SERIES ? "All shows" : "All movies"; }

    // ---------------- categories ----------------

    private void loadCategories() {
        showState(true, kind == VodItem.SERIES ? "Loading shows…" : "Loading movies…", false);
        // Pre-increment so any category or page work already in flight is discarded when it
        // returns.
        final int t = ++token;
        session.io.execute(() -> {
            List<Category> list;
            String error = null;
            try { list = kind == VodItem.SERIES ? session.source.seriesCategories()
                    : session.source.movieCategories(); }
            catch (Throwable e) { list = new ArrayList<>(); error = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage(); }
            final List<Category> result = list;
            final String err = error;
            runOnUiThread(() -> {
                // Drop the result if a newer load has started or the screen is closing.
                if (t != token || isFinishing()) return;
                categories.clear();
                // The synthetic row always comes first; choosing it passes "__all" to vodPage
                // unchanged.
                categories.add(new Category("__all", allLabel()));
                categories.addAll(result);
                cats.setItems(categories, "__all");
                // An error is reported only when nothing came back. categoryId is still null on a
                // first load, so Retry reloads the categories.
                if (err != null && result.isEmpty()) {
                    showState(false, "Couldn't load the list from your provider.\n" + err, true);
                    return;
                }
                // Skip the synthetic "All" row and open on the first real category.
                String first = result.isEmpty() ? "__all" : result.get(0).id;
                // If the provider returned no categories and no error, the screen opens on
                // "__all".
                selectCategory(first);
            });
        });
    }

    private void selectCategory(String id) {
        categoryId = id;
        cats.setSelected(id);
        btnCategory.setText("Category: " + categoryName(id) + "  ▾");
        loaded.clear();
        // Clear the grid at once so the old category's titles don't sit under the new heading
        // while the first page loads.
        posters.setItems(new ArrayList<>());
        page = 0;
        hasMore = true;
        // Cleared so the new request isn't blocked by a page of the previous category still in
        // flight; the token bump makes that page's result be ignored.
        loading = false;
        token++;                     // any in-flight page belongs to the old category — ignore it
        showState(true, "Loading…", false);
        loadMore();
    }

    /**
     * Linear scan; an id not in the list, such as "__all" before categories load, falls back to
     * allLabel.
     */
    private String categoryName(String id) {
        for (Category c : categories) if (c.id.equals(id)) return c.name;
        return allLabel();
    }

    private void pickCategory() {
        // Does nothing until the categories have loaded.
        if (categories.isEmpty()) return;
        String[] names = new String[categories.size()];
        // Stays at 0, the "All" row, if the current id isn't found.
        int checked = 0;
        for (int i = 0; i < names.length; i++) {
            names[i] = categories.get(i).name;
            if (categories.get(i).id.equals(categoryId)) checked = i;
        }
        // Tapping a name dismisses the dialog and switches category at once; Cancel leaves the
        // selection as it was.
        new AlertDialog.Builder(this)
                .setTitle(R.string.categories)
                .setSingleChoiceItems(names, checked, (d, which) -> { d.dismiss(); selectCategory(categories.get(which).id); })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    // ---------------- titles ----------------

    private void loadMore() {
        // Only one request at a time, nothing after the last page, and nothing before a category
        // is chosen.
        if (loading || !hasMore || categoryId == null) return;
        loading = true;
        // The token is captured without bumping it, so successive pages of the same category pass
        // the check; only selectCategory or loadCategories retires them.
        final int t = token;
        final String catId = categoryId;
        // page itself advances only on success, further down.
        final int next = page + 1;
        session.io.execute(() -> {
            VodPage result = null;
            String error = null;
            try { result = session.source.vodPage(kind, catId, next); }
            catch (Throwable e) { error = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage(); }
            final VodPage page = result;
            final String err = error;
            runOnUiThread(() -> {
                // Checked before loading is cleared, so a stale reply never changes the current
                // category's paging state.
                if (t != token || isFinishing()) return;
                loading = false;
                if (page == null) {
                    // A failed page stops paging. The error box appears only if nothing is shown,
                    // a search with no match included; otherwise the titles already shown stay.
                    hasMore = false;
                    if (posters.getItemCount() == 0) showState(false, "Couldn't load this category.\n" + err, true);
                    return;
                }
                this.page = next;
                // An empty page also ends paging, even if the source reports more, so empty pages
                // can't be fetched without end.
                hasMore = page.hasMore && !page.items.isEmpty();
                // Must be taken before addAll, while loaded still reflects only earlier pages.
                boolean firstBatch = loaded.isEmpty();
                loaded.addAll(page.items);
                applyFilter();
                // On non-TV devices the first batch snaps the grid back to the top.
                if (firstBatch && !tv) grid.scrollToPosition(0);
                // First page in a fresh side-list layout: let the D-pad get to the categories
                // instead of stranding focus in the middle of the grid.
                if (firstBatch && tv && sideList) catList.post(this::focusSelectedCategory);
            });
        });
    }

    /** Puts focus on the highlighted category when nothing but the back button holds it. */
    private void focusSelectedCategory() {
        // Leave focus alone if the user has already moved it anywhere other than the back button.
        if (getCurrentFocus() != null && getCurrentFocus() != findViewById(R.id.btnBack)) return;
        int pos = cats.indexOf(categoryId);
        RecyclerView.ViewHolder vh = catList.findViewHolderForAdapterPosition(pos);
        // The row may not be laid out yet; then the holder is null and focus stays where it is.
        if (vh != null) vh.itemView.requestFocus();
    }

    /** Rebuilds what's shown from the titles we've fetched, honouring the search box. */
    private void applyFilter() {
        // Lower-cased with Locale.ROOT so matching doesn't depend on the device language, such as
        // Turkish dotted and dotless i.
        String q = search.getText().toString().trim().toLowerCase(Locale.ROOT);
        List<VodItem> shown = new ArrayList<>();
        for (VodItem it : loaded) {
            // An empty query matches every title; otherwise it is a case-insensitive substring
            // test on the name.
            if (!q.isEmpty() && !it.name.toLowerCase(Locale.ROOT).contains(q)) continue;
            shown.add(it);
        }
        posters.setItems(shown);

        // The state box hides whenever at least one title is visible.
        if (!shown.isEmpty()) { stateBox.setVisibility(View.GONE); return; }

        // With a query, this loops through loadMore: each reply calls applyFilter again, page
        // after page, until a title matches or hasMore turns false.
        if (loading || (hasMore && !q.isEmpty())) {
            showState(true, "Loading…", false);
            // Filtering by name: keep paging until there's something to show.
            if (!q.isEmpty()) loadMore();
            return;
        }
        // No matches remain and no more pages are coming, so say which case applies.
        if (!q.isEmpty()) {
            showState(false, "Nothing called “" + search.getText().toString().trim() + "” in this category.", false);
        } else {
            showState(false, kind == VodItem.SERIES
                    ? "No shows here. Your provider may not have TV shows, or this category is empty."
                    : "No movies here. Your provider may not have movies, or this category is empty.", false);
        }
    }

    /**
     * Shared by loading, empty and error states; only errors show Retry.
     */
    private void showState(boolean spinning, String msg, boolean retry) {
        stateBox.setVisibility(View.VISIBLE);
        progress.setVisibility(spinning ? View.VISIBLE : View.GONE);
        stateText.setText(msg);
        btnRetry.setVisibility(retry ? View.VISIBLE : View.GONE);
    }

    private void open(VodItem it) {
        // The item is handed to the detail screen through a static field, not through Intent
        // extras.
        VodDetailActivity.pending = it;
        startActivity(new Intent(this, VodDetailActivity.class));
    }

    /**
     * D-pad LEFT from the first column of the grid jumps back to the category list.
     * Only when the categories are actually visible.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        // Only on key down and only in side-list mode, where the category column is visible.
        if (event.getAction() == KeyEvent.ACTION_DOWN
                && event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT
                && sideList) {
            View focused = getCurrentFocus();
            // A focused view whose parent is the grid is a poster cell.
            if (focused != null && focused.getParent() == grid) {
                int pos = grid.getChildAdapterPosition(focused);
                GridLayoutManager glm = (GridLayoutManager) grid.getLayoutManager();
                // A position divisible by the span count is in the first column; with 3 columns,
                // that is 0, 3, 6 and so on.
                if (glm != null && pos >= 0 && pos % glm.getSpanCount() == 0) {
                    focusSelectedCategoryNow();
                    // Consuming the key stops the normal focus search from choosing another
                    // target.
                    return true;
                }
            }
        }
        return super.dispatchKeyEvent(event);
    }

    private void focusSelectedCategoryNow() {
        int pos = cats.indexOf(categoryId);
        RecyclerView.ViewHolder vh = catList.findViewHolderForAdapterPosition(pos);
        if (vh != null) { vh.itemView.requestFocus(); return; }
        // The row isn't attached, so scroll it into view and try again after the next layout pass.
        catList.scrollToPosition(pos);
        catList.post(() -> {
            RecyclerView.ViewHolder after = catList.findViewHolderForAdapterPosition(pos);
            if (after != null) after.itemView.requestFocus();
        });
    }

    // ---------------- grid ----------------

    private final class PosterAdapter extends RecyclerView.Adapter<PosterAdapter.VH> {
        private final List<VodItem> items = new ArrayList<>();
        private final int posterHeight;

        /**
         * Never shorter than 120 dp, whatever the width calculation gave.
         */
        PosterAdapter(int posterHeight) { this.posterHeight = Math.max(dp(120), posterHeight); }

        /**
         * Copies the entries into the adapter's own list, then rebinds every cell.
         */
        void setItems(List<VodItem> next) { items.clear(); items.addAll(next); notifyDataSetChanged(); }

        @NonNull @Override public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_poster, parent, false);
            VH vh = new VH(v);
            // Set once per cell at creation time, since every poster shares the same height.
            ViewGroup.LayoutParams lp = vh.poster.getLayoutParams();
            lp.height = posterHeight;
            vh.poster.setLayoutParams(lp);
            return vh;
        }

        @Override public void onBindViewHolder(@NonNull VH h, int pos) {
            VodItem it = items.get(pos);
            h.name.setText(it.name);

            String facts = "";
            if (!it.year.isEmpty()) facts += it.year;
            // Year "2019" and genre "Drama" give "2019 · Drama"; with no year, just "Drama"; with
            // neither, an empty line.
            if (!it.genre.isEmpty()) facts = facts.isEmpty() ? it.genre : facts + " · " + it.genre;
            h.facts.setText(facts);

            // Values of "0" or ones starting with "0.0" count as no rating; "7.5" shows as "★
            // 7.5".
            boolean hasRating = !it.rating.isEmpty() && !it.rating.equals("0") && !it.rating.startsWith("0.0");
            h.rating.setText(hasRating ? "★ " + it.rating : "");
            h.rating.setVisibility(hasRating ? View.VISIBLE : View.GONE);

            // Falls back to the ic_tv drawable as the placeholder.
            ImageLoader.get().load(it.poster, h.poster, R.drawable.ic_tv);

            // Watched progress is only tracked for movies (kind 1).
            int resume = it.kind == VodItem.MOVIE
                    ? watch.permille(Channel.forVod(it).key) : -1;
            // A negative value hides the bar; series always get −1.
            h.watched.setVisibility(resume < 0 ? View.GONE : View.VISIBLE);
            if (resume >= 0) h.watched.setProgress(resume);

            // Opens the details screen for this title.
            h.itemView.setOnClickListener(v -> open(it));
        }

        @Override public int getItemCount() { return items.size(); }

        /**
         * Holds the cell's child views, found once when the holder is created.
         */
        final class VH extends RecyclerView.ViewHolder {
            final ImageView poster;
            final TextView name, facts, rating;
            final ProgressBar watched;
            VH(@NonNull View v) {
                super(v);
                poster = v.findViewById(R.id.poster);
                name = v.findViewById(R.id.name);
                facts = v.findViewById(R.id.facts);
                rating = v.findViewById(R.id.rating);
                watched = v.findViewById(R.id.watched);
            }
        }
    }
}
