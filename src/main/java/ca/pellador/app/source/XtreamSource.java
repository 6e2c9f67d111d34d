/*
 * Client for an Xtream-style panel, built from a Profile. load logs in, rejects inactive accounts,
 * picks the live stream extension and then fetches live categories and streams into a Playlist.
 * The remaining methods fetch a short EPG and the movie and series catalogs, and fill in per-title
 * details. Every request goes to base, normalized once in the constructor, with the profile
 * credentials in the query string. Playback URLs put the encoded credentials in the path instead.
 * The static parsers take raw response text and return empty results when the body is not the
 * expected JSON shape.
 */
package ca.pellador.app.source;

import ca.pellador.app.data.Profile;
import ca.pellador.app.net.Http;
import ca.pellador.app.util.B64;
import ca.pellador.app.util.Urls;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Xtream Codes API client: login via player_api.php, channels per category,
 *  stream URLs as http://server/live/user/pass/id.ext. */
public final class XtreamSource implements ProviderSource {
    /**
     * Limit passed to every Http.getString call in this class.
     */
    private static final int MAX_JSON = 64 * 1024 * 1024;

    private final Profile profile;
    private final String base;
    /**
     * Set only by load; streamUrl treats null as "ts", so URLs built before load default to TS.
     */
    private String ext; // resolved output extension

    public XtreamSource(Profile profile) {
        this.profile = profile;
        this.base = normalizeBase(profile.url);
    }

    /** Accepts any URL shape a user might paste; drops the query, a known endpoint file and trailing slashes. */
    public static String normalizeBase(String raw) {
        String url = raw == null ? "" : raw.trim();
        int q = url.indexOf('?');
        if (q >= 0) url = url.substring(0, q);
        url = Urls.stripTrailingSlash(url);
        for (String tail : new String[]{"/player_api.php", "/get.php", "/xmltv.php", "/panel_api.php"}) {
            if (url.toLowerCase(Locale.US).endsWith(tail)) {
                url = url.substring(0, url.length() - tail.length());
                break;
            }
        }
        return Urls.stripTrailingSlash(url);
    }

    /**
     * A new map on each call: it holds only User-Agent, and only when the profile sets one. The
     * same headers serve API requests and playback.
     */
    private Map<String, String> headers() {
        Map<String, String> h = new HashMap<>();
        if (!profile.userAgent.isEmpty()) h.put("User-Agent", profile.userAgent);
        return h;
    }

    /**
     * Only the credentials are encoded here; action is appended raw. Callers can therefore add
     * parameters such as "get_vod_info&vod_id=…", but must encode those values themselves. A null
     * action gives the bare login request that load uses.
     */
    private String api(String action) {
        String u = base + "/player_api.php?username=" + Urls.enc(profile.username)
                + "&password=" + Urls.enc(profile.password);
        return action == null ? u : u + "&action=" + action;
    }

    public String guideUrl() {
        return base + "/xmltv.php?username=" + Urls.enc(profile.username)
                + "&password=" + Urls.enc(profile.password);
    }

    @Override
    public Playlist load() throws Exception {
        // 1) Auth + account status.
        JSONObject auth = new JSONObject(Http.getString(api(null), headers(), MAX_JSON));
        JSONObject info = auth.optJSONObject("user_info");
        // Login counts as accepted only when user_info exists and auth is exactly 1.
        if (info == null || info.optInt("auth", 0) != 1) {
            throw new IOException("Login rejected. Check the server, username and password.");
        }
        String status = info.optString("status", "");
        // A missing status is tolerated; any other non-Active value, such as "Expired", aborts
        // with that word in the message.
        if (!status.isEmpty() && !status.equalsIgnoreCase("Active")) {
            throw new IOException("Your provider says this account is " + status + ".");
        }
        // This must run before the URL loop below, because streamUrl reads ext.
        ext = chooseExtension(profile.streamFormat, info.optJSONArray("allowed_output_formats"));

        // 2) Categories + streams.
        Playlist p = new Playlist();
        p.categories.addAll(parseCategories(Http.getString(api("get_live_categories"), headers(), MAX_JSON)));
        p.channels.addAll(parseStreams(Http.getString(api("get_live_streams"), headers(), MAX_JSON)));

        for (Channel c : p.channels) c.streamUrl = streamUrl(c.providerId);
        // Checked after parsing, so an account that has categories but no streams still fails.
        if (p.channels.isEmpty()) throw new IOException("Logged in, but this account has no live channels.");

        p.fillMissingCategories("Other");
        p.dedupeKeys();
        p.providerEpgUrl = guideUrl();
        p.accountInfo = describeAccount(info, p.channels.size());
        return p;
    }

