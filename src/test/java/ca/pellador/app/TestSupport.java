/*
 * Helps the Robolectric tests with a StubServer shared by the whole run and reset of the app's
 * static singletons. It also builds Profiles that point at that server, saves them through the
 * app's store, polls the main looper and draws a window to PNG. A test calls fresh first, then
 * provider and activate, then waitFor while background work finishes.
 */
package ca.pellador.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import ca.pellador.app.data.Profile;
import ca.pellador.app.util.DeviceMode;
import ca.pellador.stubs.StubServer;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/** Shared by the tests: the stand-in server, fresh app state and waiting for background work. */
public final class TestSupport {
    private static StubServer stub;

    private TestSupport() {}

    /** The stand-in provider, started once for the whole run (http only, any free port). */
    public static synchronized StubServer stub() throws Exception {
        // Created on the first call; later calls reuse the same server.
        if (stub == null) stub = StubServer.start(0, -1);
        // The login values are set again on every call, so a test that changed them doesn't carry
        // that into the next.
        stub.data.password = "maple42";
        stub.data.status = "Active";
        return stub;
    }

    public static Context app() { return RuntimeEnvironment.getApplication(); }

    /**
     * Robolectric gives each test a new application, but the app's singletons live in statics:
     * drop them so every test starts as a fresh process would, in the given layout.
     */
    public static void fresh(boolean tv) throws Exception {
        // Each static goes back by reflection to the value a new process starts with;
        // checkedThisProcess is set to true rather than cleared.
        clear("ca.pellador.app.Session", "instance", null);
        clear("ca.pellador.app.play.LivePlayback", "instance", null);
        clear("ca.pellador.app.record.RecordingStore", "instance", null);
        clear("ca.pellador.app.util.DeviceMode", "cachedTv", null);
        clear("ca.pellador.app.ui.MainActivity", "firstRunShown", false);
        clear("ca.pellador.app.update.UpdateChecker", "checkedThisProcess", true);
        // The layout is forced after the reset, since the cached TV flag was just cleared.
        DeviceMode.setOverride(app(), tv ? DeviceMode.TV : DeviceMode.PHONE);
    }

    private static void clear(String cls, String field, Object value) throws Exception {
        // A renamed class or field throws here, so the test fails rather than keeping old state.
        Field f = Class.forName(cls).getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** A provider of the given type ("xtream", "m3u" or "stalker") on the stand-in. */
    public static Profile provider(String type) throws Exception {
        StubServer s = stub();
        Profile p = new Profile();
        p.type = type;
        p.name = "Stand-in " + type;
        // m3u uses a playlist URL with the credentials in its query, stalker a portal path with
        // the server's first MAC; any other type uses the base URL with username and password
        // fields.
        switch (type) {
            case "m3u":
                p.url = s.base() + "/get.php?username=viewer&password=maple42&type=m3u_plus&output=ts";
                break;
            case "stalker":
                p.url = s.base() + "/stalker_portal/c/";
                // The server must list at least one MAC, or get(0) throws.
                p.mac = s.data.macs.get(0);
                break;
            default:
                p.url = s.base();
                p.username = "viewer";
                p.password = "maple42";
        }
        return p;
    }

    /** Stores the provider through the app's own store and makes it the active one. */
    public static Profile activate(Profile p) throws Exception {
        // setActive uses p.id as it stands after save.
        Session.get(app()).store.save(p);
        Session.get(app()).store.setActive(p.id);
        return p;
    }

    /** Runs the main looper until the condition holds, for up to 20 seconds. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            // Runs posted main-thread work each round, so results that background threads post
            // back are applied before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            // Past 20 seconds the test fails, naming what it waited for.
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting for " + what);
            // The 20 ms pause gives background threads time between polls.
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** Draws the activity's window (under native graphics) into a PNG file and returns it. */
    public static Bitmap screenshot(Activity a, String file) throws Exception {
        View root = a.getWindow().getDecorView();
        // The window must already be laid out: a width or height of 0 makes createBitmap throw.
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return b;
    }
}
