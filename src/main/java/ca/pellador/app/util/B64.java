package ca.pellador.app.util;

import java.io.ByteArrayOutputStream;

/**
 * Lenient Base64 decoding that accepts both the standard and the URL-safe
 * alphabet, mixed, with or without {@code =} padding, and skips whitespace.
 */
public final class B64 {
    private B64() {}

    /**
     * Decodes lenient Base64; returns null for a character outside the
     * alphabet, data after padding, or an impossible length.
     */
    public static byte[] decode(String s) {
        if (s == null) return null;
        // The capacity is only a hint; whitespace and padding make the real output shorter.
        ByteArrayOutputStream out = new ByteArrayOutputStream(s.length() * 3 / 4);
        int buffer = 0, bits = 0, symbols = 0;
        boolean pad = false;
        for (int i = 0; i < s.length(); i++) {
            int c = s.charAt(i);
            int v;
            if (c >= 'A' && c <= 'Z') v = c - 'A';
            else if (c >= 'a' && c <= 'z') v = c - 'a' + 26;
            else if (c >= '0' && c <= '9') v = c - '0' + 52;
            else if (c == '+' || c == '-') v = 62;
            else if (c == '/' || c == '_') v = 63;
            else if (c == '=') { pad = true; continue; }
            else if (Character.isWhitespace(c)) continue;
            else return null; // wrong alphabet
            if (pad) return null; // data after padding
            // Older bits overflow off the top of buffer; only the lowest bits+8 bits are ever
            // read.
            buffer = (buffer << 6) | v;
            bits += 6;
            symbols++;
            // Each symbol adds 6 bits and a byte leaves once 8 are waiting: 4 symbols give 3
            // bytes, 3 give 2, 2 give 1.
            if (bits >= 8) {
                bits -= 8;
                out.write((buffer >> bits) & 0xFF);
            }
        }
        // A lone last symbol holds 6 bits, less than a byte, so no input encodes to 4n+1 symbols.
        if (symbols % 4 == 1) return null; // impossible length
        return out.toByteArray();
    }
}
