package ca.pellador.app.source;

import ca.pellador.app.data.Profile;
import ca.pellador.app.net.Http;
import ca.pellador.app.util.Mac;
import ca.pellador.app.util.Urls;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/// Stalker Portal / MAG as a [ProviderSource].
///
/// A Stalker portal is reached at a single endpoint that serves different "page types" via
/// `?type=...&action=...`. A provider gives a *portal base URL*; the real endpoint under it is
/// discovered by walking a candidate list, then the session is opened with a MAC-only handshake:
///
/// ```
/// ?type=stb&action=handshake&token=&prehash=0
/// ```
///
/// The session token is sent as a Bearer header and the MAC as a cookie. Device identity is
/// *derived from the MAC* (MD5 serial, SHA-256 device id), so a given MAC maps to the same stable
/// identity across devices and refreshes.
public final class StalkerSource implements ProviderSource {

    /**
     * The cap is 64 MiB, which is 67,108,864 bytes per response.
     */
    private static final int MAX_JSON = 64 * 1024 * 1024; // cap pages so a buggy portal can't OOM us
    /// The MAG set-top-box identity presented to the portal.
    public static final String MAG_UA =
            "Mozilla/5.0 (QtEmbedded; U; Linux; C) AppleWebKit/533.3 "
                    + "(KHTML, like Gecko) MAG200 stbapp ver: 2 rev: 250 Safari/533.3";

    private final Profile profile;
    private final String mac;

    private String apiUrl;     // set after login()
    private String token;      // set after login()
    private String logoBase;

    public StalkerSource(Profile profile) {
        this.profile = profile;
        String n = Mac.normalize(profile.mac);
        // An unparsable MAC becomes "", which makes login() fail before any request is sent.
        this.mac = n == null ? "" : n;
    }

    /// Endpoints to probe for a portal base. Derived from the Profile's URL: its `.php`, its
    /// `/stalker_portal`, and the common roots — deduped in probe order.
    public static List<String> apiCandidates(String baseUrl) {
        LinkedHashSet<String> out = new LinkedHashSet<>();
        String trimmed = baseUrl.trim();
        int q = trimmed.indexOf('?');
        // The query is cut off before parsing so its parameters never end up in the probed path.
        String clean = q >= 0 ? trimmed.substring(0, q) : trimmed;
        URI u = URI.create(clean);
        // The raw authority keeps any port and user info exactly as entered.
        String origin = u.getScheme() + "://" + u.getRawAuthority();
        String path = u.getRawPath() == null ? "" : u.getRawPath();

        // 1. The entered URL itself, if the Profile already points at a full endpoint file.
        if (path.toLowerCase(Locale.US).endsWith(".php")) out.add(origin + path);

        // 2. Strip a trailing "/c" and step up to the root.
        String base = Urls.stripTrailingSlash(path);
        if (base.toLowerCase(Locale.US).endsWith("/c")) {
            base = base.substring(0, base.length() - "/c".length());
        }

        // 3. Reduce to the `/stalker_portal` root when the path routes `.../stalker_portal/c/...`.
        int portalIdx = base.toLowerCase(Locale.US).indexOf("/stalker_portal");
        if (portalIdx >= 0) {
            // Any path prefix before "/stalker_portal" is kept, so "/x/stalker_portal/c" probes
            // under "/x/stalker_portal".
            String portalRoot = origin + base.substring(0, portalIdx) + "/stalker_portal";
            out.add(portalRoot + "/server/load.php");
            out.add(portalRoot + "/portal.php");
        }

        // 4. Endpoints under the entered path, then the common roots. Probed in order; the first
        //    to handshake wins.
        if (!base.toLowerCase(Locale.US).endsWith(".php")) {
            out.add(origin + base + "/portal.php");
            out.add(origin + base + "/server/load.php");
        }
        out.add(origin + "/portal.php");
        out.add(origin + "/stalker_portal/server/load.php");
        return new ArrayList<>(out);
    }

    // ---- HTTP plumbing ----------------------------------------------------------------------

