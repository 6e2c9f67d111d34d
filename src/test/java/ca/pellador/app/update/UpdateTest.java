/*
 * Drives the app's update check at start under Robolectric against a local HTTPS host, each test
 * starting MainActivity the way a new process would and reading the dialog it leaves behind.
 * start() clears the checker's once-per-process flag by reflection. It then waits for a fresh
 * manifest request and for the check thread, and drains the main looper so the prompt is built
 * before it is inspected. The first test walks Later, then Skip. The second presses Update twice
 * and expects a refusal each time, changing the served APK between rounds.
 */
package ca.pellador.app.update;

import static ca.pellador.app.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import ca.pellador.app.ui.MainActivity;
import ca.pellador.stubs.StubServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;

/** The update check at start against the stand-in update host (https on 443). */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class UpdateTest {
    /**
     * Started once per class and shared by every test, so its request log keeps growing across
     * tests. Counts are therefore always compared before and after a step, never checked as
     * totals.
     */
    private static StubServer host;

    @BeforeClass
    public static void startHost() throws Exception { host = StubServer.start(0, 443); }

    @AfterClass
    public static void stopHost() { host.stop(); }

    @Before
    public void setUp() throws Exception { fresh(false); }

    /** A start of the app as a new process would make it: the check runs once, then settles. */
    private static AlertDialog start() throws Exception {
        // Runs pending main-thread work first, so a dialog from an earlier step is already the
        // latest one and is captured as before.
        shadowOf(Looper.getMainLooper()).idle();
        Field f = UpdateChecker.class.getDeclaredField("checkedThisProcess");
        f.setAccessible(true);
        // Without clearing this static flag, only the first start in the JVM would query the host
        // and every later start() would return null.
        f.set(null, false);
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        // The earlier count lets waitFor see this start's own request rather than one left in the
        // log by a previous start.
        int asked = manifestRequests();
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor("update.json", () -> manifestRequests() > asked);
        // Joins the named check thread, waiting up to 10 s each, so that any dialog it posts is
        // queued before the idle below runs it.
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getName().equals("maple-update-check")) t.join(10_000);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog now = ShadowAlertDialog.getLatestAlertDialog();
        // A dialog only counts if it is new and still showing. Otherwise a prompt answered at an
        // earlier start would be returned again.
        return now != before && now.isShowing() ? now : null;
    }

    private static int manifestRequests() {
        return (int) host.requests().stream().filter(r -> r.path.endsWith("/update.json")).count();
    }

    private static String message(AlertDialog d) { return shadowOf(d).getMessage().toString(); }

    @Test
    public void startPromptsWithVersionAndNotesLaterAsksAgainSkipIsRemembered() throws Exception {
        AlertDialog prompt = start();
        assertNotNull("no update prompt", prompt);
        assertTrue(message(prompt), message(prompt).contains("Version 1.3.0 is ready")
                && message(prompt).contains("- Faster guide\n- Recording fixes"));
        assertTrue(host.requests().stream().anyMatch(r -> r.path.equals("/player/update.json")
                && r.header("User-Agent").startsWith("PellaDor/1.2.1")));
        // The negative button is Later, which must not stop the next start from prompting.
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        prompt = start();
        assertNotNull("Later must ask again at the next start", prompt);
        // The neutral button is Skip; after it, the same version must give no prompt.
        prompt.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertNull("a skipped version must not prompt again", start());
    }

    @Test
    public void updateDownloadsAndChecksSizeAndSha256() throws Exception {
        String[] verdicts = {"The download isn't a valid Android app.",
                "The downloaded file doesn't match the published checksum, so it wasn't installed."};
        for (String verdict : verdicts) {
            AlertDialog prompt = start();
            assertNotNull("no update prompt", prompt);
            // APK fetches are counted before the click, so the assert below proves that this click
            // downloaded again.
            int fetched = (int) host.requests().stream().filter(r -> r.path.endsWith("app-release.apk")).count();
            prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitFor("verdict", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && "Update not installed".equals(String.valueOf(
                            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
            assertTrue(host.requests().stream().filter(r -> r.path.endsWith("app-release.apk")).count() > fetched);
            String said = message(ShadowAlertDialog.getLatestAlertDialog());
            assertTrue(said, said.startsWith(verdict));
            // Changes what the host serves, so the second round meets the second verdict; the
            // array order has to match this sequence.
            host.tamperApk();
        }
    }
}
