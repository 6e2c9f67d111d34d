package ca.pellador.stubs;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The stand-in provider's lineup and account, read from {@code stubs/provider.json}, and the
 * guide schedule computed from it. Part of the test stand-in servers, not of the app.
 */
public final class StubData {

    public static final class Cat {
        public final String id, name;
        Cat(JSONObject o) { id = o.optString("id"); name = o.optString("name"); }
    }

    /** One show of a channel's repeating cycle. */
    public static final class Show {
        public final String title, desc;
        public final int minutes;
        Show(JSONObject o) { title = o.optString("title"); desc = o.optString("desc"); minutes = o.optInt("minutes", 30); }
    }

    public static final class Chan {
        public final int id, num;
        public final String name, category, epgId, logo;
        /** hls: offered as HLS (its M3U and portal links end in .m3u8); inGuide false: absent from XMLTV. */
        public final boolean hls, inGuide;
        /** The cycle of shows the schedule repeats. */
        public final List<Show> shows;

        Chan(JSONObject o) throws JSONException {
            id = o.getInt("id"); num = o.optInt("num", id); name = o.optString("name");
            category = o.optString("category"); epgId = o.optString("epgId"); logo = o.optString("logo");
            hls = o.optBoolean("hls"); inGuide = o.optBoolean("inGuide", true);
            shows = list(o.optJSONArray("shows"), Show::new);
        }
    }

    public static final class Movie {
        public final int id;
        public final String name, category, plot, cast, director, year, ext;
        public final double rating;
        public final int seconds;

        Movie(JSONObject o) throws JSONException {
            id = o.getInt("id"); name = o.optString("name"); category = o.optString("category");
            plot = o.optString("plot"); cast = o.optString("cast"); director = o.optString("director");
            year = o.optString("year"); ext = o.optString("ext", "mp4");
            rating = o.optDouble("rating", 0); seconds = o.optInt("seconds");
        }
    }

    public static final class Series {
        public final int id;
        public final String name, category, plot;
        public final List<Season> seasons;

        Series(JSONObject o) throws JSONException {
            id = o.getInt("id"); name = o.optString("name"); category = o.optString("category");
            plot = o.optString("plot"); seasons = list(o.optJSONArray("seasons"), Season::new);
        }
    }

    public static final class Season {
        public final int number;
        public final List<Episode> episodes;
        Season(JSONObject o) throws JSONException { number = o.optInt("number"); episodes = list(o.optJSONArray("episodes"), Episode::new); }
    }

    public static final class Episode {
        public final int id, number;
        public final String title, plot, ext;
        public final int seconds;

        Episode(JSONObject o) throws JSONException {
            id = o.getInt("id"); number = o.optInt("number"); title = o.optString("title");
            plot = o.optString("plot"); ext = o.optString("ext", "mp4"); seconds = o.optInt("seconds");
        }
    }

    /** One programme of the schedule; times in epoch milliseconds. */
    public static final class Slot {
        public final long start, stop;
        public final String title, desc;
        Slot(long start, long stop, String title, String desc) { this.start = start; this.stop = stop; this.title = title; this.desc = desc; }
    }

    /** Xtream / M3U login; tests may change the password to see a login refused. */
    public String username, password;
    /** MACs the portal accepts. */
    public final List<String> macs;
    public String status;
    public int expDays, maxConnections;
    public List<String> formats;
    public final List<Cat> liveCategories, vodCategories, seriesCategories;
    public final List<Chan> channels;
    public final List<Movie> movies;
    public final List<Series> series;

    private StubData(JSONObject root) throws JSONException {
        JSONObject acc = root.getJSONObject("account");
        username = acc.optString("username");
        password = acc.optString("password");
        status = acc.optString("status", "Active");
        expDays = acc.optInt("expDays", 30);
        maxConnections = acc.optInt("maxConnections", 1);
        formats = strings(acc.optJSONArray("formats"));
        macs = strings(root.optJSONArray("macs"));
        liveCategories = list(root.optJSONArray("liveCategories"), Cat::new);
        vodCategories = list(root.optJSONArray("vodCategories"), Cat::new);
        seriesCategories = list(root.optJSONArray("seriesCategories"), Cat::new);
        channels = list(root.optJSONArray("channels"), Chan::new);
        movies = list(root.optJSONArray("movies"), Movie::new);
        series = list(root.optJSONArray("series"), Series::new);
    }

    /** Reads stubs/provider.json from the working directory (the project root). */
    public static StubData load() {
        return load(new File("stubs/provider.json"));
    }

    public static StubData load(File f) {
        try {
            return new StubData(new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException("Can't read " + f + ": " + e.getMessage(), e);
        }
    }

    /**
     * The channel's programmes overlapping [from, to): its shows repeated in order, each for its
     * fixed length. Cycles start at whole multiples of the cycle length from the epoch, so with
     * cycles of whole hours every cycle starts on the hour, any call agrees with any other, and
     * there is always a programme on now and one next.
     */
    public List<Slot> schedule(Chan c, long from, long to) {
        List<Slot> out = new ArrayList<>();
        long cycle = 0;
        for (Show s : c.shows) cycle += s.minutes * 60_000L;
        if (cycle <= 0) return out;
        long t = Math.floorDiv(from, cycle) * cycle;
        for (int i = 0; t < to; i = (i + 1) % c.shows.size()) {
            Show s = c.shows.get(i);
            long end = t + s.minutes * 60_000L;
            if (end > from) out.add(new Slot(t, end, s.title, s.desc));
            t = end;
        }
        return out;
    }

    public Chan channel(int id) {
        for (Chan c : channels) if (c.id == id) return c;
        return null;
    }

    public Movie movie(int id) {
        for (Movie m : movies) if (m.id == id) return m;
        return null;
    }

    public Series seriesById(int id) {
        for (Series s : series) if (s.id == id) return s;
        return null;
    }

    public Episode episode(int id) {
        for (Series s : series) for (Season se : s.seasons) for (Episode e : se.episodes) if (e.id == id) return e;
        return null;
    }

    private interface Reader<T> { T read(JSONObject o) throws JSONException; }

    private static <T> List<T> list(JSONArray a, Reader<T> r) throws JSONException {
        List<T> out = new ArrayList<>();
        if (a != null) for (int i = 0; i < a.length(); i++) out.add(r.read(a.getJSONObject(i)));
        return Collections.unmodifiableList(out);
    }

    private static List<String> strings(JSONArray a) {
        List<String> out = new ArrayList<>();
        if (a != null) for (int i = 0; i < a.length(); i++) out.add(a.optString(i));
        return out;
    }
}
