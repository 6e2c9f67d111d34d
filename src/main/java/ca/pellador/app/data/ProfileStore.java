/*
 * Keeps every provider in one JSON array string under "profiles" and rewrites the whole array on
 * each save or delete, so every read parses it again. Extras for each provider live under keys
 * built from its id ("fav_", "guide_url_", "guide_time_"), and delete removes them together with
 * the entry. The active mark is only an id, which getActiveId checks against the stored list each
 * time. The synchronized methods share one lock, so the read-modify-write in save, delete or
 * toggleFavourite cannot interleave with another synchronized call.
 */
package ca.pellador.app.data;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The saved providers, kept as a JSON array in the app's private preferences,
 * plus what is kept per provider: the active mark, favourites and when its
 * guide was last downloaded.
 */
public final class ProfileStore {
    private static final String KEY_PROFILES = "profiles";
    private static final String KEY_ACTIVE = "active";

    private final SharedPreferences prefs;

    public ProfileStore(Context c) {
        // The application context is used so the store holds no reference to whatever component
        // created it.
        prefs = c.getApplicationContext().getSharedPreferences("profiles", Context.MODE_PRIVATE);
    }

    /** Stored providers in the order they were added; null when the stored text can't be read. */
    private List<Profile> read() {
        List<Profile> out = new ArrayList<>();
        String raw = prefs.getString(KEY_PROFILES, null);
        // Nothing saved yet gives an empty list, not a failure.
        if (raw == null) return out;
        try {
            JSONArray a = new JSONArray(raw);
            for (int i = 0; i < a.length(); i++) out.add(Profile.fromJson(a.getJSONObject(i)));
            return out;
        } catch (JSONException e) {
            android.util.Log.w("PellaDor", "Saved providers couldn't be read", e);
            // Returning null instead of an empty list lets loadFailed tell a damaged store from an
            // empty one.
            return null;
        }
    }

    private void write(List<Profile> list) throws JSONException {
        JSONArray a = new JSONArray();
        for (Profile p : list) a.put(p.toJson());
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a read that follows sees the change.
        prefs.edit().putString(KEY_PROFILES, a.toString()).apply();
    }

    public synchronized List<Profile> all() {
        List<Profile> list = read();
        return list == null ? new ArrayList<>() : list;
    }

    /** True when providers are stored but could not be read back. */
    public synchronized boolean loadFailed() {
        return read() == null;
    }

    /** The provider with this id, or null. */
    public synchronized Profile get(String id) {
        for (Profile p : all()) if (p.id.equals(id)) return p;
        return null;
    }

    /** Adds the provider, or replaces the stored one with the same id in its place. */
    public synchronized void save(Profile p) throws JSONException {
        List<Profile> list = all();
        boolean replaced = false;
        for (int i = 0; i < list.size(); i++) {
            // The loop does not stop at the first match, so every stored entry with this id
            // becomes p. A new id is appended at the end, which keeps the order of addition.
            if (list.get(i).id.equals(p.id)) {
                list.set(i, p);
                replaced = true;
            }
        }
        if (!replaced) list.add(p);
        write(list);
    }

    /** Removes the provider with its favourites, guide info and active mark. */
    public synchronized void delete(String id) throws JSONException {
        List<Profile> list = all();
        // Walks backwards so that removing an entry does not shift the ones still to be checked.
        for (int i = list.size() - 1; i >= 0; i--) if (list.get(i).id.equals(id)) list.remove(i);
        write(list);
        SharedPreferences.Editor ed = prefs.edit().remove(favKey(id));
        // The active mark is cleared only when it points at this provider.
        if (id.equals(prefs.getString(KEY_ACTIVE, null))) ed.remove(KEY_ACTIVE);
        ed.apply();
        clearGuideMeta(id);
    }

    public void setActive(String id) {
        prefs.edit().putString(KEY_ACTIVE, id).apply();
    }

    /**
     * Id of the active provider. When none is marked, or the marked one is gone,
     * the first stored provider counts as active; null when there are none.
     */
    public synchronized String getActiveId() {
        List<Profile> list = all();
        String id = prefs.getString(KEY_ACTIVE, null);
        for (Profile p : list) if (p.id.equals(id)) return id;
        // Example: with providers a and b stored and the mark on an id that was deleted, the
        // answer is a.
        return list.isEmpty() ? null : list.get(0).id;
    }

    /** The active provider, or null when there are none. */
    public synchronized Profile getActive() {
        String id = getActiveId();
        return id == null ? null : get(id);
    }

    /** Keys of this provider's favourite channels. A copy: changing it changes nothing stored. */
    public Set<String> favourites(String profileId) {
        return new HashSet<>(prefs.getStringSet(favKey(profileId), Collections.emptySet()));
    }

    /** Adds or removes a favourite channel; returns whether it is now a favourite. */
    public synchronized boolean toggleFavourite(String profileId, String channelKey) {
        Set<String> favs = favourites(profileId);
        // remove returns true when the key was present, so now is false after a removal and true
        // after an addition.
        boolean now = !favs.remove(channelKey);
        if (now) favs.add(channelKey);
        // The whole changed copy is written back under the same key.
        prefs.edit().putStringSet(favKey(profileId), favs).apply();
        return now;
    }

    /** When this provider's guide was last downloaded (epoch millis), 0 if never. */
    public long lastGuideRefresh(String profileId) {
        return prefs.getLong("guide_time_" + profileId, 0);
    }

    /** Hash of the guide address last downloaded, "" if none. */
    public String lastGuideUrl(String profileId) {
        return prefs.getString("guide_url_" + profileId, "");
    }

    public void setGuideRefreshed(String profileId, String urlHash, long time) {
        // A single editor is used, so the hash and the time are applied together.
        prefs.edit()
                .putString("guide_url_" + profileId, urlHash)
                .putLong("guide_time_" + profileId, time)
                .apply();
    }

    public void clearGuideMeta(String profileId) {
        prefs.edit()
                .remove("guide_url_" + profileId)
                .remove("guide_time_" + profileId)
                .apply();
    }

    private static String favKey(String profileId) {
        return "fav_" + profileId;
    }
}
