package ca.pellador.app.ui;

import android.app.Activity;
import android.app.PictureInPictureParams;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Rational;

import androidx.annotation.RequiresApi;
import androidx.media3.common.VideoSize;

import ca.pellador.app.play.LivePlayback;

/**
 * Picture-in-picture helpers for the player.
 */
final class Pip {

    private Pip() {}

    /**
     * Whether this moment should enter PiP: not embedded, Android O or later,
     * the device supports PiP, and video is showing and not paused.
     */
    static boolean shouldEnter(Activity activity, boolean embedded, LivePlayback player) {
        if (embedded || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false;
        if (!activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) return false;
        // PiP is entered only when there is a picture showing that is playing.
        return player.isShowingVideo() && !player.isPaused();
    }

    /** Whether it entered. Nowhere to enter to (pre-O) reports false rather than throwing. */
    static boolean enter(Activity activity, boolean embedded, LivePlayback player) {
        if (!shouldEnter(activity, embedded, player)) return false;
        // shouldEnter has already confirmed API 26 or later.
        return enterO(activity, player);
    }

    @RequiresApi(26)
    private static boolean enterO(Activity activity, LivePlayback player) {
        try {
            // The platform throws when it refuses PiP, for example for an out-of-range aspect
            // ratio. That is reported as not entered.
            return activity.enterPictureInPictureMode(params(player));
        } catch (RuntimeException rejected) {
            return false;
        }
    }

    @RequiresApi(26)
    private static PictureInPictureParams params(LivePlayback player) {
        return ApiHelpers.newPipParamsBuilder().setAspectRatio(aspect(player)).build();
    }

    /**
     * Shaped like the picture. Falls back to 16:9 when the video size is unknown.
     */
    static Rational aspect(LivePlayback player) {
        VideoSize s = player.videoSize();
        int w = s.width;
        int h = s.height;
        if (w <= 0 || h <= 0) return new Rational(16, 9);
        // Display width after applying the pixel aspect ratio.
        int display = Math.round(w * (s.pixelWidthHeightRatio > 0 ? s.pixelWidthHeightRatio : 1f));
        double ratio = (double) display / h;
        // Clamp to [1/2.39, 2.39].
        if (ratio > 2.39) return new Rational(239, 100);
        if (ratio < 1 / 2.39) return new Rational(100, 239);
        // The ratio is left unreduced, for example 1920/1080. Rational compares by value.
        return new Rational(display, h);
    }

    /** Whether this activity is showing in PiP right now. */
    static boolean isIn(Activity activity) {
        // isInPictureInPictureMode exists from API 24.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && activity.isInPictureInPictureMode();
    }
}
