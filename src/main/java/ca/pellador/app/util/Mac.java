package ca.pellador.app.util;

import java.security.SecureRandom;
import java.util.Locale;

/** MAC normalization: accepts colons, dots, dashes, spaces or none, in any case. */
public final class Mac {
    private Mac() {}

    public static final String MAG_PREFIX = "00:1A:79";

    /** Returns the colon-separated upper-case form, or null if not a valid 48-bit hex MAC. */
    public static String normalize(String raw) {
        if (raw == null) return null;
        // Example: "00-1a-79-ab-cd-ef" and "001a.79ab.cdef" both become "00:1A:79:AB:CD:EF".
        String hex = raw.trim().replaceAll("[\\s:.\\-]", "").toUpperCase(Locale.US);
        if (!hex.matches("[0-9A-F]{12}")) return null;
        StringBuilder sb = new StringBuilder(17);
        for (int i = 0; i < 12; i += 2) {
            if (i > 0) sb.append(':');
            sb.append(hex, i, i + 2);
        }
        return sb.toString();
    }

    public static boolean isValid(String raw) {
        return normalize(raw) != null;
    }

    /** Random MAG MAC (00:1A:79 OUI) for when the user didn't supply one. */
    public static String randomMag(SecureRandom rnd) {
        StringBuilder sb = new StringBuilder(MAG_PREFIX);
        for (int i = 0; i < 3; i++) {
            // Each of the three random octets is 0..255, written as two upper-case hex digits
            // after a colon.
            sb.append(String.format(Locale.US, ":%02X", rnd.nextInt(256)));
        }
        return sb.toString();
    }
}
