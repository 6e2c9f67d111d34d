package ca.pellador.app.net;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLException;

import org.json.JSONException;

/** Small HTTP helper: GET with a default user agent (or the user's own headers),
 * redirect following, and gunzip (also of bodies that are gzip files rather than
 * gzip-encoded in transit). */
public final class Http {

    public static final String DEFAULT_UA = "PellaDor/1.0 (Android)";

    /** Thrown for a definitive HTTP failure code so callers can show a proper message. */
    public static final class HttpStatusException extends IOException {
        public final int code;

        HttpStatusException(int code) {
            super("HTTP " + code);
            this.code = code;
        }
    }

    private static final int MAX_REDIRECTS = 6;

    private Http() {}

    /** Opens the URL following redirects; the caller reads and closes the body. */
    public static InputStream open(String url, Map<String, String> headers) throws IOException {
        // One request plus up to six redirects; a seventh redirect ends in the exception below.
        for (int redirects = 0; redirects <= MAX_REDIRECTS; redirects++) {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            // Redirects are followed by hand so each hop gets the same headers and timeouts. It
            // also lets http/https switches be followed, which HttpURLConnection refuses on its
            // own.
            conn.setInstanceFollowRedirects(false);
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(60000);
            // Because Accept-Encoding is set explicitly, the platform hands over the body still
            // compressed, so it is gunzipped below.
            conn.setRequestProperty("Accept-Encoding", "gzip");
            boolean hasUa = false;
            if (headers != null) {
                for (Map.Entry<String, String> e : headers.entrySet()) {
                    if (e.getValue() == null) continue;
                    conn.setRequestProperty(e.getKey(), e.getValue());
                    // A caller header named User-Agent, in any letter case, suppresses the
                    // default.
                    if (e.getKey().equalsIgnoreCase("User-Agent")) hasUa = true;
                }
            }
            if (!hasUa) conn.setRequestProperty("User-Agent", DEFAULT_UA);
            int code = conn.getResponseCode();
            // 304 is not treated as a redirect; it falls through to the error check and throws.
            if (code >= 300 && code < 400 && code != 304) {
                String loc = conn.getHeaderField("Location");
                conn.disconnect();
                if (loc == null) throw new HttpStatusException(code);
                // A relative Location is resolved against the current URL.
                url = new URL(new URL(url), loc).toString();
                continue;
            }
            if (code < 200 || code >= 300) {
                conn.disconnect();
                throw new HttpStatusException(code);
            }
            // Disconnect when the caller closes the body.
            InputStream in = conn.getInputStream();
            if ("gzip".equalsIgnoreCase(conn.getContentEncoding())) {
                in = new GZIPInputStream(in, 65536);
            }
            // The file sniff runs after transfer decoding, so a gzip file sent gzip-encoded is
            // unwrapped twice. close disconnects even when closing the stream fails.
            return new FilterInputStream(unwrapGzipFile(new BufferedInputStream(in, 65536))) {
                @Override
                public void close() throws IOException {
                    try {
                        super.close();
                    } finally {
                        conn.disconnect();
                    }
                }
            };
        }
        throw new IOException("Too many redirects");
    }

    /** Transparently gunzips a gzip-compressed file body that the Content-Encoding check
     * can't catch. Sniffs the 1f 8b magic and switches. */
    public static InputStream unwrapGzipFile(BufferedInputStream in) throws IOException {
        // reset pushes the two sniffed bytes back, so nothing is lost. An empty or one-byte body
        // cannot match and passes through unchanged.
        in.mark(2);
        int b0 = in.read(), b1 = in.read();
        in.reset();
        if (b0 == 0x1f && b1 == 0x8b) {
            return new BufferedInputStream(new GZIPInputStream(in, 65536), 65536);
        }
        return in;
    }

    /** GETs a text body, optionally with extra headers, enforcing a size limit. */
    public static String getString(String url, Map<String, String> headers, int maxBytes) throws IOException {
        InputStream in = open(url, headers);
        try {
            return readAll(in, maxBytes);
        } finally {
            // Closing also disconnects, on success or failure.
            in.close();
        }
    }

    /** Reads a stream as UTF-8, enforcing a size limit in bytes. */
    public static String readAll(InputStream in, int maxBytes) throws IOException {
        // Malformed UTF-8 sequences become replacement characters rather than an error.
        return new String(readBytes(in, maxBytes), StandardCharsets.UTF_8);
    }

    /** Reads a stream fully, enforcing a size limit in bytes. */
    public static byte[] readBytes(InputStream in, int maxBytes) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[65536];
        int n;
        while ((n = in.read(chunk)) > 0) {
            buf.write(chunk, 0, n);
            // The limit counts decoded bytes and is checked after each chunk, so up to 64 KiB past
            // maxBytes can be buffered before the throw.
            if (buf.size() > maxBytes) throw new IOException("Response too large");
        }
        return buf.toByteArray();
    }

    /** A user-friendly message for any failure from an HTTP/IPTV operation. */
    public static String friendly(Throwable e) {
        // Checked first because it is also an IOException.
        if (e instanceof HttpStatusException) {
            int code = ((HttpStatusException) e).code;
            if (code == 401 || code == 403)
                return "The server refused access (HTTP " + code + "). Check your login or MAC.";
            if (code == 404)
                return "Not found on the server (HTTP 404). Check the address.";
            if (code == 512 || code == 513)
                return "The provider blocked this request (HTTP " + code + ").";
            return "The server answered with an error (HTTP " + code + ").";
        }
        if (e instanceof UnknownHostException)
            return "Can't find that server. Check the address and your internet connection.";
        if (e instanceof ConnectException)
            return "Can't connect to the server. Check the address and port.";
        if (e instanceof SocketTimeoutException)
            return "The server took too long to answer.";
        if (e instanceof SSLException)
            return "Secure connection failed. Try http:// instead of https://.";
        if (e instanceof JSONException)
            return "The server's answer wasn't what an IPTV provider sends. Check the address and type.";
        String msg = e.getMessage();
        // Falls back to the class name when there is no message.
        return msg == null || msg.isEmpty() ? e.getClass().getSimpleName() : msg;
    }
}
