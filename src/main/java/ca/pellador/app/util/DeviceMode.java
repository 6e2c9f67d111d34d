package ca.pellador.app.util;

import android.app.UiModeManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;

/**
 * Decides whether to run the TV or the phone/tablet layout.
 *
 * <p>The order:
 <ol>
 * <li><b>A choice this user has already made</b> (TV or PHONE).</li>
 * <li><b>Signals.</b> TV UI mode, a Fire TV, the leanback feature, or the
 *     absence of a touchscreen each mean TV; otherwise phone or tablet.</li>
 * </ol>
 */
public final class DeviceMode {

    /** Stored layout choices; any other value behaves like AUTO. */
    public static final String AUTO = "auto";
    public static final String TV = "tv";
    public static final String PHONE = "phone";

    private static final String PREFS = "maple_ui";
    private static final String KEY_MODE = "layout_mode";

    private static final String FEATURE_LEANBACK = "android.software.leanback";
    private static final String FEATURE_LEANBACK_ONLY = "android.software.leanback_only";
    private static final String FEATURE_FIRE_TV = "amazon.hardware.fire_tv";

    /** Cached result of {@link #isTv}; reset by {@link #setOverride}. */
    private static Boolean cachedTv;

    private DeviceMode() {
    }

    /**
     * Pure function of the stored choice and the device signals.
     */
    public static boolean decide(String override, boolean uiModeSaysTv, boolean isFireTv,
                                 boolean hasLeanback, boolean hasTouchscreen) {
        // Any value besides TV and PHONE, including null and AUTO, falls through to the signals.
        if (TV.equals(override)) return true;
        if (PHONE.equals(override)) return false;
        // Only a clearly handheld host is handheld.
        return uiModeSaysTv || isFireTv || hasLeanback || !hasTouchscreen;
    }

    /**
     * True when this run should use the TV layout. Computed once and cached
     * until the stored choice changes.
     */
    public static synchronized boolean isTv(Context c) {
        // The cache is shared by all callers for the process and only setOverride clears it, so a
        // change in device signals during a run is not seen.
        if (cachedTv == null) {
            cachedTv = decide(override(c), uiModeIsTv(c), isFireTv(c), hasLeanback(c), hasTouchscreen(c));
        }
        return cachedTv;
    }

    /**
     * What the signals alone say, ignoring any stored choice.
     */
    public static boolean detectedTv(Context c) {
        // Bypasses both the stored choice and the cache, so it reflects the signals right now.
        return decide(AUTO, uiModeIsTv(c), isFireTv(c), hasLeanback(c), hasTouchscreen(c));
    }

    /** The user's stored choice: AUTO, TV or PHONE. */
    public static String override(Context c) {
        return prefs(c).getString(KEY_MODE, AUTO);
    }

    public static synchronized void setOverride(Context c, String mode) {
        prefs(c).edit().putString(KEY_MODE, mode).apply();
        // apply() updates the in-memory prefs at once, so the next isTv already reads the new
        // mode.
        cachedTv = null;
    }

    /** Fire TV by system feature, or by an Amazon model name starting with "AFT". */
    public static boolean isFireTv(Context c) {
        // Build.MODEL is null-checked before startsWith is called.
        return c.getPackageManager().hasSystemFeature(FEATURE_FIRE_TV)
                || ("Amazon".equalsIgnoreCase(Build.MANUFACTURER) && Build.MODEL != null && Build.MODEL.startsWith("AFT"));
    }

    /** For telling the user what was detected without making them guess. */
    public static String describe(Context c) {
        // Fire TV is tested first so it is named as such even when it also reports leanback or TV
        // mode.
        if (isFireTv(c)) return "Fire TV";
        if (uiModeIsTv(c) || hasLeanback(c)) return "Android TV";
        if (!hasTouchscreen(c)) return "device without a touchscreen";
        return "phone or tablet";
    }

    private static boolean uiModeIsTv(Context c) {
        UiModeManager um = (UiModeManager) c.getSystemService(Context.UI_MODE_SERVICE);
        return um != null && um.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    private static boolean hasLeanback(Context c) {
        PackageManager pm = c.getPackageManager();
        return pm.hasSystemFeature(FEATURE_LEANBACK) || pm.hasSystemFeature(FEATURE_LEANBACK_ONLY);
    }

    /**
     * Only used as a negative signal: absent means TV, present decides nothing.
     */
    private static boolean hasTouchscreen(Context c) {
        return c.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
    }

    private static SharedPreferences prefs(Context c) {
        // The application context makes every caller reach one prefs file whichever Context it
        // holds.
        return c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
