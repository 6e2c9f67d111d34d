package ca.pellador.app.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;

/**
 * Where playback stopped, keyed by content and stored as "position|duration".
 */
public final class WatchProgress {

    /** Within this much of the end counts as finished and is not kept. */
    static final long END_MS = 3 * 60 * 1000L;

    /** Under this is a stray tap, not a place worth returning to. */
    static final long MIN_MS = 60 * 1000L;

    /**
     * Bounds the pref file: when a new key arrives and this many entries are
     * stored, all of them are dropped first.
     */
    private static final int MAX_ENTRIES = 400;

    private final SharedPreferences prefs;

    public WatchProgress(Context c) {
        prefs = c.getApplicationContext()
                .getSharedPreferences("watch_progress", Context.MODE_PRIVATE);
    }

    /** Where to resume this, or 0 for a fresh start. */
    public long resumeAt(String key) {
        long[] entry = read(key);
        return entry == null ? 0 : entry[0];
    }

    /** Watched fraction in 1/1000, or -1 when nothing is stored. */
    public int permille(String key) {
        long[] entry = read(key);
        if (entry == null) return -1;
        long duration = entry[1];
        // Length unknown: the entry exists but no bar can be drawn.
        if (duration <= 0) return 0;
        // Example: 30 min into a 60 min stream gives 500. The floor of 1 keeps a sliver visible
        // for any stored entry.
        return (int) Math.max(1, Math.min(1000, entry[0] * 1000 / duration));
    }

    /**
     * Record a stop point. {@code durationMs} 0 means the length was not known:
     * the position is kept but no watched bar can be drawn for it.
     */
    public void save(String key, long positionMs, long durationMs) {
        long keep = decide(positionMs, durationMs);
        SharedPreferences.Editor ed = prefs.edit();
        if (keep <= 0) {
            // Finished or never started: drop any stale resume point rather
            // than leaving one that would jump back into the credits.
            ed.remove(key);
        } else {
            // Only a new key can trigger the wipe; updating an existing entry never clears the
            // file.
            if (!prefs.contains(key) && prefs.getAll().size() >= MAX_ENTRIES) {
                // Editor.clear() is applied before the puts on the same editor, so the new entry
                // survives the wipe.
                ed.clear();
            }
            // A negative duration is stored as 0, the same as unknown.
            ed.putString(key, keep + "|" + Math.max(0, durationMs));
        }
        ed.apply();
    }

    public void clear(String key) {
        prefs.edit().remove(key).apply();
    }

    private long[] read(String key) {
        String v = prefs.getString(key, null);
        if (v == null) return null;
        int sep = v.indexOf('|');
        try {
            long position = Long.parseLong(sep < 0 ? v : v.substring(0, sep));
            // A value without '|' is read as a position with unknown length.
            long duration = sep < 0 ? 0 : Long.parseLong(v.substring(sep + 1));
            return new long[]{position, duration};
        } catch (NumberFormatException e) {
            // A hand-edited or truncated value must never crash the list.
            return null;
        }
    }

    /** Formats a position as h:mm:ss, or m:ss under an hour. */
    public static String clock(long ms) {
        if (ms < 0) ms = 0;
        // Example: 3,725,000 ms gives "1:02:05"; 65,000 ms gives "1:05".
        long s = ms / 1000;
        long h = s / 3600;
        long m = (s % 3600) / 60;
        long sec = s % 60;
        return h > 0 ? String.format(java.util.Locale.US, "%d:%02d:%02d", h, m, sec)
                : String.format(java.util.Locale.US, "%d:%02d", m, sec);
    }

    /** The resume point to keep, or 0 for "do not store". */
    static long decide(long positionMs, long durationMs) {
        if (positionMs < MIN_MS) return 0;
        // Example: for a 2 h film (7,200,000 ms), any stop at 1:57:00 or later is not kept.
        if (durationMs > 0 && positionMs >= durationMs - END_MS) return 0;
        return positionMs;
    }
}
