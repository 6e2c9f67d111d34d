/*
 * Exercises the provider editor, the providers list, favourites and the export and import of
 * providers through their activities. Each test starts with no providers and reads results back
 * from the `ProfileStore` held by the app's `Session`, so store checks see exactly what the
 * screens saved. Editor tests fill the form, click Test or Save and then check the store and a
 * newly built `ProfilesActivity`. Export and import go through `SettingsActivity`. Robolectric's
 * content resolver serves each file as a stream registered under a content URI, and the document
 * picker's result is fed back as that URI. An import's outcome is read from the message of the
 * dialog it shows.
 */
package ca.pellador.app.ui;

import static ca.pellador.app.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ca.pellador.app.R;
import ca.pellador.app.Session;
import ca.pellador.app.data.Profile;
import ca.pellador.app.data.ProfileStore;
import ca.pellador.app.play.LivePlayback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The provider editor, the providers list, favourites, export / import. */
@RunWith(RobolectricTestRunner.class)
public class ProvidersTest {
    /**
     * Set in `setUp` after `fresh`, so it is the store of the freshly reset session that every
     * test uses.
     */
    private ProfileStore store;

    @Before
    public void setUp() throws Exception {
        fresh(false);
        // Taken from the session, not built separately, so it is the same store the activities
        // write to.
        store = Session.get(app()).store;
    }

    private static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    private static void type(Activity a, int id, String s) { ((EditText) a.findViewById(id)).setText(s); }

    /**
     * Chooses the provider type before the URL, so the form shows the fields for that type when
     * the rest is typed.
     */
    private static ProfileEditActivity editor(int typeId, String url) {
        ProfileEditActivity e = Robolectric.buildActivity(ProfileEditActivity.class).setup().get();
        ((RadioGroup) e.findViewById(R.id.typeGroup)).check(typeId);
        type(e, R.id.url, url);
        return e;
    }

    /** Each row of the providers list as "marker name · detail". */
    private static List<String> rows(ProfilesActivity a) {
        RecyclerView rv = a.findViewById(R.id.profiles);
        // The rows are read from laid-out children, so this waits until every adapter item has
        // one; otherwise rows off screen or not yet bound would be missing.
        waitFor("rows", () -> rv.getChildCount() == rv.getAdapter().getItemCount());
        List<String> out = new ArrayList<>();
        // Each entry joins the active marker, the name and the detail line, in the same form the
        // prefix and suffix checks below expect.
        for (int i = 0; i < rv.getChildCount(); i++)
            out.add(text(rv.getChildAt(i), R.id.active) + " " + text(rv.getChildAt(i), R.id.name)
                    + " · " + text(rv.getChildAt(i), R.id.detail));
        return out;
    }

    /**
     * Overload of `text(Activity, int)` for reading a field inside a list row.
     */
    private static String text(View v, int id) { return ((TextView) v.findViewById(id)).getText().toString(); }

    /** Each type added on the form tests with its account line and saves as the active one. */
    @Test
    public void editorTestsAndSavesEachTypeAsActive() throws Exception {
        // `n` reads like "12 channels" when the server has 12; each type's test result must
        // contain it.
        String base = stub().base(), n = stub().data.channels.size() + " channels";
        // Each form holds the type, its URL and the text the test result must contain: expiry for
        // xtream, the movie count for m3u and the normalised MAC for stalker.
        String[][] forms = {
                {"xtream", base, n + " · expires"},
                {"m3u", base + "/get.php?username=viewer&password=maple42&type=m3u_plus", n + " · 3 movies"},
                {"stalker", base + "/stalker_portal/c/", n + " · MAC 00:1A:79:12:34:56"}};
        int[] radios = {R.id.typeXtream, R.id.typeM3u, R.id.typeStalker};
        // Each pass adds one more provider without resetting, so the list grows and the newest
        // becomes active.
        for (int i = 0; i < 3; i++) {
            ProfileEditActivity e = editor(radios[i], forms[i][1]);
            type(e, R.id.name, "P " + forms[i][0]);
            type(e, R.id.username, "viewer");
            type(e, R.id.password, "maple42");
            // The MAC is typed in lower case with dashes; the stalker case expects it saved in
            // upper case with colons.
            type(e, R.id.mac, "00-1a-79-12-34-56");
            e.findViewById(R.id.btnTest).performClick();
            // Saves only after the connection test has succeeded, so what is saved matches a form
            // that was tested.
            waitFor("test of " + forms[i][0], () -> text(e, R.id.testResult).startsWith("Connected."));
            assertTrue(text(e, R.id.testResult), text(e, R.id.testResult).contains(forms[i][2]));
            e.findViewById(R.id.btnSave).performClick();
            // Saving closes the editor.
            assertTrue(e.isFinishing());
            Profile saved = store.getActive();
            assertEquals(forms[i][0], saved.type);
            // Only the xtream save keeps the username and only the stalker save keeps the MAC. The
            // m3u case expects an empty string, so its username is dropped and credentials come
            // from the URL. The stalker case expects just the MAC. Both fields must be empty
            // strings, not null, or the joined text would contain "null".
            assertEquals((i == 0 ? "viewer" : "") + (i == 2 ? "00:1A:79:12:34:56" : ""), saved.username + saved.mac);
            // A new list activity is built each pass, so it reads the store as it is after this
            // save.
            List<String> rows = rows(Robolectric.buildActivity(ProfilesActivity.class).setup().get());
            // One row per provider saved so far: 1, 2, then 3.
            assertEquals(i + 1, rows.size());
            // The newest row carries the active marker and the label for its type.
            assertTrue(rows.get(i), rows.get(i).startsWith("\u25cf P " + forms[i][0] + " · " + saved.typeLabel()));
            assertTrue(rows.get(i), rows.get(i).endsWith("watching"));
            // Every earlier provider now shows the inactive marker, so only one is active at a
            // time.
            for (int j = 0; j < i; j++) assertTrue(rows.get(j), rows.get(j).startsWith("\u25cb"));
        }
    }

