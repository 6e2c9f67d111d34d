/*
 * Shows a channel-by-time programme grid: rows come from the session's navigation list (or all
 * channels), and each row's cells are cut from GridMath segments over a two-hour window. Programme
 * lists are fetched per channel on the session's io executor and cached by channel key. A
 * generation counter lets results fetched before a guide change be dropped. Cell widths depend on
 * cellsWidth, which is known only after the time bar's first layout, so rows bound before then
 * have no cells. Every step that rebuilds cells parks focus on focusSink, then refocuses by row
 * and time.
 */
package ca.pellador.app.ui;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ca.pellador.app.R;
import ca.pellador.app.Session;
import ca.pellador.app.epg.GridMath;
import ca.pellador.app.source.Channel;
import ca.pellador.app.source.Program;
import ca.pellador.app.util.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Fullscreen channel x time TV guide.
 *
 * Body is a RecyclerView of channel rows; each row's programme cells are
 * built from {@link GridMath#segments}. Every focusable cell carries a
 * {@link CellTag} with its row and segment.
 *
 * Anything that is about to destroy the focused cell parks focus on
 * {@link #focusSink} first, then focus is placed on the new cell.
 */
public class GuideGridActivity extends BaseActivity implements Session.Listener {

    /**
     * Intent extra holding the channel key to focus first; when absent or not matched, focusRow
     * stays 0.
     */
    public static final String EXTRA_KEY = "channel_key";

    /**
     * Thirty minutes: spacing of the time-bar labels and the amount left/right paging moves the
     * window.
     */
    private static final long STEP = 1_800_000L;
    /**
     * Two hours: the span shown across the cell area.
     */
    private static final long WINDOW = 7_200_000L;
    /**
     * One hour: how far the media rewind/forward keys move the window.
     */
    private static final long JUMP = 3_600_000L;
    /** Channel rows moved per PageUp/PageDown and channel up/down. */
    private static final int PAGE = 6;

    /**
     * Main-thread handler for the clock tick and posted focus retries; onPause removes all of its
     * callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private Session session;
    /**
     * Row index equals position in this list, and it is also the index handed to the player.
     */
    private List<Channel> channels = new ArrayList<>();
    /**
     * A missing entry means the channel has not been fetched yet, which makes its cells read
     * "Loading…".
     */
    private final Map<String, List<Program>> programs = new HashMap<>();
    /**
     * Keys with a fetch in flight, so repeated binds of the same row do not queue duplicate
     * fetches.
     */
    private final Set<String> loading = new HashSet<>();

    /**
     * Pixel width of the time bar, also used as the width of every row's cell area; zero until the
     * first layout.
     */
    private int cellsWidth;
    private long windowStart;
    /**
     * Time column that up/down keep when changing rows; set by horizontal moves and window moves.
     */
    private long focusTime;
    /** Earliest/latest windowStart the guide can page to. */
    private long minStart;
    private long maxStart;

    private RecyclerView grid;
    private LinearLayoutManager layoutManager;
    private FrameLayout timeBar;
    private View focusSink;
    /**
     * Adapter position of the row that last held focus; the page keys and jumps step from it.
     */
    private int focusRow;

    private TextView subtitle;
    private TextView clock;
    private TextView detailTitle;
    private TextView detailTime;
    private TextView detailDesc;

    /** Bumped every time programme caches are dropped; stale fetches are ignored. */
    private int generation;

    /**
     * Refreshes the clock and redraws the time bar every 30 s while resumed, so the now-line
     * moves.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            clock.setText(Ui.time(GuideGridActivity.this, System.currentTimeMillis()));
            drawTimeBar();
            handler.postDelayed(this, 30_000);
        }
    };

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        session = Session.get(this);
        // Without a playlist there is nothing to show; onResume repeats the check because finish()
        // still lets the lifecycle run.
        if (session.playlist == null) { finish(); return; }
        setContentView(R.layout.activity_guide_grid);

        channels = new ArrayList<>(session.nav.isEmpty() ? session.channels() : session.nav);
        grid = findViewById(R.id.grid);
        timeBar = findViewById(R.id.timeBar);
        focusSink = findViewById(R.id.focusSink);
        subtitle = findViewById(R.id.guideSubtitle);
        clock = findViewById(R.id.clock);
        detailTitle = findViewById(R.id.detailTitle);
        detailTime = findViewById(R.id.detailTime);
        detailDesc = findViewById(R.id.detailDesc);

        long now = System.currentTimeMillis();
        // Floors to a half-hour on the local clock by passing the zone offset, e.g. 14:47 local
        // becomes a 14:30 window start.
        windowStart = GridMath.floorToStep(now, STEP, TimeZone.getDefault().getOffset(now));
        minStart = windowStart - WINDOW;
        // The later bound is 70 hours ahead, so the last window ends 72 hours out, matching the
        // fetch range in requestPrograms.
        maxStart = windowStart + 252_000_000L;
        focusTime = now;

        String want = getIntent().getStringExtra(EXTRA_KEY);
        // Linear search by key; the first match wins.
        if (want != null) for (int i = 0; i < channels.size(); i++)
            if (channels.get(i).key.equals(want)) { focusRow = i; break; }

        layoutManager = new LinearLayoutManager(this);
        grid.setLayoutManager(layoutManager);
        grid.setItemAnimator(null);
        // With no view cache, every row scrolled back into view goes through onBindViewHolder, so
        // no row can come back with cells from an older window; rebindVisible only reaches
        // attached rows.
        grid.setItemViewCacheSize(0);
        grid.setAdapter(new RowAdapter());

        // Global layout fires on every layout pass; this acts only when the width changes. On the
        // first real width it scrolls so the focus row sits third from the top and posts the focus
        // so rows are laid out first.
        timeBar.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            int w = timeBar.getWidth();
            if (w <= 0 || w == cellsWidth) return;
            boolean first = cellsWidth == 0;
            cellsWidth = w;
            drawTimeBar();
            rebindVisible();
            if (first && !channels.isEmpty()) {
                layoutManager.scrollToPositionWithOffset(Math.max(0, focusRow - 2), 0);
                grid.post(() -> focusCell(focusRow, focusTime, false));
            }
        });

        if (channels.isEmpty()) detailTitle.setText("No channels in this list");
        updateSubtitle();
    }

    @Override protected void onResume() {
        super.onResume();
        if (session.playlist == null) return;
        session.addListener(this);
        handler.post(tick);
        updateSubtitle();
    }

    @Override protected void onPause() {
        super.onPause();
        if (session != null) session.removeListener(this);
        // Stops the tick and any pending focus retry posted by focusCell.
        handler.removeCallbacksAndMessages(null);
    }

    /* -- Time header --------------------------------------------------- */

    private void drawTimeBar() {
        if (timeBar == null) return;
        timeBar.removeAllViews();
        if (cellsWidth <= 0) return;
        long end = windowStart + WINDOW;
        // Draws one label and one divider at each half hour: windowStart, +30, +60 and +90
        // minutes; only the first label shows the day.
        for (long t = windowStart; t < end; t += STEP) {
            TextView label = new TextView(this);
            label.setText(t == windowStart ? Ui.dayTime(this, t) : Ui.time(this, t));
            label.setTextSize(15);
            label.setTextColor(getColor(R.color.text2));
            label.setGravity(Gravity.CENTER_VERTICAL);
            label.setPadding(dp(6), 0, 0, 0);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
            lp.leftMargin = x(t);
            timeBar.addView(label, lp);

            View tick = new View(this);
            tick.setBackgroundColor(getColor(R.color.divider));
            FrameLayout.LayoutParams tp = new FrameLayout.LayoutParams(dp(1), FrameLayout.LayoutParams.MATCH_PARENT);
            tp.leftMargin = x(t);
            timeBar.addView(tick, tp);
        }
        long now = System.currentTimeMillis();
        // The red now-line appears only while the current time is inside the window.
        if (now >= windowStart && now < end) {
            View nowLine = new View(this);
            nowLine.setBackgroundColor(getColor(R.color.maple_red));
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(dp(3), FrameLayout.LayoutParams.MATCH_PARENT);
            lp.leftMargin = x(now);
            timeBar.addView(nowLine, lp);
        }
    }

    /** The rounded-absolute pixel formula shared with the body so segments line up. */
    private int x(long t) {
        // Example: cellsWidth 1200 and t half an hour after windowStart gives 1800000 × 1200 /
        // 7200000 = 300 px.
        return (int) Math.round((double) (t - windowStart) * cellsWidth / WINDOW);
    }

    /** Rebinds every row currently on screen against the current window. */
    private void rebindVisible() {
        if (grid == null) return;
        for (int i = 0, n = grid.getChildCount(); i < n; i++) {
            RowVH vh = (RowVH) grid.getChildViewHolder(grid.getChildAt(i));
            int pos = vh.getBindingAdapterPosition();
            // Rows being removed or not yet bound report NO_POSITION and are skipped.
            if (pos != RecyclerView.NO_POSITION) bindRow(vh, pos);
        }
    }

    /** Rebinds one row in place, re-focusing the same time within it. */
    private void rebindRow(int row) {
        RowVH vh = (RowVH) grid.findViewHolderForAdapterPosition(row);
        if (vh == null) return;
        // Removing the cells would drop focus from this row, so focus is parked first and then
        // returned to the same time.
        boolean wasHere = vh.cells.hasFocus();
        if (wasHere) focusSink.requestFocus();
        bindRow(vh, row);
        if (wasHere) focusCellIn(vh, focusTime, false);
    }

    /* -- Row binding ---------------------------------------------------- */

    private void bindRow(RowVH vh, int row) {
        // Sets the row header, then rebuilds the cells from scratch; a channel with no cached list
        // starts a fetch and is drawn in its loading state.
        Channel ch = channels.get(row);
        vh.number.setText(ch.number > 0 ? String.valueOf(ch.number) : "");
        vh.name.setText(ch.name);
        ImageLoader.get().load(ch.logo, vh.logo, R.drawable.ic_tv);

        vh.cells.removeAllViews();
        if (cellsWidth <= 0) return;
        List<Program> list = programs.get(ch.key);
        boolean fetching = list == null;
        if (fetching) requestPrograms(ch, row);
        long end = windowStart + WINDOW;
        long now = System.currentTimeMillis();
        int gap = dp(3);
        int prev = 0;
        for (GridMath.Seg seg : GridMath.segments(list, windowStart, end)) {
            // Widths from absolute positions so cells tile with no drift.
            int right = x(seg.stop);
            // Example: cellsWidth 1200 and a segment ending 45 minutes into the window gives right
            // 450; from prev 0 the slot is 450 px, and the cell is 450 minus the gap, with the gap
            // added back as its end margin.
            int durW = right - prev;
            int cellW = durW - gap;
            // Slivers under 10 dp become an untagged spacer, which the key handling and
            // focusCellIn skip over.
            boolean narrow = cellW < dp(10);
            if (narrow) {
                // Too narrow to draw at all: plain spacer, not a focusable cell.
                View spacer = new View(this);
                // The spacer still takes the whole slot so the following cells stay aligned with
                // the time bar.
                vh.cells.addView(spacer, new LinearLayout.LayoutParams(Math.max(0, durW), ViewGroup.LayoutParams.MATCH_PARENT));
            } else {
                TextView tv = new TextView(this);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(cellW, ViewGroup.LayoutParams.MATCH_PARENT);
                lp.setMarginEnd(gap);
                tv.setBackgroundResource(R.drawable.bg_epg_cell);
                tv.setFocusable(true);
                tv.setClickable(true);
                tv.setPadding(dp(10), dp(4), dp(8), dp(4));
                tv.setGravity(Gravity.CENTER_VERTICAL);
                tv.setMaxLines(2);
                tv.setEllipsize(TextUtils.TruncateAt.END);
                tv.setTextSize(15);
                tv.setTextColor(getColor(R.color.text));
                tv.setText(cellText(seg, fetching));
                // Marks the programme airing now so the cell background can show it.
                tv.setActivated(seg.program != null && seg.program.isOnAt(now));
                tv.setTag(new CellTag(row, seg));
                // Captures row and seg, so a click reports the slice this cell was built for.
                tv.setOnClickListener(clicked -> onCell(row, seg));
                tv.setOnFocusChangeListener((v, has) -> {
                    if (has) {
                        // The focus listener keeps focusRow in step with focus, however focus
                        // arrived.
                        focusRow = row;
                        showDetail(ch, seg);
                    }
                });
                vh.cells.addView(tv, lp);
            }
            // The next cell starts exactly where this one ended, so rounding never accumulates.
            prev = right;
        }
    }

    /** Two-line cell text: bold title + muted time range. */
    private CharSequence cellText(GridMath.Seg seg, boolean fetching) {
        SpannableStringBuilder sb = new SpannableStringBuilder();
        // Title is the programme's when there is one; otherwise "Loading…" while the fetch is
        // pending, else the no-guide text.
        String title = seg.program != null ? seg.program.title
                : fetching ? "Loading\u2026" : getString(R.string.no_guide);
        sb.append(title);
        sb.setSpan(new StyleSpan(Typeface.BOLD), 0, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (seg.program != null) {
            int start = sb.length();
            sb.append("\n").append(Ui.range(this, seg.program));
            sb.setSpan(new RelativeSizeSpan(0.85f), start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The time line is drawn at 85% size in a muted colour, below the bold title.
            sb.setSpan(new ForegroundColorSpan(0xFFC9CBD3), start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return sb;
    }

    private void showDetail(Channel ch, GridMath.Seg seg) {
        // The number prefix is used only when the channel number is positive.
        String head = (ch.number > 0 ? ch.number + "  " : "") + ch.name;
        Program p = seg.program;
        if (p == null) {
            detailTitle.setText(ch.name);
            detailTime.setText("No guide info for this time");
            detailDesc.setText("Press OK to watch " + head + ".");
            return;
        }
        long now = System.currentTimeMillis();
        detailTitle.setText(p.title);
        String time = Ui.dayTime(this, p.start) + " \u2013 " + Ui.time(this, p.stop) + "   \u00b7   " + head;
        // Airing programmes get the remaining time appended.
        if (p.isOnAt(now)) time += "   \u00b7   On now, " + Ui.minutesLeft(p, now);
        detailTime.setText(time);
        detailDesc.setText(p.description);
    }

    /* -- Programme cache ------------------------------------------------ */

    private void requestPrograms(Channel ch, int row) {
        if (loading.contains(ch.key)) return;
        loading.add(ch.key);
        // The generation at request time; the result is discarded if it changes before delivery.
        int gen = generation;
        session.io.execute(() -> {
            long now = System.currentTimeMillis();
            // Fetches from three hours back to 72 hours ahead of the moment the task runs.
            long from = now - 10_800_000L, to = now + 259_200_000L;
            List<Program> list = new ArrayList<>();
            try {
                list = session.epg.range(ch, from, to);
                // Nothing cached yet: pull the provider's short guide once per
                // channel, then re-read the cache.
                if (list.isEmpty() && !session.epg.hasShort(ch)) {
                    try {
                        session.epg.putShort(ch, session.source.shortEpg(ch));
                    } catch (Throwable ignored) {
                        session.epg.putShort(ch, null);  // mark so we don't retry
                    }
                    list = session.epg.range(ch, from, to);
                }
            } catch (Throwable ignored) {}
            List<Program> finalList = new ArrayList<>(list);
            // Sorted by start on the worker thread so the UI thread only stores and rebinds.
            Collections.sort(finalList, (first, second) -> Long.compare(first.start, second.start));
            runOnUiThread(() -> {
                // Only onGuideChanged bumps the generation, and it also clears loading, so a
                // dropped result leaves no stale in-flight key.
                if (gen != generation || isFinishing()) return;
                programs.put(ch.key, finalList);
                loading.remove(ch.key);
                // Uses the row captured at request time, which matches while the channels list
                // stays unchanged.
                rebindRow(row);
            });
        });
    }

    /* -- Input ---------------------------------------------------------- */

    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down events are handled here; key-up and repeats of other keys go to the
        // default handling.
        if (event.getAction() != KeyEvent.ACTION_DOWN) return super.dispatchKeyEvent(event);
        if (channels.isEmpty()) return super.dispatchKeyEvent(event);
        View focused = getCurrentFocus();
        // The tag is null when focus is on focusSink or outside the grid, in which case arrow keys
        // fall through to default focus search.
        CellTag tag = focused != null && focused.getTag() instanceof CellTag ? (CellTag) focused.getTag() : null;
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_UP:
                if (tag != null) { moveRow(tag.row - 1); return true; }
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (tag != null) { moveRow(tag.row + 1); return true; }
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (tag != null) { moveHorizontal(focused, tag, -1); return true; }
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (tag != null) { moveHorizontal(focused, tag, 1); return true; }
                break;
            case KeyEvent.KEYCODE_PAGE_UP:
            case KeyEvent.KEYCODE_CHANNEL_UP:
                // Page and channel keys work from focusRow even when no cell holds focus; moveRow
                // clamps the target.
                moveRow(focusRow - PAGE); return true;
            case KeyEvent.KEYCODE_PAGE_DOWN:
            case KeyEvent.KEYCODE_CHANNEL_DOWN:
                moveRow(focusRow + PAGE); return true;
            case KeyEvent.KEYCODE_MEDIA_REWIND:
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                jump(-JUMP); return true;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                jump(JUMP); return true;
            case KeyEvent.KEYCODE_MENU:
                refreshGuide(); return true;
            default:
                break;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Left/right: move focus between cells of the same row, paging the window
     * by one step when focus would run off either edge.
     */
    private void moveHorizontal(View focused, CellTag tag, int dir) {
        // Scans siblings in the move direction, skipping untagged spacers, and makes the found
        // cell's start the new focus time.
        ViewGroup row = (ViewGroup) focused.getParent();
        int childIndex = row.indexOfChild(focused);
        for (int i = childIndex + dir; i >= 0 && i < row.getChildCount(); i += dir) {
            View next = row.getChildAt(i);
            if (next.getTag() instanceof CellTag) {
                focusTime = ((CellTag) next.getTag()).seg.start;
                next.requestFocus();
                return;
            }
        }
        // Off the row edge: page the window toward it.
        GridMath.Seg seg = tag.seg;
        if (dir > 0) {
            if (windowStart >= maxStart) return;  // schedule exhausted; hold focus
            long next = windowStart + STEP;
            // Lands on the first moment after the focused programme's real end, capped at the new
            // window's last millisecond. Example: window 14:00, programme 15:30–16:15 clipped at
            // 16:00; the window moves to 14:30 and focus lands on 16:15, the next programme.
            long pastReal = seg.program != null ? seg.program.stop : seg.stop;
            long focusAt = Math.min(pastReal, next + WINDOW - 1);
            applyWindow(next, tag.row, focusAt);
        } else {
            if (windowStart <= minStart) return;
            long next = windowStart - STEP;
            long insideReal = seg.program != null ? seg.program.start : seg.start;
            // Lands one millisecond before the programme's real start, floored at the new window
            // start. Example: window 14:00, programme 13:45–14:30; the window moves to 13:30 and
            // focus lands on 13:44:59.999, the previous programme.
            long focusAt = Math.max(insideReal - 1, next);
            applyWindow(next, tag.row, focusAt);
        }
    }

    /** Coarse paging (rewind/fast-forward, previous/next): clamped to the displayable range. */
    private void jump(long delta) {
        // Clamps to the pageable range; a jump that cannot move at all does nothing.
        long target = Math.max(minStart, Math.min(maxStart, windowStart + delta));
        if (target == windowStart) return;
        // Keeps the focus time's offset, clamped into the new window. Example: window 14:00,
        // focusTime 14:40, delta +1 h gives window 15:00 and focus 15:40.
        long focusAt = Math.max(target, Math.min(target + WINDOW - 1, focusTime + delta));
        applyWindow(target, focusRow, focusAt);
    }

    /**
     * Moves the time window and lands focus on {@code landTime} of
     * {@code landRow}. Focus is parked on focusSink first because the move
     * replaces every cell on screen.
     */
    private void applyWindow(long newStart, int landRow, long landTime) {
        windowStart = newStart;
        // Parked before the rebind because every on-screen cell is about to be replaced; the order
        // of the following steps matters for that.
        focusSink.requestFocus();
        drawTimeBar();
        rebindVisible();
        focusCell(landRow, landTime, true);
    }

    /** Up/down: keep the focused time's column while stepping rows. */
    private void moveRow(int row) {
        if (channels.isEmpty()) return;
        // Clamps to the first or last channel, so paging past either end stops at it.
        row = Math.max(0, Math.min(channels.size() - 1, row));
        View focused = getCurrentFocus();
        // Already on this row with a cell focused: nothing to do.
        if (row == focusRow && focused != null && focused.getTag() instanceof CellTag) return;
        focusCell(row, focusTime, false);
    }

    /* -- Focus ---------------------------------------------------------- */

    private void focusCell(int row, long time, boolean fromWindowMove) {
        RowVH vh = (RowVH) grid.findViewHolderForAdapterPosition(row);
        // Focuses directly when the row is bound and has a cell; otherwise scrolls the row to 70
        // dp below the top and retries once after layout.
        if (vh != null && focusCellIn(vh, time, fromWindowMove)) return;
        layoutManager.scrollToPositionWithOffset(row, dp(70));
        grid.post(() -> {
            RowVH later = (RowVH) grid.findViewHolderForAdapterPosition(row);
            // The retry does not scroll again; if the row is still unbound, focus stays where it
            // was.
            if (later != null) focusCellIn(later, time, fromWindowMove);
        });
    }

    /** Focuses the cell covering {@code time} (or the last cell starting before it). */
    private boolean focusCellIn(RowVH vh, long time, boolean fromWindowMove) {
        View pick = null;
        for (int i = 0, n = vh.cells.getChildCount(); i < n; i++) {
            View child = vh.cells.getChildAt(i);
            if (!(child.getTag() instanceof CellTag)) continue;
            GridMath.Seg seg = ((CellTag) child.getTag()).seg;
            // The first cell is always a candidate; each later cell starting at or before time
            // replaces it, and the scan stops at the cell covering time. Example: cells at 14:00,
            // 14:30, 15:15 and time 15:00 picks the 14:30 cell; a time before the first start
            // picks the first cell.
            if (pick == null || seg.start <= time) pick = child;
            if (time >= seg.start && time < seg.stop) break;
        }
        if (pick == null) return false;
        pick.requestFocus();
        // After a window move the focus time snaps to the picked cell's start, but never earlier
        // than the window start.
        if (fromWindowMove) focusTime = Math.max(((CellTag) pick.getTag()).seg.start, windowStart);
        return true;
    }

    /**
     * Plays the channel when the cell has no guide data or is on now;
     * otherwise tells the user when the show starts or that it has ended.
     */
    private void onCell(int row, GridMath.Seg seg) {
        long now = System.currentTimeMillis();
        Program p = seg.program;
        // Gaps without guide data and programmes on now both play the channel.
        if (p == null || p.isOnAt(now)) { watch(row); return; }
        if (p.start > now)
            Toast.makeText(this, p.title + " starts at " + Ui.dayTime(this, p.start), Toast.LENGTH_SHORT).show();
        else
            Toast.makeText(this, "That show has ended. Pick one that's on now to watch.", Toast.LENGTH_SHORT).show();
    }

    private void watch(int row) {
        if (row < 0 || row >= channels.size()) return;
        // The player receives the same list the guide shows, so its index lines up with this row.
        session.nav = new ArrayList<>(channels);
        // Reuse an existing player instead of stacking a new one on top.
        Intent i = new Intent(this, PlayerActivity.class);
        i.putExtra("index", row);
        // CLEAR_TOP with SINGLE_TOP removes activities above an existing player and hands it this
        // intent rather than creating a second one.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(i);
    }

    private void refreshGuide() {
        // The hint shows when no guide link is set, but the refresh is requested either way.
        if (session.guideUrl().isEmpty())
            Toast.makeText(this, "Add a TV guide (XMLTV) link in the provider settings for a full guide.", Toast.LENGTH_LONG).show();
        else Toast.makeText(this, "Refreshing the TV guide\u2026", Toast.LENGTH_SHORT).show();
        session.refreshGuideIfNeeded(true);
    }

    private void updateSubtitle() {
        if (subtitle == null) return;
        // A non-empty status text wins; otherwise the provider line shows when there is no guide
        // data, else the last refresh time.
        String gs = session.guideStatus;
        if (gs != null && !gs.isEmpty()) { subtitle.setText(gs); return; }
        if (session.epg == null || !session.epg.hasData()) {
            subtitle.setText(channels.size() + " channels \u00b7 guide from your provider");
            return;
        }
        long at = session.store.lastGuideRefresh(session.profile.id);
        subtitle.setText(channels.size() + " channels \u00b7 guide updated "
                + (at > 0 ? Ui.dayTime(this, at) : "earlier"));
    }

    @Override public void onGuideChanged() {
        updateSubtitle();
        // Caches are dropped only once the guide is no longer busy.
        if (session.guideBusy) return;
        // Bumping the generation makes any in-flight fetch discard its result.
        generation++;
        programs.clear();
        loading.clear();
        // Focus is moved off the grid only if it was there, so a change arriving while focus is
        // elsewhere does not steal it.
        boolean focused = grid.hasFocus();
        if (focused) focusSink.requestFocus();
        rebindVisible();
        if (focused) focusCell(focusRow, focusTime, false);
    }

    /* -- Adapter -------------------------------------------------------- */

    private final class RowAdapter extends RecyclerView.Adapter<RowVH> {
        @Override public RowVH onCreateViewHolder(ViewGroup parent, int vt) {
            return new RowVH(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_guide_row, parent, false));
        }
        @Override public void onBindViewHolder(RowVH vh, int pos) {
            // All binding goes through bindRow so rebinds and adapter binds build cells
            // identically.
            bindRow(vh, pos);
        }
        @Override public int getItemCount() {
            // One row per channel in the snapshot list.
            return channels.size();
        }
    }

    static final class RowVH extends RecyclerView.ViewHolder {
        /**
         * Views of one item_guide_row; cells is emptied and refilled on every bind.
         */
        final TextView number;
        final TextView name;
        final ImageView logo;
        final LinearLayout cells;

        RowVH(View v) {
            super(v);
            number = v.findViewById(R.id.number);
            name = v.findViewById(R.id.name);
            logo = v.findViewById(R.id.logo);
            cells = v.findViewById(R.id.cells);
        }
    }

    /** Per-cell tag: the cell's row and its schedule slice. */
    private static final class CellTag {
        final int row;
        /**
         * The slice clipped to the window; its program is null for stretches without guide data.
         */
        final GridMath.Seg seg;
        CellTag(int row, GridMath.Seg seg) { this.row = row; this.seg = seg; }
    }
}