    private Map<String, String> headers(boolean bearer) {
        Map<String, String> h = new HashMap<>();
        // Present a real MAG set-top box unless the Profile overrides the user agent.
        h.put("User-Agent", profile.userAgent.isEmpty() ? MAG_UA : profile.userAgent);
        h.put("X-User-Agent", "Model: MAG250; Link: WiFi");
        h.put("Referer", profile.url.trim()); // derived from the Profile URL, never hardcoded
        h.put("Accept", "*/*");
        // The MAC + locale the portal identifies the device by, sent as one well-formed Cookie header
        // (values percent-encoded so a "/"-bearing timezone or MAC can't corrupt the joint).
        h.put("Cookie", "mac=" + Urls.enc(mac)
                + "; stb_lang=en; timezone=" + Urls.enc(TimeZone.getDefault().getID()));
        // The Bearer header is only sent once a token exists and the caller asks for it.
        if (bearer && token != null) h.put("Authorization", "Bearer " + token);
        return h;
    }

    /// One JSHttpRequest GET, returning the parsed JSON body. Throws [AuthException] when a portal
    /// says the session/token is invalid *in the body* so the caller can re-handshake.
    private JSONObject call(String apiUrl, String query, boolean bearer)
            throws IOException, JSONException {
        // The query must not start with "?" or "&", since it is joined between them.
        String url = apiUrl + "?" + query + "&JsHttpRequest=1-xml";
        String body = Http.getString(url, headers(bearer), MAX_JSON).trim();
        // Anything not starting with "{" counts as not JSON, including a top-level array or an
        // HTML page. The refusal phrases are only looked for in such bodies.
        if (!body.startsWith("{")) {
            String low = body.toLowerCase(Locale.US);
            // AuthException extends IOException, not JSONException. The best-effort catch blocks
            // in load(), the VOD listings and the resolvers let it through.
            if (low.contains("authorization failed") || low.contains("access denied")) {
                throw new AuthException();
            }
            throw new JSONException("Not JSON");
        }
        return new JSONObject(body);
    }

    /// Run an authenticated call, re-handshaking once and retrying if the token expired.
    private JSONObject api(String query) throws Exception {
        if (token == null) login();
        try {
            return call(apiUrl, query, true);
        } catch (AuthException e) {
            // Only one retry. If the fresh token is also refused, the second AuthException goes to
            // the caller.
            token = null;
            login();
            return call(apiUrl, query, true);
        }
    }

    // ---- Handshake --------------------------------------------------------------------------

    /// Walk the endpoint candidates and hand the MAC to the first that answers, caching the valid
    /// `apiUrl` + session `token`. Once an endpoint is known, later calls handshake only with it.
    public synchronized void login() throws Exception {
        if (mac.isEmpty()) {
            throw new IOException("Enter a valid MAC address, like 00:1A:79:12:34:56.");
        }

        // Once an endpoint has handshaked, every later login(), including the re-handshake in
        // api(), retries only that endpoint and never walks the candidates again.
        List<String> candidates = apiUrl != null
                ? Collections.singletonList(apiUrl)
                : apiCandidates(profile.url);

        Exception lastErr = null;
        for (String endpoint : candidates) {
            try {
                // The handshake never sends a Bearer header, so a stale token from an earlier
                // session is not offered.
                JSONObject root = call(endpoint, "type=stb&action=handshake&token=&prehash=0", false);
                JSONObject js = root.optJSONObject("js");
                // A missing or empty token moves on to the next candidate and remembers why, in
                // case none succeeds.
                String tok = js == null ? "" : js.optString("token", "");
                if (tok.isEmpty()) {
                    lastErr = new IOException("The portal didn't hand out a session.");
                    continue; // a portal-shaped endpoint, but didn't authenticate
                }
                // apiUrl and token must be set before getProfile(), which sends both through
                // call(…, true).
                this.apiUrl = endpoint;
                this.token = tok;
                this.logoBase = endpoint.contains("/stalker_portal/")
                        ? endpoint.substring(0, endpoint.indexOf("/stalker_portal/"))
                        + "/stalker_portal/misc/logos/320/"
                        : null;
                getProfile();
                return;
            } catch (Http.HttpStatusException | JSONException e) {
                lastErr = e; // wrong endpoint shape / not a portal — try the next candidate
            }
        }
        // Only the last candidate's error is reported. A refused session or an HTTP status failure
        // is rethrown as is, while a non-JSON answer gets the generic "no portal" message.
        if (!(lastErr instanceof JSONException) && lastErr != null) throw lastErr;
        throw new IOException("No MAG/Stalker portal answered at that address. Check the portal URL.");
    }

