/*
 * Stateless helpers for the guide grids. floorToStep aligns a grid's left edge to a whole step in
 * local time. segments turns one channel's programmes into contiguous cells covering that window,
 * so a row can be drawn left to right without gaps or overlaps.
 */
package ca.pellador.app.epg;

import java.util.ArrayList;
import java.util.List;

import ca.pellador.app.source.Program;

/** Time arithmetic for the guide grids: window alignment and the cells of one row. */
public final class GridMath {

    /** One cell of a row: a programme clipped to the window, or a gap when program is null. */
    public static final class Seg {
        public final long start;
        public final long stop;
        public final Program program;

        public Seg(long start, long stop, Program program) {
            this.start = start;
            this.stop = stop;
            this.program = program;
        }
    }

    /**
     * Floors t to a whole step on a clock shifted by offsetMs. For example, with a 30-minute
     * step and a +01:00 offset, 10:47 local floors to 10:30 local.
     */
    public static long floorToStep(long t, long step, long offsetMs) {
        // Example of the negative case: t = -600000 (ten minutes before the epoch), step 1800000
        // and offset 0 give r = -600000, so the result is t - 1200000 = -1800000.
        long r = (t + offsetMs) % step;
        // % keeps the sign of its left side, so a time before the epoch needs one step added.
        return t - (r < 0 ? r + step : r);
    }

    /**
     * The cells tiling [t0, t1) in order. Programmes are taken in list order (by start); each is
     * clipped to the window and trimmed to start where the previous cell ends, and the gaps
     * between them become program-null cells. A null or empty list gives one empty cell.
     */
    public static List<Seg> segments(List<Program> programs, long t0, long t1) {
        List<Seg> out = new ArrayList<>();
        // at is where the next cell must begin, and it only moves forward.
        long at = t0;
        if (programs != null) {
            // Example for the window [0, 100): programmes [-10, 30), [20, 50) and [60, 120) give
            // the cells 0–30, 30–50 (trimmed from 20), a gap 50–60, and 60–100.
            for (Program p : programs) {
                if (p.start >= t1) break;
                long s = Math.max(p.start, at);
                long e = Math.min(p.stop, t1);
                // Ends before the window or inside the previous cell: nothing of it is left.
                if (e <= s) continue;
                if (s > at) out.add(new Seg(at, s, null));
                out.add(new Seg(s, e, p));
                at = e;
            }
        }
        if (at < t1) out.add(new Seg(at, t1, null));
        return out;
    }

    private GridMath() {}
}
