/*
 * Turns a list of profiles into one indented JSON text tagged with a kind and a version, and back
 * again. read rejects any text whose kind does not match, and merge hands the parsed profiles to
 * ProfileStore.save one by one.
 */
package ca.pellador.app.data;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Export and import of the saved providers as a JSON file. Logins are written
 * in the clear, so the file must be kept private.
 */
public final class ProfileBackup {
    private static final String KIND = "provider-backup";
    private static final int VERSION = 1;

    private ProfileBackup() {}

    /** The backup text for these providers. */
    public static String write(List<Profile> list) throws JSONException {
        JSONArray a = new JSONArray();
        for (Profile p : list) a.put(p.toJson());
        JSONObject o = new JSONObject();
        o.put("kind", KIND);
        o.put("version", VERSION);
        o.put("providers", a);
        return o.toString(2);
    }

    /**
     * The providers in a backup text.
     *
     * @throws IllegalArgumentException with a message for the user when the text is not a provider backup
     */
    public static List<Profile> read(String text) {
        JSONArray a;
        try {
            JSONObject o = new JSONObject(text.trim());
            // A JSON object of another kind is routed into the same catch, so every mismatch gives
            // the one user message; the version is not looked at here.
            if (!KIND.equals(o.optString("kind"))) throw new JSONException("not a backup");
            a = o.getJSONArray("providers");
        } catch (JSONException e) {
            throw new IllegalArgumentException("That file isn't a provider backup from this app.");
        }
        List<Profile> out = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) {
            // optJSONObject gives null for an entry that is not an object, so such entries are
            // skipped instead of failing the whole import.
            JSONObject p = a.optJSONObject(i);
            if (p != null) out.add(Profile.fromJson(p));
        }
        return out;
    }

    /** Saves each provider into the store (the same id replaces); returns how many were saved. */
    public static int merge(ProfileStore store, List<Profile> list) throws JSONException {
        for (Profile p : list) store.save(p);
        // Counts the entries given, so two entries with one id count as 2 even though the second
        // replaces the first in the store.
        return list.size();
    }
}