    /** A missing username or a bad MAC marks its field, tests nothing and saves nothing. */
    @Test
    public void formErrorsSaveNothing() throws Exception {
        // The username is left empty on purpose, so the username check fails.
        ProfileEditActivity x = editor(R.id.typeXtream, stub().base());
        type(x, R.id.password, "maple42");
        // Test and Save are both clicked, and both must be refused by the field check.
        x.findViewById(R.id.btnTest).performClick();
        x.findViewById(R.id.btnSave).performClick();
        assertEquals("Enter your username", ((EditText) x.findViewById(R.id.username)).getError().toString());
        // The failed check stops the connection test before it starts, so no result line appears.
        assertEquals(View.GONE, x.findViewById(R.id.testResult).getVisibility());
        ProfileEditActivity m = editor(R.id.typeStalker, stub().base() + "/stalker_portal/c/");
        // Five groups instead of six, so the MAC check fails.
        type(m, R.id.mac, "00:1A:79:12:34");
        m.findViewById(R.id.btnSave).performClick();
        assertEquals("Enter a MAC like 00:1A:79:12:34:56", ((EditText) m.findViewById(R.id.mac)).getError().toString());
        assertFalse(x.isFinishing() || m.isFinishing());
        // Neither form saved, so the store is still empty.
        assertTrue(store.all().isEmpty());
    }

    /** The list clears the loaded guide, and picking another row makes it active. */
    @Test
    public void listClearsGuideAndPicksActive() throws Exception {
        // `x` becomes the active provider and `m` is saved beside it as inactive.
        Profile x = activate(provider("xtream"));
        Profile m = provider("m3u");
        store.save(m);
        // Opening the home loads the active provider and its guide, which the list below reports.
        Robolectric.buildActivity(MainActivity.class).setup();
        Session s = Session.get(app());
        // Waits for a refresh time, an idle guide job and guide data, so the clear below doesn't
        // race a load still running.
        waitFor("guide", () -> store.lastGuideRefresh(x.id) > 0 && !s.guideBusy && s.epg.hasData());
        ProfilesActivity list = Robolectric.buildActivity(ProfilesActivity.class).setup().get();
        assertTrue(text(list, R.id.guideInfo), text(list, R.id.guideInfo).contains(": updated "));
        list.findViewById(R.id.btnClearGuide).performClick();
        // Clearing happens off the click, so the test waits for the info line to change.
        waitFor("cleared", () -> text(list, R.id.guideInfo).contains(": not loaded"));
        // A refresh time of 0 is what the store reports once the guide has been cleared.
        assertEquals(0, store.lastGuideRefresh(x.id));
        assertFalse(s.epg.hasData());
        // `x` was saved first, so `m` is the second row and is not active.
        assertTrue(rows(list).get(1).startsWith("\u25cb " + m.name));
        RecyclerView rv = list.findViewById(R.id.profiles);
        rv.getChildAt(0).findViewById(R.id.btnEdit).performClick();
        // The edit button starts the editor for row 0; it is built from the intent the list
        // started, so it opens in edit mode.
        ProfileEditActivity e = Robolectric.buildActivity(ProfileEditActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        assertEquals("Edit provider", text(e, R.id.title));
        type(e, R.id.name, "Renamed");
        e.findViewById(R.id.btnSave).performClick();
        // Saving an edited provider replaces it under its id rather than adding one; the size
        // check shows no third entry.
        assertEquals("Renamed", store.all().get(0).name);
        assertEquals(2, store.all().size());
        // Tapping a row makes that provider active and closes the list.
        rv.getChildAt(1).findViewById(R.id.row).performClick();
        assertEquals(m.id, store.getActiveId());
        assertTrue(list.isFinishing());
    }

    /** Deleting a provider from its editor drops it with its favourites. */
    @Test
    public void deleteDropsProviderAndFavourites() throws Exception {
        Profile x = activate(provider("xtream"));
        store.save(provider("m3u"));
        // A favourite is stored against the provider's id; the test checks that delete removes it
        // too.
        store.toggleFavourite(x.id, "1001");
        ProfileEditActivity e = Robolectric.buildActivity(ProfileEditActivity.class,
                new Intent(app(), ProfileEditActivity.class).putExtra(ProfileEditActivity.EXTRA_ID, x.id)).setup().get();
        e.findViewById(R.id.btnDelete).performClick();
        // The delete asks for confirmation first; the positive button confirms it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("delete", e::isFinishing);
        assertNull(store.get(x.id));
        assertTrue(store.favourites(x.id).isEmpty());
        // With the active provider gone, the remaining m3u provider is the active one.
        assertEquals("m3u", store.getActive().type);
    }

    /** A favourite set in the full-screen player is what the home's Favourites section shows. */
    @Test
    public void playerFavouriteShowsInFavouritesSection() throws Exception {
        activate(provider("xtream"));
        // The controller is kept so the home can be stopped and later restarted within this test.
        ActivityController<MainActivity> hc = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity home = hc.get();
        waitFor("channels", () -> Session.get(home).playlist != null);
        // Stops the home as if the player covered it, so its restart below has to show the new
        // favourite.
        hc.pause().stop();
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class,
                new Intent(app(), PlayerActivity.class).putExtra(PlayerActivity.EXTRA_INDEX, 2)).setup().get();
        // The player started at index 2 of the session's channel list, so the shared playback
        // holds that channel.
        String name = LivePlayback.get(app()).channel().name;
        assertEquals(Session.get(home).nav.get(2).name, name);
        player.findViewById(R.id.btnFav).performClick();
        // The favourite button's label changes at once to show the channel is now a favourite.
        assertEquals("★ Favourite", text(player, R.id.btnFav));
        player.finish();
        // Restarting and resuming the home is what makes it rebuild the drawer from the stored
        // favourites.
        hc.restart().resume();
        RecyclerView drawer = home.findViewById(R.id.drawerList);
        waitFor("drawer", () -> drawer.getChildCount() > 1);
        // The drawer's second row is Favourites; its count shows the one channel just added.
        View favs = drawer.getChildAt(1);
        assertEquals(home.getString(R.string.favourites), text(favs, R.id.name));
        assertEquals("1", text(favs, R.id.count));
        favs.performClick();
        assertEquals(home.getString(R.string.favourites), text(home, R.id.sectionTitle));
        RecyclerView grid = home.findViewById(R.id.grid);
        waitFor("one row", () -> grid.getAdapter().getItemCount() == 1 && grid.getChildCount() == 1);
        // A channel that is a favourite is listed with a star before its name.
        assertEquals("★ " + name, text(grid.getChildAt(0), R.id.name));
    }

