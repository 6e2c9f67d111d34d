/*
 * Turns loosely typed JSON detail fields into display strings: str picks the first usable value
 * among several candidate keys, and year, rating and duration normalize what str returns. intVal
 * parses integers with a fallback. No state is kept. When nothing usable is found, str, year,
 * rating and duration return "" rather than null, and intVal returns its fallback.
 */
package ca.pellador.app.source;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/** Pure helpers for the detail fields the Xtream JSON responses provide. */
final class VodJson {
    private VodJson() {}

    /** First non-empty value among candidate keys, coerced to a clean string
     *  (arrays are joined, "null"/"0000-00-00" treated as empty). */
    static String str(JSONObject o, String... keys) {
        if (o == null) return "";
        for (String k : keys) {
            Object v = o.opt(k);
            // opt gives JSONObject.NULL for an explicit JSON null; skipping it moves on to the
            // next candidate key instead of yielding the text "null".
            if (v == null || v == JSONObject.NULL) continue;
            String s;
            if (v instanceof JSONArray) {
                JSONArray a = (JSONArray) v;
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < a.length(); i++) {
                    // Array elements are joined with ", " and blank ones are dropped, so ["Drama",
                    // "", "Crime"] becomes "Drama, Crime".
                    String part = a.optString(i, "").trim();
                    if (part.isEmpty()) continue;
                    if (sb.length() > 0) sb.append(", ");
                    sb.append(part);
                }
                s = sb.toString();
            } else {
                s = String.valueOf(v).trim();
            }
            // Placeholder values skip to the next key rather than ending the search, so str(o,
            // "releaseDate", "year") with "0000-00-00" and 2009 returns "2009".
            if (s.isEmpty() || s.equalsIgnoreCase("null") || s.startsWith("0000-00-00"))
                continue;
            return s;
        }
        return "";
    }

    /** Pull a plausible release year out of messy date strings
     *  ("2009-02-05", "Feb 2009", "2009"). */
    static String year(String s) {
        if (s == null) return "";
        // There are no word boundaries, so the year is taken as the first such four-digit run
        // anywhere: "Feb 2009" gives "2009".
        Matcher m = Pattern.compile("(19|20)\\d{2}").matcher(s);
        return m.find() ? m.group() : "";
    }

    /** "8.3" / " 7,5 " → "8.3"; "", "0", "10+" → "". Normalized to one decimal
     *  with a dot. */
    static String rating(String s) {
        if (s == null || s.isEmpty()) return "";
        try {
            // A decimal comma is accepted: " 7,5 " parses as 7.5.
            double r = Double.parseDouble(s.trim().replace(',', '.'));
            // Only values in (0, 10] are kept. "0" is rejected here, and "10+" fails parsing and
            // lands in the catch. Locale.US forces a dot whatever the device locale, and 8 becomes
            // "8.0".
            if (r <= 0 || r > 10) return "";
            return String.format(Locale.US, "%.1f", r);
        } catch (NumberFormatException e) {
            return "";
        }
    }

    /** Human duration: "1h 42m", "47m", from seconds, a "12:35:00" clock, or episode_run_time minutes. */
    static String duration(String secs, String clock, String minutes) {
        // -1 means "not found yet". Each later source is tried only while total is still not
        // positive.
        long total = -1;
        if (secs != null && !secs.isEmpty()) {
            try { total = Long.parseLong(secs.trim()); } catch (NumberFormatException ignored) {}
        }
        if (total <= 0 && clock != null && clock.matches("\\d{1,2}:\\d{2}(:\\d{2})?")) {
            String[] p = clock.split(":");
            total = Long.parseLong(p[0]) * 3600 + Long.parseLong(p[1]) * 60
                    + (p.length > 2 ? Long.parseLong(p[2]) : 0);
            // A two-part clock is read as minutes:seconds, not hours:minutes: "42:10" gives 2530
            // s, shown as "42m". "01:42:00" gives 6120 s, shown as "1h 42m".
            if (p.length == 2) total = Long.parseLong(p[0]) * 60 + Long.parseLong(p[1]);
        }
        if (total <= 0 && minutes != null) {
            // The first digit run of the minutes text is used, so "45 min" gives 2700 s, shown as
            // "45m".
            Matcher m = Pattern.compile("\\d+").matcher(minutes);
            if (m.find()) {
                try { total = Long.parseLong(m.group()) * 60; } catch (NumberFormatException ignored) {}
            }
        }
        if (total <= 0) return "";
        // Leftover seconds are dropped, so 30 s yields "0m" and 7200 s yields "2h".
        long h = total / 3600;
        long mi = (total % 3600) / 60;
        if (h == 0) return mi + "m";
        return mi == 0 ? h + "h" : h + "h " + mi + "m";
    }

    /**
     * Surrounding whitespace is trimmed. Empty text and decimals such as "3.0" fall back.
     */
    static int intVal(String s, int fallback) {
        if (s == null) return fallback;
        try { return Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return fallback; }
    }
}
