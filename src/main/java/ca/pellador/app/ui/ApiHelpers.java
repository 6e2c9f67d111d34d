/*
 * Collects static wrappers that construct or call platform classes needing API 26 or 29, so
 * callers reach them through one annotated method. The class cannot be instantiated from outside,
 * and each method forwards its arguments directly to the platform constructor or call.
 */
package ca.pellador.app.ui;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.PictureInPictureParams;

import androidx.annotation.RequiresApi;

import ca.pellador.app.record.RecordingService;

/**
 * Wrappers for platform constructors and calls that need newer API levels.
 */
@RequiresApi(26)
public final class ApiHelpers {

    private ApiHelpers() {}

    @RequiresApi(26)
    public static NotificationChannel createChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    @RequiresApi(26)
    public static PictureInPictureParams.Builder newPipParamsBuilder() {
        return new PictureInPictureParams.Builder();
    }

    @RequiresApi(29)
    public static void startForeground(RecordingService svc, int id, Notification n, int type) {
        svc.startForeground(id, n, type);
    }

    public static void noop() {}
}