    /** An exported file imports to the same providers (same ids replace); a non-backup says so. */
    @Test
    public void exportThenImportGivesTheSameProviders() throws Exception {
        Profile x = activate(provider("xtream"));
        Profile k = provider("stalker");
        // Sets a serial so a field beyond the common ones must also survive the round trip.
        k.serial = "SN1";
        store.save(k);
        // A snapshot of every saved provider as JSON, in store order, compared after the import.
        String before = json(store.all());
        SettingsActivity set = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        Uri uri = Uri.parse("content://docs/providers.json");
        // Export writes into this byte buffer, which stands as the chosen document.
        shadowOf(app().getContentResolver()).registerOutputStream(uri, file);
        pick(set, R.id.btnExport, Intent.ACTION_CREATE_DOCUMENT, uri);
        // Removes one provider and saves `x` again, so the store differs from the snapshot before
        // the import.
        store.delete(k.id);
        store.save(x);
        assertEquals("Loaded 2 providers. Pick one on the Providers screen.",
                importText(set, file.toString(StandardCharsets.UTF_8.name())));
        // Equal to the snapshot, so `x` was replaced by its id and not duplicated, and `k` came
        // back.
        assertEquals(before, json(store.all()));
        // An entry with only a name is refused, and the store is left as it was.
        assertEquals("That file isn't a provider backup from this app.",
                importText(set, "{\"providers\": [{\"name\": \"x\"}]}"));
        assertEquals(before, json(store.all()));
    }

    /**
     * One line per provider in store order, so a change of order or of any field breaks equality.
     */
    private static String json(List<Profile> list) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (Profile p : list) sb.append(p.toJson()).append('\n');
        return sb.toString();
    }

    /**
     * Clicks the button, checks the action of the picker started for a result, then answers it
     * with `RESULT_OK` and the URI as if the user had picked that document.
     */
    private static void pick(SettingsActivity set, int button, String action, Uri uri) {
        set.findViewById(button).performClick();
        Intent asked = shadowOf(set).getNextStartedActivityForResult().intent;
        assertEquals(action, asked.getAction());
        shadowOf(set).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(uri));
    }

    private static String importText(SettingsActivity set, String content) {
        // The URI comes from the content's hash, so each import content gets its own URI and its
        // own stream.
        Uri uri = Uri.parse("content://docs/" + content.hashCode());
        shadowOf(app().getContentResolver()).registerInputStream(uri,
                new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)));
        pick(set, R.id.btnImport, Intent.ACTION_OPEN_DOCUMENT, uri);
        // Reads the message of the dialog the import raised, which is how the screen reports the
        // result.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }
}
