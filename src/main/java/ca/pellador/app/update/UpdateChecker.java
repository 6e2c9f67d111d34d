package ca.pellador.app.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

/**
 * Asks {@code update.json} whether something newer exists, on a background thread.
 *
 * <p>Every failure here is a log line and never a popup. Nothing is downloaded or installed
 * without the user explicitly choosing Update; see {@link ApkUpdater}.
 */
public final class UpdateChecker {

    private static final String TAG = "MapleUpdate";

    private static final int CONNECT_MS = 5_000;
    private static final int READ_MS = 5_000;

    private static final String PREFS = "maple_update";
    private static final String KEY_LAST_CHECK = "last_check_ms";
    private static final String KEY_SKIPPED = "skipped_version_code";

    /** True once this process has decided whether to check; later calls do nothing. */
    private static boolean checkedThisProcess = false;

    private UpdateChecker() {}

    /** Where the manifest lives, or empty if the address isn't an allowed https link. */
    public static String manifestUrl() {
        String url = ca.pellador.app.BuildConfig.UPDATE_MANIFEST_URL;
        return UpdateRules.isAllowedHttpsUrl(url) ? url : "";
    }

    /**
     * Starts the background check. Safe to call on every start; only the first call in a
     * process does anything.
     */
    public static void checkOnStartup(Activity activity) {
        if (checkedThisProcess) return;
        // Set before the address check, so an empty address still counts as checked for this
        // process.
        checkedThisProcess = true;
        final String url = manifestUrl();
        if (url.isEmpty()) return;

        Context appContext = activity.getApplicationContext();
        // A weak reference keeps a closed activity from being held by the background thread; the
        // application context covers everything that needs no window.
        WeakReference<Activity> hostRef = new WeakReference<>(activity);

        Thread worker = new Thread(() -> {
            UpdateManifest manifest;
            try {
                manifest = UpdateManifest.parse(fetchManifest(url), appContext.getPackageName());
            } catch (Exception e) {
                // Any failure here stays quiet.
                Log.i(TAG, "Update check skipped: " + e.getMessage());
                return;
            }
            SharedPreferences prefs = prefs(appContext);
            // Written only after a manifest parsed; failed checks leave the previous time.
            prefs.edit().putLong(KEY_LAST_CHECK, System.currentTimeMillis()).apply();

            long installed = installedVersionCode(appContext);
            // Skipped version defaults to 0 when nothing has been skipped.
            if (!UpdateRules.shouldPrompt(manifest, installed, prefs.getLong(KEY_SKIPPED, 0L), Build.VERSION.SDK_INT)) {
                return;
            }
            new Handler(Looper.getMainLooper()).post(() -> {
                Activity host = hostRef.get();
                // The activity may have been collected or closed during the fetch.
                if (host != null && !host.isFinishing() && !host.isDestroyed()) {
                    showNotice(host, manifest);
                }
            });
        }, "maple-update-check");
        worker.setDaemon(true);
        // Lowest priority so the check competes as little as possible with app startup.
        worker.setPriority(Thread.MIN_PRIORITY);
        worker.start();
    }

    /**
     * Downloads the manifest as text. HTTPS-only end to end: a manifest arriving in cleartext is
     * one a network can edit, and update.json is an instruction to hand a new APK to Android.
     *
     * @throws IOException for anything short of a 2xx speaking https with a body of at most 64 KiB
     */
    static String fetchManifest(String url) throws IOException {
        HttpURLConnection connection = UpdateHttp.open(url, CONNECT_MS, READ_MS, userAgent());
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
                // Checked after each write, so up to one extra 8 KiB chunk past 64 KiB is read
                // before the throw.
                if (out.size() > UpdateRules.MAX_MANIFEST_BYTES) throw new IOException("Manifest too large");
            }
            // Decoded as UTF-8 whatever charset the server declares.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }

    static String userAgent() {
        return "PellaDor/" + ca.pellador.app.BuildConfig.VERSION_NAME + " (Android " + Build.VERSION.RELEASE + ")";
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Best-effort current version; falls back to this build's own version code. */
    static long installedVersionCode(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // getLongVersionCode exists from Android 9; older devices only have the int field.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return ca.pellador.app.BuildConfig.VERSION_CODE;
        }
    }

    private static void showNotice(Activity host, UpdateManifest manifest) {
        StringBuilder message = new StringBuilder();
        message.append("You have " + ca.pellador.app.BuildConfig.VERSION_NAME + ". Version ")
                .append(manifest.versionName).append(" is ready to download.");
        if (!manifest.releaseNotes.isEmpty()) {
            message.append("\n\nWhat's new:\n").append(manifest.releaseNotes);
        }
        message.append("\n\nAndroid will ask you to approve the install."
                + " Your providers, favourites and settings stay.");

        new AlertDialog.Builder(host, android.R.style.Theme_Material_Dialog_Alert)
                .setTitle("Maple Player update")
                .setMessage(message)
                .setPositiveButton("Update", (dialog, which) -> ApkUpdater.start(host, manifest))
                .setNegativeButton("Later", null)
                // Remembered against this versionCode.
                .setNeutralButton("Skip this version", (dialog, which) ->
                        prefs(host).edit().putLong(KEY_SKIPPED, manifest.versionCode).apply())
                .show();
    }
}
