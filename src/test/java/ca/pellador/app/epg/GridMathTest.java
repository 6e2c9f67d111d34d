/*
 * Checks GridMath's row tiling and step flooring with small integer times. The p helper builds
 * programmes with no fourth field, and cells flattens the returned Seg list into one "start-stop
 * title|" string, so a single assertEquals checks a whole row, including its order and any empty
 * ("-") cells.
 */
package ca.pellador.app.epg;

import static org.junit.Assert.assertEquals;

import ca.pellador.app.source.Program;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** GridMath: the cells of a grid row and the window's alignment. */
public class GridMathTest {

    /** Cells tile the window: clipped at both ends, gaps filled, overlaps trimmed, nothing left over. */
    @Test
    public void segmentsTileTheWindowAcrossGapsAndOverlaps() {
        // Window 10–100, traced: "gone" ends at 5 and is dropped, "a" is cut to 10–40, "b" starts
        // at 40 where "a" ends, "inside b" disappears inside "b", 60–80 is an empty cell, "c" is
        // cut at 100, and "later" starts at the window's end so it yields nothing.
        List<Program> row = Arrays.asList(p(0, 5, "gone"), p(0, 40, "a"), p(30, 60, "b"),
                p(45, 55, "inside b"), p(80, 200, "c"), p(100, 130, "later"));
        assertEquals("10-40 a|40-60 b|60-80 -|80-100 c|", cells(GridMath.segments(row, 10, 100)));
        // A null row and an empty row both give one empty cell that spans the whole window, so
        // callers always get at least one cell.
        assertEquals("10-100 -|", cells(GridMath.segments(null, 10, 100)));
        assertEquals("10-100 -|", cells(GridMath.segments(Collections.emptyList(), 10, 100)));
        assertEquals("10-20 -|20-30 x|30-40 -|", cells(GridMath.segments(Arrays.asList(p(20, 30, "x")), 10, 40)));
    }

    /** Floors to the step on the shifted clock, before the epoch too. */
    @Test
    public void floorToStepUsesTheShiftedClock() {
        assertEquals(30, GridMath.floorToStep(47, 30, 0));
        // With a shift of 20 the steps fall at 10, 40, 70, and so on, so 47 floors to 40. This
        // matches flooring 47+20=67 to 60 and then taking the 20 back off.
        assertEquals(40, GridMath.floorToStep(47, 30, 20));
        // -10 gives -30 rather than 0, so the result is a true floor toward negative infinity, not
        // truncation toward zero.
        assertEquals(-30, GridMath.floorToStep(-10, 30, 0));
    }

    private static Program p(long start, long stop, String title) { return new Program(start, stop, title, null); }

    private static String cells(List<GridMath.Seg> segs) {
        StringBuilder sb = new StringBuilder();
        for (GridMath.Seg s : segs)
            sb.append(s.start).append('-').append(s.stop).append(' ').append(s.program == null ? "-" : s.program.title).append('|');
        return sb.toString();
    }
}
