package ca.pellador.app.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ca.pellador.app.R;
import ca.pellador.app.Session;
import ca.pellador.app.epg.GridMath;
import ca.pellador.app.source.Channel;
import ca.pellador.app.source.Program;
import ca.pellador.app.util.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The shared half-hour channel grid: channel rows × time columns, a red
 * "now" line and REC marks. One implementation renders for both form
 * factors; they differ only in scale and input:
 *
 *   • TV    — focusable cells, D-pad left/right walks programmes, up/down
 *             moves by channel, page and channel keys hop six rows, rewind /
 *             fast-forward move the window an hour, MENU / INFO open the
 *             cell's menu.
 *   • phone — horizontal swipes move the window by the slots dragged;
 *             tap and long-press go to the host.
 *
 * Hosts drive the window with {@link #shift} / {@link #focusCurrent} and tell
 * the grid when channels, favourites or recordings change; programme loading,
 * the ruler, the markers and focus live here.
 */
final class GuideGrid {

    /** Decisions the host makes about one grid cell. */
    interface Host {
        /** Focus tried to leave the top of the channel list. */
        void onTopEdge();
        /** Focus tried to leave the left edge of the grid. */
        void onLeftEdge();
        /** Is this channel pinned to favourites? (drives the ★ prefix) */
        boolean isFavourite(Channel c);
        /**
         * Tap or select on a cell; a tap on the channel column passes the segment airing now.
         */
        void onCellClicked(int row, Channel c, GridMath.Seg seg);
        /** MENU / INFO key, or a long-press. */
        void onCellMenu(int row, Channel c, GridMath.Seg seg);
        /** Keyboard focus reached a cell. */
        void onCellFocused(int row, Channel c, GridMath.Seg seg);
        /** Recording state of this programme, for the red ● mark. */
        boolean isRecording(Channel c, Program p);
        /** Key of the currently-tuned channel, for the highlight. */
        String playingKey();
    }

    /**
     * One half-hour column. Every shift is a multiple of it, which keeps windowStart on slot
     * boundaries.
     */
    static final long STEP = 30L * 60_000;
    private static final long JUMP = 60L * 60_000;      // rewind / fast-forward hop
    private static final int PAGE = 6;                  // rows per page hop

    // How far ahead of now the window may reach: one week.
    static final long DAYS_AHEAD = 7 * 24L * 60 * 60_000;

    private final Context ctx;
    private final Session s;
    private final Host host;
    private final boolean tv;
    private final RecyclerView grid;
    private final FrameLayout timeBar;
    private final TextView windowLabel;
    private final RowAdapter adapter = new RowAdapter();

    private List<Channel> channels = new ArrayList<>();
    private final Map<String, List<Program>> programs = new HashMap<>();
    private final Set<String> loading = new HashSet<>();
    private int cellsWidth;
    /** Guards async results: bumped whenever channels are replaced, so a late
     *  answer for the old list can never pave over the new one. */
    private int generation;

    private long windowStart;       // floor-aligned, in epoch millis
    private long window;            // visible span; follows the ruler's width
    private long focusTime;         // the user's notion of "now" while browsing
    private int focusRow;

    GuideGrid(Context ctx, Host host, boolean tv,
              RecyclerView grid, FrameLayout timeBar, TextView windowLabel) {
        this.ctx = ctx;
        this.s = Session.get(ctx);
        this.host = host;
        this.tv = tv;
        this.grid = grid;
        this.timeBar = timeBar;
        this.windowLabel = windowLabel;

        windowStart = GridMath.floorToStep(System.currentTimeMillis(), STEP, 0);
        window = 2 * 60 * 60_000L;       // until the first layout tells us the real width
        focusTime = System.currentTimeMillis();

        grid.setLayoutManager(new LinearLayoutManager(ctx));
        // No change animation, so the frequent full rebinds redraw in place.
        grid.setItemAnimator(null);
        grid.setAdapter(adapter);

        timeBar.addOnLayoutChangeListener((bar, l, t, r, b, ol, ot, or, ob) -> {
            int w = r - l;
            // Zero widths and unchanged widths return early. buildTimeBar swaps the ruler's
            // children, which lays the ruler out again, so without the equality check every
            // rebuild would schedule another one.
            if (w <= 0 || w == cellsWidth) return;
            cellsWidth = w;
            // The wider the ruler, the more time it shows: two hours from
            // 520 dp, ninety minutes from 300 dp, one hour below that.
            float dp = w / ctx.getResources().getDisplayMetrics().density;
            window = dp >= 520 ? 2 * 60 * 60_000L
                    : dp >= 300 ? 90 * 60_000L : 60 * 60_000L;
            // Posted, not called directly, because refreshAll adds and removes children of the
            // very bar that is in the middle of its layout pass.
            bar.post(this::refreshAll);
        });

        if (!tv) attachSwipe();
    }

    // ─────────────────────────────────────── data + window ──

    void setChannels(List<Channel> list, int focusHint) {
        channels = list != null ? list : new ArrayList<>();
        // Any load still in flight for the previous list now fails its generation check and is
        // dropped.
        generation++;
        // Cleared so rows of the new list can issue their own requests.
        loading.clear();
        // An empty list gives min(hint, -1) = -1, so focusRow settles at 0.
        focusRow = Math.max(0, Math.min(focusHint, channels.size() - 1));
        adapter.notifyDataSetChanged();
        grid.scrollToPosition(focusRow);
    }

    List<Channel> channels() { return channels; }

    int focusRow() { return focusRow; }

    /** Reload every visible row — after the EPG cache changed underneath. */
    void reloadPrograms() {
        programs.clear();
        loading.clear();
        // Invalidates pending loads as well, so stale answers cannot refill the just-cleared
        // cache.
        generation++;
        refreshAll();
    }

    /** Redraw the ruler, every row, and keep keyboard focus where it was. */
    void refreshAll() {
        buildTimeBar();
        boolean hadFocus = grid.hasFocus();
        adapter.notifyDataSetChanged();
        // Rebinding discards the focused cell, so focus is put back after the new cells exist.
        if (hadFocus) grid.post(() -> focusCell(focusRow, focusTime));
    }

    /** Redraw the currently-tuned highlight without reloading programmes. */
    void refreshMarkers() {
        // Only the on-screen rows are touched, and no cell is rebuilt.
        for (int i = 0; i < grid.getChildCount(); i++) {
            RecyclerView.ViewHolder h = grid.getChildViewHolder(grid.getChildAt(i));
            // The binding position may be -1 for a row being removed, and markRow ignores it.
            if (h instanceof RowVH) markRow((RowVH) h, h.getBindingAdapterPosition());
        }
    }

    /** Clock tick: slide the clamp forward, move the "now" line, swap which
     *  programme fills the aired portion. Programme data stays cached. */
    void tick() {
        long nowFloor = GridMath.floorToStep(System.currentTimeMillis(), STEP, 0);
        // The window never starts before the current slot, and the cursor is pulled along with it.
        if (windowStart < nowFloor) {
            windowStart = nowFloor;
            if (focusTime < nowFloor) focusTime = nowFloor;   // track "now"
        }
        refreshAll();
    }

    /** Move both the window and the cursor by {@code delta}, clamped between
        the current slot and the guide's reach (see DAYS_AHEAD). */
    void shift(long delta) {
        long nowFloor = GridMath.floorToStep(System.currentTimeMillis(), STEP, 0);
        // Last allowed start. With a two-hour window that is 166 hours past the current slot.
        long max = nowFloor + DAYS_AHEAD - window;
        long next = Math.max(nowFloor, Math.min(max, windowStart + delta));
        // A clamped move that changes nothing skips the redraw, e.g. stepping back while already
        // at the current slot.
        if (next == windowStart) return;
        windowStart = next;
        // Move the cursor by the same amount, kept inside the new window.
        focusTime = Math.max(windowStart, Math.min(windowStart + window - 1, focusTime + delta));
        refreshAll();
    }

    boolean atEarliest() {
        return windowStart <= GridMath.floorToStep(System.currentTimeMillis(), STEP, 0);
    }

    // ─────────────────────────────────────── time bar ──

    private int dp(int v) {
        return Math.round(v * ctx.getResources().getDisplayMetrics().density);
    }

    /** Rebuild the ruler: a label at every 30-min boundary it spans, the red
        "now" line when now is inside the window, and the window start's day
        and time on the window label. */
    private void buildTimeBar() {
        timeBar.removeAllViews();
        if (cellsWidth <= 0) return;
        // One label every STEP from windowStart: four for a two-hour window.
        for (long t = windowStart; t < windowStart + window; t += STEP) {
            TextView label = new TextView(ctx);
            // On TV the window's first column also carries the day; every
            // other column shows the time alone.
            label.setText(t == windowStart && !tv || t != windowStart
                    ? Ui.time(ctx, t) : Ui.dayTime(ctx, t));
            label.setTextSize(tv ? 15 : 12);
            label.setTextColor(ctx.getColor(R.color.text2));
            label.setGravity(Gravity.CENTER_VERTICAL);
            label.setPadding(dp(6), 0, 0, 0);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            lp.leftMargin = xAt(t);
            timeBar.addView(label, lp);
        }
        long now = System.currentTimeMillis();
        if (now >= windowStart && now < windowStart + window) {
            View red = new View(ctx);
            red.setBackgroundColor(ctx.getColor(R.color.maple_red));
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(dp(2), ViewGroup.LayoutParams.MATCH_PARENT);
            lp.leftMargin = xAt(now);
            timeBar.addView(red, lp);
        }
        if (windowLabel != null) windowLabel.setText(Ui.dayTime(ctx, windowStart));
    }

    private int xAt(long epochMs) {
        // Times outside the window pin to its edges. The multiply happens in long before dividing,
        // e.g. 45 minutes into a two-hour window at 960 px gives 360.
        long clamped = Math.max(0, Math.min(window, epochMs - windowStart));
        return (int) (clamped * cellsWidth / window);
    }

    // ─────────────────────────────────────── cell adapter ──

    static final class RowVH extends RecyclerView.ViewHolder {
        final View chanCol;
        final TextView number, name;
        final ImageView logo;
        final LinearLayout cells;
        RowVH(View v) {
            super(v);
            chanCol = v.findViewById(R.id.chanCol);
            number = v.findViewById(R.id.number);
            name = v.findViewById(R.id.name);
            logo = v.findViewById(R.id.logo);
            cells = v.findViewById(R.id.cells);
        }
    }

    private final class RowAdapter extends RecyclerView.Adapter<RowVH> {
        @Override public RowVH onCreateViewHolder(ViewGroup p, int vt) {
            int layout = tv ? R.layout.item_guide_row : R.layout.item_guide_row_phone;
            return new RowVH(LayoutInflater.from(ctx).inflate(layout, p, false));
        }
        @Override public void onBindViewHolder(RowVH h, int pos) { bindRow(h, pos); }
        @Override public int getItemCount() { return channels.size(); }
    }

    /** Row accent, applied separately from the cells so refreshMarkers can
        skip the cell rebuild. */
    private void markRow(RowVH h, int pos) {
        if (pos < 0 || pos >= channels.size()) return;
        String playingKey = host.playingKey();
        h.chanCol.setActivated(playingKey != null && playingKey.equals(channels.get(pos).key));
    }

    private void bindRow(RowVH h, int pos) {
        Channel c = channels.get(pos);
        // A number of zero or less shows blank.
        h.number.setText(c.number > 0 ? String.valueOf(c.number) : "");
        h.name.setText(host.isFavourite(c) ? "★ " + c.name : c.name);
        ImageLoader.get().load(c.logo, h.logo, R.drawable.ic_tv);
        markRow(h, pos);

        // Listeners are set, not added, so recycled views never stack them.
        h.chanCol.setOnClickListener(v ->
                host.onCellClicked(pos, c, segAt(c, System.currentTimeMillis())));
        h.chanCol.setOnLongClickListener(v -> {
            host.onCellMenu(pos, c, segAt(c, System.currentTimeMillis()));
            return true;
        });

        h.cells.removeAllViews();
        // No cells until the ruler's first layout reports a width; that layout then redraws every
        // row.
        if (cellsWidth <= 0) return;
        List<Program> all = programs.get(c.key);
        // A channel not yet loaded still gets cells, labelled as loading, while its request runs.
        final boolean unknown = all == null;
        if (unknown) requestPrograms(c);
        long t0 = windowStart, t1 = windowStart + window;
        long now = System.currentTimeMillis();
        List<GridMath.Seg> segments = GridMath.segments(all, t0, t1);
        int gap = dp(tv ? 3 : 2);
        // Each width is measured from the previous segment's absolute stop, so rounding never
        // accumulates and the row always ends at xAt of its last stop. Example: a 960 px row
        // showing two hours gives a 30-minute segment a span of 240 px. At density 2 on TV that is
        // a 234 px cell plus a 6 px end margin.
        int prevX = 0;
        for (GridMath.Seg seg : segments) {
            int x1 = xAt(seg.stop);
            int span = x1 - prevX;
            int cellW = span - gap;
            prevX = x1;
            // A spacer carries no CellTag, so focusIn and the D-pad walks skip it, and it takes
            // the whole span because it has no margin.
            if (cellW < dp(10)) {
                // Too narrow to label — a gap, not clutter.
                View spacer = new View(ctx);
                LinearLayout.LayoutParams gp = new LinearLayout.LayoutParams(
                        Math.max(0, span), ViewGroup.LayoutParams.MATCH_PARENT);
                h.cells.addView(spacer, gp);
                continue;
            }

            TextView cell = new TextView(ctx);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    cellW, ViewGroup.LayoutParams.MATCH_PARENT);
            lp.setMarginEnd(gap);
            cell.setBackgroundResource(R.drawable.bg_epg_cell);
            cell.setFocusable(true);
            cell.setClickable(true);
            cell.setPadding(dp(tv ? 10 : 6), dp(4), dp(tv ? 8 : 4), dp(4));
            cell.setGravity(Gravity.CENTER_VERTICAL);
            cell.setMaxLines(2);
            cell.setEllipsize(TextUtils.TruncateAt.END);
            cell.setTextSize(tv ? 15 : 12);
            cell.setTextColor(ctx.getColor(R.color.text));
            cell.setText(cellText(c, seg, unknown));
            // Activated marks the programme airing right now.
            cell.setActivated(seg.program != null && seg.program.isOnAt(now));
            // focusIn and onKey read the row and segment back from this tag.
            cell.setTag(new CellTag(pos, seg));

            cell.setOnClickListener(v -> {
                // Recorded so a later refreshAll restores focus to this row.
                this.focusRow = pos;
                host.onCellClicked(pos, c, seg);
            });
            cell.setOnLongClickListener(v -> {
                this.focusRow = pos;
                host.onCellMenu(pos, c, seg);
                return true;
            });
            cell.setOnFocusChangeListener((v, has) -> {
                if (has) {
                    this.focusRow = pos;
                    host.onCellFocused(pos, c, seg);
                }
            });
            h.cells.addView(cell, lp);
        }
    }

    private static final class CellTag {
        final int row;
        final GridMath.Seg seg;
        CellTag(int row, GridMath.Seg seg) { this.row = row; this.seg = seg; }
    }

    /** The segment under a time; never null (an empty slot when unknown). */
    GridMath.Seg segAt(Channel c, long t) {
        List<GridMath.Seg> segs = GridMath.segments(programs.get(c.key), t, t + 1);
        // Falls back to an empty slot starting at t, one STEP long.
        return segs.isEmpty() ? new GridMath.Seg(t, t + STEP, null) : segs.get(0);
    }

    private CharSequence cellText(Channel c, GridMath.Seg seg, boolean unknown) {
        SpannableStringBuilder sb = new SpannableStringBuilder();
        // The red span covers only the "● " prefix.
        if (seg.program != null && host.isRecording(c, seg.program)) {
            sb.append("● ");
            sb.setSpan(new ForegroundColorSpan(ctx.getColor(R.color.maple_red)),
                    0, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        int at = sb.length();
        // No programme shows "loading" while the channel's list is unknown, and "no guide" once a
        // list has arrived.
        sb.append(seg.program != null ? seg.program.title
                : ctx.getString(unknown ? R.string.loading_short : R.string.no_guide));
        sb.setSpan(new StyleSpan(Typeface.BOLD), at, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (seg.program != null) {
            at = sb.length();
            sb.append("\n").append(Ui.range(ctx, seg.program));
            sb.setSpan(new RelativeSizeSpan(0.85f), at, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.setSpan(new ForegroundColorSpan(0xffc9cbd3), at, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return sb;
    }

    // ─────────────────────────────────────── loading ──

    private void requestPrograms(Channel c) {
        // At most one request per channel key. The key stays in the set until setChannels or
        // reloadPrograms clears it, and the cached list stops repeat requests.
        if (!loading.add(c.key)) return;
        int gen = generation;
        // One fetch covers twelve hours before now through the guide's full reach, so any later
        // shift, back or ahead, reuses the cache.
        long t0 = System.currentTimeMillis() - 12 * 60 * 60_000L;
        long t1 = System.currentTimeMillis() + DAYS_AHEAD;
        s.io.execute(() -> {
            List<Program> list = s.epg.range(c, t0, t1);
            // Short-guide fallback when the long guide has nothing here yet.
            if (list.isEmpty() && s.source != null && !s.epg.hasShort(c)) {
                // If the short guide throws, the empty list is kept and cached. The row then shows
                // "no guide" and is not retried until a reload.
                try {
                    s.epg.putShort(c, s.source.shortEpg(c));
                    list = s.epg.range(c, t0, t1);
                } catch (Exception ignored) { }
            }
            List<Program> result = list;
            grid.post(() -> {
                // The answer belongs to a replaced list or a discarded cache.
                if (gen != generation) return;
                programs.put(c.key, result);
                int pos = channels.indexOf(c);
                if (pos >= 0) {
                    // notifyItemChanged rebuilds the row's cells, so a focused cell would lose
                    // focus; it is restored after the rebind.
                    boolean wasFocused = grid.hasFocus() && pos == focusRow;
                    adapter.notifyItemChanged(pos);
                    if (wasFocused) grid.post(() -> focusCell(focusRow, focusTime));
                }
            });
        });
    }

    // ─────────────────────────────────────── focus + keys (TV) ──

    /** Land keyboard focus on the cell covering {@code epochMs} in a row. */
    void focusCell(int row, long epochMs) {
        if (channels.isEmpty()) return;
        row = Math.max(0, Math.min(row, channels.size() - 1));
        focusRow = row;
        focusTime = epochMs;
        final int target = row;
        RecyclerView.ViewHolder vh = grid.findViewHolderForAdapterPosition(row);
        // The row is not laid out yet. Scroll it in and look again after layout, and if it is
        // still missing, nothing gets focus.
        if (vh == null) {
            grid.scrollToPosition(row);
            grid.post(() -> {
                RecyclerView.ViewHolder v2 = grid.findViewHolderForAdapterPosition(target);
                if (v2 instanceof RowVH) focusIn((RowVH) v2, epochMs);
            });
            return;
        }
        focusIn((RowVH) vh, epochMs);
    }

    /**
     * Focus the cell covering {@code epochMs}; failing that, the last cell
     * starting before it, else the row's first cell, else the row itself.
     */
    private void focusIn(RowVH vh, long epochMs) {
        View best = null;
        for (int i = 0; i < vh.cells.getChildCount(); i++) {
            View v = vh.cells.getChildAt(i);
            if (!(v.getTag() instanceof CellTag)) continue;
            GridMath.Seg seg = ((CellTag) v.getTag()).seg;
            if (best == null) best = v;
            // The covering cell wins outright. Otherwise the last cell starting at or before the
            // time is kept, and the first cell is the default.
            if (seg.start <= epochMs && epochMs < seg.stop) { best = v; break; }
            if (seg.start <= epochMs) best = v;
        }
        if (best != null) best.requestFocus();
        else vh.itemView.requestFocus();
    }

    /** Re-grab focus where the user left it. */
    void focusCurrent() {
        // The cursor may lag behind a window that tick moved forward.
        focusCell(focusRow, Math.max(focusTime, windowStart));
    }

    /** Keyboard navigation over the focused cell; true when the key was handled. */
    boolean onKey(int keyCode, KeyEvent e) {
        // Key-ups fall through unhandled.
        if (e.getAction() != KeyEvent.ACTION_DOWN) return false;
        View focus = grid.findFocus();
        // Only keys pressed while a grid cell holds focus are handled here.
        if (focus == null || !(focus.getTag() instanceof CellTag)) return false;
        CellTag tag = (CellTag) focus.getTag();
        int row = tag.row;
        GridMath.Seg seg = tag.seg;

        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                if (row == 0) host.onTopEdge();
                else focusCell(row - 1, focusTime);
                return true;

            case KeyEvent.KEYCODE_DPAD_DOWN:
                // Consumed even on the last row, so focus cannot drop out of the grid.
                if (row < channels.size() - 1) focusCell(row + 1, focusTime);
                return true;

            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_INFO:
                host.onCellMenu(row, channels.get(row), seg);
                return true;

            // Page moves: PAGE rows at a time.
            case KeyEvent.KEYCODE_PAGE_UP:
            case KeyEvent.KEYCODE_CHANNEL_UP:
                focusCell(Math.max(0, row - PAGE), focusTime);
                return true;
            case KeyEvent.KEYCODE_PAGE_DOWN:
            case KeyEvent.KEYCODE_CHANNEL_DOWN:
                focusCell(Math.min(channels.size() - 1, row + PAGE), focusTime);
                return true;

            case KeyEvent.KEYCODE_DPAD_LEFT: {
                ViewGroup parent = (ViewGroup) focus.getParent();
                int i = parent.indexOfChild(focus) - 1;
                View prev = null;
                for (; i >= 0; i--) {
                    View v = parent.getChildAt(i);
                    if (v.getTag() instanceof CellTag) { prev = v; break; }
                }
                if (prev != null) {
                    // A cell cut by the window's left edge starts before it, so the cursor stays
                    // at the window start.
                    focusTime = Math.max(windowStart, ((CellTag) prev.getTag()).seg.start);
                    prev.requestFocus();
                } else if (!atEarliest()) {
                    // Past the window's start: slide the guide back one slot
                    // and land on whatever ran just before this cell.
                    long back = Math.max(seg.start, windowStart) - 1;
                    shift(-STEP);
                    // shift may clamp and leave windowStart where it was, so the target is kept
                    // from falling before the window.
                    focusCell(row, Math.max(windowStart, back));
                } else {
                    host.onLeftEdge();
                }
                return true;
            }

            case KeyEvent.KEYCODE_DPAD_RIGHT: {
                ViewGroup parent = (ViewGroup) focus.getParent();
                int i = parent.indexOfChild(focus) + 1;
                View next = null;
                for (; i < parent.getChildCount(); i++) {
                    View v = parent.getChildAt(i);
                    if (v.getTag() instanceof CellTag) { next = v; break; }
                }
                // The next cell counts only if it starts inside the visible window. Otherwise the
                // guide slides forward.
                if (next != null && ((CellTag) next.getTag()).seg.start < windowStart + window) {
                    focusTime = ((CellTag) next.getTag()).seg.start;
                    next.requestFocus();
                } else {
                    // Past the window's end: slide forward one slot and land
                    // where this cell ends, kept inside the new window.
                    long stop = seg.stop;
                    shift(STEP);
                    // shift already moved the cursor by a full STEP. Landing at the cell's end
                    // keeps the walk programme by programme.
                    focusCell(row, Math.min(stop, windowStart + window - 1));
                }
                return true;
            }

            // Hour jumps.
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                shift(-JUMP);
                // shift has already moved focusTime by the same hour.
                focusCell(row, focusTime);
                return true;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                shift(JUMP);
                focusCell(row, focusTime);
                return true;
            default:
                return false;
        }
    }

    // ─────────────────────────────────────── swipe (phone) ──

    /** Horizontal swipes move the window by whole 30-min slots. */
    private void attachSwipe() {
        final float slop = dp(48);
        grid.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
            float x0, y0;
            boolean driving;
            @Override public boolean onInterceptTouchEvent(RecyclerView r, MotionEvent e) {
                switch (e.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        x0 = e.getX(); y0 = e.getY(); driving = false;
                        return false;
                    case MotionEvent.ACTION_MOVE:
                        float dx = e.getX() - x0, dy = e.getY() - y0;
                        // Claimed only past 48 dp and when clearly horizontal, meaning |dx| above
                        // 1.5 × |dy|. Anything steeper stays a vertical row scroll.
                        if (!driving && Math.abs(dx) > slop && Math.abs(dx) > Math.abs(dy) * 1.5f) {
                            driving = true;
                            // Claim the gesture: no row scroll, no cell flash.
                            return true;
                        }
                        return false;
                    default:
                        return false;
                }
            }
            @Override public void onTouchEvent(RecyclerView r, MotionEvent e) {
                // Only a lift ends a claimed drag. A new ACTION_DOWN resets driving before any
                // further move can count.
                if (e.getActionMasked() == MotionEvent.ACTION_UP && driving) {
                    float dx = e.getX() - x0;
                    // One step per slot width dragged, so the finger and the
                    // ruler stay in step whatever the density.
                    double slotPx = cellsWidth / (window / (double) STEP);
                    long steps = Math.max(1, Math.round(Math.abs(dx) / Math.max(1, slotPx)));
                    shift((dx < 0 ? 1 : -1) * steps * STEP);
                    driving = false;
                }
            }
        });
    }
}
