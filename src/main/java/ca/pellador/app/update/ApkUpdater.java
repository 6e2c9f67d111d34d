package ca.pellador.app.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Download and install runtime for an update that has already passed manifest validation.
 *
 * <p>Every claim in the published manifest is re-checked against the downloaded bytes:
 * the package name must be ours, the version code must match and must be newer than what is
 * installed, and the signing certificate must agree with the app on this device. The size and
 * SHA-256 from the manifest are enforced while streaming.
 */
final class ApkUpdater {

    /**
     * Read timeout applies to each read, so a slow but moving download survives and only one
     * silent for 30 s fails.
     */
    private static final int CONNECT_MS = 15_000;
    private static final int READ_MS = 30_000;

    // Upper bound on the download when the manifest doesn't state a size.
    private static final long MAX_APK_BYTES = 200L * 1024 * 1024;

    private static final String APK_MIME = "application/vnd.android.package-archive";

    /** Cached installers live here and nowhere else; FileProvider exposes exactly this tree. */
    private static final String DIR = "updates";

    /** Notified with a 0-100 percentage, or -1 when the size is unknown. */
    interface Progress {
        void onPercent(int percent);
    }

    private ApkUpdater() {}

    /** Downloads, verifies, and then hands off to the system installer. */
    static void start(Activity host, UpdateManifest manifest) {
        // Below Android 7.0 the in-app install is not attempted and the browser fallback is
        // offered instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            offerBrowser(host, manifest, "This Android version can't install updates from inside the app.");
            return;
        }
        // The worker checks this flag once per chunk and again before the install prompt, so Cancel
        // takes effect at the next read, not instantly.
        AtomicBoolean cancelled = new AtomicBoolean(false);
        // Back and outside taps are ignored, so the Cancel button is the only way out, and it
        // always sets the flag.
        AlertDialog progress = new AlertDialog.Builder(host, android.R.style.Theme_Material_Dialog_Alert)
                .setTitle("Downloading " + manifest.versionName)
                .setMessage("Starting…")
                .setCancelable(false)
                .setNegativeButton("Cancel", (dialog, which) -> cancelled.set(true))
                .show();
        // The worker uses only the application context; the activity is touched on the main thread
        // after alive() confirms it.
        Context appContext = host.getApplicationContext();
        Handler main = new Handler(Looper.getMainLooper());
        Thread worker = new Thread(() -> {
            File prepared;
            try {
                // Progress arrives on the worker and is posted to the main thread, then dropped if
                // the dialog has already closed.
                prepared = download(appContext, manifest, cancelled, percent -> main.post(() -> {
                    if (progress.isShowing()) {
                        progress.setMessage(percent < 0 ? "Downloading…" : "Downloading… " + percent + "%");
                    }
                }));
                verify(appContext, prepared, manifest);
            } catch (Exception e) {
                String message = e.getMessage() == null ? "The download failed." : e.getMessage();
                // A user cancel shows no error dialog; any other failure offers the browser
                // fallback with the exception's message.
                boolean userCancelled = cancelled.get();
                main.post(() -> {
                    dismiss(progress);
                    if (alive(host) && !userCancelled) offerBrowser(host, manifest, message);
                });
                // Returning here keeps the success post below from running after a failure.
                return;
            }
            main.post(() -> {
                dismiss(progress);
                // A Cancel pressed while the file was being verified still counts.
                if (alive(host) && !cancelled.get()) showReady(host, manifest, prepared);
            });
        }, "maple-update-download");
        // Daemon so an unfinished download never keeps the process alive.
        worker.setDaemon(true);
        worker.start();
    }

    /** Streams the APK to a fresh file in the app-private cache, hashing on the way past. */
    private static File download(Context context, UpdateManifest manifest, AtomicBoolean cancelled, Progress progress)
            throws IOException {
        // The cache can be cleared by the system at any time; install() rechecks that the file
        // still exists.
        File dir = new File(context.getCacheDir(), DIR);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Couldn't make room for the download.");
        }
        // One attempt's leftovers shouldn't linger and it caps how much space we can take up.
        File[] old = dir.listFiles();
        if (old != null) for (File stale : old) //noinspection ResultOfMethodCallIgnored
            stale.delete();
        File out = new File(dir, "PellaDor-update.apk");

        // A stated size is both the cap and the exact length required after streaming; with none,
        // the cap is 200 MiB.
        long allowed = manifest.apkSize > 0 ? manifest.apkSize : MAX_APK_BYTES;
        HttpURLConnection connection;
        try {
            connection = UpdateHttp.open(manifest.apkUrl, CONNECT_MS, READ_MS, UpdateChecker.userAgent());
        } catch (IOException e) {
            // The library message is replaced with one meant for the user, and the cause is
            // dropped.
            throw new IOException("Couldn't reach the download link. Check your internet connection.");
        }
        try {
            long contentLength = contentLength(connection);
            // Early rejection from the header alone; -1 for a missing or unreadable header never
            // trips it, and the loop still enforces the cap.
            if (contentLength > allowed) {
                throw new IOException("The download is bigger than this update should be.");
            }
            MessageDigest digest;
            try {
                digest = MessageDigest.getInstance("SHA-256");
            } catch (NoSuchAlgorithmException e) {
                // SHA-256 is mandatory on every Android device, so this is not a real path.
                throw new IOException("This device can't check the download.");
            }
            long total = 0;
            // -2 equals no real value (-1 for unknown, 0 and up otherwise), so the first chunk
            // always reports.
            int lastPercent = -2;
            try (InputStream in = connection.getInputStream();
                 OutputStream fileOut = new FileOutputStream(out)) {
                byte[] buffer = new byte[64 * 1024];
                int read;
                while ((read = in.read(buffer)) > 0) {
                    if (cancelled.get()) throw new IOException("Cancelled");
                    total += read;
                    // Checked before writing, so the file never holds more than the allowed bytes.
                    if (total > allowed) {
                        throw new IOException("The download is bigger than this update should be.");
                    }
                    digest.update(buffer, 0, read);
                    fileOut.write(buffer, 0, read);
                    long known = manifest.apkSize > 0 ? manifest.apkSize : contentLength;
                    // Example: 3,000,000 of 12,000,000 bytes gives 25. Reported only on change, so
                    // a known size gives at most about 101 posts.
                    int percent = known > 0 ? (int) ((total * 100) / known) : -1;
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        progress.onPercent(percent);
                    }
                }
            }
            // A wrong size names the real problem ("incomplete") far better than the
            // digest mismatch that would ship from it.
            if (manifest.apkSize > 0 && total != manifest.apkSize) {
                throw new IOException("The download was incomplete. Try again.");
            }
            // A null checksum skips this comparison; hex() produces lower case for the comparison.
            if (manifest.apkSha256 != null && !UpdateRules.sameDigest(manifest.apkSha256, hex(digest.digest()))) {
                throw new IOException("The downloaded file doesn't match the published checksum, so it wasn't installed.");
            }
            return out;
        } catch (SocketTimeoutException e) {
            //noinspection ResultOfMethodCallIgnored
            out.delete();
            throw new IOException("The download stalled. Try again.");
        } catch (Throwable e) {
            //noinspection ResultOfMethodCallIgnored
            out.delete();
            throw e;
        } finally {
            // Runs on every path, success included, after try-with-resources has closed both
            // streams.
            connection.disconnect();
        }
    }

    /**
     * Returns -1 for a missing or non-numeric header; callers treat any value of 0 or less as
     * unknown.
     */
    private static long contentLength(HttpURLConnection connection) {
        String header = connection.getHeaderField("Content-Length");
        if (header == null) return -1;
        try {
            return Long.parseLong(header.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Proves the download is a real build of this app before the system is ever allowed to see it.
     *
     * @throws IOException with a message worth showing verbatim to the user
     */
    private static void verify(Context context, File apk, UpdateManifest manifest) throws IOException {
        PackageManager pm = context.getPackageManager();
        // Android 9 replaced GET_SIGNATURES with GET_SIGNING_CERTIFICATES; the same flags go to
        // both lookups so the two sets compare like with like.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES
                : PackageManager.GET_SIGNATURES;
        // Null when the file can't be parsed as an APK.
        PackageInfo downloaded = pm.getPackageArchiveInfo(apk.getAbsolutePath(), flags);
        if (downloaded == null) {
            throw fail(apk, "The download isn't a valid Android app.");
        }
        if (!context.getPackageName().equals(downloaded.packageName)) {
            throw fail(apk, "The download is a different app, so it wasn't installed.");
        }
        long downloadedVersion = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? downloaded.getLongVersionCode() : downloaded.versionCode;
        // Must equal the announced code and then be strictly newer than the installed one, so a
        // reinstall of the same version is rejected.
        if (downloadedVersion != manifest.versionCode) {
            throw fail(apk, "The download isn't the version that was announced.");
        }
        if (downloadedVersion <= UpdateChecker.installedVersionCode(context)) {
            throw fail(apk, "You already have this version or a newer one.");
        }

        PackageInfo installed;
        try {
            installed = pm.getPackageInfo(context.getPackageName(), flags);
        } catch (PackageManager.NameNotFoundException e) {
            throw fail(apk, "Couldn't read this app's own signature.");
        }
        // Certificates are compared as SHA-256 hex strings. An empty set on either side means
        // nothing could be read, and that is rejected, never taken as a match.
        Set<String> installedSigners = current(installed);
        Set<String> downloadedSigners = current(downloaded);
        // Empty below Android 9 or with multiple signers; the decision is left to
        // UpdateRules.signersCompatible.
        Set<String> downloadedPast = history(downloaded);
        if (downloadedSigners.isEmpty() || installedSigners.isEmpty()) {
            throw fail(apk, "Couldn't check who signed the download, so it wasn't installed.");
        }
        if (!UpdateRules.signersCompatible(installedSigners, downloadedSigners, downloadedPast)) {
            throw fail(apk, "The download is signed with a different key than the Maple Player you have,"
                    + " so Android won't install it over this one. This happens when moving from a"
                    + " test build to a release build, or if the file isn't from the publisher.");
        }
    }

    /** Current signer certificates of a package, hashed so they compare textually. */
    private static Set<String> current(PackageInfo info) {
        Set<String> out = new HashSet<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && info.signingInfo != null) {
            add(out, info.signingInfo.getApkContentsSigners());
        }
        // Falls back to the legacy signatures when signingInfo is absent or yielded nothing.
        if (out.isEmpty()) add(out, info.signatures);
        return out;
    }

    /** Every certificate the APK has ever legitimately signed with, from its signer lineage. */
    private static Set<String> history(PackageInfo info) {
        Set<String> out = new HashSet<>();
        // Lineage is read only for single-signer APKs; with multiple signers the set stays empty.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && info.signingInfo != null
                && !info.signingInfo.hasMultipleSigners()) {
            add(out, info.signingInfo.getSigningCertificateHistory());
        }
        return out;
    }

    private static void add(Set<String> out, Signature[] signatures) {
        // Null arrays and null entries are skipped, so unreadable signatures give an empty set.
        if (signatures == null) return;
        MessageDigest digest;
        try {
            // One digest serves every certificate: digest() resets it after each call.
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            return;
        }
        for (Signature s : signatures) {
            if (s != null) out.add(hex(digest.digest(s.toByteArray())));
        }
    }

    /**
     * Deletes the rejected file first, so a failed check never leaves an installable APK in the
     * cache. Returned, not thrown, so callers write "throw fail(...)".
     */
    private static IOException fail(File apk, String message) {
        //noinspection ResultOfMethodCallIgnored
        apk.delete();
        return new IOException(message);
    }

    private static void showReady(Activity host, UpdateManifest manifest, File apk) {
        new AlertDialog.Builder(host, android.R.style.Theme_Material_Dialog_Alert)
                .setTitle("Ready to install " + manifest.versionName)
                .setMessage("The download checked out. Choose Install, then approve it on the next screen.")
                .setPositiveButton("Install", (dialog, which) -> install(host, manifest, apk))
                .setNegativeButton("Not now", null)
                .show();
    }

    private static void install(Activity host, UpdateManifest manifest, File apk) {
        // The cache may have been cleared after the Ready dialog; the whole download and
        // verification then restarts.
        if (!apk.isFile()) {
            // The file is gone; download it again.
            start(host, manifest);
            return;
        }
        // From Android 8.0 the per-app install permission is required. Install in the dialog below
        // re-enters this method and rechecks it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && !host.getPackageManager().canRequestPackageInstalls()) {
            String tail = "In Settings, open Install unknown apps (on Fire TV: My Fire TV, Developer options), turn on Maple Player, then come back and choose Install again.";
            try {
                host.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + host.getPackageName())));
                // Reached only when the settings screen opened, so the shorter instruction
                // applies.
                tail = "Turn on \"Allow from this source\" for Maple Player, then come back and choose Install again.";
            } catch (ActivityNotFoundException ignored) {
                // No such settings screen; the written steps stand on their own.
            }
            new AlertDialog.Builder(host, android.R.style.Theme_Material_Dialog_Alert)
                    .setTitle("One-time permission")
                    .setMessage(tail)
                    .setPositiveButton("Install", (dialog, which) -> install(host, manifest, apk))
                    .setNegativeButton("Not now", null)
                    .show();
            return;
        }
        Uri uri;
        try {
            // The authority must match the FileProvider serving the updates directory; the read
            // grant lets the installer open the content URI.
            uri = FileProvider.getUriForFile(host, host.getPackageName() + ".updates", apk);
            host.startActivity(new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, APK_MIME)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        } catch (Exception e) {
            // Any failure, including an unknown authority or no installer activity, falls back to
            // the browser.
            offerBrowser(host, manifest, "This device's installer couldn't open the update.");
        }
    }

    /** Fallback that offers the download in a browser, or shows the link when there is none. */
    private static void offerBrowser(Activity host, UpdateManifest manifest, String reason) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(manifest.apkUrl))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        // Decides which message to show; the browsable category keeps non-browser handlers out.
        boolean hasBrowser = view.resolveActivity(host.getPackageManager()) != null;
        AlertDialog.Builder builder = new AlertDialog.Builder(host, android.R.style.Theme_Material_Dialog_Alert)
                .setTitle("Update not installed")
                .setNegativeButton("Close", null);
        if (hasBrowser) {
            builder.setMessage(reason + "\n\nYou can also download " + manifest.versionName
                    + " in your browser and install it from there.")
                    .setPositiveButton("Open in browser", (dialog, which) -> {
                        try {
                            host.startActivity(view);
                        } catch (ActivityNotFoundException ignored) {
                            // It resolved a moment ago; nothing useful to add beyond not crashing.
                        }
                    });
        } else {
            builder.setMessage(reason + "\n\nTo install it another way, enter this link in Downloader:\n" + manifest.apkUrl);
        }
        builder.show();
    }

    private static boolean alive(Activity activity) {
        // Posted callbacks can run after the activity is finishing or destroyed, and showing a
        // dialog then would fail.
        return !activity.isFinishing() && !activity.isDestroyed();
    }

    private static void dismiss(AlertDialog dialog) {
        try {
            if (dialog.isShowing()) dialog.dismiss();
        } catch (IllegalArgumentException ignored) {
            // Already detached with its window; nothing to clean up.
        }
    }

    /** Lower-case hex. */
    static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder(bytes.length * 2);
        // b & 0xff stops negative bytes from sign-extending, so (byte) -1 gives "ff".
        for (byte b : bytes) out.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        return out.toString();
    }
}
