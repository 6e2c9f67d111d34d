/*
 * Holds one provider's settings as plain public fields and moves them to and from JSON under
 * matching key names. A profile written by toJson and read back by fromJson has the same id and
 * values. copy gives a separate object with the same id, so saving it replaces the original in a
 * store that matches on id. typeLabel and displayHost derive the text the screens show from type
 * and url.
 */
package ca.pellador.app.data;

import java.net.URI;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One provider login: its kind ("xtream", "m3u" or "stalker"), address and the
 * credentials that kind uses. Every field is non-null; unused ones stay "".
 */
public final class Profile {
    /** Stable id; favourites, guide data and recordings key off it. */
    public String id = UUID.randomUUID().toString();
    public String name = "";
    /**
     * Any value other than "m3u" or "stalker" is labelled Xtream by typeLabel.
     */
    public String type = "xtream";
    public String url = "";
    public String username = "";
    public String password = "";
    public String mac = "";
    public String serial = "";
    public String deviceId = "";
    /** Explicit XMLTV link; "" = use the provider's own. */
    public String epgUrl = "";
    /** "" = the source's default headers. */
    public String userAgent = "";
    /** Xtream live output: "auto", "ts" or "m3u8". */
    public String streamFormat = "auto";

    /** A field-for-field copy with the same id. */
    public Profile copy() {
        Profile p = new Profile();
        p.id = id;
        p.name = name;
        p.type = type;
        p.url = url;
        p.username = username;
        p.password = password;
        p.mac = mac;
        p.serial = serial;
        p.deviceId = deviceId;
        p.epgUrl = epgUrl;
        p.userAgent = userAgent;
        p.streamFormat = streamFormat;
        return p;
    }

    /**
     * Writes every field, the password included, under the key that fromJson reads it back from.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject o = new JSONObject();
        o.put("id", id);
        o.put("name", name);
        o.put("type", type);
        o.put("url", url);
        o.put("username", username);
        o.put("password", password);
        o.put("mac", mac);
        o.put("serial", serial);
        o.put("deviceId", deviceId);
        o.put("epgUrl", epgUrl);
        o.put("userAgent", userAgent);
        o.put("streamFormat", streamFormat);
        return o;
    }

    /** Missing keys take the defaults above; a missing id gets a new one. */
    public static Profile fromJson(JSONObject o) {
        Profile p = new Profile();
        // The fallback is the random id the field initializer just made, so an entry without "id"
        // becomes a new provider instead of replacing one.
        p.id = o.optString("id", p.id);
        p.name = o.optString("name", "");
        p.type = o.optString("type", "xtream");
        p.url = o.optString("url", "");
        p.username = o.optString("username", "");
        p.password = o.optString("password", "");
        p.mac = o.optString("mac", "");
        p.serial = o.optString("serial", "");
        p.deviceId = o.optString("deviceId", "");
        p.epgUrl = o.optString("epgUrl", "");
        p.userAgent = o.optString("userAgent", "");
        p.streamFormat = o.optString("streamFormat", "auto");
        return p;
    }

    /** Kind of provider, as the screens show it. */
    public String typeLabel() {
        // Unknown kinds, as well as "xtream", fall to the default and show as Xtream.
        switch (type) {
            case "m3u": return "M3U playlist";
            case "stalker": return "MAG portal";
            default: return "Xtream";
        }
    }

    /** Host and port of the address, e.g. "example.com:8080"; "" when it has none. */
    public String displayHost() {
        try {
            // Trimmed first because a stray space makes the URI constructor throw. An address
            // without a scheme, such as "example.com:8080", parses with "example.com" as its
            // scheme and no host, so it gives "".
            URI u = new URI(url.trim());
            if (u.getHost() == null) return "";
            return u.getPort() < 0 ? u.getHost() : u.getHost() + ":" + u.getPort();
        } catch (Exception e) {
            // A malformed address also gives "", so callers never see the exception.
            return "";
        }
    }
}