    /**
     * exp_date is in Unix seconds, hence the ×1000, and it is formatted as a medium date in the
     * default locale. With 120 channels, exp_date 0 and max_connections "2" the result is "120
     * channels · 2 connection(s)". A JSON null comes back from optString as the text "null", which
     * is why that text is skipped.
     */
    static String describeAccount(JSONObject info, int channels) {
        StringBuilder sb = new StringBuilder().append(channels).append(" channels");
        long exp = info.optLong("exp_date", 0);
        if (exp > 0) sb.append(" · expires ").append(DateFormat.getDateInstance(
                DateFormat.MEDIUM).format(new Date(exp * 1000)));
        String conns = info.optString("max_connections", "");
        if (!conns.isEmpty() && !conns.equals("null")) sb.append(" · ").append(conns).append(" connection(s)");
        return sb.toString();
    }

    /** "ts" / "m3u8" by the user's choice, else what the account allows: TS unless
     *  only m3u8 is listed. */
    static String chooseExtension(String choice, JSONArray allowed) {
        // An explicit "m3u8" or "ts" choice wins; any other value, including null, defers to the
        // account's list.
        if ("m3u8".equals(choice)) return "m3u8";
        if ("ts".equals(choice)) return "ts";
        // A missing or empty list counts as allowing TS. So ["m3u8"] gives m3u8, ["m3u8","ts"]
        // gives ts, and ["rtmp"] reaches the final "ts".
        boolean hasTs = allowed == null || allowed.length() == 0, hasHls = false;
        if (allowed != null) {
            for (int i = 0; i < allowed.length(); i++) {
                String f = allowed.optString(i);
                if ("ts".equalsIgnoreCase(f)) hasTs = true;
                if ("m3u8".equalsIgnoreCase(f)) hasHls = true;
            }
        }
        if (hasTs) return "ts";
        if (hasHls) return "m3u8";
        return "ts";
    }

    /**
     * Produces base/live/user/pass/id.ext, with the id inserted unencoded.
     */
    String streamUrl(String streamId) {
        return base + "/live/" + pathSeg(profile.username) + "/" + pathSeg(profile.password)
                + "/" + streamId + "." + (ext == null ? "ts" : ext);
    }

    /**
     * Any '+' produced by Urls.enc is rewritten to %20, because a path segment, unlike a query
     * string, does not read '+' as a space.
     */
    private static String pathSeg(String s) {
        return Urls.enc(s).replace("+", "%20");
    }

