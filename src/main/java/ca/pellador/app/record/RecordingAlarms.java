package ca.pellador.app.record;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import ca.pellador.app.R;

/**
 * Books recordings and re-arms them after reboots and app updates. Alarms are
 * exact-while-idle when allowed, and inexact-while-idle otherwise.
 */
public final class RecordingAlarms extends BroadcastReceiver {

    static final String ACTION_DUE = "ca.pellador.app.record.DUE";
    /** Start recording this long before airtime. */
    private static final long LEAD_MS = 30_000;

    /** The UI entry point: store the recording and arm its alarms (or start now if it's due). */
    public static void add(Context ctx, Recording r) {
        RecordingStore.get(ctx).put(r);
        // Anything due within the 30 s lead, or already past, starts at once instead of waiting
        // for an alarm.
        if (r.start - LEAD_MS <= System.currentTimeMillis()) {
            RecordingService.start(ctx, r.id);
        } else {
            schedule(ctx, r);
        }
    }

    /** Cancels a recording the user no longer wants (or stops one in progress). */
    public static void cancel(Context ctx, Recording r) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        // The alarm is cancelled first, so a scheduled entry can't fire after it's removed.
        // Finished entries get only this cancel.
        am.cancel(pending(ctx, r.id));
        if (Recording.RECORDING.equals(r.status)) {
            RecordingService.stop(ctx, r.id);
        } else if (Recording.SCHEDULED.equals(r.status)) {
            RecordingStore.get(ctx).remove(r.id);
            RecordingService.stop(ctx, r.id);
        }
    }

    /** Whether the OS currently allows exact alarms (always true before Android 12). */
    public static boolean exactAllowed(Context ctx) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return true;
        }
        return ((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).canScheduleExactAlarms();
    }

    static void schedule(Context ctx, Recording r) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        long trigger = r.start - LEAD_MS;
        PendingIntent pi = pending(ctx, r.id);
        try {
            if (exactAllowed(ctx)) {
                // setExactAndAllowWhileIdle can throw SecurityException if exact-alarm permission
                // is revoked between the check and the call.
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, trigger, pi);
            } else {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, trigger, pi);
            }
        } catch (SecurityException e) {
            // Exact alarms were refused; fall back to an inexact one.
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, trigger, pi);
        }
    }

    private static PendingIntent pending(Context ctx, String id) {
        Intent i = new Intent(ctx, RecordingAlarms.class).setAction(ACTION_DUE).putExtra("id", id);
        // Extras aren't part of PendingIntent matching, so the id's hash serves as the request
        // code. cancel() rebuilds this same intent to find the alarm. FLAG_IMMUTABLE is required
        // on Android 12+.
        return PendingIntent.getBroadcast(ctx, id.hashCode(), i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public void onReceive(Context c, Intent intent) {
        String action = intent.getAction();
        if (ACTION_DUE.equals(action)) {
            String id = intent.getStringExtra("id");
            if (id == null) {
                return;
            }
            try {
                // If the start throws, the entry is marked failed so it isn't left as scheduled
                // forever.
                RecordingService.start(c, id);
            } catch (RuntimeException e) {
                // The service couldn't be started; mark the recording failed.
                Recording r = RecordingStore.get(c).find(id);
                if (r != null) {
                    r.status = Recording.FAILED;
                    r.error = c.getString(R.string.rec_blocked);
                    RecordingStore.get(c).put(r);
                }
            }
        } else if (Intent.ACTION_BOOT_COMPLETED.equals(action)
                || Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)
                || "android.intent.action.QUICKBOOT_POWERON".equals(action)) {
            // Only a boot counts as a reboot. A package replace leaves entries that are still
            // recording untouched.
            restore(c, Intent.ACTION_BOOT_COMPLETED.equals(action)
                    || "android.intent.action.QUICKBOOT_POWERON".equals(action));
        }
    }

    private static void restore(Context ctx, boolean afterReboot) {
        RecordingStore store = RecordingStore.get(ctx);
        long now = System.currentTimeMillis();
        for (Recording r : store.all()) {
            if (Recording.RECORDING.equals(r.status) && afterReboot) {
                // Whatever bytes were written are kept as a done recording, with the interruption
                // noted. A recording with no bytes is failed.
                r.status = r.bytes > 0 ? Recording.DONE : Recording.FAILED;
                r.error = ctx.getString(R.string.rec_interrupted);
                store.put(r);
            } else if (Recording.SCHEDULED.equals(r.status)) {
                // Two minutes of grace past the end time before a scheduled entry is given up as
                // missed.
                if (r.end + 120_000 < now) {
                    r.status = Recording.FAILED;
                    r.error = ctx.getString(R.string.rec_missed);
                    store.put(r);
                } else if (r.start - LEAD_MS > now) {
                    schedule(ctx, r);
                } else {
                    // Due while the app was down (e.g. right after an update): start now.
                    try {
                        // If this start fails, the entry is marked failed, as for an alarm.
                        RecordingService.start(ctx, r.id);
                    } catch (RuntimeException e) {
                        r.status = Recording.FAILED;
                        r.error = ctx.getString(R.string.rec_blocked);
                        store.put(r);
                    }
                }
            }
        }
    }
}
