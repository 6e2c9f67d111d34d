/*
 * Stores a provider's XMLTV guide in a SQLite file named after the profile id. The file has a
 * programs table and a names table that maps lower-cased display names to guide channel ids.
 * refresh streams the download through XmltvParser into both tables inside one transaction, so
 * readers see either the whole old guide or the whole new one. range and nowNext map a Channel to
 * a guide id through guideId and query programs. Only when that yields nothing do they fall back
 * to the in-memory short EPG stored by putShort.
 */
package ca.pellador.app.epg;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import ca.pellador.app.net.Http;
import ca.pellador.app.source.Channel;
import ca.pellador.app.source.Program;

/**
 * One provider's TV guide, kept in its own SQLite file so it survives a restart. The XMLTV
 * download replaces it whole; the provider's short EPG per channel is only kept in memory and
 * fills in for channels the XMLTV guide lacks.
 */
public final class EpgRepository {

    /** Told the running programme count while a refresh reads. */
    public interface Progress { void onProgress(int programmes); }

    /** Progress is reported every this many programmes. */
    private static final int PROGRESS_EVERY = 2000;

    private final Helper helper;
    /** Short EPG by channel key; a null value marks a failed fetch. */
    private final Map<String, List<Program>> shortEpg =
            Collections.synchronizedMap(new HashMap<>());

    public EpgRepository(Context c, String profileId) {
        helper = new Helper(c.getApplicationContext(), "epg_" + profileId + ".db");
    }

