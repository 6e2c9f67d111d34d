package ca.pellador.app.util;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/** URL shaping helpers. */
public final class Urls {
    private Urls() {}

    /**
     * Validate and normalize a user-entered host. Accepts a bare "host:port" or
     * "http(s)://host:port" (anything with another scheme is rejected). Returns
     * null if the host or port is malformed.
     */
    public static String normalizeHttp(String url) {
        if (url == null) return null;
        String h = url.trim();
        if (h.isEmpty() || h.contains(" ")) return null;
        String lower = h.toLowerCase(Locale.US);
        boolean hasHttp = lower.startsWith("http://") || lower.startsWith("https://");
        if (!hasHttp) {
            // Reject any other scheme (ftp://, rtp://…).
            // A scheme-less "host:port" splits on ':' but never has "//".
            if (lower.matches("^[a-z][a-z0-9+.-]*://.*")) return null;
            // The returned string keeps the user's case and gains this prefix; nothing else is
            // rewritten.
            h = "http://" + h;
        }
        try {
            URI u = new URI(h);
            if (u.getHost() == null || u.getHost().isEmpty()) return null;
            // getPort is -1 when no port is given, which passes.
            if (u.getPort() > 65535) return null;
        } catch (Exception e) {
            return null;
        }
        return h;
    }

    public static String enc(String s) {
        try {
            // UTF-8 is always supported, so the catch only satisfies the checked exception. Spaces
            // become '+'.
            return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8.name());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static String stripTrailingSlash(String s) {
        while (s.endsWith("/")) s = s.substring(0, s.length() - 1);
        return s;
    }

    /**
     * True when a stream URL is plainly an HLS playlist by its extension or
     * query parameters, without downloading the body.
     */
    public static boolean looksLikeHls(String url) {
        if (url == null) return false;
        String u = url.toLowerCase(Locale.US);
        int q = u.indexOf('?');
        // Extensions are matched on the path only; the query markers below are searched in the
        // whole URL.
        String path = q >= 0 ? u.substring(0, q) : u;
        return path.endsWith(".m3u8") || path.endsWith(".m3u")
                || u.contains("extension=m3u8") || u.contains("output=m3u8")
                || u.contains("output=hls") || u.contains("type=m3u8");
    }
}