    static List<Category> parseCategories(String json) throws JSONException {
        List<Category> out = new ArrayList<>();
        String t = json.trim();
        // A non-list body, such as an error object, yields an empty list. A body that starts with
        // "[" but is malformed still throws JSONException.
        if (!t.startsWith("[")) return out; // not a list
        JSONArray a = new JSONArray(t);
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o == null) continue;
            String id = o.optString("category_id", "");
            // Entries without category_id are dropped. A missing name falls back to, for example,
            // "Category 7".
            if (id.isEmpty()) continue;
            out.add(new Category(id, o.optString("category_name", "Category " + id)));
        }
        return out;
    }

    static List<Channel> parseStreams(String json) throws JSONException {
        List<Channel> out = new ArrayList<>();
        String t = json.trim();
        if (!t.startsWith("[")) return out;
        JSONArray a = new JSONArray(t);
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o == null) continue;
            String id = o.optString("stream_id", "");
            // optString turns a JSON null id into the text "null", so that case is skipped as
            // well.
            if (id.isEmpty() || id.equals("null")) continue;
            Channel c = new Channel();
            c.providerId = id;
            c.key = "x:" + id;
            c.name = o.optString("name", "Channel " + id).trim();
            // When num is missing or not numeric, the 1-based position in the response is used.
            c.number = o.optInt("num", i + 1);
            String logo = o.optString("stream_icon", "");
            // An empty or "null" icon is stored as null, not as an empty string.
            c.logo = (logo.isEmpty() || logo.equals("null")) ? null : logo;
            String epg = o.optString("epg_channel_id", "");
            c.epgId = epg.equals("null") ? "" : epg;
            String cat = o.optString("category_id", "");
            c.categoryId = cat.equals("null") ? "" : cat;
            out.add(c);
        }
        return out;
    }

    /**
     * URLs are precomputed during load, so this call makes no request.
     */
    @Override public String resolveStreamUrl(Channel channel) { return channel.streamUrl; }

    @Override public Map<String, String> playbackHeaders(Channel channel) { return headers(); }

    @Override
    public List<Program> shortEpg(Channel channel) throws Exception {
        String json = Http.getString(api("get_short_epg") + "&stream_id=" + Urls.enc(channel.providerId)
                + "&limit=12", headers(), MAX_JSON);
        return parseShortEpg(json);
    }

    static List<Program> parseShortEpg(String json) throws JSONException {
        List<Program> out = new ArrayList<>();
        // An empty body is treated as {}, giving an empty list; a body that is not an object
        // throws JSONException.
        JSONObject root = new JSONObject(json.trim().isEmpty() ? "{}" : json);
        JSONArray a = root.optJSONArray("epg_listings");
        if (a == null) return out;
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o == null) continue;
            // Timestamps are seconds and are converted to milliseconds. Listings with a missing
            // start, or a stop not after the start, are dropped.
            long start = o.optLong("start_timestamp", 0) * 1000;
            long stop = o.optLong("stop_timestamp", 0) * 1000;
            if (start <= 0 || stop <= start) continue;
            out.add(new Program(start, stop, b64(o.optString("title", "")),
                    b64(o.optString("description", ""))));
        }
        return out;
    }

    // ---------- Movies / Series ----------

    private String getJson(String action) throws IOException {
        return Http.getString(api(action), headers(), MAX_JSON);
    }

    @Override public List<Category> movieCategories() throws Exception {
        return parseCategories(getJson("get_vod_categories"));
    }

    @Override public List<Category> seriesCategories() throws Exception {
        return parseCategories(getJson("get_series_categories"));
    }

    @Override
    public VodPage vodPage(int kind, String categoryId, int page) throws Exception {
        VodPage out = new VodPage();
        // Pages after the first come back empty with hasMore left false, so callers stop paging.
        if (page > 1) return out; // Xtream returns whole categories in one response
        // A null id, or one starting with "__", sends no category filter and fetches the whole
        // catalog.
        String catParam = (categoryId == null || categoryId.startsWith("__"))
                ? "" : "&category_id=" + Urls.enc(categoryId);
        if (kind == VodItem.SERIES) {
            out.items.addAll(parseSeriesList(getJson("get_series" + catParam)));
        } else {
            out.items.addAll(parseMovies(getJson("get_vod_streams" + catParam)));
            // Only movies get URLs here; series episodes get theirs in seasons.
            for (VodItem v : out.items) v.streamUrl = movieUrl(v);
        }
        return out;
    }

    private String movieUrl(VodItem v) {
        // Falls back to "mp4" when the listing gave no container extension.
        String e = (v.extension == null || v.extension.isEmpty()) ? "mp4" : v.extension;
        return base + "/movie/" + pathSeg(profile.username) + "/" + pathSeg(profile.password)
                + "/" + v.id + "." + e;
    }

    private String episodeUrl(VodItem v) {
        String e = (v.extension == null || v.extension.isEmpty()) ? "mp4" : v.extension;
        return base + "/series/" + pathSeg(profile.username) + "/" + pathSeg(profile.password)
                + "/" + v.id + "." + e;
    }

    @Override public void vodDetails(VodItem v) throws Exception {
        // The detailed flag makes repeat calls free.
        if (v.detailed) return;
        if (v.kind == VodItem.MOVIE) {
            applyVodInfo(v, getJson("get_vod_info&vod_id=" + Urls.enc(v.id)));
            // The URL is rebuilt because applyVodInfo may have replaced the extension from
            // movie_data.
            v.streamUrl = movieUrl(v);
        } else if (v.kind == VodItem.SERIES) {
            // seasons sets detailed itself; for any other kind, detailed is set without a request.
            seasons(v);
        }
        v.detailed = true;
    }

    @Override public List<Season> seasons(VodItem series) throws Exception {
        // Cached on the item, so only the first call hits the server.
        if (series.seasons != null) return series.seasons;
        List<Season> list = parseSeriesInfo(getJson("get_series_info&series_id="
                + Urls.enc(series.id)), series);
        for (Season s : list) for (VodItem e : s.episodes) e.streamUrl = episodeUrl(e);
        series.seasons = list;
        series.detailed = true;
        return list;
    }

    static List<VodItem> parseMovies(String json) throws JSONException {
        List<VodItem> out = new ArrayList<>();
        String t = json.trim();
        if (!t.startsWith("[")) return out;
        JSONArray a = new JSONArray(t);
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o == null) continue;
            // str accepts numeric ids and skips "null" values, falling back to the "id" key.
            String id = VodJson.str(o, "stream_id", "id");
            if (id.isEmpty()) continue;
            VodItem v = new VodItem();
            v.kind = VodItem.MOVIE;
            v.id = id;
            v.name = VodJson.str(o, "name", "title");
            if (v.name.isEmpty()) v.name = "Movie " + id;
            String logo = VodJson.str(o, "stream_icon", "cover");
            v.poster = logo.isEmpty() ? null : logo;
            v.categoryId = VodJson.str(o, "category_id");
            v.rating = VodJson.rating(VodJson.str(o, "rating"));
            v.year = VodJson.year(VodJson.str(o, "year", "releaseDate", "release_date"));
            // Used only when none of the date fields yield a year.
            if (v.year.isEmpty()) v.year = yearInName(v.name);
            v.plot = VodJson.str(o, "plot", "description");
            v.genre = VodJson.str(o, "genre");
            v.extension = VodJson.str(o, "container_extension");
            out.add(v);
        }
        return out;
    }

    /** Year at the end of a title, e.g. "Name (2009)". */
    private static String yearInName(String name) {
        // The year must follow "(", "[", whitespace or "-" and may be closed by ")" or "]". Only
        // whitespace may come after it. "Heat (1995)" and "Heat - 1995" give "1995"; a bare "1995"
        // gives "", since nothing precedes it.
        Matcher m = Pattern.compile("[(\\[\\s-]((19|20)\\d{2})[)\\]]?\\s*$").matcher(name);
        return m.find() ? m.group(1) : "";
    }

    static void applyVodInfo(VodItem v, String json) throws JSONException {
        String t = json.trim();
        // A response that is not an object leaves the item unchanged.
        if (!t.startsWith("{")) return;
        JSONObject root = new JSONObject(t);
        JSONObject info = root.optJSONObject("info");
        if (info != null) {
            String plot = VodJson.str(info, "plot", "description");
            // Plot, genre, year and rating are overwritten only by non-empty values. Cast,
            // director and duration are always replaced, possibly with "".
            if (!plot.isEmpty()) v.plot = plot;
            String genre = VodJson.str(info, "genre"); if (!genre.isEmpty()) v.genre = genre;
            v.cast = VodJson.str(info, "cast", "actors");
            v.director = VodJson.str(info, "director");
            String y = VodJson.year(VodJson.str(info, "releasedate", "release_date", "year"));
            if (!y.isEmpty()) v.year = y;
            String r = VodJson.rating(VodJson.str(info, "rating"));
            if (!r.isEmpty()) v.rating = r;
            // Duration is taken from seconds first, then from a clock string, then from
            // episode_run_time minutes.
            v.duration = VodJson.duration(VodJson.str(info, "duration_secs"),
                    VodJson.str(info, "duration"), VodJson.str(info, "episode_run_time"));
            // A poster from the listing is kept; the detail images only fill a missing one.
            if (v.poster == null) {
                String img = VodJson.str(info, "movie_image", "cover_big");
                if (!img.isEmpty()) v.poster = img;
            }
        }
        JSONObject md = root.optJSONObject("movie_data");
        if (md != null) {
            String ce = VodJson.str(md, "container_extension");
            // This extension overrides the listing's and is what movieUrl uses next.
            if (!ce.isEmpty()) v.extension = ce;
        }
    }

    static List<VodItem> parseSeriesList(String json) throws JSONException {
        List<VodItem> out = new ArrayList<>();
        String t = json.trim();
        if (!t.startsWith("[")) return out;
        JSONArray a = new JSONArray(t);
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o == null) continue;
            String id = VodJson.str(o, "series_id", "id");
            if (id.isEmpty()) continue;
            VodItem v = new VodItem();
            v.kind = VodItem.SERIES;
            v.id = id;
            v.name = VodJson.str(o, "name", "title");
            if (v.name.isEmpty()) v.name = "Show " + id;
            // Unlike movies, the cover is preferred over stream_icon, and no year is guessed from
            // the name.
            String logo = VodJson.str(o, "cover", "stream_icon");
            v.poster = logo.isEmpty() ? null : logo;
            v.categoryId = VodJson.str(o, "category_id");
            v.plot = VodJson.str(o, "plot", "description");
            v.genre = VodJson.str(o, "genre");
            v.cast = VodJson.str(o, "cast");
            v.director = VodJson.str(o, "director");
            v.rating = VodJson.rating(VodJson.str(o, "rating"));
            v.year = VodJson.year(VodJson.str(o, "releaseDate", "release_date", "year"));
            out.add(v);
        }
        return out;
    }

    /**
     * Merges non-empty info fields into series. Seasons are keyed by number in a TreeMap, so the
     * output is in ascending season order.
     */
    static List<Season> parseSeriesInfo(String json, VodItem series) throws JSONException {
        List<Season> out = new ArrayList<>();
        String t = json.trim();
        if (!t.startsWith("{")) return out;
        JSONObject root = new JSONObject(t);
        JSONObject info = root.optJSONObject("info");
        if (info != null) {
            String plot = VodJson.str(info, "plot", "description");
            if (!plot.isEmpty()) series.plot = plot;
            String g = VodJson.str(info, "genre"); if (!g.isEmpty()) series.genre = g;
            String cast = VodJson.str(info, "cast"); if (!cast.isEmpty()) series.cast = cast;
            String dir = VodJson.str(info, "director"); if (!dir.isEmpty()) series.director = dir;
            String y = VodJson.year(VodJson.str(info, "releaseDate", "release_date"));
            if (!y.isEmpty()) series.year = y;
            String r = VodJson.rating(VodJson.str(info, "rating"));
            if (!r.isEmpty()) series.rating = r;
            if (series.poster == null) {
                String c = VodJson.str(info, "cover");
                if (!c.isEmpty()) series.poster = c;
            }
        }
        TreeMap<Integer, Season> byNum = new TreeMap<>();
        // The seasons array carries names; fill it, then the episodes field adds the episodes.
        JSONArray metaSeasons = root.optJSONArray("seasons");
        if (metaSeasons != null) {
            for (int i = 0; i < metaSeasons.length(); i++) {
                JSONObject s = metaSeasons.optJSONObject(i);
                if (s == null) continue;
                // A missing or non-integer season_number becomes -1 and that entry is skipped.
                int n = VodJson.intVal(VodJson.str(s, "season_number"), -1);
                if (n < 0) continue;
                Season season = new Season();
                season.number = n;
                season.name = VodJson.str(s, "name");
                byNum.put(n, season);
            }
        }
        Object epsField = root.opt("episodes");
        // A key that is not an integer is filed under season 0.
        if (epsField instanceof JSONObject) { // keyed by season number
            JSONObject eps = (JSONObject) epsField;
            Iterator<String> it = eps.keys();
            while (it.hasNext()) {
                String k = it.next();
                addEpisodes(byNum, VodJson.intVal(k, 0), eps.optJSONArray(k), series);
            }
        } else if (epsField instanceof JSONArray) { // one episode list per season
            JSONArray arr = (JSONArray) epsField;
            for (int i = 0; i < arr.length(); i++) {
                JSONArray list = arr.optJSONArray(i);
                if (list == null) continue;
                // Season number from the first episode, else from the position in the array.
                JSONObject first = list.optJSONObject(0);
                // With no "season" field, the third list becomes season 3.
                int n = first != null
                        ? VodJson.intVal(VodJson.str(first, "season"), i + 1)
                        : i + 1;
                addEpisodes(byNum, n, list, series);
            }
        }
        for (Season s : byNum.values()) {
            // Seasons named in metadata but without episodes are dropped. The rest are sorted by
            // episode number.
            if (s.episodes.isEmpty()) continue;
            Collections.sort(s.episodes, (a, b) -> Integer.compare(a.episode, b.episode));
            s.episodesLoaded = true;
            out.add(s);
        }
        return out;
    }

    /**
     * A Season from the metadata is reused, so its name is kept. Lists mapped to the same number
     * are appended into one season.
     */
    private static void addEpisodes(Map<Integer, Season> byNum, int season,
                                    JSONArray eps, VodItem series) {
        if (eps == null) return;
        Season s = byNum.get(season);
        if (s == null) {
            s = new Season();
            s.number = season;
            byNum.put(season, s);
        }
        for (int i = 0; i < eps.length(); i++) {
            JSONObject o = eps.optJSONObject(i);
            if (o == null) continue;
            String id = VodJson.str(o, "id");
            if (id.isEmpty()) continue;
            VodItem e = new VodItem();
            e.kind = VodItem.EPISODE;
            e.id = id;
            e.season = season;
            // A missing episode_num falls back to the 1-based position in the list.
            e.episode = VodJson.intVal(VodJson.str(o, "episode_num"), i + 1);
            e.extension = VodJson.str(o, "container_extension");
            String t = VodJson.str(o, "title");
            // An untitled episode 5 of season 2 of "Show" becomes "Show S2 E5".
            e.name = t.isEmpty() ? series.name + " S" + season + " E" + e.episode : t;
            JSONObject info = o.optJSONObject("info");
            // info may be null; str returns "" for a null object, so the fields just come out
            // empty.
            e.plot = VodJson.str(info, "plot", "description");
            e.duration = VodJson.duration(VodJson.str(info, "duration_secs"),
                    VodJson.str(info, "duration"), null);
            e.rating = VodJson.rating(VodJson.str(info, "rating"));
            e.year = VodJson.year(VodJson.str(info, "releasedate", "air_date"));
            String img = VodJson.str(info, "movie_image", "cover_big");
            // Falls back to the series poster.
            e.poster = img.isEmpty() ? series.poster : img;
            // The listing already carries the episode details, so no later detail fetch is needed.
            e.detailed = true;
            s.episodes.add(e);
        }
    }

    /** Xtream EPG titles/descriptions are base64; tolerate already-plain text too. */
    static String b64(String s) {
        if (s == null || s.isEmpty()) return "";
        byte[] decoded = B64.decode(s.trim());
        // When B64.decode returns null, the original untrimmed text is returned; otherwise the
        // decoded bytes are read as UTF-8.
        return decoded == null ? s : new String(decoded, StandardCharsets.UTF_8);
    }
}
