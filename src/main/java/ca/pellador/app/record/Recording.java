package ca.pellador.app.record;

import ca.pellador.app.source.Channel;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One program recording: what to record (the channel), when (absolute start/end), where the
 * stream comes from (copied from the channel at schedule time, so a later edit of the list
 * doesn't break an already-booked recording), and what happened (status, file, error).
 *
 * Status lifecycle:
 *   scheduled -> recording -> done | failed        (normal schedule)
 *   recording -> done | failed                     (started immediately)
 *   scheduled -> failed                            (never started, end time passed)
 *   recording -> done | failed                     (device rebooted mid-recording; see
 *                                                   RecordingAlarms.restore)
 */
public final class Recording {

    public static final String SCHEDULED = "scheduled";
    public static final String RECORDING = "recording";
    public static final String DONE = "done";
    public static final String FAILED = "failed";

    public String id = "";
    public String profileId = "";
    public String title = "";
    public String description = "";
    public long start;            // epoch millis
    public long end;              // epoch millis
    public String status = SCHEDULED;
    public String file = "";      // absolute path or content Uri string when done
    public String where = "";     // human label of where it was saved ("This device", "USB drive")
    public long bytes;
    public String error = "";     // short reason when failed

    // A snapshot of the channel, so the recording survives the channel list being edited.
    public String channelKey = "";
    public String channelName = "";
    public int channelNumber;
    public String channelLogo;
    public String streamUrl;
    public String cmd;
    public String providerId = "";
    public String userAgent;

    public Recording() {}

    /** Builds a new recording of a channel with a fresh id. */
    public static Recording of(String profileId, Channel channel, String title, String description,
                               long start, long end) {
        Recording r = new Recording();
        // 46656 is 36^3, so the suffix is at most three base-36 digits. It is not padded, so id
        // lengths vary.
        r.id = Long.toString(System.currentTimeMillis(), 36)
                + Integer.toString((int) (Math.random() * 46656), 36);
        r.profileId = profileId;
        // A null or empty title falls back to the channel name.
        r.title = title == null || title.isEmpty() ? channel.name : title;
        r.description = description == null ? "" : description;
        r.start = start;
        r.end = end;
        r.channelKey = channel.key;
        r.channelName = channel.name;
        r.channelNumber = channel.number;
        r.channelLogo = channel.logo;
        r.streamUrl = channel.streamUrl;
        r.cmd = channel.cmd;
        r.providerId = channel.providerId;
        r.userAgent = channel.userAgent;
        return r;
    }

    /** The channel as it was when recording was booked. */
    public Channel channel() {
        Channel c = new Channel();
        c.key = channelKey;
        c.name = channelName;
        c.number = channelNumber;
        c.logo = channelLogo;
        c.streamUrl = streamUrl;
        c.cmd = cmd;
        c.providerId = providerId;
        c.userAgent = userAgent;
        return c;
    }

    public boolean isFinished() {
        return DONE.equals(status) || FAILED.equals(status);
    }

    public JSONObject toJson() throws JSONException {
        JSONObject o = new JSONObject();
        o.put("id", id);
        o.put("profileId", profileId);
        o.put("title", title);
        o.put("description", description);
        o.put("start", start);
        o.put("end", end);
        o.put("status", status);
        o.put("file", file);
        o.put("where", where);
        o.put("bytes", bytes);
        o.put("error", error);
        o.put("channelKey", channelKey);
        o.put("channelName", channelName);
        o.put("channelNumber", channelNumber);
        // putOpt leaves out null fields. fromJson checks has() to turn a missing key back into
        // null, so null and "" stay distinct across a save and load.
        o.putOpt("channelLogo", channelLogo);
        o.putOpt("streamUrl", streamUrl);
        o.putOpt("cmd", cmd);
        o.put("providerId", providerId);
        o.putOpt("userAgent", userAgent);
        return o;
    }

    public static Recording fromJson(JSONObject o) {
        Recording r = new Recording();
        r.id = o.optString("id", "");
        r.profileId = o.optString("profileId", "");
        r.title = o.optString("title", "");
        r.description = o.optString("description", "");
        r.start = o.optLong("start", 0);
        r.end = o.optLong("end", 0);
        // A stored entry with no status loads as scheduled.
        r.status = o.optString("status", SCHEDULED);
        r.file = o.optString("file", "");
        r.where = o.optString("where", "");
        r.bytes = o.optLong("bytes", 0);
        r.error = o.optString("error", "");
        r.channelKey = o.optString("channelKey", "");
        r.channelName = o.optString("channelName", "");
        r.channelNumber = o.optInt("channelNumber", 0);
        // The has() check returns null, not "", for a logo that was never stored.
        r.channelLogo = o.has("channelLogo") ? o.optString("channelLogo") : null;
        r.streamUrl = o.has("streamUrl") ? o.optString("streamUrl") : null;
        r.cmd = o.has("cmd") ? o.optString("cmd") : null;
        r.providerId = o.optString("providerId", "");
        r.userAgent = o.has("userAgent") ? o.optString("userAgent") : null;
        return r;
    }

    /** Filesystem-safe file name: title + channel + date, e.g. "News at Noon - CBC - 2026-07-04 1300.ts". */
    public String fileName() {
        // A new formatter on each call, because SimpleDateFormat isn't thread-safe. It uses the
        // device's default time zone, so airtime 13:00 local gives "1300".
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HHmm", Locale.US);
        String base = title + " - " + channelName + " - " + fmt.format(new Date(start));
        return safeName(base) + ".ts";
    }

    static String safeName(String s) {
        // Characters that are illegal in common file systems, plus control characters, become
        // spaces. Runs of whitespace collapse to one space. The name is cut to 120 characters, and
        // an empty result becomes "Recording".
        String name = s.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", " ").replaceAll("\\s+", " ").trim();
        if (name.length() > 120) {
            name = name.substring(0, 120).trim();
        }
        return name.isEmpty() ? "Recording" : name;
    }
}
