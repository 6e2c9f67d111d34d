/*
 * STAND-IN, NOT PART OF THE APP: the IPTV provider and the app's update host can't be had here, so
 * this small server takes their place for the tests and for trying the app by hand. It serves an
 * Xtream Codes API (player_api.php, xmltv.php, get.php), a MAG/Stalker portal (StalkerPortal),
 * live streams (.ts endless paced MPEG-TS, .m3u8 a live HLS playlist moving with the clock), movie
 * and episode files, and, over https, the update host of BuildConfig.UPDATE_MANIFEST_URL with an
 * APK whose size and SHA-256 are computed from the bytes served. Every answer is computed from
 * stubs/provider.json (StubData) and the request.
 *
 *   java -cp <test class path> ca.pellador.stubs.StubServer 8080 443   (https port -1: no update host)
 *
 * The update host needs target/stub-keystore.p12 (stubs/certs.sh), and its clients
 * -Djdk.net.hosts.file=target/stub-hosts and -Djavax.net.ssl.trustStore=target/stub-trust.p12.
 */
package ca.pellador.stubs;

import ca.pellador.app.BuildConfig;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves a provider API, a set-top portal, live and on-demand MPEG-TS, logos and, when an https
 * port is given, an update manifest and APK, all on loopback and on one shared daemon thread pool.
 * Every request on either server goes into one log before it is answered; requests() copies that
 * log, and await() blocks on the log's monitor until record() notifies it. The answers are built
 * from the StubData loaded in the constructor and from the request. Calling tamperApk() or setting
 * updateVersionCode while the server runs changes the update answers that follow.
 */
public final class StubServer {

    /** One request as it arrived: method, path, raw query and the first value of each header. */
    public static final class Req {
        public final String method, path, query;
        public final Map<String, String> headers = new LinkedHashMap<>();

        Req(HttpExchange ex) {
            method = ex.getRequestMethod();
            path = ex.getRequestURI().getPath();
            query = ex.getRequestURI().getRawQuery();
            ex.getRequestHeaders().forEach((k, v) -> headers.put(k, v.isEmpty() ? "" : v.get(0)));
        }

        /** A header by name in any letter case, or null. */
        public String header(String name) {
            for (Map.Entry<String, String> e : headers.entrySet()) if (e.getKey().equalsIgnoreCase(name)) return e.getValue();
            return null;
        }

        @Override public String toString() { return method + " " + path + (query == null ? "" : "?" + query); }
    }

    private static final long SEGMENT_MS = 4000;
    private static final int SEGMENTS = 5;
    private static final int FILE_PACKETS = 4096;   // movie and episode files: about 750 kB

    public final StubData data;
    /** The version update.json offers; one above this build, so an update is offered. */
    public volatile int updateVersionCode = BuildConfig.VERSION_CODE + 1;

