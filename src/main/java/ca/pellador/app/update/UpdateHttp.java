/*
 * Opens an HTTPS request for update traffic and follows redirects by hand, so every hop is
 * re-checked by UpdateRules.isAllowedHttpsUrl and must yield an HttpsURLConnection. It returns a
 * live connection with a 2xx status; the caller reads and disconnects it.
 */
package ca.pellador.app.update;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

final class UpdateHttp {

    private static final int MAX_REDIRECTS = 5;

    private UpdateHttp() {}

    static HttpURLConnection open(String url, int connectMs, int readMs, String userAgent) throws IOException {
        String current = url;
        // Hop 0 is the first request, so at most five redirects are followed; a redirect answered
        // on hop 5 ends in "Too many redirects".
        for (int hop = 0; hop <= MAX_REDIRECTS; hop++) {
            if (!UpdateRules.isAllowedHttpsUrl(current)) {
                throw new IOException("Update links must use https");
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(current).openConnection();
            if (!(connection instanceof HttpsURLConnection)) {
                connection.disconnect();
                throw new IOException("Update links must use https");
            }
            connection.setInstanceFollowRedirects(false); // Every hop must still be HTTPS.
            connection.setConnectTimeout(connectMs);
            connection.setReadTimeout(readMs);
            connection.setUseCaches(false);
            connection.setRequestProperty("Cache-Control", "no-cache");
            connection.setRequestProperty("User-Agent", userAgent);

            int status = connection.getResponseCode();
            // Only 300-399 continue to redirect handling; 2xx returns, and anything else, such as
            // 404, throws.
            if (status < 300 || status >= 400) {
                if (status < 200 || status >= 300) {
                    connection.disconnect();
                    throw new IOException("Update server answered HTTP " + status);
                }
                return connection;
            }

            String location = connection.getHeaderField("Location");
            connection.disconnect();
            if (location == null) throw new IOException("Redirect without a destination");
            // Resolving against the current URL lets a relative Location like "/a.apk" work; the
            // next hop re-checks it for https.
            current = new URL(new URL(current), location).toString();
        }
        throw new IOException("Too many redirects");
    }
}