    /**
     * Downloads and parses the XMLTV guide, then swaps it in for the stored one. Blocking — call
     * off the main thread. On any failure or interrupt the old guide stays.
     *
     * @return the number of programmes read
     */
    public int refresh(String url, Map<String, String> headers, Progress progress) throws Exception {
        SQLiteDatabase db = helper.getWritableDatabase();
        // Opened before the transaction, so a failed connection leaves the tables untouched and
        // needs no rollback.
        InputStream in = Http.open(url, headers);
        // With write-ahead logging on, readers keep seeing the old guide until the commit.
        db.beginTransactionNonExclusive();
        try {
            // The old rows are deleted inside the transaction; if it ends without success, they
            // come back.
            db.delete("programs", null, null);
            db.delete("names", null, null);
            SQLiteStatement addProgram = db.compileStatement(
                    "INSERT INTO programs (channel, start, stop, title, descr) VALUES (?, ?, ?, ?, ?)");
            SQLiteStatement addName = db.compileStatement(
                    "INSERT INTO names (name, channel) VALUES (?, ?)");
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, null);
            // An array because the anonymous Sink can only change a final local through its
            // contents.
            int[] seen = {0};
            int count = XmltvParser.parse(parser, new XmltvParser.Sink() {
                @Override
                public void channel(String id, List<String> displayNames) {
                    for (String name : displayNames) {
                        // Lower-cased with Locale.ROOT, the same way guideId lowers the channel
                        // name, so the match ignores case whatever the device locale.
                        addName.bindString(1, name.toLowerCase(Locale.ROOT));
                        addName.bindString(2, id);
                        addName.executeInsert();
                    }
                }

                @Override
                public boolean programme(String channelId, long startMs, long endMs,
                                         String title, String description) {
                    // An interrupt stops the read; it is turned into the exception below.
                    if (Thread.currentThread().isInterrupted()) return false;
                    addProgram.bindString(1, channelId);
                    addProgram.bindLong(2, startMs);
                    addProgram.bindLong(3, endMs);
                    addProgram.bindString(4, title);
                    addProgram.bindString(5, description);
                    addProgram.executeInsert();
                    // With PROGRESS_EVERY at 2000, the callback sees 2000, 4000 and so on; a guide
                    // of 1999 programmes reports nothing.
                    if (++seen[0] % PROGRESS_EVERY == 0 && progress != null) {
                        progress.onProgress(seen[0]);
                    }
                    return true;
                }
            });
            addProgram.close();
            addName.close();
            // Thread.interrupted also clears the flag. Throwing here skips
            // setTransactionSuccessful, so endTransaction rolls the deletes and inserts back.
            if (Thread.interrupted()) throw new InterruptedException();
            db.setTransactionSuccessful();
            return count;
        } finally {
            // Runs on every path: it commits when the transaction was marked successful and rolls
            // back otherwise, then the download is closed.
            db.endTransaction();
            in.close();
        }
    }

    /** True when a downloaded guide is stored. */
    public boolean hasData() {
        return exists("SELECT 1 FROM programs LIMIT 1");
    }

    /** Drops the stored guide and the remembered short EPGs. */
    public void clear() {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransactionNonExclusive();
        try {
            db.delete("programs", null, null);
            db.delete("names", null, null);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // The in-memory map is cleared after the tables, outside the transaction.
        shortEpg.clear();
    }

    public void close() {
        helper.close();
    }

    /** The channel's programmes overlapping [from, to), by start. Never null. */
    public List<Program> range(Channel c, long from, long to) {
        List<Program> out = new ArrayList<>();
        String id = guideId(c);
        if (id != null) {
            // A programme overlaps the window when it stops after from and starts before to. For
            // the window [20:30, 22:00), 20:00–21:00 is included, but 19:00–20:30 is not, since
            // its stop is not after 20:30. The times are bound as text, and the INTEGER column's
            // affinity makes SQLite compare them as numbers.
            read(out, "SELECT start, stop, title, descr FROM programs"
                    + " WHERE channel = ? AND stop > ? AND start < ? ORDER BY start",
                    id, String.valueOf(from), String.valueOf(to));
        }
        // The short EPG fills in only when the stored guide gave nothing for this channel; the two
        // are never mixed.
        if (out.isEmpty()) {
            for (Program p : shortList(c)) {
                if (p.stop > from && p.start < to) out.add(p);
            }
        }
        return out;
    }

    /** What is on now (when anything is) and what comes next, by start. Never null. */
    public List<Program> nowNext(Channel c) {
        long now = System.currentTimeMillis();
        List<Program> out = new ArrayList<>();
        String id = guideId(c);
        if (id != null) {
            // Selects rows still running or yet to start, ordered by start. When something is on
            // now it comes first and the next programme follows; when nothing is on, both rows are
            // upcoming.
            read(out, "SELECT start, stop, title, descr FROM programs"
                    + " WHERE channel = ? AND stop > ? ORDER BY start LIMIT 2",
                    id, String.valueOf(now));
        }
        if (out.isEmpty()) {
            for (Program p : shortList(c)) {
                // shortList is sorted by start, so this keeps the first two programmes not yet
                // over.
                if (p.stop > now && out.size() < 2) out.add(p);
            }
        }
        return out;
    }

    /** True once a short EPG (or a failed fetch, as null) was stored for the channel. */
    public boolean hasShort(Channel c) {
        // Uses containsKey rather than get, so a failed fetch stored as null still counts and a
        // caller can skip asking again.
        return shortEpg.containsKey(c.key);
    }

    /** Keeps the provider's short EPG for a channel; null marks a failed fetch. */
    public void putShort(Channel c, List<Program> list) {
        shortEpg.put(c.key, list);
    }

    /** The channel's short EPG sorted by start, or an empty list. */
    private List<Program> shortList(Channel c) {
        List<Program> list = shortEpg.get(c.key);
        if (list == null) return Collections.emptyList();
        // Sorting happens on a copy, so the stored list keeps its order.
        List<Program> sorted = new ArrayList<>(list);
        Collections.sort(sorted, (a, b) -> Long.compare(a.start, b.start));
        return sorted;
    }

    /**
     * The guide's channel id for a channel: its epgId when the guide has programmes under it,
     * else the guide channel with its name among the display names (ignoring case); or null.
     */
    private String guideId(Channel c) {
        // An empty epgId skips straight to the name lookup. The epgId is used only when it has
        // programmes, so an id the guide does not know can still be matched by name.
        if (!c.epgId.isEmpty()
                && exists("SELECT 1 FROM programs WHERE channel = ? LIMIT 1", c.epgId)) {
            return c.epgId;
        }
        try (Cursor cur = helper.getReadableDatabase().rawQuery(
                "SELECT channel FROM names WHERE name = ? LIMIT 1",
                new String[]{c.name.toLowerCase(Locale.ROOT)})) {
            // When several guide channels share a display name, whichever row the query meets
            // first wins.
            return cur.moveToFirst() ? cur.getString(0) : null;
        }
    }

    private boolean exists(String sql, String... args) {
        try (Cursor cur = helper.getReadableDatabase().rawQuery(sql, args)) {
            return cur.moveToFirst();
        }
    }

    private void read(List<Program> out, String sql, String... args) {
        try (Cursor cur = helper.getReadableDatabase().rawQuery(sql, args)) {
            while (cur.moveToNext()) {
                out.add(new Program(cur.getLong(0), cur.getLong(1), cur.getString(2), cur.getString(3)));
            }
        }
    }

    private static final class Helper extends SQLiteOpenHelper {
        Helper(Context c, String name) {
            super(c, name, null, 1);
            // Lets the grid read the old guide while a refresh writes the new one.
            setWriteAheadLoggingEnabled(true);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE programs (channel TEXT NOT NULL, start INTEGER NOT NULL,"
                    + " stop INTEGER NOT NULL, title TEXT NOT NULL, descr TEXT NOT NULL)");
            // Serves the per-channel, start-ordered queries that range, nowNext and guideId run.
            db.execSQL("CREATE INDEX programs_channel_start ON programs (channel, start)");
            db.execSQL("CREATE TABLE names (name TEXT NOT NULL, channel TEXT NOT NULL)");
            // Serves the display-name lookup in guideId.
            db.execSQL("CREATE INDEX names_name ON names (name)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
    }
}
