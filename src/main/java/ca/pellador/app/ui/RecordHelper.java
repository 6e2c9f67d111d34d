package ca.pellador.app.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.format.DateUtils;
import android.widget.Toast;

import ca.pellador.app.Session;
import ca.pellador.app.record.Recording;
import ca.pellador.app.record.RecordingAlarms;
import ca.pellador.app.record.RecordingLocation;
import ca.pellador.app.record.RecordingStore;
import ca.pellador.app.source.Channel;
import ca.pellador.app.source.Program;

/**
 * Turns "record this" into a scheduled recording.
 */
final class RecordHelper {

    /** Padding added after the end of a programme taken from the guide. */
    static final long PAD_END_MS = 2 * 60 * 1_000L;
    /** Length of a recording set with no guide data behind it. */
    static final long NO_GUIDE_MS = 60 * 60 * 1_000L;

    private RecordHelper() {}

    /** What the button should say for this programme right now. */
    static String label(Program current) {
        long now = System.currentTimeMillis();
        // Uses the same test as record(), so the label matches what a tap will set.
        if (current == null || current.stop <= now) {
            return "Record the next hour";
        }
        String t = current.title.isEmpty() ? "this show" : "\u201c" + current.title + "\u201d";
        return "Record " + t;
    }

    /**
     * Sets a recording for {@code current}, or - when it is {@code null} or over - for the next hour
     * from now, and tells the user what was set.
     */
    static void record(BaseActivity a, Channel channel, Program current) {
        Session s = Session.get(a);
        if (s.profile == null || channel == null) {
            return;
        }
        if (channel.isVod()) {
            Toast.makeText(a, "Movies and shows from the library can't be recorded.", Toast.LENGTH_SHORT).show();
            return;
        }

        long now = System.currentTimeMillis();
        String title;
        String desc;
        long start;
        long stop;
        // No usable guide entry: records one hour from now under the channel's name. At 20:00 that
        // is 20:00 to 21:00.
        if (current == null || current.stop <= now) {
            start = now;
            stop = now + NO_GUIDE_MS;
            title = channel.name;
            desc = "";
        } else {
            // Start no earlier than now; pad the end.
            start = Math.max(now, current.start);
            stop = current.stop + PAD_END_MS;
            title = current.title;
            desc = current.description;
        }

        // Don't set a recording that overlaps one already set.
        Recording clash = RecordingStore.get(a).overlapping(channel.key, start, stop);
        if (clash != null) {
            Toast.makeText(a, "Already recording \u201c" + clash.title + "\u201d on "
                    + channel.name + " then.", Toast.LENGTH_LONG).show();
            return;
        }

        Recording r = Recording.of(s.profile.id, channel, title, desc, start, stop);
        RecordingAlarms.add(a, r);

        // Asked after the recording is set, so a refusal doesn't stop the recording.
        askForNotifications(a);

        String where = new RecordingLocation(a).label();
        // A start within one minute of now is reported as recording now.
        String when = start <= now + 60_000L
                ? "Recording \u201c" + r.title + "\u201d to " + where + " until "
                        + DateUtils.formatDateTime(a, stop, DateUtils.FORMAT_SHOW_TIME) + "."
                : "\u201c" + r.title + "\u201d will record "
                        + DateUtils.formatDateTime(a, start, DateUtils.FORMAT_ABBREV_WEEKDAY
                                | DateUtils.FORMAT_SHOW_WEEKDAY
                                | DateUtils.FORMAT_SHOW_TIME) + " to " + where + ".";

        // Without exact alarms a later recording may start late, so offer to allow them.
        if (start > now + 60_000L && !RecordingAlarms.exactAllowed(a)) {
            new android.app.AlertDialog.Builder(a)
                    .setTitle("Recording set")
                    .setMessage(when + "\n\nAndroid may start it a few minutes late until you allow "
                            + "Maple Player to set alarms.")
                    .setPositiveButton("Allow alarms", (d, w) -> SettingsActivity.askForAlarms(a))
                    .setNeutralButton("Recordings", (d, w) -> a.startActivity(
                            new Intent(a, RecordingsActivity.class)))
                    .setNegativeButton("Not now", null)
                    .show();
            return;
        }
        Toast.makeText(a, when, Toast.LENGTH_LONG).show();
    }

    private static void askForNotifications(BaseActivity a) {
        // Android 13 is API 33.
        if (Build.VERSION.SDK_INT < 33) {
            return; // No runtime permission needed before Android 13.
        }
        if (a.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED) {
            return;
        }
        a.requestPermissions(new String[] { Manifest.permission.POST_NOTIFICATIONS }, 77);
    }
}
