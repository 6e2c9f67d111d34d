package ca.pellador.app.ui;

import android.content.Context;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import ca.pellador.app.source.Program;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/** Small formatting helpers shared across the screens. */
final class Ui {
    private Ui() {}

    /** 21:05 on a 24-hour clock, 9:05 PM otherwise, to match the device. */
    static String time(Context context, long millis) {
        // Follows the device's 12/24-hour setting.
        return DateFormat.getTimeFormat(context).format(new Date(millis));
    }

    /** "21:05 – 22:35" */
    static String range(Context context, Program program) {
        return time(context, program.start) + " – " + time(context, program.stop);
    }

    /** "Mon 21:05", but just "21:05" for something that is on today. */
    static String dayTime(Context context, long millis) {
        if (DateUtils.isToday(millis)) return time(context, millis);
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(millis);
        // Short weekday name in the default locale.
        return cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault())
                + " " + time(context, millis);
    }

    static String minutesLeft(Program program, long now) {
        // Integer division rounds down and past programs clamp to 0, e.g. 95 minutes left gives "1
        // h 35 min left".
        long mins = Math.max(0, (program.stop - now) / 60000L);
        if (mins >= 60) return (mins / 60) + " h " + (mins % 60) + " min left";
        return mins + " min left";
    }
}
