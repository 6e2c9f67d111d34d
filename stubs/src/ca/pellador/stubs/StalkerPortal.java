package ca.pellador.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for a MAG/Stalker middleware portal: a small working replacement for a provider's
 * portal server, which can't be had here. Written from the caller, {@code StalkerSource}, and
 * served at {@code /stalker_portal/server/load.php} and {@code /portal.php}.
 *
 * <p>Every answer is built from {@link StubData} and the request. The handshake hands out a
 * token bound to the MAC in the cookie; every later call needs that token as a Bearer header and
 * the same MAC. A wrong or missing token answers the plain text "Authorization failed.", an
 * unregistered MAC or an inactive account "Access denied." (the caller re-handshakes once on
 * either), and {@code get_profile} says why a MAC is refused ({@code status} 2 with a
 * {@code msg}) or blocked ({@code block_msg}).
 *
 * <p>List commands point at {@code localhost} the way portals do, so only {@code create_link}
 * gives a playable address: {@code ffmpeg <base>/live|movie|series/<user>/<pass>/<id>.<ext>}.
 */
public final class StalkerPortal implements HttpHandler {

    /** Rows per page of the paged lists. */
    private static final int PAGE = 14;

    private static final Pattern CHANNEL_CMD = Pattern.compile("/ch/(\\d+)");
    private static final Pattern MOVIE_CMD = Pattern.compile("^/media/(\\d+)\\.mpg$");
    private static final Pattern SEASON_CMD = Pattern.compile("^/media/season/(\\d+)/(\\d+)\\.mpg$");
    private static final Pattern EPISODE_CMD = Pattern.compile("^/media/episode/(\\d+)\\.mpg$");

    private final StubData data;
    private final String base;
    /** Session tokens handed out by the handshake, each with the MAC that asked for it. */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();

