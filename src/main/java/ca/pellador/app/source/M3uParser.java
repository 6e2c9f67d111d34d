/*
 * Turns an extended M3U playlist, read line by line, into a Playlist of live channels, their
 * categories and an on-demand library. parse collects per-entry state (attributes, title, group,
 * user agent) from #EXTINF, #EXTGRP and #EXTVLCOPT lines until a non-directive line, taken as the
 * stream URL, consumes it. That entry goes to VodCollector when vodKind classes it as a movie or
 * episode; otherwise it becomes a Channel under a category named after its group. After reading,
 * channel categories are recounted, channel keys deduplicated, and VodCollector.finish copies VOD
 * categories and sorted shows into the playlist, so it must run after the last add.
 */
package ca.pellador.app.source;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses extended M3U playlists.
 *
 * <p>A flat list of {@code #EXTINF} lines, each followed by a stream URL.
 * There is no auth handshake — the URL in the file is the stream.
 */
public final class M3uParser {

    private M3uParser() {}

    // Upper bound on live channels and on VOD entries; parsing stops once
    // either is reached.
    private static final int MAX_CHANNELS = 200000;

    // Matches key="value" pairs inside the #EXTINF line.
    private static final Pattern ATTR = Pattern.compile("([A-Za-z0-9_-]+)\\s*=\\s*\"([^\"]*)\"");

    /**
     * Reads until end of stream or until either cap is hit; the reader is not closed here. A
     * playlist with nothing in it is returned as is, and the caller decides whether that is an
     * error.
     */
    public static Playlist parse(BufferedReader reader) throws IOException {
        Playlist p = new Playlist();
        Map<String, Category> catsByGroup = new LinkedHashMap<>();
        VodCollector vod = new VodCollector(p);

        String line;
        Map<String, String> pending = null;   // attrs from the #EXTINF awaiting a URL
        String pendingTitle = null;
        String pendingGroup = null;           // #EXTGRP (often used instead of group-title)
        String pendingUa = null;               // #EXTVLCOPT:http-user-agent=...
        boolean firstLine = true;
        // n counts live channels only and doubles as the fallback channel number and title; vodN
        // counts VOD entries separately against the same cap.
        int n = 0;
        int vodN = 0;

        while ((line = reader.readLine()) != null) {
            if (firstLine) {                                    // BOM on the first line only
                // The BOM must be removed before trim, because trim does not strip U+FEFF and the
                // header would then not match "#EXTM3U".
                if (line.startsWith("\uFEFF")) line = line.substring(1);
                firstLine = false;
            }
            line = line.trim();
            if (line.isEmpty()) continue;

            if (line.startsWith("#EXTM3U")) {
                Map<String, String> head = attributes(line);                 // x-tvg-url / url-tvg / tvg-url → XMLTV
                // Header keys are already lowercased by attributes; url-tvg wins over x-tvg-url,
                // which wins over tvg-url.
                String epg = firstNonEmpty(head.get("url-tvg"), head.get("x-tvg-url"), head.get("tvg-url"));
                if (epg != null) {
                    // Only the first listed guide is kept, e.g. "a.xml, b.xml" gives "a.xml"; a
                    // later #EXTM3U line overwrites it.
                    String[] multi = epg.split(",");                 // Can be comma-separated
                    p.providerEpgUrl = multi[0].trim();
                }
                continue;
            }

            if (line.startsWith("#EXTINF")) {
                // #EXTINF:<duration> <attrs>, <title>
                int colon = line.indexOf(':');
                String rest = colon >= 0 ? line.substring(colon + 1) : "";
                // Splitting on a comma outside quotes keeps quoted values intact: for -1
                // group-title="News, Local",CBC the attribute part is -1 group-title="News, Local"
                // and the title is CBC. With no comma the whole rest is attributes and the title
                // is empty.
                int comma = commaOutsideQuotes(rest);
                String attrPart = comma >= 0 ? rest.substring(0, comma) : rest;
                pendingTitle = comma >= 0 ? rest.substring(comma + 1).trim() : "";
                pending = attributes(attrPart);
                // A new #EXTINF discards any #EXTGRP or user agent seen before it, so those lines
                // only apply when they follow the #EXTINF.
                pendingGroup = null;
                pendingUa = null;
            } else if (line.startsWith("#EXTGRP:")) {
                pendingGroup = line.substring("#EXTGRP:".length()).trim();
            } else if (line.startsWith("#EXTVLCOPT:")) {
                // #EXTVLCOPT:http-user-agent=Mozilla/5.0 ... (applies to the next URL)
                String opt = line.substring("#EXTVLCOPT:".length()).trim();
                // The option name is matched case-insensitively, but the user-agent value keeps
                // its original case.
                String lower = opt.toLowerCase(Locale.US);
                if (lower.startsWith("http-user-agent=")) {
                    pendingUa = opt.substring("http-user-agent=".length()).trim();
                }
            } else if (line.startsWith("#")) {
                // Other directives (#EXTVLCOPT is consumed above). Ignored.
            } else {
                // This is the URL line; it may come without a preceding #EXTINF.
                if (pending == null) pending = new HashMap<>();
                // A bare URL line gets an empty attribute map, so it falls through to the numbered
                // default title and the "Uncategorised" group.
                Map<String, String> a = pending;
                if (pendingTitle == null || pendingTitle.isEmpty()) {
                    pendingTitle = a.get("tvg-name");
                }
                // The fallback uses the live count even for VOD entries, e.g. the third live
                // channel without a title or tvg-name becomes "Channel 3".
                if (pendingTitle == null || pendingTitle.isEmpty()) pendingTitle = "Channel " + (n + 1);
                // The group-title attribute takes precedence over #EXTGRP.
                String groupTitle = firstNonEmpty(a.get("group-title"), pendingGroup);
                if (groupTitle == null) groupTitle = "Uncategorised";

                String tvgType = a.get("tvg-type");
                int kind = vodKind(line, tvgType);
                if (kind != 0) {
                    vod.add(kind, groupTitle, pendingTitle, line,
                            emptyToNull(a.get("tvg-logo")), pendingUa);
                    // Indexed as a VOD item.
                    vodN++;
                    // VOD entries never create live categories or channels, and the state reset
                    // below keeps their attributes from leaking into the next URL.
                    if (vodN >= MAX_CHANNELS) break;
                    pending = null; pendingTitle = null; pendingGroup = null; pendingUa = null;
                    continue;
                }

                // Categories are keyed by the exact group text, so "News" and "news" become
                // separate categories with ids "g:News" and "g:news".
                Category cat = catsByGroup.get(groupTitle);
                if (cat == null) {
                    cat = new Category("g:" + groupTitle, groupTitle);
                    catsByGroup.put(groupTitle, cat);
                    p.categories.add(cat);
                }

                Channel ch = new Channel();
                ch.name = pendingTitle;
                ch.streamUrl = line;
                ch.categoryId = cat.id;
                ch.logo = emptyToNull(a.get("tvg-logo"));
                String tvgId = a.get("tvg-id");
                ch.epgId = tvgId == null ? "" : tvgId.trim();
                ch.userAgent = pendingUa;
                String chno = a.get("tvg-chno");
                // A missing or non-numeric tvg-chno falls back to the position, so numbers may
                // repeat when the playlist mixes both.
                ch.number = parseInt(chno, n + 1);
                // Repeated group and name pairs are resolved by dedupeKeys after the loop, e.g. a
                // second "m3u:News|CBC" becomes "m3u:News|CBC#1".
                ch.key = "m3u:" + groupTitle + "|" + ch.name;
                p.channels.add(ch);
                n++;
                if (n >= MAX_CHANNELS) break;

                pending = null; pendingTitle = null; pendingGroup = null; pendingUa = null;
            }
        }

        // Recounts channels per category and drops categories with none.
        p.fillMissingCategories("Uncategorised");
        p.dedupeKeys();
        vod.finish();
        return p;
    }

    /**
     * Classify an entry as a movie/episode by URL shape ({@code /movie/},
     * {@code /series/}) or provider tag; 0 = keep as a live channel.
     */
    static int vodKind(String url, String tvgType) {
        // An explicit tvg-type wins; "live" keeps the entry live even if its URL contains /movie/,
        // and an unknown tag falls through to the URL check.
        if (tvgType != null) {
            String t = tvgType.trim().toLowerCase(Locale.US);
            if (t.equals("movie") || t.equals("movies") || t.equals("vod")) return VodItem.MOVIE;
            if (t.equals("series") || t.equals("show") || t.equals("episode")) return VodItem.EPISODE;
            if (t.equals("live")) return 0;
        }
        String u = url.toLowerCase(Locale.US);
        // The query string is cut off so a parameter containing "/movie/" does not make a live
        // stream look like VOD.
        int q = u.indexOf('?');
        if (q >= 0) u = u.substring(0, q);
        if (u.contains("/movie/") || u.contains("/movies/")) return VodItem.MOVIE;
        if (u.contains("/series/")) return VodItem.EPISODE;
        return 0;
    }

    /**
     * Split "Show Name S01 E02 - Episode Title" → {showName, season, episode,
     * episodeTitle}, or null when there is no season/episode marker.
     */
    private static final Pattern EPISODE = Pattern.compile(
            "^(.*?)[\\s._:-]*\\bS(\\d{1,3})[\\s._-]*E(\\d{1,4})\\b\\s*[-:]?\\s*(.*)$",
            Pattern.CASE_INSENSITIVE);

    /**
     * For "Show Name S01 E02 - Pilot" this returns {"Show Name", "01", "02", "Pilot"}; leading
     * zeros stay in the strings. A name starting with the marker, like "S01E02", yields an empty
     * show and returns null.
     */
    static String[] splitEpisode(String name) {
        Matcher m = EPISODE.matcher(name.trim());
        if (!m.matches()) return null;
        String show = m.group(1).replaceAll("[\\s._:-]+$", "").trim();
        if (show.isEmpty()) return null;
        return new String[] { show, m.group(2), m.group(3), m.group(4).trim() };
    }

    /** Groups VOD m3u entries into movies + folder-tree series. */
    private static final class VodCollector {
        /**
         * shows is keyed by group plus lowercased show name, so the same show in two groups
         * becomes two series; looseEp counts marker-less episodes per show key.
         */
        private final Playlist p;
        private final Map<String, Category> movieCats = new LinkedHashMap<>();
        private final Map<String, Category> seriesCats = new LinkedHashMap<>();
        private final Map<String, VodItem> shows = new LinkedHashMap<>();   // keyed cat|show
        private final Map<String, Integer> looseEp = new java.util.HashMap<>();

        VodCollector(Playlist p) { this.p = p; }

        void add(int kind, String group, String name, String url, String logo, String userAgent) {
            if (kind == VodItem.MOVIE) {
                Category c = movieCats.get(group);
                if (c == null) { c = new Category("m:" + group, group); movieCats.put(group, c); }
                c.count++;
                VodItem m = new VodItem();
                m.kind = VodItem.MOVIE;
                // Ids come from the current list size, giving "m0", "m1" and so on, unique within
                // one parse.
                m.id = "m" + p.movies.size();
                m.name = name;
                m.poster = logo;
                m.categoryId = c.id;
                m.streamUrl = url;
                m.userAgent = userAgent;
                // Pull the year out of "Name (1999)" / "Name [1999]" / "Name 1999".
                java.util.regex.Matcher y = java.util.regex.Pattern
                        .compile("[(\\[\\s-]((19|20)\\d{2})[)\\]]?\\s*$").matcher(name);
                // The year must end the name and follow "(", "[", a space or "-", e.g. "Heat
                // (1995)" gives "1995"; the pattern is recompiled on every movie.
                if (y.find()) m.year = y.group(1);
                m.detailed = true;
                p.movies.add(m);
            } else {
                Category c = seriesCats.get(group);
                if (c == null) { c = new Category("s:" + group, group); seriesCats.put(group, c); }
                String[] sp = splitEpisode(name);
                String showName = sp == null ? name : sp[0];

                // Lowercasing merges "The Office" and "the office" into one series, which keeps
                // the name and poster of its first entry.
                String sKey = group + "|" + showName.toLowerCase(Locale.ROOT);
                VodItem show = shows.get(sKey);
                if (show == null) {
                    show = new VodItem();
                    show.kind = VodItem.SERIES;
                    show.id = "s" + shows.size();
                    show.name = showName;
                    show.poster = logo;
                    show.categoryId = c.id;
                    show.seasons = new ArrayList<>();
                    show.detailed = true;
                    shows.put(sKey, show);
                    c.count++;                   // count = shows, not episodes
                }
                int season = sp == null ? 1 : parseInt(sp[1], 1);
                // Entries without a season/episode marker go to season 1 and are numbered 1, 2, 3
                // per show in arrival order.
                int ep = sp == null
                        ? (looseEp.merge(sKey, 1, Integer::sum))
                        : parseInt(sp[2], 1);

                Season s = null;
                // A linear scan; seasons stay in arrival order until finish sorts them.
                for (Season x : show.seasons) if (x.number == season) { s = x; break; }
                if (s == null) {
                    s = new Season();
                    s.number = season;
                    s.episodesLoaded = true;
                    show.seasons.add(s);
                }
                VodItem e = new VodItem();
                e.kind = VodItem.EPISODE;
                // The suffix is the list position, not the episode number, so two entries with the
                // same episode number still get distinct ids, e.g. "s0e1_0" and "s0e1_1".
                e.id = show.id + "e" + s.number + "_" + s.episodes.size();
                e.season = season;
                e.episode = ep;
                e.name = sp == null ? "" : sp[3];
                if (e.name.isEmpty()) e.name = "Episode " + ep;
                // An episode with no logo inherits the series poster.
                e.poster = logo != null ? logo : show.poster;
                e.streamUrl = url;
                e.userAgent = userAgent;
                e.detailed = true;
                s.episodes.add(e);
            }
        }

        /**
         * Calling this twice would add every category and show a second time. The sorts are
         * stable, so episodes with equal numbers keep playlist order.
         */
        void finish() {
            p.movieCategories.addAll(movieCats.values());
            p.showCategories.addAll(seriesCats.values());
            for (VodItem show : shows.values()) {
                java.util.Collections.sort(show.seasons,
                        (a, b) -> Integer.compare(a.number, b.number));
                for (Season s : show.seasons) java.util.Collections.sort(s.episodes,
                        (a, b) -> Integer.compare(a.episode, b.episode));
                p.shows.add(show);
            }
        }
    }

    /** Pull all key="value" pairs out of an #EXTINF attribute block. */
    static Map<String, String> attributes(String s) {
        // Keys are lowercased and values kept verbatim; a repeated key keeps the last value, and
        // values cannot contain a double quote.
        Map<String, String> out = new HashMap<>();
        Matcher m = ATTR.matcher(s);
        while (m.find()) out.put(m.group(1).toLowerCase(Locale.US), m.group(2));
        return out;
    }

    /** Index of the first comma that isn't inside a quoted attribute value. */
    static int commaOutsideQuotes(String s) {
        // Each quote toggles the state; escaped quotes are not recognised.
        boolean inQuotes = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"') inQuotes = !inQuotes;
            else if (c == ',' && !inQuotes) return i;
        }
        return -1;
    }

    private static String firstNonEmpty(String... vals) {
        // Returns the trimmed first value with visible text, or null if every value is null or
        // blank.
        for (String v : vals) if (v != null && !v.trim().isEmpty()) return v.trim();
        return null;
    }

    private static String emptyToNull(String s) {
        return (s == null || s.trim().isEmpty()) ? null : s.trim();
    }

    private static int parseInt(String s, int fallback) {
        if (s == null) return fallback;
        // Surrounding spaces are tolerated ("12 " gives 12), but "12a" or an out-of-range number
        // returns the fallback.
        try { return Integer.parseInt(s.trim()); }
        catch (NumberFormatException e) { return fallback; }
    }
}
