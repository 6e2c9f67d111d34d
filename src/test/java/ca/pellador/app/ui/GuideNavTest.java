/*
 * Tests the two guide screens opened from a running player: GuideActivity on phones and
 * GuideGridActivity on TV. startPlayer goes through the home preview into a full-screen
 * PlayerActivity and keeps its controller. A pick made in either guide is checked by backToPlayer.
 * It reads the intent the guide started, hands it to the kept controller through newIntent, and
 * waits for the stub server to see the new channel's stream requested. press gives Robolectric's
 * shadow the real focused view before each D-pad key, so key handling follows the focus.
 */
package ca.pellador.app.ui;

import static ca.pellador.app.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import ca.pellador.app.R;
import ca.pellador.app.Session;
import ca.pellador.app.play.LivePlayback;
import ca.pellador.stubs.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The player's TV guide (a list on phones, a grid on TV) and a pick there played by the player. */
@RunWith(RobolectricTestRunner.class)
public class GuideNavTest {
    /**
     * Kept so that backToPlayer can deliver a guide pick to this same player instance, as the
     * CLEAR_TOP | SINGLE_TOP flags require.
     */
    private ActivityController<PlayerActivity> player;

    /** Home loads the stand-in, previews the second channel (City 24) and opens it full screen. */
    private PlayerActivity startPlayer(boolean tv) throws Exception {
        fresh(tv);
        activate(provider("xtream"));
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView grid = home.findViewById(R.id.grid);
        waitFor("rows", () -> grid.findViewHolderForAdapterPosition(1) != null);
        // Clicking row 1's channel column starts the preview of the second channel. Clicking the
        // preview box then opens the player, which is built from the intent the home started.
        grid.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.chanCol).performClick();
        waitFor("preview", () -> LivePlayback.get(home).isActive());
        home.findViewById(R.id.previewBox).performClick();
        player = Robolectric.buildActivity(PlayerActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        return player.get();
    }

