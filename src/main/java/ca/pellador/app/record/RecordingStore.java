/*
 * Keeps every recording in one in-memory list, read once from the "recordings" preferences and
 * rewritten whole as a JSON array under "list" after each change. put and remove edit the list and
 * save while holding the store's lock. They call the listeners only after the lock is released.
 * find, all, sorted and overlapping read under the same lock and return either single live objects
 * or new lists. get hands every caller the same store, so all screens and the service share one
 * list.
 */
package ca.pellador.app.record;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The one list of recordings (booked, running and finished), kept in the app's private
 * preferences as a JSON array. The list holds the live objects: the service updates a running
 * recording in place and puts it again.
 */
public final class RecordingStore {

    /** Called after every change; it may come off the main thread. */
    public interface Listener { void onRecordingsChanged(); }

    private static RecordingStore instance;

    /**
     * Synchronized so two threads calling at once can't build two stores with separate lists; only
     * the application context is kept in the static, never the caller's.
     */
    public static synchronized RecordingStore get(Context c) {
        if (instance == null) instance = new RecordingStore(c.getApplicationContext());
        return instance;
    }

    private final SharedPreferences prefs;
    /**
     * Guarded by this: every read and write happens inside a synchronized block or method.
     */
    private final List<Recording> list = new ArrayList<>();
    /**
     * A copy-on-write set lets changed() walk the listeners while one of them adds or removes
     * itself from inside its callback; adding the same listener twice keeps a single entry.
     */
    private final CopyOnWriteArraySet<Listener> listeners = new CopyOnWriteArraySet<>();

    private RecordingStore(Context app) {
        prefs = app.getSharedPreferences("recordings", Context.MODE_PRIVATE);
        try {
            JSONArray a = new JSONArray(prefs.getString("list", "[]"));
            for (int i = 0; i < a.length(); i++) list.add(Recording.fromJson(a.getJSONObject(i)));
        } catch (JSONException e) {
            // An unreadable list starts empty rather than stopping the app.
            Log.w("PellaDor", "Saved recordings couldn't be read", e);
        }
    }

    /** Adds the recording, or replaces the stored one with the same id in its place. */
    public void put(Recording r) {
        synchronized (this) {
            boolean replaced = false;
            for (int i = 0; i < list.size(); i++) {
                // Only the first entry with a matching id is replaced, so a running recording
                // updated by the service keeps its place in the stored order.
                if (list.get(i).id.equals(r.id)) {
                    list.set(i, r);
                    replaced = true;
                    break;
                }
            }
            if (!replaced) list.add(r);
            // Saving inside the lock writes the list as it stands after this change, so two puts
            // on different threads can't write their snapshots out of order.
            save();
        }
        // Listeners run on the caller's thread, after the lock is released.
        changed();
    }

    public void remove(String id) {
        synchronized (this) {
            for (Iterator<Recording> it = list.iterator(); it.hasNext(); ) {
                // Every entry with the id goes, not just the first; an unknown id leaves the list
                // as it is but still saves and notifies.
                if (it.next().id.equals(id)) it.remove();
            }
            save();
        }
        changed();
    }

    /** The recording with this id, or null. */
    public synchronized Recording find(String id) {
        for (Recording r : list) if (r.id.equals(id)) return r;
        return null;
    }

    /** A copy of the list in stored order, safe to put to while walking it. */
    public synchronized List<Recording> all() {
        // Only the list is new; the Recording objects in it are the live ones.
        return new ArrayList<>(list);
    }

    /** For the Recordings screen: running first, then booked by airtime, then finished newest first. */
    public synchronized List<Recording> sorted() {
        List<Recording> out = new ArrayList<>(list);
        Collections.sort(out, (a, b) -> {
            int ra = rank(a), rb = rank(b);
            if (ra != rb) return Integer.compare(ra, rb);
            // Finished entries (rank 2) compare b to a, so starts 100 and 200 come out 200 then
            // 100; running and booked entries come out earliest start first.
            return ra == 2 ? Long.compare(b.start, a.start) : Long.compare(a.start, b.start);
        });
        return out;
    }

    private static int rank(Recording r) {
        // Any other status, null included, ranks as finished.
        if (Recording.RECORDING.equals(r.status)) return 0;
        if (Recording.SCHEDULED.equals(r.status)) return 1;
        return 2;
    }

    /** A booked or running recording on this channel whose time overlaps start..end, else null. */
    public synchronized Recording overlapping(String channelKey, long start, long end) {
        for (Recording r : list) {
            if (r.isFinished() || !r.channelKey.equals(channelKey)) continue;
            // Half-open ranges: a recording at 10..20 and a request for 20..30 fail 20 < 20, so
            // back-to-back bookings on one channel are allowed.
            if (r.start < end && start < r.end) return r;
        }
        return null;
    }

    public void addListener(Listener l) { listeners.add(l); }
    public void removeListener(Listener l) { listeners.remove(l); }

    private void changed() {
        // Runs on whatever thread made the change.
        for (Listener l : listeners) l.onRecordingsChanged();
    }

    private void save() {
        JSONArray a = new JSONArray();
        try {
            // Written in list order, which is the order all() returns after a restart.
            for (Recording r : list) a.put(r.toJson());
        } catch (JSONException e) {
            Log.w("PellaDor", "Recordings couldn't be saved", e);
            // On a failure the list saved last time stays in preferences, while the in-memory list
            // keeps the change.
            return;
        }
        prefs.edit().putString("list", a.toString()).apply();
    }
}
