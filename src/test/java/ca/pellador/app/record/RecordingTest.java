/*
 * Drives recordings end to end under Robolectric: booking from the home grid or the player menu,
 * the RecordingService that writes the stream, cancelling and stopping from RecordingsActivity,
 * and boot or update restores through RecordingAlarms. Services and alarms never run by themselves
 * here. The test takes each queued service start with started() and runs it through
 * runNextService, and it fires alarms by passing the saved PendingIntent's intent to
 * RecordingAlarms.onReceive. It edits records taken from RecordingStore in place, for example
 * shortening r.end to a few seconds, before the service runs, so that writing finishes quickly.
 * assertTsFile checks the written file against the byte count and the 188-byte TS packet layout.
 */
package ca.pellador.app.record;

import static ca.pellador.app.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ca.pellador.app.R;
import ca.pellador.app.Session;
import ca.pellador.app.source.Channel;
import ca.pellador.app.ui.MainActivity;
import ca.pellador.app.ui.PlayerActivity;
import ca.pellador.app.ui.RecordingsActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Booking, writing, stopping, cancelling and restoring recordings. */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    /**
     * The store is obtained again after fresh(), so each test starts from the state fresh()
     * leaves.
     */
    private RecordingStore store;
    /**
     * Shadow of the system AlarmManager, used to inspect and fire the alarms RecordingAlarms sets,
     * since nothing fires them on its own.
     */
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() throws Exception {
        // Uses the same flag that GuideNavTest passes as its tv argument; false gives the phone
        // setup.
        fresh(false);
        store = RecordingStore.get(app());
        alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
    }

    /** The home's cell menu records the TS show on now: a foreground service writes it until its end. */
    @Test
    public void recordingAShowOnNowWritesTheTsStream() throws Exception {
        activate(provider("xtream"));
        MainActivity home = home();
        // Booking marks the booked cell with a "● " prefix. The following asserts show that only
        // that cell gets the mark, not the next show on the same row and not the on-now cell of
        // the second channel.
        record(onNow(home, 0));
        List<TextView> row = cells(home, 0);
        int booked = row.indexOf(onNow(home, 0));
        assertTrue(row.get(booked).getText().toString().startsWith("● "));
        assertFalse(row.get(booked + 1).getText().toString().startsWith("● "));
        assertFalse(onNow(home, 1).getText().toString().startsWith("● "));
        Recording r = store.all().get(0);
        // Moves the end to 3 s from now so the service stops after a short write instead of
        // running until the show's real end.
        r.end = System.currentTimeMillis() + 3000;
        ServiceController<RecordingService> svc = runNextService(r);
        // The foreground notification's title names the single recording through rec_note_one.
        assertEquals(app().getString(R.string.rec_note_one, r.title), shadowOf(svc.get())
                .getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        awaitStop(svc);
        assertEquals(Recording.DONE, r.status);
        // A normal finish leaves error as an empty string, not null.
        assertEquals("", r.error);
        assertTsFile(r);
        // The stub server must have seen the Xtream live path for stream 1001, which shows the TS
        // URL was the one fetched.
        assertNotNull(stub().await("/live/viewer/maple42/1001.ts", 0));
    }

    /** The player's options record the HLS channel: its segments are written, not the playlist. */
    @Test
    public void playerRecordsTheHlsChannelsSegments() throws Exception {
        activate(provider("m3u"));
        home();
        List<Channel> nav = Session.get(app()).nav;
        int index = 0;
        while (nav.get(index).number != 2) index++;
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class,
                new Intent(app(), PlayerActivity.class).putExtra(PlayerActivity.EXTRA_INDEX, index)).setup().get();
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        // Item 1 of the player's options dialog is the record action.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Recording r = store.all().get(0);
        assertEquals("City 24", r.channelName);
        r.end = System.currentTimeMillis() + 3000;
        awaitStop(runNextService(r));
        assertEquals(Recording.DONE, r.status);
        // 18800 bytes is 100 TS packets of 188 bytes, so at least 5 times that amount of segment
        // data must have been written.
        assertTrue(r.bytes >= 5 * 18800);
        assertTsFile(r);
        // Requests under /hls/1002/ show that segments were downloaded, rather than only the
        // playlist.
        assertNotNull(stub().await("/hls/1002/", 0));
    }

    /** A later show is armed at its alarm, the alarm starts it, and the Recordings screen cancels it. */
    @Test
    public void laterShowIsArmedAndCancelledFromTheList() throws Exception {
        activate(provider("xtream"));
        MainActivity home = home();
        home.findViewById(R.id.btnLater).performClick();
        home.findViewById(R.id.btnLater).performClick();
        // Two Later presses move the window until row 0 has cells but none of them is marked as on
        // now, so every visible show is in the future.
        waitFor("later window", () -> !cells(home, 0).isEmpty() && onNow(home, 0) == null);
        List<TextView> row = cells(home, 0);
        // The last cell in the row is the latest show, so booking it must be scheduled rather than
        // started.
        record(row.get(row.size() - 1));
        AlertDialog set = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Recording set", shadowOf(set).getTitle().toString());
        // The negative button closes the "Recording set" confirmation without any other action.
        set.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        Recording r = store.all().get(0);
        assertEquals(Recording.SCHEDULED, r.status);
        // Nothing may start yet: a future booking only arms an alarm.
        assertNull(started());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The alarm is set 30 s before the show's start to give the service time to start.
        assertEquals(r.start - 30_000, alarm.triggerAtTime);
        // Fires the alarm by hand, passing the intent its PendingIntent holds; this must queue the
        // service start for this recording's id.
        new RecordingAlarms().onReceive(app(), shadowOf(alarm.operation).getSavedIntent());
        assertEquals(r.id, started().getStringExtra("id"));

        RecordingsActivity list = Robolectric.buildActivity(RecordingsActivity.class).setup().get();
        // A scheduled booking shows "Soon" in the number column.
        assertEquals("Soon", text(listRow(list), R.id.number));
        listRow(list).performClick();
        // Item 0 on a scheduled row cancels it. Idling the main looper lets the removal and list
        // refresh finish before the asserts.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertTrue(store.all().isEmpty());
        assertTrue(((TextView) list.findViewById(R.id.info)).getText().toString().startsWith("No recordings yet"));
    }

    /** Stopping a running recording from the Recordings screen keeps what was written. */
    @Test
    public void stoppingARunningRecordingKeepsWhatWasWritten() throws Exception {
        Session s = Session.get(app());
        s.load(activate(provider("xtream")));
        long now = System.currentTimeMillis();
        // Starts now and runs for one hour, so RecordingAlarms.add starts the service right away
        // instead of arming an alarm.
        Recording r = Recording.of(s.profile.id, s.channels().get(0), "Long show", "", now, now + 3_600_000);
        RecordingAlarms.add(app(), r);
        ServiceController<RecordingService> svc = runNextService(r);
        RecordingsActivity list = Robolectric.buildActivity(RecordingsActivity.class).setup().get();
        // Waits until real data has arrived, so stopping has something to keep.
        waitFor("bytes written", () -> r.bytes > 20_000);
        assertEquals("● REC", text(listRow(list), R.id.number));

        listRow(list).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // The stop request is queued as a new service start. It is delivered to the same running
        // controller as start id 2, because Robolectric will not deliver it by itself.
        svc.withIntent(started()).startCommand(0, 2);
        awaitStop(svc);
        assertEquals(Recording.DONE, r.status);
        // A stopped recording still ends as DONE; only the error text, rec_stopped_early, tells it
        // apart from a full one.
        assertEquals(app().getString(R.string.rec_stopped_early), r.error);
        assertTsFile(r);
        // Once finished, the row's number column changes to the play mark and the duration column
        // shows the file size.
        waitFor("list update", () -> "▶".equals(text(listRow(list), R.id.number)));
        assertEquals(RecordingLocation.size(r.bytes), text(listRow(list), R.id.duration));
    }

    /** An overlapping booking on the same channel is refused; other channels and finished ones don't block. */
    @Test
    public void overlappingBookingIsRefused() throws Exception {
        activate(provider("xtream"));
        MainActivity home = home();
        record(onNow(home, 0));
        // A second booking of the same show on the same channel is refused with a toast and adds
        // nothing to the store.
        record(onNow(home, 0));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Already recording"));
        assertEquals(1, store.all().size());
        record(onNow(home, 1));
        assertEquals(2, store.all().size());
        // Once the first booking is DONE it no longer blocks the channel, so the third booking
        // succeeds.
        store.all().get(0).status = Recording.DONE;
        record(onNow(home, 0));
        assertEquals(3, store.all().size());
    }

    /** An update leaves running ones alone; a boot ends them, fails missed ones, re-arms later ones, starts due ones. */
    @Test
    public void rebootRestoresTheStoredRecordings() throws Exception {
        long now = System.currentTimeMillis();
        // The two running recordings differ only in bytes written (5000 against 0), which decides
        // DONE or FAILED after a boot.
        Recording partial = rec("partial", Recording.RECORDING, now - 60_000, now + 60_000, 5000);
        Recording empty = rec("empty", Recording.RECORDING, now - 60_000, now + 60_000, 0);
        // A package update must not touch recordings that are running.
        new RecordingAlarms().onReceive(app(), new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        assertEquals(Recording.RECORDING, partial.status);
        assertEquals(Recording.RECORDING, empty.status);

        // missed ended 3 minutes ago, later starts in an hour, and due began a minute ago and is
        // still running.
        Recording missed = rec("missed", Recording.SCHEDULED, now - 3_600_000, now - 180_000, 0);
        Recording later = rec("later", Recording.SCHEDULED, now + 3_600_000, now + 7_200_000, 0);
        Recording due = rec("due", Recording.SCHEDULED, now - 60_000, now + 60_000, 0);
        new RecordingAlarms().onReceive(app(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        String interrupted = app().getString(R.string.rec_interrupted);
        // After a boot, running recordings are ended with rec_interrupted. One that has bytes is
        // kept as DONE, and an empty one is FAILED.
        assertEquals(Recording.DONE + interrupted, partial.status + partial.error);
        assertEquals(Recording.FAILED + interrupted, empty.status + empty.error);
        assertEquals(Recording.FAILED + app().getString(R.string.rec_missed), missed.status + missed.error);
        // Only the later booking gets an alarm, again 30 s before its start. The due one is
        // started directly instead.
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(later.start - 30_000, alarms.peekNextScheduledAlarm().triggerAtTime);

        awaitStop(runNextService(due));
        // No provider was activated in this test, so the due recording's service fails it with
        // rec_no_provider.
        assertEquals(Recording.FAILED + app().getString(R.string.rec_no_provider), due.status + due.error);
    }

    /**
     * Builds a bare record with an invented channel key and stores it directly, skipping the
     * booking path, so restore rules can be tested on any status and time.
     */
    private Recording rec(String id, String status, long start, long end, long bytes) {
        Recording r = new Recording();
        r.id = id;
        r.status = status;
        r.start = start;
        r.end = end;
        r.bytes = bytes;
        r.channelKey = "ch-" + id;
        store.put(r);
        return r;
    }

    /**
     * Waits until rows 0 and 1 both have an on-now cell, because tests book both of them.
     */
    private static MainActivity home() {
        MainActivity h = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("guide", () -> onNow(h, 0) != null && onNow(h, 1) != null);
        return h;
    }

    /** The programme cells of a home grid row. */
    private static List<TextView> cells(MainActivity h, int row) {
        List<TextView> out = new ArrayList<>();
        RecyclerView.ViewHolder vh = ((RecyclerView) h.findViewById(R.id.grid)).findViewHolderForAdapterPosition(row);
        // A row that is not laid out gives an empty list instead of failing, so waitFor can poll
        // this method.
        if (vh == null) return out;
        ViewGroup g = vh.itemView.findViewById(R.id.cells);
        for (int i = 0; i < g.getChildCount(); i++) {
            // Only TextView children count as cells; any other child in the cells container is
            // skipped.
            if (g.getChildAt(i) instanceof TextView) out.add((TextView) g.getChildAt(i));
        }
        return out;
    }

    private static TextView onNow(MainActivity h, int row) {
        // The on-now cell is the activated one. Returns null if the row has none or is not laid
        // out.
        for (TextView c : cells(h, row)) if (c.isActivated()) return c;
        return null;
    }

    /** Long-presses a guide cell and picks "Record …" from its menu. */
    private static void record(View cell) {
        cell.performLongClick();
        // Item 1 of the cell menu is "Record …". The looper idle runs the booking work that was
        // posted from the click.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Robolectric removes the intent from its queue here, so each call returns the next service
     * start, or null when there is none.
     */
    private static Intent started() { return shadowOf((Application) app()).getNextStartedService(); }

    /** Runs the service start the app asked for. */
    private static ServiceController<RecordingService> runNextService(Recording r) {
        Intent i = started();
        assertEquals(r.id, i.getStringExtra("id"));
        // startCommand(0, 1) delivers the intent as start id 1, the first start for this
        // controller.
        return Robolectric.buildService(RecordingService.class, i).create().startCommand(0, 1);
    }

    /** Waits until the service has ended its recordings and stopped itself. */
    private static void awaitStop(ServiceController<RecordingService> svc) {
        // The service must stop itself; the test never stops it from outside.
        waitFor("service stop", () -> shadowOf(svc.get()).isStoppedBySelf());
    }

    private static View listRow(RecordingsActivity a) {
        // Only the first list row is read; callers need exactly one recording to be listed.
        return ((RecyclerView) a.findViewById(R.id.list)).findViewHolderForAdapterPosition(0).itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The file holds exactly the bytes counted, as whole MPEG-TS packets from its start. */
    private static void assertTsFile(Recording r) throws Exception {
        byte[] b = Files.readAllBytes(new File(r.file).toPath());
        assertTrue(b.length > 0);
        // The file length must equal the byte count recorded on the record, and must not be empty.
        assertEquals(r.bytes, b.length);
        // Each whole 188-byte packet must begin with the MPEG-TS sync byte 0x47.
        for (int o = 0; o + 188 <= b.length; o += 188) assertEquals(0x47, b[o]);
    }
}
