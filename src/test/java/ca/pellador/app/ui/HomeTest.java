/*
 * Drives the home screen and live TV on a Robolectric device with an 800 by 480 dp screen, talking
 * to the stub server that `stub()` returns. Each test resets app state first: `setUp` does it once
 * and the provider loop repeats `fresh` per type. `activate` then makes one provider current, and
 * `loadedHome` builds `MainActivity` and waits for the channel grid. The tests click views or send
 * key events and read back the grid, `LivePlayback`, the activities started, and the paths the
 * server was asked for. Playback state lives in the shared `LivePlayback`, so the player
 * activities and the home see the same current channel.
 */
package ca.pellador.app.ui;

import static ca.pellador.app.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ca.pellador.app.R;
import ca.pellador.app.Session;
import ca.pellador.app.data.Profile;
import ca.pellador.app.play.LivePlayback;
import ca.pellador.app.util.DeviceMode;
import ca.pellador.stubs.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The start, the home screen and live TV. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp")
public class HomeTest {

    /**
     * `fresh(false)` starts every test without a provider and in the phone layout, since
     * `ScreensTest` passes true where it wants the TV layout.
     */
    @Before
    public void setUp() throws Exception { fresh(false); }

    static String text(android.app.Activity a, int id) {
        // Throws a `ClassCastException` if the view under `id` isn't a `TextView`, and a
        // `NullPointerException` if the activity has no such view.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Starts the home with the provider active and waits until its channels are in the grid. */
    static MainActivity loadedHome(Profile p) throws Exception {
        activate(p);
        // `setup()` takes the activity through create, start and resume, so loading has already
        // begun when this returns.
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Both conditions are needed: the playlist can be set while the state panel is still
        // covering the grid, and only a hidden panel means the grid is the screen being shown.
        waitFor("channels", () -> Session.get(home).playlist != null
                && home.findViewById(R.id.statePanel).getVisibility() != View.VISIBLE);
        return home;
    }

    static int rows(MainActivity home) {
        // Counts adapter items, not laid-out children, so it counts channels that are off screen
        // too.
        return ((RecyclerView) home.findViewById(R.id.grid)).getAdapter().getItemCount();
    }

    @Test
    public void firstStartWelcomesAndOpensTheEditorOnce() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With no provider saved, the state panel shows a welcome instead of a grid.
        assertTrue(text(home, R.id.stateText).startsWith("Welcome"));
        // `getNextStartedActivity` removes the intent it returns, so the null after recreating can
        // only mean that no new start happened.
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(ProfileEditActivity.class.getName(), next.getComponent().getClassName());
        // Recreating must not open the editor a second time, so the editor opens once per first
        // start and not once per activity instance.
        home.recreate();
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void everyProviderTypeListsTheStandInsChannels() throws Exception {
        // The expected count comes from the server's own data, so all three provider types must
        // list the same channels.
        int channels = stub().data.channels.size();
        for (String type : new String[] {"xtream", "m3u", "stalker"}) {
            // Resets state on every pass so each type is activated alone; otherwise the previous
            // provider would still be saved.
            fresh(false);
            MainActivity home = loadedHome(provider(type));
            // The type is the assert message, so a failure names the provider type that broke.
            assertEquals(type, channels, rows(home));
            assertEquals(type, getString(R.string.all_channels), text(home, R.id.sectionTitle));
        }
    }

    /**
     * Reads from the application's resources, so the expected section title follows the same
     * string resource the app uses.
     */
    static String getString(int id) { return app().getString(id); }

    @Test
    public void categoriesAndSearchFilterTheGrid() throws Exception {
        MainActivity home = loadedHome(provider("xtream"));
        // The edge tab opens the drawer that holds the section list.
        home.findViewById(R.id.edgeTab).performClick();
        RecyclerView drawer = home.findViewById(R.id.drawerList);
        // Runs the main looper's clock for 500 ms so the opened drawer has laid out its rows
        // before they are clicked by position.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        // All channels, Favourites, then the provider's groups: News is the first.
        drawer.getChildAt(2).performClick();
        assertEquals("News", text(home, R.id.sectionTitle));
        // The expected size is counted from the server's data: every channel whose category is
        // "1", the group the drawer shows as News.
        long news = stub().data.channels.stream().filter(c -> c.category.equals("1")).count();
        assertEquals(news, rows(home));

        // Goes back to All channels first, so the search runs over every channel and not only over
        // News.
        drawer.getChildAt(0).performClick();
        ((EditText) home.findViewById(R.id.search)).setText("sports");
        // Matches only one channel, which shows the search ignores letter case.
        assertEquals(1, rows(home));
        // "City 24" by name, "Rink TV" by its number 4.
        ((EditText) home.findViewById(R.id.search)).setText("4");
        assertEquals(2, rows(home));
        ((EditText) home.findViewById(R.id.search)).setText("no such channel");
        assertEquals(0, rows(home));
        // With no match, the grid's empty notice is shown instead of rows.
        assertEquals(View.VISIBLE, home.findViewById(R.id.gridEmpty).getVisibility());
    }

    @Test
    public void aRefusedLoginShowsTheErrorAndRetryLoads() throws Exception {
        StubServer s = stub();
        activate(provider("xtream"));
        // Changes the password on the server only, so the saved provider's credentials are refused
        // when the home logs in.
        s.data.password = "changed";
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("error", () -> text(home, R.id.stateText).startsWith("Couldn't load"));
        assertEquals(View.VISIBLE, home.findViewById(R.id.stateRetry).getVisibility());
        // The main state button leads to the provider editor, so the user can correct the
        // credentials.
        home.findViewById(R.id.stateButton).performClick();
        assertEquals(ProfileEditActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // Puts the server's password back to the one the provider was saved with, so the retry can
        // succeed.
        s.data.password = "maple42";
        home.findViewById(R.id.stateRetry).performClick();
        // Waits for the full channel count; a grid only partly filled would not mean the load
        // finished.
        waitFor("channels", () -> rows(home) == s.data.channels.size());
        assertEquals(View.GONE, home.findViewById(R.id.statePanel).getVisibility());
    }

    @Test
    public void previewFullScreenAndZapping() throws Exception {
        StubServer s = stub();
        MainActivity home = loadedHome(provider("xtream"));
        RecyclerView grid = home.findViewById(R.id.grid);
        // Rows are bound asynchronously, so the first row and then its cells are awaited before
        // anything is clicked.
        waitFor("rows", () -> grid.findViewHolderForAdapterPosition(0) != null);
        ViewGroup cells = grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.cells);
        waitFor("cells", () -> cells.getChildCount() > 0);

        // Clears the server's request log, so the await below can only match a request made by
        // this click.
        s.requests().clear();
        // A first tap on a cell plays the channel in the preview without leaving the home.
        cells.getChildAt(0).performClick();
        LivePlayback playback = LivePlayback.get(home);
        assertEquals("Harbour News", playback.channel().name);
        // Waits up to 10 000 ms for a request whose path contains the channel's stream id.
        assertNotNull("the preview asks for channel 1's stream", s.await("/1001.", 10_000));

        // A second tap on the cell that is already playing opens the full-screen player.
        cells.getChildAt(0).performClick();
        Intent full = shadowOf(home).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), full.getComponent().getClassName());
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, full).setup().get();
        assertTrue(text(player, R.id.chName).endsWith("Harbour News"));

        // Channel up moves from channel 1 to channel 2 and asks for that stream.
        player.onKeyDown(KeyEvent.KEYCODE_CHANNEL_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CHANNEL_UP));
        assertEquals("City 24", playback.channel().name);
        assertNotNull("zapping asks for channel 2's stream", s.await("/1002.", 10_000));

        // Typing the digit 5 and then Enter jumps straight to channel number 5.
        for (int key : new int[] {KeyEvent.KEYCODE_5, KeyEvent.KEYCODE_ENTER})
            player.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key));
        assertEquals(5, playback.channel().number);
        assertNotNull(s.await("/1005.", 10_000));

        // On TV the keys come as a remote sends them; the clock never runs, so no commit timer fires.
        DeviceMode.setOverride(app(), DeviceMode.TV);
        // A new `PlayerActivity` is built from the same intent after the override, so it starts in
        // the TV layout.
        PlayerActivity tv = Robolectric.buildActivity(PlayerActivity.class, full).setup().get();
        // With the clock stopped, only the centre key can commit the typed 3; on its own the digit
        // would wait for a timer that never fires.
        for (int key : new int[] {KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_DPAD_CENTER})
            tv.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
        assertEquals(3, playback.channel().number);
        assertNotNull(s.await("/1003.", 10_000));
        // Space toggles pause on the shared playback, the same object the earlier asserts read.
        tv.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SPACE));
        assertTrue(playback.isPaused());
    }
}
