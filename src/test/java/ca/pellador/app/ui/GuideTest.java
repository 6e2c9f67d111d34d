/*
 * Tests the XMLTV guide in the TV home grid and its detail panel, comparing the on-now cell with
 * StubData's schedule for a channel. The home helper activates a provider, opens MainActivity and
 * waits for the guide download. Refresh rules are checked by counting stub requests with hits: a
 * reused guide downloads nothing, while a stale, forced, failed or cleared guide changes the count
 * or the status line. Pausing and resuming the activity controller is how each test makes the home
 * check its guide again.
 */
package ca.pellador.app.ui;

import static ca.pellador.app.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ca.pellador.app.R;
import ca.pellador.app.Session;
import ca.pellador.app.data.Profile;
import ca.pellador.stubs.StubData;
import ca.pellador.stubs.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

/** The XMLTV guide in the home grid and detail panel, its status line, refresh rules and fallbacks. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class GuideTest {
    /**
     * Prefix of the status line when an update fails; the rest of the text varies.
     */
    private static final String FAILED = "TV guide didn't update: ";
    /**
     * The test's start time is used as the lower bound in onAir. Any show that aired between the
     * start and the check counts, so a show change during the test cannot break a match.
     */
    private final long t0 = System.currentTimeMillis();

    @Before
    public void setUp() throws Exception { fresh(true); }

    /** A bare M3U (no tvg-id, so channels match the guide by name): cells and detail show what is on now. */
    @Test
    public void gridAndDetailShowTheXmltvProgrammeOnNow() throws Exception {
        Profile p = provider("m3u");
        // Switches the playlist from m3u_plus to plain m3u, which per the test's own note has no
        // tvg-id.
        p.url = p.url.replace("m3u_plus", "m3u");
        MainActivity home = home(p).get();
        // Lets a second of posted work run on the main looper before polling.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        StubData.Chan ch = stub().data.channel(1001);
        waitFor("on now", () -> onAir(ch).contains(nowCell(home, 0))
                && onAir(ch).contains(text(home, R.id.detailTitle)));
        assertTrue(text(home, R.id.detailChannel).endsWith(ch.name));
        for (StubData.Slot s : stub().data.schedule(ch, t0, System.currentTimeMillis() + 1))
            if (s.title.equals(text(home, R.id.detailTitle))) assertEquals(s.desc, text(home, R.id.detailDesc));
        // A successful load leaves the status line hidden.
        assertEquals(View.GONE, home.findViewById(R.id.status).getVisibility());
    }

    /** The stored guide (matched by epgId) survives a restart; only a stale or forced refresh downloads again. */
    @Test
    public void freshGuideIsReusedAndOnlyStaleOrForcedDownloadsAgain() throws Exception {
        StubData.Chan ch = stub().data.channel(1001);
        MainActivity first = home(provider("xtream")).get();
        waitFor("first grid", () -> onAir(ch).contains(nowCell(first, 0)));
        // Counts both the XMLTV download and the short-EPG call so the restart can be shown to add
        // neither.
        int downloads = hits("/xmltv.php"), shortEpg = hits("get_short_epg&stream_id=1001");
        // fresh(true) again acts as a restart. The stub's request log carries over, so the counts
        // still compare.
        fresh(true);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity home = c.get();
        Session s = Session.get(home);
        waitFor("stored guide", () -> onAir(ch).contains(nowCell(home, 0)));
        assertEquals(downloads, hits("/xmltv.php"));
        assertEquals(shortEpg, hits("get_short_epg&stream_id=1001"));

        // Marks the stored guide as refreshed 13 hours ago, which the next wait shows is treated
        // as stale.
        s.store.setGuideRefreshed(s.profile.id, s.store.lastGuideUrl(s.profile.id),
                System.currentTimeMillis() - 13 * 3600_000L);
        // Pause and resume makes the home check the guide's age, which triggers exactly one
        // download.
        c.pause().resume();
        waitFor("stale download", () -> hits("/xmltv.php") == downloads + 1 && !s.guideBusy);

        waitFor("row", () -> row(home, 0) != null);
        row(home, 0).chanCol.performLongClick();
        // Item 5 of the channel column's long-press menu forces a guide download even though it
        // was just refreshed.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(5);
        waitFor("forced download", () -> hits("/xmltv.php") == downloads + 2 && !s.guideBusy);
    }

    /** Picking a provider whose guide is fresh clears the status line the previous provider left. */
    @Test
    public void pickingAProviderWithAFreshGuideClearsTheOldStatus() throws Exception {
        ActivityController<MainActivity> c = home(provider("xtream"));
        Session s = Session.get(app());
        Profile x = s.profile;
        // The stalker provider has no guide address, so its status line gets text that the xtream
        // provider must later clear.
        activate(provider("stalker"));
        c.pause().resume();
        waitFor("no guide address", () -> text(c.get(), R.id.status).startsWith("No TV guide address"));
        s.store.setActive(x.id);
        c.pause().resume();
        // Both conditions are needed: the switch back must have taken effect, and the status line
        // must then be hidden.
        waitFor("status cleared", () -> x.id.equals(s.profile.id)
                && c.get().findViewById(R.id.status).getVisibility() == View.GONE);
    }

    /** On a phone, rows reloaded while the grid looked 15 hours ahead still show what is on now after Now. */
    @Test
    public void rowsReloadedWhileShiftedAheadShowNowAgain() throws Exception {
        fresh(false);
        ActivityController<MainActivity> c = home(provider("xtream"));
        MainActivity home = c.get();
        StubData.Chan ch = stub().data.channel(1001);
        waitFor("on now", () -> onAir(ch).contains(nowCell(home, 0)));
        // Thirty Later presses move the grid 15 hours ahead, well past what is on now.
        for (int i = 0; i < 30; i++) home.findViewById(R.id.btnLater).performClick();
        c.pause().resume();
        String loading = home.getString(R.string.loading_short);
        // Rows reloaded at that offset must finish loading, so the first cell must no longer show
        // the loading text.
        waitFor("rows reloaded ahead", () -> row(home, 0) != null && row(home, 0).cells.getChildCount() > 0
                && !((TextView) row(home, 0).cells.getChildAt(0)).getText().toString().contains(loading));
        home.findViewById(R.id.btnNow).performClick();
        waitFor("on now again", () -> onAir(ch).contains(nowCell(home, 0)));
    }

    /** Channel 1006 is not in the XMLTV file: its row shows the provider's short EPG. */
    @Test
    public void channelMissingFromXmltvShowsItsShortEpg() throws Exception {
        MainActivity home = home(provider("xtream")).get();
        ((EditText) home.findViewById(R.id.search)).setText("6");
        StubData.Chan ch = stub().data.channel(1006);
        waitFor("short EPG", () -> onAir(ch).contains(nowCell(home, 0)));
        assertTrue(hits("get_short_epg&stream_id=1006") > 0);
    }

    /** A guide address that 404s, or answers something that isn't XMLTV, is reported and the old guide stays. */
    @Test
    public void failedUpdateIsReportedAndKeepsTheOldGuide() throws Exception {
        ActivityController<MainActivity> c = home(provider("xtream"));
        MainActivity home = c.get();
        Session s = Session.get(home);
        StubData.Chan ch = stub().data.channel(1001);
        // Two failure kinds: a 404, and an answer that is an image rather than XMLTV.
        for (String bad : new String[]{"/missing/guide.xml", "/logo/guide.png"}) {
            // The status must change from its earlier text, so the second round cannot pass on the
            // first round's message.
            String before = text(home, R.id.status);
            Profile p = s.store.getActive();
            p.epgUrl = stub().base() + bad;
            s.store.save(p);
            c.pause().resume();
            waitFor(bad, () -> hits(bad) > 0 && text(home, R.id.status).startsWith(FAILED)
                    && !text(home, R.id.status).equals(before));
            // The failed update must not throw away the guide that was loaded before.
            assertTrue(s.epg.hasData());
            waitFor("old guide", () -> onAir(ch).contains(nowCell(home, 0)));
        }
    }

    /** "Clear guide" on the providers list empties the stored guide; the home then downloads it again. */
    @Test
    public void clearingTheGuideEmptiesIt() throws Exception {
        ActivityController<MainActivity> c = home(provider("xtream"));
        Session s = Session.get(app());
        int downloads = hits("/xmltv.php");
        ActivityController<ProfilesActivity> list = Robolectric.buildActivity(ProfilesActivity.class).setup();
        // The providers list reports the loaded guide as updated before it is cleared.
        assertTrue(text(list.get(), R.id.guideInfo).contains("updated"));
        list.get().findViewById(R.id.btnClearGuide).performClick();
        waitFor("cleared", () -> text(list.get(), R.id.guideInfo).contains("not loaded"));
        assertFalse(s.epg.hasData());
        list.pause().stop().destroy();
        c.pause().resume();
        // Back on the home, the empty guide is downloaded exactly once more and has data again.
        waitFor("downloaded again", () -> hits("/xmltv.php") == downloads + 1 && !s.guideBusy && s.epg.hasData());
    }

    /** Stores and activates the provider, opens the home and waits for its guide download. */
    private static ActivityController<MainActivity> home(Profile p) throws Exception {
        activate(p);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        Session s = Session.get(app());
        // Waits for data to be present and guideBusy to be false, so no download is still running
        // when the test starts.
        waitFor("guide", () -> s.epg != null && s.epg.hasData() && !s.guideBusy);
        return c;
    }

    private Set<String> onAir(StubData.Chan ch) {
        Set<String> titles = new HashSet<>();
        try {
            // Schedule titles from the test's start to one millisecond past now; any of them may
            // be the cell shown as on now.
            for (StubData.Slot s : stub().data.schedule(ch, t0, System.currentTimeMillis() + 1)) titles.add(s.title);
        } catch (Exception e) { throw new AssertionError(e); }
        return titles;
    }

    private static int hits(String part) {
        int n = 0;
        try {
            // Matches against path plus "?" plus query, so parts such as
            // "get_short_epg&stream_id=1001" that span query parameters can be found.
            for (StubServer.Req r : stub().requests()) if ((r.path + "?" + r.query).contains(part)) n++;
        } catch (Exception e) { throw new AssertionError(e); }
        return n;
    }

    private static GuideGrid.RowVH row(MainActivity home, int row) {
        RecyclerView.ViewHolder h = ((RecyclerView) home.findViewById(R.id.grid)).findViewHolderForAdapterPosition(row);
        // Returns null while the row is not bound or is some other holder type, so waitFor can
        // poll this method.
        return h instanceof GuideGrid.RowVH ? (GuideGrid.RowVH) h : null;
    }

    /** The title in the row's cell marked as airing now, or "". */
    private static String nowCell(MainActivity home, int row) {
        GuideGrid.RowVH h = row(home, row);
        for (int i = 0; h != null && i < h.cells.getChildCount(); i++)
            if (h.cells.getChildAt(i).isActivated()) return ((TextView) h.cells.getChildAt(i)).getText().toString().split("\n")[0];
        return "";
    }

    private static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }
}
