/*
 * Serves a playlist fetched from the profile URL, with no login step. load downloads and parses
 * it, then caches it in loaded; the VOD list methods read that cache, so they return empty results
 * until a load has succeeded. Request headers start from the profile user agent, and an entry's
 * own user agent replaces it for playback.
 */
package ca.pellador.app.source;

import ca.pellador.app.data.Profile;
import ca.pellador.app.net.Http;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A provider that is just a playlist URL.
 *
 * <p>{@link #resolveStreamUrl} can't fail, because there is no handshake —
 * the URL in the file is the stream.
 */
public final class M3uSource implements ProviderSource {

    private final Profile profile;
    /** Last loaded playlist; backs the VOD lists. */
    private Playlist loaded;

    public M3uSource(Profile profile) {
        this.profile = profile;
    }

    private Map<String, String> headers() {
        Map<String, String> h = new HashMap<>();
        if (!profile.userAgent.isEmpty()) h.put("User-Agent", profile.userAgent);
        return h;
    }

    @Override
    public Playlist load() throws Exception {
        // Read as UTF-8 through a 64 KB buffer; both the stream and the reader are closed when the
        // block exits, including on a parse error.
        try (InputStream in = Http.open(profile.url, headers());
             BufferedReader reader = new BufferedReader(
                     new InputStreamReader(in, StandardCharsets.UTF_8), 64 * 1024)) {
            Playlist p = M3uParser.parse(reader);
            // Only a playlist with no live channels, movies or shows is rejected, so a VOD-only
            // playlist loads.
            if (p.channels.isEmpty() && p.movies.isEmpty() && p.shows.isEmpty()) {
                throw new IOException("The playlist loaded but has no channels in it.");
            }
            // Builds a summary such as "120 channels · 40 movies · 3 shows"; the channel count is
            // shown even when zero.
            StringBuilder info = new StringBuilder(p.channels.size() + " channels");
            if (!p.movies.isEmpty()) info.append(" · ").append(p.movies.size()).append(" movies");
            if (!p.shows.isEmpty()) info.append(" · ").append(p.shows.size()).append(" shows");
            p.accountInfo = info.toString();
            // The cache is replaced only after a successful load, so a failed reload leaves the
            // previous playlist in use.
            this.loaded = p;
            return p;
        }
    }

    @Override public java.util.List<Category> movieCategories() {
        // Returns the playlist's own list rather than a copy.
        return loaded == null ? java.util.Collections.emptyList() : loaded.movieCategories;
    }
    @Override public java.util.List<Category> seriesCategories() {
        return loaded == null ? java.util.Collections.emptyList() : loaded.showCategories;
    }
    @Override public VodPage vodPage(int kind, String categoryId, int page) {
        VodPage out = new VodPage();
        // The whole library is page 1; any higher page is empty.
        if (loaded == null || page > 1) return out;   // whole library is one page
        java.util.List<VodItem> src = kind == VodItem.SERIES ? loaded.shows : loaded.movies;
        // A null category or an id starting with "__" selects every item; any kind other than
        // SERIES lists movies.
        final boolean all = categoryId == null || categoryId.startsWith("__");
        for (VodItem v : src) {
            if (all || v.categoryId.equals(categoryId)) out.items.add(v);
        }
        return out;
    }
    @Override public Map<java.lang.String,java.lang.String> vodHeaders(VodItem item) {
        Map<java.lang.String,java.lang.String> h = headers();
        // The item's own user agent replaces the profile one, matching playbackHeaders for
        // channels.
        if (item.userAgent != null && !item.userAgent.isEmpty()) h.put("User-Agent", item.userAgent);
        return h;
    }

    @Override
    public String resolveStreamUrl(Channel channel) {
        return channel.streamUrl;
    }

    @Override
    public Map<String, String> playbackHeaders(Channel channel) {
        Map<String, String> h = headers();
        // Per-entry user-agent overrides the profile default.
        if (channel.userAgent != null && !channel.userAgent.isEmpty()) {
            h.put("User-Agent", channel.userAgent);
        }
        return h;
    }

    @Override
    public List<Program> shortEpg(Channel channel) {
        // This source has no per-channel guide call.
        return Collections.emptyList();
    }
}
