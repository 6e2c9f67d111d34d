/*
 * Parses an HLS playlist's text into one HlsPlaylist that holds either a media playlist's ordered
 * segment URLs or, for a master playlist, the URL of its highest-bandwidth variant. parse reads
 * the lines once, top to bottom, and fills the fields of a fresh instance. It uses attr to read
 * tag attributes (attrLong for numeric ones) and resolve to turn each relative reference into an
 * absolute URL against the playlist's own URL. isMaster reports a master playlist exactly when
 * parse picked a variant.
 */
package ca.pellador.app.record;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The small slice of HLS we need for recording: a media playlist's segment list (plus the
 * master-playlist variant picker).
 */
final class HlsPlaylist {

    final List<String> segments = new ArrayList<>();
    /**
     * Stays at 6 when the tag is absent or its value doesn't parse as a number.
     */
    double targetDuration = 6;
    long mediaSequence = 0;
    boolean ended = false;       // EXT-X-ENDLIST seen: a VOD playlist (or a finished event)
    boolean encrypted = false;   // any real (AES-128 / SAMPLE-AES / unknown) key
    String bestVariant = null;   // a master playlist: the stream URL to record instead
    String initSection = null;   // fMP4: EXT-X-MAP

    boolean isMaster() {
        return bestVariant != null;
    }

    static HlsPlaylist parse(String playlist, String baseUrl) {
        HlsPlaylist p = new HlsPlaylist();
        // Starts below zero so the first variant always wins, even one with no BANDWIDTH, because
        // attrLong gives 0 for that.
        long bestBw = -1;
        long pendingBw = 0;
        // Set by a STREAM-INF tag; the next non-tag line is then that variant's URL, not a
        // segment.
        boolean pendingVariant = false;
        // Carriage returns are removed first so CRLF playlists split into the same lines as LF
        // ones.
        for (String raw : playlist.replace("\r", "").split("\n")) {
            String line = raw.trim();
            if (line.isEmpty()) {
                continue;
            }
            if (line.startsWith("#EXT-X-STREAM-INF")) {
                pendingVariant = true;
                pendingBw = attrLong(line, "BANDWIDTH");
            } else if (line.startsWith("#EXT-X-MEDIA-SEQUENCE:")) {
                try {
                    p.mediaSequence = Long.parseLong(line.substring(line.indexOf(':') + 1).trim());
                } catch (NumberFormatException ignored) {}
            } else if (line.startsWith("#EXT-X-TARGETDURATION:")) {
                try {
                    p.targetDuration = Double.parseDouble(line.substring(line.indexOf(':') + 1).trim());
                } catch (NumberFormatException ignored) {}
            } else if (line.startsWith("#EXT-X-ENDLIST")) {
                p.ended = true;
            } else if (line.startsWith("#EXT-X-KEY")) {
                String method = attr(line, "METHOD");
                if (method != null && !method.equalsIgnoreCase("NONE")) {
                    p.encrypted = true;
                }
            } else if (line.startsWith("#EXT-X-MAP")) {
                String uri = attr(line, "URI");
                if (uri != null) {
                    p.initSection = resolve(baseUrl, uri);
                }
            } else if (!line.startsWith("#")) {
                if (pendingVariant) {
                    // The strict comparison keeps the earlier of two equal bandwidths: 800000
                    // followed by 800000 keeps the first URL.
                    if (pendingBw > bestBw) {
                        bestBw = pendingBw;
                        p.bestVariant = resolve(baseUrl, line);
                    }
                    pendingVariant = false;
                } else {
                    p.segments.add(resolve(baseUrl, line));
                }
            }
        }
        return p;
    }

    /** Reads one HLS attribute value, quoted or not; quoted values may contain commas. */
    static String attr(String line, String name) {
        String upper = line.toUpperCase(Locale.US);
        String key = name.toUpperCase(Locale.US) + "=";
        int i = upper.indexOf(key);
        // Skips matches that sit inside a longer attribute name. Looking up BANDWIDTH in
        // ":AVERAGE-BANDWIDTH=1,BANDWIDTH=2", the first hit follows '-' and is skipped, and the
        // second follows ',' and gives "2".
        while (i > 0 && upper.charAt(i - 1) != ':' && upper.charAt(i - 1) != ',') {
            i = upper.indexOf(key, i + 1);
        }
        if (i < 0) {
            return null;
        }
        int start = i + key.length();
        if (start < line.length() && line.charAt(start) == '"') {
            int end = line.indexOf('"', start + 1);
            // An unterminated quote returns everything after the opening quote.
            return end < 0 ? line.substring(start + 1) : line.substring(start + 1, end);
        }
        int end = line.indexOf(',', start);
        return (end < 0 ? line.substring(start) : line.substring(start, end)).trim();
    }

    private static long attrLong(String line, String name) {
        String v = attr(line, name);
        // Both a missing and a non-numeric attribute count as bandwidth 0.
        if (v == null) {
            return 0;
        }
        try {
            return Long.parseLong(v);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Resolves a playlist/segment reference against the playlist's own URL. */
    static String resolve(String base, String ref) {
        // Absolute http(s) references are returned unchanged and are never passed to URI.
        if (ref.startsWith("http://") || ref.startsWith("https://")) {
            return ref;
        }
        try {
            // URI rejects unencoded spaces, so encode them first.
            return URI.create(base).resolve(ref.replace(" ", "%20")).toString();
        } catch (Exception e) {
            // A malformed base or reference leaves the reference as written.
            return ref;
        }
    }
}
