/*
 * Turns an update-manifest JSON string into an immutable UpdateManifest, or throws
 * InvalidManifestException naming the first check that failed. parse trims and size-limits the
 * text, builds a JSONObject, then reads each field through the integer and text helpers and
 * range-checks it against UpdateRules limits and the local caps. schema, packageName, versionCode,
 * versionName and apkUrl are required. The other fields become null, 0 or an empty string when
 * they are missing or JSON null. The constructor is private, so parse is the only way to get an
 * instance.
 */
package ca.pellador.app.update;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The JSON file that says what the newest release is.
 *
 * <pre>
 * {
 *   "schema": 1,
 *   "packageName": "ca.pellador.app",
 *   "versionCode": 21,
 *   "versionName": "1.9.7",
 *   "apkUrl": "https://github.com/.../releases/download/v1.9.7/app-release.apk",
 *   "apkSha256": "9f2c6a...64 hex...",
 *   "apkSize": 9732000,
 *   "minSdk": 21,
 *   "releaseNotes": "What's new:\n- ..."
 * }
 * </pre>
 *
 * Every field is checked. A required field that is missing, or any field that
 * is the wrong type, out of range or contains control characters, throws.
 */
public final class UpdateManifest {

    public static final int SCHEMA = 1;

    /**
     * Longer notes are cut rather than rejected: 2,500 characters become the first 2,000, trimmed,
     * plus an ellipsis.
     */
    static final int MAX_NOTES = 2_000;
    static final int MAX_VERSION_NAME = 40;
    static final int MAX_MIN_SDK = 100; // far beyond any real Android API

    public final String packageName;
    public final long versionCode;
    public final String versionName;
    public final String apkUrl;
    public final String apkSha256;
    public final long apkSize;
    public final int minSdk;
    public final String releaseNotes;

    private UpdateManifest(String packageName, long versionCode, String versionName, String apkUrl,
            String apkSha256, long apkSize, int minSdk, String releaseNotes) {
        this.packageName = packageName;
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.apkUrl = apkUrl;
        this.apkSha256 = apkSha256;
        this.apkSize = apkSize;
        this.minSdk = minSdk;
        this.releaseNotes = releaseNotes;
    }