    /** The guide's pick reaches the running player (CLEAR_TOP | SINGLE_TOP), which plays it. */
    private void backToPlayer(Activity guide, String name, String stream) throws Exception {
        Intent pick = shadowOf(guide).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), pick.getComponent().getClassName());
        int flags = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP;
        // Only the two flags are masked, so the pick may carry other flags as well.
        assertEquals(flags, pick.getFlags() & flags);
        StubServer st = stub();
        // Only requests made after the pick are searched, so an earlier request for the same
        // stream cannot satisfy the wait.
        int seen = st.requests().size();
        player.newIntent(pick);
        assertEquals(name, LivePlayback.get(guide).channel().name);
        waitFor(stream, () -> st.requests().subList(seen, st.requests().size()).stream()
                .anyMatch(r -> r.path.endsWith(stream)));
    }

    private static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    private static String titles(RecyclerView list) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++)
            sb.append(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText()).append('|');
        return sb.toString();
    }

    private static void tapRow(RecyclerView list, int pos) {
        // Scrolling first makes the row get bound, then the wait ensures it has a view holder
        // before it is clicked.
        list.scrollToPosition(pos);
        waitFor("row " + pos, () -> list.findViewHolderForAdapterPosition(pos) != null);
        list.findViewHolderForAdapterPosition(pos).itemView.performClick();
    }

    /** Robolectric's getCurrentFocus reports only what its shadow was given: give it the real focus. */
    private static View press(Activity a, int key) {
        shadowOf(a).setCurrentFocus(a.getWindow().getDecorView().findFocus());
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
        shadowOf(Looper.getMainLooper()).idle();
        return a.getWindow().getDecorView().findFocus();
    }

    private static View cellsOf(RecyclerView grid, int row) {
        return grid.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.cells);
    }

    @Test
    public void phoneListGuideShowsSchedulesWatchesAndRefreshes() throws Exception {
        PlayerActivity p = startPlayer(false);
        p.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        // Item 2 of the player's options dialog opens the list guide, passing the playing
        // channel's key in EXTRA_KEY.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        Intent open = shadowOf(p).getNextStartedActivity();
        assertEquals(GuideActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(LivePlayback.get(p).channel().key, open.getStringExtra(GuideGridActivity.EXTRA_KEY));

        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, open).setup().get();
        RecyclerView chans = guide.findViewById(R.id.guideChannels);
        RecyclerView sched = guide.findViewById(R.id.schedule);
        View empty = guide.findViewById(R.id.schedEmpty);
        // More than one schedule row must be shown and the empty view hidden before the titles are
        // checked.
        waitFor("schedule", () -> empty.getVisibility() == View.GONE && sched.getChildCount() > 1);
        assertEquals("1  Harbour News", text(guide, R.id.schedHeader));
        assertTrue(titles(sched), titles(sched).contains("Morning Report|") && titles(sched).contains("Market Watch|"));
        // Position 5 is channel 6, which has a short guide: every row title must be one of its two
        // shows.
        tapRow(chans, 5);
        waitFor("short guide", () -> empty.getVisibility() == View.GONE && sched.getChildCount() > 0);
        assertEquals("6  Village Access", text(guide, R.id.schedHeader));
        assertTrue(titles(sched), titles(sched).matches("((Council Meeting|Bake Sale Live)\\|)+"));

        tapRow(chans, 2);
        guide.findViewById(R.id.btnWatch).performClick();
        backToPlayer(guide, "Northern Sports", "/1003.ts");

        StubServer st = stub();
        int seen = st.requests().size();
        guide.findViewById(R.id.btnRefreshGuide).performClick();
        // The refresh must both finish (guideBusy false) and fetch /xmltv.php again after the
        // click.
        waitFor("refresh", () -> !Session.get(guide).guideBusy && st.requests().subList(seen, st.requests().size())
                .stream().anyMatch(r -> r.path.equals("/xmltv.php")));
        waitFor("subtitle", () -> text(guide, R.id.guideSubtitle).startsWith("6 channels · guide updated"));
    }

    @Test
    @Config(qualifiers = "w960dp-h540dp-land")
    public void tvGridOpensOnThePlayingChannelWatchesAndPages() throws Exception {
        PlayerActivity p = startPlayer(true);
        // The GUIDE key opens the grid guide rather than the list.
        p.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_GUIDE));
        Intent open = shadowOf(p).getNextStartedActivity();
        assertEquals(GuideGridActivity.class.getName(), open.getComponent().getClassName());

        // Leaves touch mode so views take focus as they would under D-pad use.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        GuideGridActivity guide = Robolectric.buildActivity(GuideGridActivity.class, open).setup().get();
        RecyclerView grid = guide.findViewById(R.id.grid);
        // The grid must open with focus on the playing channel's row (row 1) and the detail line
        // naming it.
        waitFor("focus on City 24", () -> grid.findViewHolderForAdapterPosition(1) != null
                && cellsOf(grid, 1).hasFocus() && text(guide, R.id.detailTime).contains("2  City 24"));

        // DPAD_DOWN moves focus to row 2's cells; the focused cell that press returns is then
        // clicked to watch that channel.
        View cell = press(guide, KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(cellsOf(grid, 2).hasFocus());
        cell.performClick();
        backToPlayer(guide, "Northern Sports", "/1003.ts");

        String start = windowStart(guide);
        // Presses right at most 8 times, stopping once the window start in the time bar changes.
        // The asserts then show that paging happened and focus stayed on row 2.
        for (int i = 0; i < 8 && start.equals(windowStart(guide)); i++) press(guide, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertNotEquals(start, windowStart(guide));
        assertTrue(cellsOf(grid, 2).hasFocus());
    }

    private static String windowStart(Activity a) {
        // The window's start is the text of the time bar's first label.
        return ((TextView) ((ViewGroup) a.findViewById(R.id.timeBar)).getChildAt(0)).getText().toString();
    }
}
