/*
 * Opens every screen in the TV and the phone layouts and drives the settings and support screens
 * through their buttons. `up` builds an activity and checks that it stayed open and holds its key
 * view. `loadedHome` resets state for one layout and waits for the xtream provider's channels, and
 * `player` opens live playback on channel index 1. Screens that start other screens are read with
 * `next`, whose intents are turned into new activities. Because the shared `LivePlayback` outlives
 * the activities, tests that start playback stop it before they end.
 */
package ca.pellador.app.ui;

import static ca.pellador.app.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ca.pellador.app.R;
import ca.pellador.app.Session;
import ca.pellador.app.play.LivePlayback;
import ca.pellador.app.util.DeviceMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/** Every screen opens in both layouts; settings and support through their buttons. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * With a null intent the activity gets a plain intent for its class; screens that need extras
     * get them through `i`.
     */
    private static <T extends Activity> T up(Class<T> cls, Intent i, int key) {
        T a = Robolectric.buildActivity(cls, i == null ? new Intent(app(), cls) : i).setup().get();
        waitFor(cls.getSimpleName() + " up", () -> true);
        // A screen that finishes while it is being set up would fail here, for example one that
        // lacks data it needs.
        assertFalse(cls.getSimpleName() + " finished", a.isFinishing());
        assertNotNull(cls.getSimpleName() + " key view", a.findViewById(key));
        return a;
    }

    /**
     * The flag chooses the layout: the first test passes true and expects `home.tv` to be true.
     */
    private static MainActivity loadedHome(boolean tv) throws Exception {
        fresh(tv);
        activate(provider("xtream"));
        MainActivity home = up(MainActivity.class, null, R.id.grid);
        waitFor("channels", () -> Session.get(home).playlist != null
                && home.findViewById(R.id.statePanel).getVisibility() != View.VISIBLE);
        return home;
    }

    private static PlayerActivity player() {
        Session s = Session.get(app());
        // Gives the session's navigation list a copy of all channels, so the index passed to the
        // player has a channel to point at.
        s.nav = new ArrayList<>(s.channels());
        return up(PlayerActivity.class, new Intent(app(), PlayerActivity.class).putExtra("index", 1), R.id.playerView);
    }

    /**
     * Removes the intent it returns, so each call gives the next one started.
     */
    private static Intent next(Activity a) { return shadowOf(a).getNextStartedActivity(); }

    @Test
    public void everyScreenOpensInBothLayouts() throws Exception {
        // Runs every screen once in the TV layout and once in the phone layout, each time from
        // fresh state.
        for (boolean tv : new boolean[] {true, false}) {
            MainActivity home = loadedHome(tv);
            assertEquals(tv, home.tv);
            player();
            up(GuideActivity.class, null, R.id.guideChannels);
            up(GuideGridActivity.class, null, R.id.grid);
            up(ProfileEditActivity.class, null, R.id.btnSave);
            up(ProfileEditActivity.class, new Intent(app(), ProfileEditActivity.class)
                    .putExtra(ProfileEditActivity.EXTRA_ID, Session.get(app()).profile.id), R.id.btnDelete);
            up(ProfilesActivity.class, null, R.id.profiles);
            up(RecordingsActivity.class, null, R.id.list);
            up(SettingsActivity.class, null, R.id.btnLayoutMode);
            // The support screen's code view must also be visible, not only present.
            assertTrue(up(SupportActivity.class, null, R.id.qr).findViewById(R.id.qr).isShown());
            // A kind of 2 opens shows; the next line opens the default kind, which is movies.
            up(VodActivity.class, new Intent(app(), VodActivity.class).putExtra(VodActivity.EXTRA_KIND, 2), R.id.grid);
            VodActivity movies = up(VodActivity.class, null, R.id.grid);
            RecyclerView grid = movies.findViewById(R.id.grid);
            // Posters are bound asynchronously, so the first tile is awaited before it is clicked.
            waitFor("posters", () -> grid.getChildCount() > 0);
            grid.getChildAt(0).performClick();
            VodDetailActivity detail = up(VodDetailActivity.class, next(movies), R.id.btnPlay);
            detail.findViewById(R.id.btnPlay).performClick();
            up(VodPlayerActivity.class, next(detail), R.id.playerView);
            // Stops the playback this loop started, so the next layout pass starts with nothing
            // playing.
            LivePlayback.get(app()).stop();
        }
    }

    @Test
    public void settingsSwitchLayoutPlaceAlarmsAndBackups() throws Exception {
        fresh(false);
        // With exact alarms refused, the settings show the button that asks for them.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity s = c.get();
        TextView where = s.findViewById(R.id.recWhere);
        // The recordings place starts as this device, followed by its free space in MB or GB.
        assertTrue(where.getText().toString(),
                where.getText().toString().matches("(?s)Saving to: This device.*\\d (MB|GB) free.*"));

        s.findViewById(R.id.btnRecWhere).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The last item of the place dialog opens the system folder picker.
        shadowOf(d).clickOnItem(d.getListView().getCount() - 1);
        Intent pick = next(s);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.getAction());
        // A tree URI from the external storage provider; the assert below shows the screen naming
        // the folder and drive taken from its document id.
        Uri tree = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "1A2B-3C4D:TV");
        shadowOf(s).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(tree));
        assertEquals("Saving to: TV on drive 1A2B-3C4D\nEvery recording goes here until you change it.",
                where.getText().toString());

        assertEquals(View.VISIBLE, s.findViewById(R.id.btnAlarms).getVisibility());
        s.findViewById(R.id.btnAlarms).performClick();
        Intent alarms = next(s);
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, alarms.getAction());
        // The alarm request targets this app's own package.
        assertEquals("package:" + app().getPackageName(), alarms.getDataString());
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        s.findViewById(R.id.btnExport).performClick();
        // Export with an empty store shows a toast and starts no picker.
        assertEquals("There are no providers to export yet.", ShadowToast.getTextOfLatestToast());
        assertNull(next(s));
        activate(provider("m3u"));
        s.findViewById(R.id.btnExport).performClick();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, next(s).getAction());
        s.findViewById(R.id.btnImport).performClick();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, next(s).getAction());
        // Pausing and resuming makes the screen check the alarm permission again; it is now
        // allowed, so the button hides.
        c.pause().resume();
        assertEquals(View.GONE, s.findViewById(R.id.btnAlarms).getVisibility());

        s.findViewById(R.id.btnLayoutMode).performClick();
        // Item 2 of the layout dialog starts nothing and keeps the screen open.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertNull(next(s));
        s.findViewById(R.id.btnLayoutMode).performClick();
        // Item 1 switches to the TV layout: the settings close and the home restarts in a cleared
        // task.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent restart = next(s);
        assertTrue(s.isFinishing());
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(DeviceMode.isTv(app()));
        // The restarted home picks up the TV layout from the stored mode.
        assertTrue(Robolectric.buildActivity(MainActivity.class, restart).setup().get().tv);
    }

    @Test
    public void donateOpensPaypalOrExplainsWithoutABrowser() throws Exception {
        // Uses the TV layout, and at this point no browser is registered for web links.
        fresh(true);
        SupportActivity s = up(SupportActivity.class, null, R.id.btnPaypal);
        // Without a browser the screen says so up front.
        assertTrue(((TextView) s.findViewById(R.id.paypalNote)).getText().toString().startsWith("No web browser"));
        // The click opens no activity and shows the link in a dialog instead.
        s.findViewById(R.id.btnPaypal).performClick();
        assertNull(next(s));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        assertTrue(shadowOf(d).getMessage().toString().endsWith(s.getString(R.string.paypal_url)));

        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(s.getString(R.string.paypal_url)))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.browser";
        browser.activityInfo.name = "org.browser.Main";
        browser.isDefault = true;
        // Registers a default browser for exactly this view intent, so resolving the donate link
        // finds one.
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(view, browser);
        // Builds a new support screen, since the first one decided at creation time that there was
        // no browser.
        s = up(SupportActivity.class, null, R.id.btnPaypal);
        s.findViewById(R.id.btnPaypal).performClick();
        Intent open = next(s);
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://www.paypal.com/donate", open.getDataString());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void homeAndPlayerDrawReadableScreens() throws Exception {
        shot(loadedHome(false), "home");
        shot(player(), "player");
        // Stops the live playback the player screen started.
        LivePlayback.get(app()).stop();
    }

    private static void shot(Activity a, String name) throws Exception {
        // Saves the drawn screen under target/ and returns it for the check below.
        Bitmap b = screenshot(a, "target/screen-" + name + ".png");
        java.util.Set<Integer> colours = new java.util.HashSet<>();
        for (int y = 0; y < b.getHeight(); y += 4)
            for (int x = 0; x < b.getWidth(); x += 4) colours.add(b.getPixel(x, y));
        // Samples every fourth pixel on both axes, a sixteenth of the screen; nine or more
        // different colours count as a drawn screen and fewer as a blank one.
        assertTrue(name + " is blank", colours.size() > 8);
    }
}