    /// `get_profile` — sent once right after the handshake. It registers the device; a
    /// blocked/expired MAC answers here with a reason.
    private void getProfile() throws Exception {
        // A Profile serial or device id overrides the MAC-derived one. Only an empty value falls
        // back to derivation.
        String sn = profile.serial.isEmpty() ? deriveSerial(mac) : profile.serial.trim();
        String devId = profile.deviceId.isEmpty() ? deriveDeviceId(mac) : profile.deviceId.trim();
        String query = "type=stb&action=get_profile&hd=1&ver="
                + Urls.enc("ImageDescription: 0.2.18-r23-250; ImageDate: Wed Aug 29 10:49:53 EEST 2018; "
                + "PORTAL version: 5.6.2; API Version: JS API version: 343; STB API version: 146; "
                + "Player Engine version: 0x58c")
                + "&num_banks=2&sn=" + Urls.enc(sn)
                + "&stb_type=MAG250&client_type=STB&image_version=218&video_out=hdmi"
                + "&device_id=" + Urls.enc(devId)
                + "&device_id2=" + Urls.enc(devId)
                + "&signature=&auth_second_step=1&hw_version=1.7-BD-00&not_valid_token=0"
                + "&api_signature=262&prehash=&timestamp=" + System.currentTimeMillis() / 1000;
        // This uses call() rather than api(). An AuthException here is never retried, and login()
        // is never re-entered from inside login().
        JSONObject resp = call(apiUrl, query, true);
        JSONObject js = resp.optJSONObject("js");
        if (js != null) {
            String block = js.optString("block_msg", "");
            if (!block.isEmpty()) {
                throw new IOException("Portal says: " + block);
            }
            // A hard refusal (status 2) with a message means the provider rejected the MAC up front.
            int status = js.optInt("status", 0);
            String msg = js.optString("msg", "");
            // Status 2 is treated as a refusal only when a message comes with it. Status 2 without
            // text passes.
            if (status == 2 && !msg.isEmpty()) {
                throw new IOException("Portal says: " + msg);
            }
        }
    }

    /// The stable serial the portal matches the device against: `MD5(MAC)` upper-cased, first 13 hex
    /// chars. Deterministic from the MAC so every device (and a refresh) presents the same identity.
    static String deriveSerial(String mac) {
        // MD5 gives 32 hex digits, and only the first 13 are kept.
        return hex("MD5", mac).substring(0, 13).toUpperCase(Locale.US);
    }

    /// `device_id` = `device_id2` = `SHA-256(MAC)` upper-cased.
    static String deriveDeviceId(String mac) {
        // SHA-256 gives all 64 hex digits, upper-cased.
        return hex("SHA-256", mac).toUpperCase(Locale.US);
    }

