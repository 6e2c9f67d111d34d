package ca.pellador.app.update;

import java.net.URI;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;

/**
 * Pure decision logic for self-update. No Android framework types.
 */
public final class UpdateRules {

    /** Largest APK size a manifest may declare. */
    public static final long MAX_APK_BYTES = 200L * 1024 * 1024;

    /** Largest manifest JSON we will read. */
    public static final int MAX_MANIFEST_BYTES = 64 * 1024;

    /** Longest https URL accepted. */
    public static final int MAX_URL_LENGTH = 2048;

    /** Android versionCode is a signed 32-bit value; keep a margin below Integer.MAX_VALUE. */
    public static final long MAX_VERSION_CODE = 2_100_000_000L;

    private UpdateRules() {}

    /**
     * An update URL must be HTTPS, have a host, and carry no user-info. No
     * surrounding whitespace, control characters or spaces are allowed.
     */
    public static boolean isAllowedHttpsUrl(String url) {
        if (url == null) return false;
        String u = url.trim();
        if (u.isEmpty() || u.length() > MAX_URL_LENGTH) return false;
        // Comparing with the trimmed copy rejects leading or trailing whitespace instead of
        // silently removing it.
        if (!u.equals(url)) return false;
        for (int i = 0; i < u.length(); i++) {
            char c = u.charAt(i);
            if (c <= 0x20 || c == 0x7F) return false; // whitespace, control or DEL
        }
        try {
            URI uri = new URI(u);
            // An opaque form such as "https:host" has no authority and is refused.
            if (!uri.isAbsolute() || uri.isOpaque()) return false;
            if (!"https".equalsIgnoreCase(uri.getScheme())) return false;
            String host = uri.getHost();
            // getHost is null when the authority does not parse as a server name, so such URLs
            // fail here.
            if (host == null || host.isEmpty()) return false;
            if (uri.getRawUserInfo() != null) return false;
            return true;
        } catch (Exception e) {
            // URISyntaxException for malformed input ends up here as a plain false.
            return false;
        }
    }

    /** 64 lowercase hex characters, or null if the input is not a sha256 digest. */
    public static String normalizeSha256(String hex) {
        if (hex == null) return null;
        // Colons and spaces are removed first, so "AB:CD:..." and space-grouped digests are
        // accepted.
        String h = hex.replace(":", "").replace(" ", "").trim().toLowerCase(Locale.ROOT);
        if (h.length() != 64) return null;
        for (int i = 0; i < h.length(); i++) {
            char c = h.charAt(i);
            boolean digit = c >= '0' && c <= '9';
            boolean lower = c >= 'a' && c <= 'f';
            if (!digit && !lower) return null;
        }
        return h;
    }

    /**
     * Prompt only when the manifest is strictly newer than the installed
     * version, is newer than the version the user skipped, and this device is
     * new enough to run it. A missing minSdk means "no known requirement".
     */
    public static boolean shouldPrompt(UpdateManifest m, long installedVersionCode, long skippedVersionCode, int sdkInt) {
        if (m == null) return false;
        // Example: installed 20, skipped 21, manifest 21 gives no prompt; manifest 22 prompts. A
        // skipped code of 0 blocks nothing.
        if (m.versionCode <= installedVersionCode) return false;
        if (m.versionCode <= skippedVersionCode) return false;
        if (m.minSdk > 0 && sdkInt < m.minSdk) return false;
        return true;
    }

    /**
     * Compatible when both signer sets are non-empty and equal, or when each
     * holds a single signer and the installed one is listed in
     * {@code allowedNewSigners}.
     */
    public static boolean signersCompatible(Set<String> installed, Set<String> candidate,
            Set<String> allowedNewSigners) {
        if (installed == null || installed.isEmpty()) return false;
        if (candidate == null || candidate.isEmpty()) return false;
        // Set equality ignores order, so the same signers in any order match.
        if (installed.equals(candidate)) return true;
        Set<String> allowed = allowedNewSigners == null ? Collections.emptySet() : allowedNewSigners;
        // A signer change is accepted only from exactly one signer to exactly one signer.
        return installed.size() == 1
                && candidate.size() == 1
                && allowed.containsAll(installed);
    }

    /** Constant-time, exact equality of two equal-length digests. */
    public static boolean sameDigest(String a, String b) {
        if (a == null || b == null) return false;
        if (a.length() != b.length()) return false;
        int diff = 0;
        // No early exit: every char is compared, so timing depends only on the length.
        for (int i = 0; i < a.length(); i++) {
            diff |= a.charAt(i) ^ b.charAt(i);
        }
        return diff == 0;
    }
}
