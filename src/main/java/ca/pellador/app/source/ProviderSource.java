package ca.pellador.app.source;

import java.util.List;
import java.util.Map;

/**
 * The one thing the rest of the app is allowed to know about a list of
 * channels.
 *
 * <p>The players are given a stream URL and a {@code Map<String,String>} of
 * request headers. Everything protocol-shaped happens behind this interface,
 * before the player is reached.
 */
public interface ProviderSource {

    /**
     * Authenticate (if the protocol needs to) and fetch the full channel list
     * plus category list. Blocking — call this off the UI thread.
     */
    Playlist load() throws Exception;

    /**
     * Turn a channel into a URL the player can open. For M3U it's just
     * {@code channel.streamUrl}.
     */
    String resolveStreamUrl(Channel channel) throws Exception;

    /**
     * Headers that must accompany the stream request.
     */
    Map<String, String> playbackHeaders(Channel channel);

    /**
     * Short programme list (now + a few next) for one channel. May return an
     * empty list.
     */
    List<Program> shortEpg(Channel channel) throws Exception;

    // --- On-demand library. Every method has a default so a live-TV-only
    // --- source need not implement them.

    default java.util.List<Category> movieCategories() throws Exception { return java.util.Collections.emptyList(); }
    default java.util.List<Category> seriesCategories() throws Exception { return java.util.Collections.emptyList(); }

    /** One page of the movie/series list for a category. */
    default VodPage vodPage(int kind, String categoryId, int page) throws Exception {
        // An empty page, meaning no items.
        return new VodPage();
    }

    default void vodDetails(VodItem item) throws Exception { /* sources without detail calls no-op */ }

    default java.util.List<Season> seasons(VodItem series) throws Exception {
        // This returns the item's own list, not a copy. A null list gives a new empty list that is
        // not stored on the item.
        return series.seasons == null ? new java.util.ArrayList<>() : series.seasons;
    }

    /** Fills {@code season.episodes} if the source loads them lazily. Default: already loaded. */
    default void loadEpisodes(VodItem series, Season season) throws Exception {
        // Marks the season loaded without fetching anything.
        season.episodesLoaded = true;
    }

    /** Headers for a VOD play request; defaults to the live-channel set. */
    default java.util.Map<java.lang.String,java.lang.String> vodHeaders(VodItem item) {
        // The twin carries the item's user-agent, so per-item agents reach playbackHeaders.
        return playbackHeaders(Channel.forVod(item));
    }

    /** Resolve a movie/episode to a playable URL. */
    default String resolveVodUrl(VodItem item) throws Exception {
        // A null or empty link throws IOException instead of returning a blank URL.
        if (item.streamUrl == null || item.streamUrl.isEmpty()) {
            throw new java.io.IOException("This title has no stream link.");
        }
        return item.streamUrl;
    }
}