    private final HttpServer http;
    private HttpsServer https;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "stub-server");
        t.setDaemon(true);
        return t;
    });
    private final List<Req> log = new ArrayList<>();
    private final StalkerPortal portal;
    private final URI manifest = URI.create(BuildConfig.UPDATE_MANIFEST_URL);
    private final String apkPath = manifest.getPath().replaceAll("[^/]+$", "app-release.apk");
    /** The APK update.json describes, and the bytes actually served (they differ after tamperApk). */
    private final byte[] apk = new byte[48 * 1024];
    private volatile byte[] served = apk;
    private volatile boolean stopped;

    private StubServer(int httpPort, int httpsPort) throws Exception {
        data = StubData.load();
        InetAddress lo = InetAddress.getLoopbackAddress();
        http = HttpServer.create(new InetSocketAddress(lo, httpPort), 50);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        portal = new StalkerPortal(data, base());
        new Random(BuildConfig.VERSION_CODE).nextBytes(apk);
        if (httpsPort < 0) return;
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("target/stub-keystore.p12")) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        https = HttpsServer.create(new InetSocketAddress(lo, httpsPort), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", this::update);
        https.setExecutor(pool);
    }

    /** Starts on the given ports (0 = any free port); an https port below 0 starts no update host. */
    public static StubServer start(int httpPort, int httpsPort) throws Exception {
        StubServer s = new StubServer(httpPort, httpsPort);
        s.http.start();
        if (s.https != null) s.https.start();
        return s;
    }

    public String base() { return "http://127.0.0.1:" + port(); }

    public int port() { return http.getAddress().getPort(); }

    /** The update host's port, -1 when there is none. */
    public int httpsPort() { return https == null ? -1 : https.getAddress().getPort(); }

    public void stop() {
        stopped = true;
        http.stop(0);
        if (https != null) https.stop(0);
        pool.shutdownNow();
    }

    /** Every request so far on both servers, oldest first. */
    public List<Req> requests() {
        synchronized (log) { return new ArrayList<>(log); }
    }

    /** The first request whose path contains pathPart, waiting up to timeoutMs for it; null if none. */
    public Req await(String pathPart, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (log) {
            for (long left = timeoutMs; ; left = end - System.currentTimeMillis()) {
                for (Req r : log) if (r.path.contains(pathPart)) return r;
                if (left <= 0) return null;
                log.wait(left);
            }
        }
    }

    /** From now on the served APK differs in one byte from the one update.json describes. */
    public void tamperApk() {
        byte[] b = apk.clone();
        b[b.length / 2] ^= 1;
        served = b;
    }

    public static void main(String[] args) throws Exception {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                args.length > 1 ? Integer.parseInt(args[1]) : -1);
        StubData d = s.data;
        System.out.println("Stand-in provider: " + s.base() + "  user " + d.username + "  password " + d.password
                + "  MAC " + String.join(", ", d.macs) + "\n  M3U: " + s.base() + "/get.php?username=" + d.username
                + "&password=" + d.password + "&type=m3u_plus&output=ts");
        if (s.https != null) System.out.println("Update host: " + s.manifest + " on port " + s.httpsPort());
        Thread.currentThread().join();
    }

    // ------------------------------------------------------------------------------- provider

    private void handle(HttpExchange ex) throws IOException {
        record(ex);
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex);
        try {
            if (path.equals("/stalker_portal/server/load.php") || path.equals("/portal.php")) portal.handle(ex);
            // Wrong credentials: player_api.php answers 200 with auth 0, as panels do; the files 401.
            else if (path.equals("/player_api.php")) send(ex, 200, "application/json", xtream(q));
            else if ((path.equals("/xmltv.php") || path.equals("/get.php")) && !loggedIn(q)) send(ex, 401, "text/plain", "Unauthorized");
            else if (path.equals("/xmltv.php")) send(ex, 200, "application/xml", xmltv());
            else if (path.equals("/get.php")) send(ex, 200, "audio/x-mpegurl", m3u(q));
            else if (path.startsWith("/live/")) live(ex, path);
            else if (path.startsWith("/hls/")) sendBytes(ex, 200, "video/mp2t", ts(id(path) * 100L, 100));
            else if (path.startsWith("/movie/") || path.startsWith("/series/")) vodFile(ex, path);
            else if (path.startsWith("/logo/")) sendBytes(ex, 200, "image/png", logo(path.hashCode()));
            else send(ex, 404, "text/plain", "Not found");
        } catch (IOException e) {
            // the client hung up
        } catch (Exception e) {
            try { send(ex, 500, "text/plain", String.valueOf(e)); } catch (IOException ignored) { }
        } finally {
            ex.close();
        }
    }

    private boolean loggedIn(Map<String, String> q) {
        return data.username.equals(q.get("username")) && data.password.equals(q.get("password"));
    }

    private String xtream(Map<String, String> q) throws Exception {
        if (!loggedIn(q)) return new JSONObject().put("user_info", new JSONObject().put("auth", 0)).toString();
        String cat = q.get("category_id");
        long now = System.currentTimeMillis();
        JSONArray out = new JSONArray();
        switch (q.getOrDefault("action", "")) {
            case "":
                // exp_date always lies expDays after the moment of the request, active_cons is
                // always "0", and the server url and timezone are fixed, whatever the account
                // holds.
                return new JSONObject().put("user_info", new JSONObject().put("username", data.username)
                        .put("password", data.password).put("auth", 1).put("status", data.status)
                        .put("exp_date", String.valueOf(now / 1000 + data.expDays * 86400L))
                        .put("max_connections", String.valueOf(data.maxConnections)).put("active_cons", "0")
                        .put("allowed_output_formats", new JSONArray(data.formats)))
                        .put("server_info", new JSONObject().put("url", "127.0.0.1").put("port", String.valueOf(port()))
                        .put("server_protocol", "http").put("timezone", "UTC").put("timestamp_now", now / 1000))
                        .toString();
            case "get_live_categories": return cats(data.liveCategories);
            case "get_vod_categories": return cats(data.vodCategories);
            case "get_series_categories": return cats(data.seriesCategories);
            case "get_live_streams":
                for (StubData.Chan c : data.channels) {
                    if (cat == null || cat.equals(c.category)) out.put(new JSONObject().put("num", c.num)
                            .put("name", c.name).put("stream_type", "live").put("stream_id", c.id)
                            .put("stream_icon", logoUrl(c.logo)).put("epg_channel_id", c.epgId).put("category_id", c.category));
                }
                return out.toString();
            case "get_short_epg": {
                StubData.Chan c = data.channel(num(q.get("stream_id"), -1));
                int limit = num(q.get("limit"), 4);
                for (StubData.Slot s : c == null ? new ArrayList<StubData.Slot>() : data.schedule(c, now, now + 86_400_000L)) {
                    if (out.length() >= limit) break;
                    out.put(new JSONObject().put("epg_id", c.epgId).put("channel_id", c.epgId)
                            .put("title", b64(s.title)).put("description", b64(s.desc))
                            .put("start", fmt("yyyy-MM-dd HH:mm:ss", s.start)).put("end", fmt("yyyy-MM-dd HH:mm:ss", s.stop))
                            .put("start_timestamp", String.valueOf(s.start / 1000)).put("stop_timestamp", String.valueOf(s.stop / 1000)));
                }
                return new JSONObject().put("epg_listings", out).toString();
            }
            case "get_vod_streams":
                for (StubData.Movie m : data.movies) {
                    if (cat == null || cat.equals(m.category)) out.put(new JSONObject().put("num", out.length() + 1)
                            .put("name", m.name).put("stream_type", "movie").put("stream_id", m.id).put("stream_icon", "")
                            .put("rating", String.valueOf(m.rating)).put("year", m.year)
                            .put("category_id", m.category).put("container_extension", m.ext));
                }
                return out.toString();
            case "get_vod_info": {
                StubData.Movie m = data.movie(num(q.get("vod_id"), -1));
                // An unknown or unparsable vod_id gets "{}" with status 200; get_series_info below
                // does the same for an unknown series_id.
                if (m == null) return "{}";
                return new JSONObject().put("info", new JSONObject().put("plot", m.plot).put("cast", m.cast)
                        .put("director", m.director).put("genre", catName(data.vodCategories, m.category))
                        .put("releasedate", m.year + "-01-01").put("rating", String.valueOf(m.rating))
                        .put("duration_secs", m.seconds).put("duration", clock(m.seconds)))
                        .put("movie_data", new JSONObject().put("stream_id", m.id).put("name", m.name)
                        .put("category_id", m.category).put("container_extension", m.ext)).toString();
            }
            case "get_series":
                for (StubData.Series s : data.series) {
                    if (cat == null || cat.equals(s.category)) out.put(new JSONObject().put("num", out.length() + 1)
                            .put("name", s.name).put("series_id", s.id).put("cover", "").put("plot", s.plot)
                            .put("genre", catName(data.seriesCategories, s.category)).put("category_id", s.category));
                }
                return out.toString();
            case "get_series_info": {
                StubData.Series s = data.seriesById(num(q.get("series_id"), -1));
                if (s == null) return "{}";
                JSONObject eps = new JSONObject();
                for (StubData.Season se : s.seasons) {
                    out.put(new JSONObject().put("season_number", se.number).put("name", "Season " + se.number)
                            .put("episode_count", se.episodes.size()));
                    JSONArray list = new JSONArray();
                    for (StubData.Episode e : se.episodes) {
                        list.put(new JSONObject().put("id", String.valueOf(e.id)).put("episode_num", e.number)
                                .put("title", e.title).put("container_extension", e.ext).put("season", se.number)
                                .put("info", new JSONObject().put("plot", e.plot).put("duration_secs", e.seconds)
                                .put("duration", clock(e.seconds))));
                    }
                    eps.put(String.valueOf(se.number), list);
                }
                return new JSONObject().put("seasons", out).put("episodes", eps).put("info", new JSONObject()
                        .put("name", s.name).put("plot", s.plot).put("genre", catName(data.seriesCategories, s.category))
                        .put("category_id", s.category)).toString();
            }
            // An action this switch does not know gets an empty JSON array with status 200.
            default:
                return out.toString();
        }
    }

    private static String cats(List<StubData.Cat> cats) throws Exception {
        JSONArray a = new JSONArray();
        for (StubData.Cat c : cats) a.put(new JSONObject().put("category_id", c.id).put("category_name", c.name).put("parent_id", 0));
        return a.toString();
    }

    /** XMLTV of the channels in the guide, from a day back to three days ahead. */
    private String xmltv() {
        long now = System.currentTimeMillis();
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv>\n");
        for (StubData.Chan c : data.channels) {
            if (c.inGuide) sb.append("<channel id=\"").append(xml(c.epgId)).append("\"><display-name>").append(xml(c.name))
                    .append("</display-name><icon src=\"").append(xml(logoUrl(c.logo))).append("\"/></channel>\n");
        }
        for (StubData.Chan c : data.channels) {
            if (!c.inGuide) continue;
            for (StubData.Slot s : data.schedule(c, now - 86_400_000L, now + 3 * 86_400_000L)) {
                sb.append("<programme start=\"").append(fmt("yyyyMMddHHmmss", s.start)).append(" +0000\" stop=\"")
                        .append(fmt("yyyyMMddHHmmss", s.stop)).append(" +0000\" channel=\"").append(xml(c.epgId))
                        .append("\"><title>").append(xml(s.title)).append("</title><desc>").append(xml(s.desc))
                        .append("</desc></programme>\n");
            }
        }
        return sb.append("</tv>\n").toString();
    }

    /** get.php: type=m3u gives bare #EXTINF lines, other types m3u_plus attributes; output=m3u8 or hls
     *  makes every live link HLS, otherwise only the HLS channels are. */
    private String m3u(Map<String, String> q) {
        boolean plus = !"m3u".equals(q.get("type"));
        boolean allHls = "m3u8".equals(q.get("output")) || "hls".equals(q.get("output"));
        String cred = "/" + enc(data.username) + "/" + enc(data.password) + "/";
        StringBuilder sb = new StringBuilder("#EXTM3U url-tvg=\"" + base() + "/xmltv.php?username="
                + enc(data.username) + "&password=" + enc(data.password) + "\"\n");
        for (StubData.Chan c : data.channels) {
            entry(sb, plus, c.name, c.epgId, logoUrl(c.logo), " tvg-chno=\"" + c.num + "\"", catName(data.liveCategories, c.category),
                    "/live" + cred + c.id + (allHls || c.hls ? ".m3u8" : ".ts"));
        }
        for (StubData.Movie m : data.movies) {
            entry(sb, plus, m.name + (m.year.isEmpty() ? "" : " (" + m.year + ")"), "", "", "",
                    catName(data.vodCategories, m.category), "/movie" + cred + m.id + "." + m.ext);
        }
        for (StubData.Series s : data.series) {
            for (StubData.Season se : s.seasons) for (StubData.Episode e : se.episodes) {
                entry(sb, plus, String.format(Locale.US, "%s S%02d E%02d - %s", s.name, se.number, e.number, e.title),
                        "", "", "", catName(data.seriesCategories, s.category), "/series" + cred + e.id + "." + e.ext);
            }
        }
        return sb.toString();
    }

    private void entry(StringBuilder sb, boolean plus, String name, String tvgId, String logo, String more, String group, String path) {
        sb.append("#EXTINF:-1");
        if (plus) sb.append(" tvg-id=\"").append(tvgId).append("\" tvg-name=\"").append(name).append("\" tvg-logo=\"")
                .append(logo).append('"').append(more).append(" group-title=\"").append(group).append('"');
        sb.append(',').append(name).append('\n').append(base()).append(path).append('\n');
    }

    // ------------------------------------------------------------------------------- streams

    /** /live/<user>/<pass>/<id>.m3u8: a live media playlist of /hls/<id>/<sequence>.ts segments;
     *  /live/<user>/<pass>/<id>.ts: MPEG-TS paced at about 100 kB/s until the client hangs up. */
    private void live(HttpExchange ex, String path) throws Exception {
        // The user and password segments of the path are never checked; only the channel id is
        // read, and vodFile treats movie and episode paths the same way.
        StubData.Chan c = data.channel(id(path));
        if (c == null) { send(ex, 404, "text/plain", "No such channel"); return; }
        if (path.endsWith(".m3u8")) {
            long first = System.currentTimeMillis() / SEGMENT_MS - SEGMENTS;
            StringBuilder sb = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:"
                    + SEGMENT_MS / 1000 + "\n#EXT-X-MEDIA-SEQUENCE:" + first + "\n");
            for (long s = first; s < first + SEGMENTS; s++) {
                sb.append("#EXTINF:").append(SEGMENT_MS / 1000).append(".0,\n/hls/").append(c.id).append('/').append(s).append(".ts\n");
            }
            send(ex, 200, "application/vnd.apple.mpegurl", sb.toString());
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "video/mp2t");
        boolean head = ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(200, head ? -1 : 0);
        OutputStream out = ex.getResponseBody();
        for (long k = 0; !head && !stopped; k += 56) {
            out.write(ts(k, 56));
            out.flush();
            Thread.sleep(100);
        }
    }

    /** /movie|series/<user>/<pass>/<id>.<ext>: a finite TS body; Range bytes=a- and bytes=a-b honoured. */
    private void vodFile(HttpExchange ex, String path) throws Exception {
        int id = id(path);
        if (path.startsWith("/movie/") ? data.movie(id) == null : data.episode(id) == null) {
            send(ex, 404, "text/plain", "No such file");
            return;
        }
        byte[] body = ts(0, FILE_PACKETS);
        int a = 0, b = body.length - 1, code = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        // Only a single range of the forms bytes=a- and bytes=a-b is read; a suffix range such as
        // bytes=-500, or a list of ranges, does not match and gets the whole body with 200.
        if (range != null && range.matches("bytes=\\d+-\\d*")) {
            String[] r = range.substring(6).split("-", -1);
            a = Integer.parseInt(r[0]);
            if (!r[1].isEmpty()) b = Math.min(b, Integer.parseInt(r[1]));
            ex.getResponseHeaders().set("Content-Range", a > b ? "bytes */" + body.length : "bytes " + a + "-" + b + "/" + body.length);
            if (a > b) { send(ex, 416, "text/plain", ""); return; }
            code = 206;
        }
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        sendBytes(ex, code, "video/mp2t", Arrays.copyOfRange(body, a, b + 1));
    }

    /** Packets k..k+n-1 of an endless MPEG-TS stream: a PAT and a PMT (one H.264 stream, PID 0x100)
     *  every 50 packets, the rest payload packets of that PID filled with 0xFF. */
    static byte[] ts(long k, int n) {
        byte[] out = new byte[n * 188];
        // Payload packets carry only this 0xFF filler and no PES data, so a player finds no
        // picture in them even though the PMT announces a video stream.
        Arrays.fill(out, (byte) 0xFF);
        for (int o = 0; o < out.length; o += 188, k++) {
            int at = (int) (k % 50), group = (int) (k / 50), pid = at == 0 ? 0 : at == 1 ? 0x1000 : 0x100;
            byte[] psi = at == 0 ? new byte[]{0x00, (byte) 0xB0, 0x0D, 0x00, 0x01, (byte) 0xC1, 0x00, 0x00, 0x00, 0x01, (byte) 0xF0, 0x00}
                    : at == 1 ? new byte[]{0x02, (byte) 0xB0, 0x12, 0x00, 0x01, (byte) 0xC1, 0x00, 0x00, (byte) 0xE1, 0x00,
                            (byte) 0xF0, 0x00, 0x1B, (byte) 0xE1, 0x00, (byte) 0xF0, 0x00} : null;
            int cc = psi != null ? group : group * 48 + at - 2;
            out[o] = 0x47;
            out[o + 1] = (byte) ((psi != null ? 0x40 : 0) | pid >> 8);
            out[o + 2] = (byte) pid;
            out[o + 3] = (byte) (0x10 | (cc & 15));
            if (psi == null) continue;
            out[o + 4] = 0;   // pointer field
            System.arraycopy(psi, 0, out, o + 5, psi.length);
            int crc = 0xFFFFFFFF;   // MPEG-2 CRC-32 of the section
            for (byte x : psi) {
                crc ^= (x & 0xFF) << 24;
                for (int i = 0; i < 8; i++) crc = crc < 0 ? (crc << 1) ^ 0x04C11DB7 : crc << 1;
            }
            for (int j = 0; j < 4; j++) out[o + 5 + psi.length + j] = (byte) (crc >>> (24 - 8 * j));
        }
        return out;
    }

    /** A plain 64×64 square, its colour from the seed. */
    private static byte[] logo(int seed) throws IOException {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int rgb = new Random(seed).nextInt(0xFFFFFF);
        for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    // ------------------------------------------------------------------------------- update host

    private void update(HttpExchange ex) throws IOException {
        record(ex);
        String path = ex.getRequestURI().getPath();
        try {
            if (path.equals(manifest.getPath())) {
                int p = httpsPort();
                // versionName and the release notes stay the same whatever updateVersionCode is
                // set to, and apkSha256 and apkSize always describe apk, not served, which is how
                // tamperApk() makes the download fail to match.
                send(ex, 200, "application/json", new JSONObject().put("schema", 1)
                        .put("packageName", BuildConfig.APPLICATION_ID).put("versionCode", updateVersionCode)
                        .put("versionName", "1.3.0").put("apkUrl", "https://" + manifest.getHost() + (p == 443 ? "" : ":" + p) + apkPath)
                        .put("apkSha256", hex(MessageDigest.getInstance("SHA-256").digest(apk)))
                        .put("apkSize", apk.length).put("minSdk", 21)
                        .put("releaseNotes", "- Faster guide\n- Recording fixes").toString());
            } else if (path.equals(apkPath)) {
                sendBytes(ex, 200, "application/vnd.android.package-archive", served);
            } else {
                send(ex, 404, "text/plain", "Not found");
            }
        } catch (IOException e) {
            // the client hung up
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    // ------------------------------------------------------------------------------- helpers

    private void record(HttpExchange ex) {
        synchronized (log) {
            log.add(new Req(ex));
            log.notifyAll();
        }
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        sendBytes(ex, code, type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void sendBytes(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(code, head || body.length == 0 ? -1 : body.length);
        if (!head) ex.getResponseBody().write(body);
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            q.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    /** The number in a path's last segment before its extension: /live/u/p/1001.ts gives 1001. */
    private static int id(String path) {
        return num(path.substring(path.lastIndexOf('/') + 1).replaceAll("\\..*$", ""), -1);
    }

    private static int num(String s, int fallback) {
        try { return Integer.parseInt(s.trim()); } catch (RuntimeException e) { return fallback; }
    }

    private String logoUrl(String logo) { return logo.startsWith("/") ? base() + logo : logo; }

    private static String catName(List<StubData.Cat> cats, String id) {
        for (StubData.Cat c : cats) if (c.id.equals(id)) return c.name;
        return "";
    }

    private static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20"); }

    private static String fmt(String pattern, long ms) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(ms));
    }

    private static String clock(int s) { return String.format(Locale.US, "%02d:%02d:%02d", s / 3600, s / 60 % 60, s % 60); }

    private static String b64(String s) { return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8)); }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }
}
