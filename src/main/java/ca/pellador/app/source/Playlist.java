package ca.pellador.app.source;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Everything loaded from a provider: its categories, the channel lineup and
 * the on-demand library.
 */
public final class Playlist {

    public final List<Category> categories = new ArrayList<>();
    public final List<Channel> channels = new ArrayList<>();

    /** XMLTV guide URL declared by the source (m3u header), empty if none. */
    public String providerEpgUrl = "";
    /** Short account summary text. */
    public String accountInfo = "";

    /** On-demand library (empty when the provider has none). */
    public final List<Category> movieCategories = new ArrayList<>();
    public final List<VodItem> movies = new ArrayList<>();
    public final List<Category> showCategories = new ArrayList<>();
    public final List<VodItem> shows = new ArrayList<>();

    /**
     * Guarantee every channel points at a category that exists, creating
     * missing ones; channels with no category go to "__other".
     */
    public void fillMissingCategories(String otherName) {
        // Existing categories are indexed by id so lookups below find them.
        Map<String, Category> byId = new LinkedHashMap<>();
        for (Category c : categories) byId.put(c.id, c);
        for (Channel ch : channels) {
            // A null or empty category id moves to "__other".
            if (ch.categoryId == null || ch.categoryId.isEmpty()) ch.categoryId = "__other";
            if (!byId.containsKey(ch.categoryId)) {
                // A category created for an unknown id uses the id itself as its label.
                String label = ch.categoryId.equals("__other") ? otherName : ch.categoryId;
                Category fresh = new Category(ch.categoryId, label);
                byId.put(fresh.id, fresh);
                categories.add(fresh);
            }
        }
        // Recount and drop categories nothing maps to.
        for (Category c : categories) c.count = 0;
        // Never null here: the first loop added every channel's id.
        for (Channel ch : channels) byId.get(ch.categoryId).count++;
        List<Category> kept = new ArrayList<>();
        // Categories with no channels are dropped, including "Uncategorised" when nothing uses it.
        for (Category c : categories) if (c.count > 0) kept.add(c);
        categories.clear();
        categories.addAll(kept);
    }

    /**
     * Make channel keys unique. The m3u source derives keys from group|name,
     * which playlists can repeat, so duplicates get a numbered suffix.
     */
    public void dedupeKeys() {
        java.util.Map<String, Integer> seen = new java.util.HashMap<>();
        for (Channel ch : channels) {
            Integer n = seen.get(ch.key);
            if (n == null) {
                seen.put(ch.key, 1);
            } else {
                seen.put(ch.key, n + 1);
                // Three "m3u:News|CNN" keys become "m3u:News|CNN", "m3u:News|CNN#1" and
                // "m3u:News|CNN#2".
                ch.key = ch.key + "#" + n;     // first occurrence keeps its key
            }
        }
    }
}
