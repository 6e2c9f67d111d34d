/*
 * Covers movies, shows, their detail screen and the VOD player against the stub server. `home`
 * activates a provider and keeps the home controller and the shared `LivePlayback` in fields.
 * `vod` then opens the movies or shows list and the detail of one title, and `play` starts the
 * player from a detail button. Server requests are counted before and after an action to prove
 * that a stream was asked for. Because no real decoder runs, `decode` swaps in a silent track and
 * `end` empties the playlist. `settle` advances the main looper's clock, which the player's own
 * thread waits on, until buffering stops.
 */
package ca.pellador.app.ui;

import static ca.pellador.app.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.SilenceMediaSource;
import androidx.recyclerview.widget.RecyclerView;

import ca.pellador.app.R;
import ca.pellador.app.Session;
import ca.pellador.app.play.LivePlayback;
import ca.pellador.app.record.Recording;
import ca.pellador.app.record.RecordingStore;
import ca.pellador.app.source.Channel;
import ca.pellador.stubs.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/** Movies and shows, their detail screen and the VOD player. */
@RunWith(RobolectricTestRunner.class)
public class VodTest {
    /**
     * The stub server; its request log is what `count` reads.
     */
    private StubServer srv;
    /**
     * Set by `home`, so tests can stop and later restart the home screen.
     */
    private ActivityController<MainActivity> home;
    /**
     * The shared playback, set by `home`; every playback assert reads it.
     */
    private LivePlayback lp;

    @Before
    public void setUp() throws Exception {
        fresh(false);
        srv = stub();
        // The VOD player keeps these in static fields, which can outlive a test, so each test
        // starts with them empty.
        VodPlayerActivity.liveNav = null;
        VodPlayerActivity.queue = null;
        VodPlayerActivity.showName = null;
    }

    /** A movie opens from the movies screen, plays, is left part-way and offers to resume there. */
    @Test
    public void movieOpensPlaysAndResumesWhereItWasLeft() throws Exception {
        ActivityController<VodDetailActivity> d = vod("xtream", 1, "The Long Portage");
        VodDetailActivity detail = d.get();
        // Waits for the cast line, which arrives after the title, so the screen is fully loaded
        // before it is checked.
        waitFor("details", () -> text(detail, R.id.people).endsWith("Director: Lise Martel"));
        assertEquals("The Long Portage", text(detail, R.id.title));
        assertEquals("Play", text(detail, R.id.btnPlay));
        // A movie that has never been played offers no start over and shows no seasons.
        assertEquals(View.GONE, detail.findViewById(R.id.btnStartOver).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.seasons).getVisibility());