    private static String hex(String algorithm, String input) {
        try {
            byte[] digest = MessageDigest.getInstance(algorithm)
                    .digest(input.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            // %02x on a negative byte prints its unsigned value (-1 becomes "ff"), so every byte
            // is exactly two digits.
            for (byte b : digest) sb.append(String.format(Locale.US, "%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e); // MD5/SHA-256 are mandatory on every JVM
        }
    }

    // ---- ProviderSource ---------------------------------------------------------------------

    @Override
    public Playlist load() throws Exception {
        // Every load() handshakes again, against the cached endpoint if one is known.
        login();

        Playlist pl = new Playlist();

        // 1) Genres (group titles). Best-effort — a portal may omit them.
        try {
            // Only malformed responses are ignored here. Network and session errors still fail the
            // load.
            pl.categories.addAll(parseGenres(api("type=itv&action=get_genres")));
        } catch (JSONException ignored) { /* channels only */ }

        // 2) Full live channel list — bulk endpoint first, then the paged ordered list as fallback.
        List<Channel> live;
        try {
            live = parseChannels(api("type=itv&action=get_all_channels"));
        } catch (JSONException e) {
            live = new ArrayList<>();
        }
        // An empty bulk list or a non-JSON bulk answer both fall back to paging.
        if (live.isEmpty()) {
            live = loadPaged();
        }
        if (live.isEmpty()) {
            throw new IOException("The portal answered, but sent no channels for this MAC. "
                    + "Check that the MAC is registered and active with your provider.");
        }

        // Resolve any relative logo paths against the portal's logo root now that the base is known.
        for (Channel c : live) {
            // The "http" prefix check also covers "https".
            if (c.logo != null && !c.logo.startsWith("http")) {
                c.logo = logoBase == null ? null : logoBase + c.logo;
            }
        }

        pl.channels.addAll(live);
        pl.fillMissingCategories("Other"); // tv_genre_id values with no display name
        pl.dedupeKeys();
        pl.accountInfo = live.size() + " channels \u00B7 MAC " + mac;
        return pl;
    }

    /// Walk the paged `get_ordered_list` until an empty page or `total_items` is reached. Layered
    /// with a hard page cap so a portal that keeps returning full pages can't loop forever.
    private List<Channel> loadPaged() throws Exception {
        // 300 pages is the hard stop when neither an empty page nor total_items ends the walk.
        int maxPages = 300;
        List<Channel> all = new ArrayList<>();
        for (int page = 1; page <= maxPages; page++) {
            JSONObject resp = api("type=itv&action=get_ordered_list&genre=*"
                    + "&force_ch_link_check=&fav=0&sortby=number&hd=0&p=" + page);
            List<Channel> got = parseChannels(resp);
            if (got.isEmpty()) break;
            all.addAll(got);
            JSONObject js = resp.optJSONObject("js");
            int total = js == null ? 0 : js.optInt("total_items", 0);
            // With total_items missing or 0, only an empty page or the cap ends the loop.
            if (total > 0 && all.size() >= total) break;
        }
        return all;
    }

    /// Parse a `get_genres` response into channel-group [Category] rows. Static, no portal/network — so
    /// it's directly testable. Drops empty ids and the `*` "all" sentinel.
    static List<Category> parseGenres(JSONObject root) {
        List<Category> out = new ArrayList<>();
        JSONArray arr = root.optJSONArray("js");
        if (arr == null) return out;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o == null) continue;
            String id = o.optString("id", "");
            // "*" is the portal's "all" entry, not a real group.
            if (id.isEmpty() || id.equals("*")) continue;
            out.add(new Category(id, o.optString("title", "Group " + id)));
        }
        return out;
    }

    /// Parse a channel response where `js` is either an array or an object with a `data` array (the two
    /// shapes portals use). Each entry needs a non-empty `id` and `cmd`; stream links are resolved later.
    static List<Channel> parseChannels(JSONObject root) {
        List<Channel> out = new ArrayList<>();
        Object js = root.opt("js");
        JSONArray arr = null;
        if (js instanceof JSONObject) arr = ((JSONObject) js).optJSONArray("data");
        else if (js instanceof JSONArray) arr = (JSONArray) js;
        if (arr == null) return out;

        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o == null) continue;
            String id = o.optString("id", "");
            String cmd = o.optString("cmd", "");
            if (id.isEmpty() || cmd.isEmpty()) continue;
            Channel c = new Channel();
            c.providerId = id;
            // The "s:" prefix keeps these keys apart from other sources' keys.
            c.key = "s:" + id; // Stalker key namespace
            c.name = o.optString("name", "Channel " + id).trim();
            // The fallback is the 1-based position within this response, so it restarts on every
            // page of a paged list.
            c.number = o.optInt("number", i + 1);
            c.cmd = cmd;
            c.categoryId = o.optString("tv_genre_id", ""); // already a genre id
            String logo = o.optString("logo", "");
            c.logo = logo.isEmpty() ? null : logo; // may be relative; resolved in load()
            String xmltv = o.optString("xmltv_id", "");
            // The literal string "null" means no EPG id.
            c.epgId = xmltv.equals("null") ? "" : xmltv; // portals serialise null as the "null" token
            out.add(c);
        }
        return out;
    }

    /// Pull a live stream URL out of a `cmd`. MAG commands are often prefixed and may append trailing
    /// tokens; the URL is taken as everything from the scheme up to the first space. Best
    /// effort — the server's `create_link` resolution is the authoritative answer.
    public static String extractUrl(String cmd) {
        if (cmd == null) return null;
        String t = cmd.trim();
        String low = t.toLowerCase(Locale.US);
        String[] schemes = {"http://", "https://", "rtmp://", "rtsp://", "udp://", "rtp://"};
        for (String s : schemes) {
            int i = low.indexOf(s);
            if (i >= 0) {
                String rest = t.substring(i).trim();
                int sp = rest.indexOf(' ');
                // rest begins with the scheme, so a space can only come after it. The URL ends at
                // the first space.
                return sp > 0 ? rest.substring(0, sp) : rest;
            }
        }
        return null;
    }

    @Override
    public synchronized String resolveStreamUrl(Channel channel) throws Exception {
        String query = "type=itv&action=create_link&cmd=" + Urls.enc(channel.cmd) + "&series="
                + "&forced_storage=undefined"
                + "&disable_ad=0&download=0";

        // The embedded URL is computed up front for when create_link gives nothing usable.
        String fallback = extractUrl(channel.cmd);
        try {
            JSONObject js = api(query).optJSONObject("js");
            String resolved = js == null ? null : extractUrl(js.optString("cmd", ""));
            if (resolved != null) return resolved;
        } catch (JSONException ignored) { /* fall through to the embedded URL */ }

        // A localhost URL in the command is rejected here, so it is never returned for playback.
        if (fallback == null || fallback.contains("://localhost")) {
            // An empty/localhost-only command with no resolvable link — surface a real error instead
            // of trying to play an http://localhost URL.
            throw new IOException("The portal didn't give a stream link for this channel.");
        }
        return fallback;
    }

    // -- VOD (movies + series) ---------------------------------------------------------------
    //
    // MAC/Stalker VOD mirrors the stream flow: list "movie" (`type=vod`) vs "series" (`type=series`)
    // titles the same paged way, and play via `create_link`; a series episode that shares its
    // season's `cmd` is picked by the `series` param (see [resolveVodUrl]).

    /// The portal server root (scheme + authority) for joining its relative poster paths — the
    /// parent of the API endpoint, e.g. `http://h:port` keeps `/stalker_portal/...` absolute.
    private String portalRoot() {
        // "" until login() has set apiUrl.
        if (apiUrl == null) return "";
        URI u = URI.create(apiUrl);
        return u.getScheme() + "://" + u.getRawAuthority();
    }

    @Override
    public synchronized List<Category> movieCategories() throws Exception {
        try { return parseGenres(api("type=vod&action=get_categories")); }
        catch (JSONException e) { return new ArrayList<>(); }
    }

    @Override
    public synchronized List<Category> seriesCategories() throws Exception {
        try { return parseGenres(api("type=series&action=get_categories")); }
        catch (JSONException | Http.HttpStatusException e) {
            // A portal without `type=series` yields no series categories.
            return new ArrayList<>();
        }
    }

    @Override
    public synchronized VodPage vodPage(int kind, String categoryId, int page) throws Exception {
        String type = kind == VodItem.SERIES ? "series" : "vod";
        // A null id or a "__"-prefixed id lists every category ("*").
        String cat = (categoryId == null || categoryId.startsWith("__")) ? "*" : categoryId;
        JSONObject resp = api("type=" + type + "&action=get_ordered_list&category=" + Urls.enc(cat)
                + "&genre=*&movie_id=0&season_id=0&episode_id=0&fav=0&sortby=added&hd=0&not_ended=0"
                + "&p=" + page);
        VodPage pg = parseVodPage(resp, type, page, portalRoot());
        // Series listings force kind 2 even when an entry's is_series says otherwise.
        if (kind == VodItem.SERIES) for (VodItem it : pg.items) it.kind = VodItem.SERIES;
        return pg;
    }

    /// Parse one `get_ordered_list` page (movies or series). `js` is `{total_items, max_page_items,
    /// data:[...]}`; entries need a non-empty `id`. Every entry is taken as a full record and marked
    /// `detailed`.
    static VodPage parseVodPage(JSONObject root, String portalType, int page, String portalRoot) {
        VodPage out = new VodPage();
        JSONObject js = root.optJSONObject("js");
        // Handles both shapes: js as an object holding data, or js as the array itself. In the
        // array shape total_items is unknown, so hasMore is false.
        JSONArray data = js == null ? root.optJSONArray("js") : js.optJSONArray("data");
        if (data == null) return out;
        for (int i = 0; i < data.length(); i++) {
            JSONObject o = data.optJSONObject(i);
            if (o == null) continue;
            String id = VodJson.str(o, "id");
            if (id.isEmpty()) continue;
            VodItem v = new VodItem();
            v.id = id;
            v.portalType = portalType;
            // `is_series` (entry-level) or a series listing marks a series (2); otherwise a movie (1).
            v.kind = ("1".equals(VodJson.str(o, "is_series")) || "true".equalsIgnoreCase(VodJson.str(o, "is_series"))
                    || "series".equals(portalType)) ? VodItem.SERIES : VodItem.MOVIE;
            v.name = VodJson.str(o, "name", "o_name");
            if (v.name.isEmpty()) v.name = "Title " + id;
            String poster = VodJson.str(o, "screenshot_uri", "cover", "pic");
            if (!poster.isEmpty() && !poster.startsWith("http")) {
                poster = poster.startsWith("/") && !portalRoot.isEmpty() ? portalRoot + poster : "";
            }
            v.poster = poster.isEmpty() ? null : poster;
            v.plot = VodJson.str(o, "description");
            v.year = VodJson.year(VodJson.str(o, "year"));
            v.rating = VodJson.rating(VodJson.str(o, "rating_imdb", "rating_kinopoisk"));
            v.genre = VodJson.str(o, "genres_str");
            v.director = VodJson.str(o, "director");
            v.cast = VodJson.str(o, "actors");
            v.duration = VodJson.duration(null, null, VodJson.str(o, "time", "length"));
            v.categoryId = VodJson.str(o, "category_id");
            v.cmd = VodJson.str(o, "cmd");
            v.detailed = true; // the ordered-list entry is the full record
            out.items.add(v);
        }
        int total = js == null ? 0 : js.optInt("total_items", 0);
        int maxPer = js == null ? 0 : js.optInt("max_page_items", 0);
        int pageSize = maxPer > 0 ? maxPer : Math.max(data.length(), 1);
        // Example: total_items=95, max_page_items=20. Page 4 gives 95 > 80, so there are more
        // pages; page 5 gives 95 > 100, so it stops. Without max_page_items, this page's row count
        // (at least 1) is the page size.
        out.hasMore = !out.items.isEmpty() && total > page * pageSize;
        return out;
    }

    // Episode tree: calling `get_ordered_list` with a series id returns the seasons (each carrying
    // the shared `cmd` and a `series` array of episode numbers), and — when `season_id` is given —
    // the episodes flat. The episodes are fetched when the season is expanded, unless the season
    // listing already supplied them.

    @Override
    public synchronized List<Season> seasons(VodItem show) throws Exception {
        // Results are cached on the item, including an empty list, so a show is fetched at most
        // once.
        if (show.seasons != null) return show.seasons;
        String type = show.portalType.isEmpty() ? "vod" : show.portalType;
        List<Season> out = new ArrayList<>();
        for (int page = 1; page <= 20; page++) {
            JSONObject resp = api("type=" + type + "&action=get_ordered_list&movie_id=" + Urls.enc(show.id)
                    + "&season_id=0&episode_id=0&category=*&genre=*&fav=0&sortby=added&hd=0&p=" + page);
            JSONObject js = resp.optJSONObject("js");
            List<Season> got = parseSeasons(resp, show);
            out.addAll(got);
            int total = js == null ? 0 : js.optInt("total_items", 0);
            // When total_items is missing or 0, the loop stops after the first page.
            if (got.isEmpty() || total <= out.size()) break;
        }
        // Seasons are ordered by number. Collections.sort is stable, so equal numbers keep the
        // portal's order.
        Collections.sort(out, (a, b) -> Integer.compare(a.number, b.number));
        show.seasons = out;
        return out;
    }

    /// Parse the series `get_ordered_list` seasons response. Each season has a `cmd` + a `series` array
    /// of episode-number ints, which become placeholder [VodItem]s (expanded with the season's `cmd`).
    static List<Season> parseSeasons(JSONObject root, VodItem show) {
        List<Season> out = new ArrayList<>();
        JSONObject js = root.optJSONObject("js");
        JSONArray data = js == null ? null : js.optJSONArray("data");
        if (data == null) return out;
        for (int i = 0; i < data.length(); i++) {
            JSONObject o = data.optJSONObject(i);
            if (o == null) continue;
            Season s = new Season();
            s.id = VodJson.str(o, "id");
            s.name = VodJson.str(o, "name");
            s.cmd = VodJson.str(o, "cmd");
            // Without `season_number`, take the first number in the name; fall back to position.
            int num = VodJson.intVal(VodJson.str(o, "season_number"), -1);
            if (num < 0) {
                Matcher m = Pattern.compile("(\\d+)").matcher(s.name);
                num = m.find() ? VodJson.intVal(m.group(1), i + 1) : i + 1;
            }
            s.number = num;
            JSONArray series = o.optJSONArray("series");
            // Episodes are pre-filled only when the season has both a cmd and episode numbers.
            // Otherwise loadEpisodes fetches them later.
            if (series != null && series.length() > 0 && !s.cmd.isEmpty()) {
                for (int ei = 0; ei < series.length(); ei++) {
                    int epNum = series.optInt(ei, ei + 1);
                    VodItem ep = new VodItem();
                    ep.kind = VodItem.EPISODE;
                    // The id is "<season id>:<episode number>", unique within one show.
                    ep.id = s.id + ":" + epNum;
                    ep.season = num;
                    ep.episode = epNum;
                    // stalkerEpisode is sent as create_link's series parameter to pick this
                    // episode out of the shared cmd.
                    ep.stalkerEpisode = epNum;
                    ep.cmd = s.cmd; // shared; the create_link `series` param picks the episode
                    ep.portalType = show.portalType;
                    ep.name = "Episode " + epNum;
                    ep.poster = show.poster;
                    ep.detailed = true;
                    s.episodes.add(ep);
                }
                s.episodesLoaded = true;
            }
            out.add(s);
        }
        return out;
    }

    @Override
    public synchronized void loadEpisodes(VodItem show, Season season) throws Exception {
        // Seasons pre-filled by parseSeasons, or already expanded, skip the request.
        if (season.episodesLoaded) return;
        String type = show.portalType.isEmpty() ? "vod" : show.portalType;
        for (int page = 1; page <= 20; page++) {
            JSONObject resp = api("type=" + type + "&action=get_ordered_list&movie_id=" + Urls.enc(show.id)
                    + "&season_id=" + Urls.enc(season.id) + "&episode_id=0&category=*&genre=*"
                    + "&fav=0&sortby=added&hd=0&p=" + page);
            List<VodItem> eps = parseEpisodes(resp, show, season);
            season.episodes.addAll(eps);
            JSONObject js = resp.optJSONObject("js");
            int total = js == null ? 0 : js.optInt("total_items", 0);
            // The stop rule is the same as in seasons(): an empty page, a total reached, or
            // total_items missing.
            if (eps.isEmpty() || total <= season.episodes.size()) break;
        }
        Collections.sort(season.episodes, (a, b) -> Integer.compare(a.episode, b.episode));
        season.episodesLoaded = true;
    }

    /// Parse the episodes carried by a series `get_ordered_list` response (`data` rows for an expanded
    /// season): `name` + `description`, the episode number, and its own per-episode `cmd` when
    /// present. Episodes without one fall back to the season `cmd` + `series` number.
    static List<VodItem> parseEpisodes(JSONObject root, VodItem show, Season season) {
        List<VodItem> out = new ArrayList<>();
        JSONObject js = root.optJSONObject("js");
        JSONArray data = js == null ? null : js.optJSONArray("data");
        if (data == null) return out;
        for (int i = 0; i < data.length(); i++) {
            JSONObject o = data.optJSONObject(i);
            if (o == null) continue;
            VodItem ep = new VodItem();
            ep.kind = VodItem.EPISODE;
            ep.id = VodJson.str(o, "id");
            ep.season = season.number;
            // The fallback is the row's position in this page, 1-based.
            ep.episode = VodJson.intVal(VodJson.str(o, "series_number", "episode_number"), i + 1);
            ep.cmd = VodJson.str(o, "cmd");
            // stalkerEpisode is set only when the season cmd is reused. An episode with its own
            // cmd is resolved without a series number.
            if (ep.cmd.isEmpty()) {
                ep.cmd = season.cmd; // resolved with `series` = the episode number
                ep.stalkerEpisode = ep.episode;
            }
            ep.portalType = show.portalType;
            String nm = VodJson.str(o, "name");
            ep.name = nm.isEmpty() ? "Episode " + ep.episode : nm;
            ep.plot = VodJson.str(o, "description");
            ep.poster = show.poster;
            ep.detailed = true; // names + plots fetched up front
            out.add(ep);
        }
        return out;
    }

    @Override
    public synchronized String resolveVodUrl(VodItem item) throws Exception {
        if (item.cmd == null || item.cmd.isEmpty()) {
            throw new IOException("The portal sent no link for this title.");
        }
        // `series` is "" for a movie; for an episode sharing its season's `cmd` it's the episode
        // *number*, and `create_link` resolves it to the stream URL.
        String series = item.stalkerEpisode > 0 ? Integer.toString(item.stalkerEpisode) : "";
        // create_link is always called with type=vod, for movies and episodes alike.
        String query = "type=vod&action=create_link&cmd=" + Urls.enc(item.cmd)
                + "&series=" + series + "&forced_storage=&disable_ad=0&download=0&force_ch_link_check=0";
        try {
            JSONObject js = api(query).optJSONObject("js");
            String resolved = js == null ? null : extractUrl(js.optString("cmd", ""));
            if (resolved != null) return resolved;
        } catch (JSONException ignored) { /* fall through to the embedded URL */ }

        String embedded = extractUrl(item.cmd);
        if (embedded == null || embedded.contains("://localhost")) {
            throw new IOException("The portal didn't give a link for this title.");
        }
        return embedded;
    }

    @Override
    public Map<String, String> playbackHeaders(Channel channel) {
        // MAG streams want the MAG identity on the media fetch.
        Map<String, String> m = new HashMap<>();
        m.put("User-Agent", profile.userAgent.isEmpty() ? MAG_UA : profile.userAgent);
        m.put("X-User-Agent", "Model: MAG250; Link: WiFi");
        return m;
    }

    /// Short EPG for one channel: `get_short_epg`, where `js` is a flat array of upcoming programmes
    /// carrying epoch-second times.
    @Override
    public synchronized List<Program> shortEpg(Channel channel) throws Exception {
        JSONObject resp = api("type=itv&action=get_short_epg&ch_id="
                + Urls.enc(channel.providerId) + "&size=12");
        return parseShortEpg(resp);
    }

    /// Parse a `get_short_epg` response: `js` is a flat array of `{start_timestamp, stop_timestamp,
    /// name, descr}`. Static + no network so it's directly testable.
    static List<Program> parseShortEpg(JSONObject root) {
        List<Program> out = new ArrayList<>();
        JSONArray arr = root.optJSONArray("js");
        if (arr == null) return out;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o == null) continue;
            // The portal sends epoch seconds, and these are converted to milliseconds. A missing
            // field becomes 0 and the entry is dropped below.
            long start = o.optLong("start_timestamp", 0) * 1000L;
            long stop = o.optLong("stop_timestamp", 0) * 1000L;
            // Entries with no start, zero length or a stop before the start are skipped.
            if (start <= 0 || stop <= start) continue;
            out.add(new Program(start, stop, o.optString("name", ""), o.optString("descr", "")));
        }
        return out;
    }

    /// Signals a session/token rejection seen *in a response body* (detected by [call]), so [api]
    /// can re-handshake once before giving up.
    private static final class AuthException extends IOException {
        AuthException() { super("The portal refused this MAC. Check that it's registered with your provider."); }
    }
}