    public StalkerPortal(StubData data, String base) {
        this.data = data;
        this.base = base;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String mac = cookieMac(ex.getRequestHeaders().getFirst("Cookie"));
            String call = q.getOrDefault("type", "") + "/" + q.getOrDefault("action", "");
            if (call.equals("stb/handshake")) {
                String token = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.US);
                tokens.put(token, mac);
                send(ex, 200, "application/json", wrap(new JSONObject().put("token", token)));
                return;
            }
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
            if (!mac.equals(tokens.get(token))) {
                send(ex, 200, "text/plain", "Authorization failed.");
                return;
            }
            boolean registered = false;
            for (String m : data.macs) registered |= m.equalsIgnoreCase(mac);
            if (call.equals("stb/get_profile")) {
                send(ex, 200, "application/json", wrap(profile(mac, registered)));
                return;
            }
            if (!registered || !active()) {
                send(ex, 200, "text/plain", "Access denied.");
                return;
            }
            Object js = answer(call, q);
            if (js == null) send(ex, 404, "text/plain", "No such call: " + call);
            else send(ex, 200, "application/json", wrap(js));
        } catch (JSONException e) {
            throw new IOException(e);
        } finally {
            ex.close();
        }
    }

    /** The `js` payload for one authorised call, or null for a call this portal doesn't know. */
    private Object answer(String call, Map<String, String> q) throws JSONException {
        int p = Math.max(1, num(q.get("p"), 1));
        switch (call) {
            case "itv/get_genres": return genres(data.liveCategories);
            case "vod/get_categories": return genres(data.vodCategories);
            case "series/get_categories": return genres(data.seriesCategories);
            case "itv/get_all_channels": {
                List<JSONObject> rows = channels("*");
                return page(rows, 1, Math.max(1, rows.size()));
            }
            case "itv/get_ordered_list": return page(channels(q.getOrDefault("genre", "*")), p, PAGE);
            case "itv/create_link": {
                Matcher m = CHANNEL_CMD.matcher(q.getOrDefault("cmd", ""));
                StubData.Chan c = m.find() ? data.channel(num(m.group(1), -1)) : null;
                return link(c == null ? null : "/live/" + login() + c.id + (c.hls ? ".m3u8" : ".ts"));
            }
            case "itv/get_short_epg": return shortEpg(data.channel(num(q.get("ch_id"), -1)),
                    num(q.get("size"), 10));
            case "vod/get_ordered_list": {
                String cat = q.getOrDefault("category", "*");
                List<JSONObject> rows = new ArrayList<>();
                for (StubData.Movie mv : data.movies) {
                    if (cat.equals("*") || cat.equals(mv.category)) rows.add(movie(mv));
                }
                return page(rows, p, PAGE);
            }
            case "series/get_ordered_list": return page(seriesRows(q), p, PAGE);
            case "vod/create_link": return link(vodPath(q.getOrDefault("cmd", ""), q.get("series")));
            default: return null;
        }
    }

    // ---- rows ----------------------------------------------------------------------------------

    private JSONArray genres(List<StubData.Cat> cats) throws JSONException {
        JSONArray out = new JSONArray().put(new JSONObject().put("id", "*").put("title", "All"));
        for (StubData.Cat c : cats) out.put(new JSONObject().put("id", c.id).put("title", c.name));
        return out;
    }

    private List<JSONObject> channels(String genre) throws JSONException {
        List<StubData.Chan> list = new ArrayList<>(data.channels);
        list.sort(Comparator.comparingInt(c -> c.num));
        List<JSONObject> rows = new ArrayList<>();
        for (StubData.Chan c : list) {
            if (!genre.equals("*") && !genre.equals(c.category)) continue;
            rows.add(new JSONObject().put("id", String.valueOf(c.id)).put("name", c.name)
                    .put("number", String.valueOf(c.num))
                    .put("cmd", "ffmpeg http://localhost/ch/" + c.id + "_")
                    .put("tv_genre_id", c.category).put("logo", logo(c.logo))
                    .put("xmltv_id", c.epgId == null ? "" : c.epgId));
        }
        return rows;
    }

    private JSONObject movie(StubData.Movie m) throws JSONException {
        return new JSONObject().put("id", String.valueOf(m.id)).put("name", m.name)
                .put("description", m.plot).put("year", m.year)
                .put("rating_imdb", String.format(Locale.US, "%.1f", m.rating))
                .put("genres_str", catName(data.vodCategories, m.category))
                .put("director", m.director).put("actors", m.cast)
                .put("time", String.valueOf(m.seconds / 60)).put("category_id", m.category)
                .put("is_series", "0").put("cmd", "/media/" + m.id + ".mpg");
    }

    /** Series listing (movie_id 0), one show's seasons (season_id 0) or one season's episodes. */
    private List<JSONObject> seriesRows(Map<String, String> q) throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        int showId = num(q.get("movie_id"), 0);
        String seasonId = q.getOrDefault("season_id", "0");
        if (showId == 0) {
            String cat = q.getOrDefault("category", "*");
            for (StubData.Series s : data.series) {
                if (!cat.equals("*") && !cat.equals(s.category)) continue;
                rows.add(new JSONObject().put("id", String.valueOf(s.id)).put("name", s.name)
                        .put("description", s.plot).put("category_id", s.category)
                        .put("genres_str", catName(data.seriesCategories, s.category))
                        .put("is_series", "1"));
            }
            return rows;
        }
        StubData.Series s = data.seriesById(showId);
        if (s == null) return rows;
        for (StubData.Season se : s.seasons) {
            String id = s.id + ":" + se.number;
            if (seasonId.equals("0")) {
                // No `series` number list here, so the caller fetches each season's episodes by
                // season_id and gets their titles and plots.
                rows.add(new JSONObject().put("id", id).put("name", "Season " + se.number)
                        .put("season_number", String.valueOf(se.number))
                        .put("cmd", "/media/season/" + s.id + "/" + se.number + ".mpg"));
            } else if (seasonId.equals(id)) {
                for (StubData.Episode e : se.episodes) {
                    rows.add(new JSONObject().put("id", String.valueOf(e.id)).put("name", e.title)
                            .put("description", e.plot).put("series_number", String.valueOf(e.number))
                            .put("cmd", "/media/episode/" + e.id + ".mpg"));
                }
            }
        }
        return rows;
    }

    /** Stream path for a movie, an episode, or a season command plus its `series` episode number. */
    private String vodPath(String cmd, String series) {
        Matcher m = MOVIE_CMD.matcher(cmd);
        if (m.find()) {
            StubData.Movie mv = data.movie(num(m.group(1), -1));
            return mv == null ? null : "/movie/" + login() + mv.id + "." + mv.ext;
        }
        StubData.Episode ep = null;
        m = EPISODE_CMD.matcher(cmd);
        if (m.find()) ep = data.episode(num(m.group(1), -1));
        m = SEASON_CMD.matcher(cmd);
        StubData.Series s = m.find() ? data.seriesById(num(m.group(1), -1)) : null;
        if (s != null) {
            for (StubData.Season se : s.seasons) {
                if (se.number != num(m.group(2), -1)) continue;
                for (StubData.Episode e : se.episodes) if (e.number == num(series, -1)) ep = e;
            }
        }
        return ep == null ? null : "/series/" + login() + ep.id + "." + ep.ext;
    }

    private JSONObject link(String path) throws JSONException {
        if (path == null) return new JSONObject().put("cmd", "").put("error", "nothing_to_play");
        return new JSONObject().put("cmd", "ffmpeg " + base + path);
    }

    private JSONArray shortEpg(StubData.Chan c, int size) throws JSONException {
        JSONArray out = new JSONArray();
        if (c == null) return out;
        long now = System.currentTimeMillis();
        for (StubData.Slot s : data.schedule(c, now - 6 * 3600_000L, now + 24 * 3600_000L)) {
            if (s.stop <= now || out.length() >= size) continue;
            out.put(new JSONObject().put("id", c.id + "-" + s.start / 1000).put("ch_id", String.valueOf(c.id))
                    .put("name", s.title).put("descr", s.desc)
                    .put("start_timestamp", s.start / 1000).put("stop_timestamp", s.stop / 1000)
                    .put("duration", (s.stop - s.start) / 1000));
        }
        return out;
    }

    private JSONObject profile(String mac, boolean registered) throws JSONException {
        if (!registered) {
            return new JSONObject().put("status", 2)
                    .put("msg", "The MAC " + mac + " is not registered on this portal.");
        }
        return new JSONObject().put("mac", mac).put("status", 0).put("stb_type", "MAG250")
                .put("blocked", active() ? "0" : "1")
                .put("block_msg", active() ? "" : "This account is " + data.status.toLowerCase(Locale.US) + ".");
    }

    // ---- helpers -------------------------------------------------------------------------------

    private boolean active() {
        return "Active".equalsIgnoreCase(data.status);
    }

    /** "<user>/<pass>/" of the stream paths. */
    private String login() {
        return data.username + "/" + data.password + "/";
    }

    /** A data logo path ("/logo/1.png") as an absolute address on this server. */
    private String logo(String path) {
        if (path == null || path.isEmpty()) return "";
        return path.startsWith("http") ? path : base + path;
    }

    private static String catName(List<StubData.Cat> cats, String id) {
        for (StubData.Cat c : cats) if (c.id.equals(id)) return c.name;
        return "";
    }

    private static JSONObject page(List<JSONObject> rows, int p, int size) throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = (p - 1) * size; i < Math.min(rows.size(), p * size); i++) out.put(rows.get(i));
        return new JSONObject().put("total_items", rows.size()).put("max_page_items", size)
                .put("selected_item", 0).put("cur_page", p).put("data", out);
    }

    private static String wrap(Object js) throws JSONException {
        return new JSONObject().put("js", js).toString();
    }

    private static int num(String s, int fallback) {
        try { return Integer.parseInt(s.trim()); } catch (RuntimeException e) { return fallback; }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null) return out;
        for (String part : raw.split("&")) {
            int eq = part.indexOf('=');
            if (eq < 0) continue;
            out.put(URLDecoder.decode(part.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    /** The MAC of the `mac=` cookie, URL-decoded as the caller encodes it; "" without one. */
    private static String cookieMac(String cookie) {
        if (cookie == null) return "";
        for (String part : cookie.split(";")) {
            part = part.trim();
            if (part.startsWith("mac=")) return URLDecoder.decode(part.substring(4), StandardCharsets.UTF_8);
        }
        return "";
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