        // The movie's stream path includes the provider's username and password.
        String url = "/movie/viewer/maple42/2001.";
        // The count before the click, so the wait below passes only on a new request.
        int asked = count(url);
        ActivityController<VodPlayerActivity> p = play(d, detail.findViewById(R.id.btnPlay));
        waitFor("the movie's stream", () -> count(url) > asked);
        assertEquals("The Long Portage", text(p.get(), R.id.vodTitle));
        settle();
        // Three skips forward and one back leave the position at 1:20, read from the time label
        // below.
        for (int i = 0; i < 3; i++) p.get().findViewById(R.id.btnNext).performClick();
        p.get().findViewById(R.id.btnPrev).performClick();
        assertEquals("1:20", text(p.get(), R.id.time));
        close(p);
        // Closing the VOD player leaves no playback active.
        assertFalse(lp.isActive());
        d.resume();
        // The detail screen now offers to resume at the position the movie was left at.
        assertEquals("Resume from 1:20", text(detail, R.id.btnPlay));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.btnStartOver).getVisibility());

        int again = count(url);
        p = play(d, detail.findViewById(R.id.btnPlay));
        waitFor("the movie again", () -> count(url) > again);
        // Once the silent track is ready, the player has moved to the saved position.
        decode(p.get());
        assertEquals("1:20", text(p.get(), R.id.time));
        close(p);
        d.resume();
        // Start over ignores the saved position, so the track plays from 0:00.
        p = play(d, detail.findViewById(R.id.btnStartOver));
        decode(p.get());
        assertEquals("0:00", text(p.get(), R.id.time));
        close(p);
    }

    /** A movie that played to its end plays again from the start when play is toggled. */
    @Test
    public void endedMovieTogglesBackToTheStart() throws Exception {
        ActivityController<VodDetailActivity> d = vod("xtream", 1, "The Long Portage");
        ActivityController<VodPlayerActivity> p = play(d, d.get().findViewById(R.id.btnPlay));
        decode(p.get());
        ((ExoPlayer) lp.player()).setMediaSource(new SilenceMediaSource(2_000_000L));
        lp.player().prepare();
        lp.resume();
        // The clock is stepped 200 ms at a time until the track reaches its end.
        waitFor("the end", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return lp.isEnded();
        });
        // Toggling play on an ended title seeks back to 0 and plays instead of staying at the end.
        lp.togglePause();
        assertFalse(lp.isEnded());
        assertTrue(lp.player().getPlayWhenReady());
        assertEquals(0, lp.position());
        close(p);
    }

    /** A movie list that failed to load comes back on Retry. */
    @Test
    public void failedMovieListLoadsOnRetry() throws Exception {
        home("stalker");
        home.pause().stop();
        // The Disabled status makes the stalker account fail, so the movie list can't load.
        srv.data.status = "Disabled";
        VodActivity list = Robolectric.buildActivity(VodActivity.class,
                new Intent(app(), VodActivity.class).putExtra("kind", 1)).setup().get();
        View retry = list.findViewById(R.id.btnRetry);
        waitFor("the error", () -> retry.getVisibility() == View.VISIBLE);
        // The account is active again, so the retry can load the list.
        srv.data.status = "Active";
        retry.performClick();
        row(list.findViewById(R.id.grid), "The Long Portage");
    }

    /** A show lists its seasons and episodes; an episode plays and the rest of its season follows. */
    @Test
    public void showPlaysAnEpisodeAndTheNextWhenItEnds() throws Exception {
        // Opens kind 2, shows, from an m3u provider.
        ActivityController<VodDetailActivity> d = vod("m3u", 2, "Lighthouse Keepers");
        VodDetailActivity detail = d.get();
        RecyclerView seasons = detail.findViewById(R.id.seasons);
        RecyclerView episodes = detail.findViewById(R.id.episodes);
        // A show hides the movie buttons; its episodes are picked from the list instead.
        assertEquals(View.GONE, detail.findViewById(R.id.movieButtons).getVisibility());
        row(episodes, "The Beacon");
        row(episodes, "Fog");
        row(seasons, "Season 2").performClick();
        View winter = row(episodes, "Winter");
        // After switching to season 2, episodes of season 1 are gone from the list.
        assertNull(find(episodes, "Fog"));

        // Counts of the two episodes' stream requests before playing, so each later wait needs a
        // new request.
        int first = count("/series/viewer/maple42/30021."), second = count("/series/viewer/maple42/30022.");
        ActivityController<VodPlayerActivity> p = play(d, winter);
        VodPlayerActivity player = p.get();
        waitFor("the episode's stream", () -> count("/series/viewer/maple42/30021.") > first);
        // An episode's title begins with the show name.
        assertTrue(text(player, R.id.vodTitle).startsWith("Lighthouse Keepers  ·  "));
        // The first episode ends, so the next one in the season starts without leaving the player.
        end();
        waitFor("the next episode", () -> count("/series/viewer/maple42/30022.") > second);
        assertTrue(text(player, R.id.vodTitle).contains("Relief"));
        assertFalse(player.isFinishing());
        // The season has no more episodes after this one, so the player closes.
        end();
        assertTrue(player.isFinishing());
        close(p);
        assertFalse(lp.isActive());
    }

    /** A finished recording plays in the VOD player; the live channel returns when it closes. */
    @Test
    public void recordingPlaysAndTheLiveChannelComesBack() throws Exception {
        MainActivity main = home("xtream");
        RecyclerView grid = main.findViewById(R.id.grid);
        waitFor("guide rows", () -> grid.getChildCount() > 0);
        String url = "/" + srv.data.channels.get(0).id + ".";
        int before = count(url);
        // Tapping the channel column plays the first channel live.
        grid.getChildAt(0).findViewById(R.id.chanCol).performClick();
        Channel live = lp.channel();
        assertFalse(lp.isVod());
        waitFor("the live stream", () -> count(url) > before);

        File file = new File(app().getFilesDir(), "match.ts");
        // An existing file, so the recording can be opened as finished.
        Files.write(file.toPath(), new byte[188]);
        Recording r = new Recording();
        r.id = "r1";
        r.title = "Hockey Tonight";
        r.status = Recording.DONE;
        r.file = file.getAbsolutePath();
        r.bytes = file.length();
        r.channelName = live.name;
        r.end = System.currentTimeMillis();
        // The recording started one hour, 3 600 000 ms, before it ended.
        r.start = r.end - 3_600_000L;
        RecordingStore.get(app()).put(r);

        // Stops the home before the recordings screen opens.
        home.pause().stop();
        RecordingsActivity recs = Robolectric.buildActivity(RecordingsActivity.class).setup().get();
        row(recs.findViewById(R.id.list), "Hockey Tonight").performClick();
        ActivityController<VodPlayerActivity> p = next(recs, VodPlayerActivity.class);
        assertEquals("Hockey Tonight", text(p.get(), R.id.vodTitle));
        // The recording plays through the same shared playback under a key of its own.
        assertEquals("vod:1:rec-r1", lp.channel().key);

        int asked = count(url);
        close(p);
        // Closing the recording goes back to the live channel, held suspended while the home is
        // stopped.
        assertTrue(lp.isSame(live));
        assertTrue(lp.isSuspended());
        home.restart().resume();
        // The home's resume starts that live stream again with a new request.
        waitFor("the live channel again", () -> count(url) > asked);
        assertTrue(lp.isSame(live));
        assertFalse(lp.isSuspended());
    }

    private MainActivity home(String type) throws Exception {
        activate(provider(type));
        home = Robolectric.buildActivity(MainActivity.class).setup();
        // Waits only for the playlist, not the grid, since several tests leave the home at once.
        waitFor("the provider", () -> Session.get(app()).playlist != null);
        lp = LivePlayback.get(app());
        return home.get();
    }

    /** Opens movies (1) or shows (2) as the home does and the detail screen of the named title. */
    private ActivityController<VodDetailActivity> vod(String type, int kind, String name) throws Exception {
        home(type);
        // Stops the home the way opening another screen from it would.
        home.pause().stop();
        VodActivity list = Robolectric.buildActivity(VodActivity.class,
                new Intent(app(), VodActivity.class).putExtra("kind", kind)).setup().get();
        row(list.findViewById(R.id.grid), name).performClick();
        return next(list, VodDetailActivity.class);
    }

    private ActivityController<VodPlayerActivity> play(ActivityController<VodDetailActivity> d, View button) {
        button.performClick();
        // Pauses the detail screen as if the player covered it, so a later `resume` refreshes it.
        d.pause();
        return next(d.get(), VodPlayerActivity.class);
    }

    /** The title plays to its end: the player's playlist runs out. */
    private void end() {
        settle();
        // Emptying the playlist and preparing again drives the player to its ended state.
        lp.player().clearMediaItems();
        lp.player().prepare();
        // Runs the pending main-thread work, so the player's end handling has run before the test
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Stands in for the device's decoder: the title that couldn't be decoded becomes a paused silent track. */
    private void decode(VodPlayerActivity player) {
        settle();
        // Paused before the swap, so the silent track is ready but doesn't play.
        lp.pause();
        ((ExoPlayer) lp.player()).setMediaSource(new SilenceMediaSource(7_200_000_000L));
        lp.player().prepare();
        waitFor("the title to be ready", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            // Ready with no error means the title loaded; the paused label is checked after.
            return lp.player().getPlaybackState() == Player.STATE_READY && lp.error() == null;
        });
        assertEquals(View.VISIBLE, player.findViewById(R.id.pausedText).getVisibility());
    }

    /** Runs the clock, which the player's own thread waits on, until it stops buffering. */
    private void settle() {
        waitFor("the player to settle", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return !lp.isBuffering();
        });
    }

    private static void close(ActivityController<VodPlayerActivity> p) {
        // Finishing before the lifecycle calls lets the player treat this as leaving for good.
        p.get().finish();
        p.pause().stop().destroy();
    }

    private static <T extends Activity> ActivityController<T> next(Activity from, Class<T> cls) {
        Intent i = shadowOf(from).getNextStartedActivity();
        // Fails if the activity started is not of the expected class.
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(cls, i).setup();
    }

    private static View row(RecyclerView list, String name) {
        // The waitFor label is the title, so a timeout names the row that never appeared.
        waitFor(name, () -> find(list, name) != null);
        return find(list, name);
    }

    /**
     * Only laid-out rows are searched, and a row matches if its name contains `name`; with no
     * match it returns null.
     */
    private static View find(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.name);
            if (t != null && t.getText().toString().contains(name)) return list.getChildAt(i);
        }
        return null;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private int count(String part) {
        int n = 0;
        // Counts every logged request whose path contains `part`, earlier tests' requests
        // included, hence the before and after counts.
        for (StubServer.Req r : srv.requests()) if (r.path.contains(part)) n++;
        return n;
    }
}