    /**
     * @param expectedPackage the package this app is built as; the manifest
     *                        must name the same one.
     * @throws InvalidManifestException when any check fails.
     */
    public static UpdateManifest parse(String json, String expectedPackage) throws InvalidManifestException {
        if (json == null || json.trim().isEmpty()) {
            throw new InvalidManifestException("Empty manifest");
        }
        // The check compares UTF-16 character count with the limit, not the encoded byte count.
        if (json.length() > UpdateRules.MAX_MANIFEST_BYTES) {
            throw new InvalidManifestException("Manifest too large");
        }
        final JSONObject o;
        try {
            o = new JSONObject(json.trim());
        } catch (JSONException e) {
            throw new InvalidManifestException("Manifest is not valid JSON");
        }

        long schema = integer(o, "schema", true);
        // Only an exact match passes, so a schema 2 manifest is refused instead of being
        // half-read.
        if (schema != SCHEMA) throw new InvalidManifestException("Unsupported manifest schema " + schema);

        String pkg = text(o, "packageName", true);
        // A null expectedPackage makes every manifest fail rather than match anything.
        if (expectedPackage == null || !expectedPackage.equals(pkg)) {
            throw new InvalidManifestException("Manifest is for a different app");
        }

        long versionCode = integer(o, "versionCode", true);
        if (versionCode < 1 || versionCode > UpdateRules.MAX_VERSION_CODE) {
            throw new InvalidManifestException("versionCode out of range");
        }

        // The name is trimmed before the checks, so "  1.9.7 " is stored as "1.9.7". Tabs and
        // newlines count as control characters here.
        String versionName = text(o, "versionName", true).trim();
        if (versionName.isEmpty() || versionName.length() > MAX_VERSION_NAME || hasControlChars(versionName, false)) {
            throw new InvalidManifestException("Bad versionName");
        }

        String apkUrl = text(o, "apkUrl", true);
        if (!UpdateRules.isAllowedHttpsUrl(apkUrl)) {
            throw new InvalidManifestException("apkUrl must be an https:// link");
        }

        String sha = null;
        // The present-and-non-null test keeps the field optional. Passing required=true afterwards
        // means only a wrong type throws, for example apkSha256: 123.
        if (o.has("apkSha256") && !o.isNull("apkSha256")) {
            // Colons and spaces are stripped and the result is lowercased, so "9F:2C:…" with 64
            // hex digits is accepted and stored in lowercase.
            sha = UpdateRules.normalizeSha256(text(o, "apkSha256", true));
            if (sha == null) throw new InvalidManifestException("apkSha256 must be 64 hex characters");
        }

        // 0 means the size was not declared. An explicit 0 in the JSON fails the range check
        // below.
        long apkSize = 0;
        if (o.has("apkSize") && !o.isNull("apkSize")) {
            apkSize = integer(o, "apkSize", true);
            if (apkSize < 1 || apkSize > UpdateRules.MAX_APK_BYTES) {
                throw new InvalidManifestException("apkSize out of range");
            }
        }

        int minSdk = 0;
        if (o.has("minSdk") && !o.isNull("minSdk")) {
            long v = integer(o, "minSdk", true);
            if (v < 1 || v > MAX_MIN_SDK) throw new InvalidManifestException("minSdk out of range");
            // The cast cannot overflow because v has already been limited to 1..MAX_MIN_SDK.
            minSdk = (int) v;
        }

        String notes = "";
        if (o.has("releaseNotes") && !o.isNull("releaseNotes")) {
            notes = text(o, "releaseNotes", true).trim();
            if (hasControlChars(notes, true)) throw new InvalidManifestException("Bad releaseNotes");
            // The result can be MAX_NOTES + 1 characters long, counting the appended ellipsis.
            if (notes.length() > MAX_NOTES) notes = notes.substring(0, MAX_NOTES).trim() + '\u2026';
        }

        return new UpdateManifest(pkg, versionCode, versionName, apkUrl, sha, apkSize, minSdk, notes);
    }

    /**
     * Accepts only the integral boxed types that org.json produces for whole numbers. 21.0 parses
     * as a Double and "21" as a String, so both are rejected. A missing field gives 0 only when
     * required is false.
     */
    private static long integer(JSONObject o, String key, boolean required) throws InvalidManifestException {
        if (!o.has(key) || o.isNull(key)) {
            if (required) throw new InvalidManifestException("Missing " + key);
            return 0;
        }
        Object v = o.opt(key);
        if (!(v instanceof Integer) && !(v instanceof Long) && !(v instanceof Short) && !(v instanceof Byte)) {
            throw new InvalidManifestException(key + " must be a whole number");
        }
        return ((Number) v).longValue();
    }

    /**
     * opt returns null for an absent key and JSONObject.NULL for an explicit null. Numbers and
     * booleans are rejected, not converted to text.
     */
    private static String text(JSONObject o, String key, boolean required) throws InvalidManifestException {
        Object v = o.opt(key);
        if (v instanceof String) return (String) v;
        if (v == null || JSONObject.NULL.equals(v)) {
            if (required) throw new InvalidManifestException("Missing " + key);
            return "";
        }
        throw new InvalidManifestException(key + " must be text");
    }

    /**
     * With allowLineBreaks, \n, \r and \t are allowed. Every other character below 0x20 and DEL
     * fails. Characters above 0x7F are not checked.
     */
    private static boolean hasControlChars(String s, boolean allowLineBreaks) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (allowLineBreaks && (c == '\n' || c == '\r' || c == '\t')) continue;
            if (c < 0x20 || c == 0x7F) return true;
        }
        return false;
    }

    /** A manifest that cannot be trusted. */
    public static final class InvalidManifestException extends Exception {
        public InvalidManifestException(String message) {
            super(message);
        }
    }
}
