/*
 * Turns an XMLTV timestamp into epoch milliseconds by reading the leading run of digits as UTC
 * fields with a Calendar, then shifting by any trailing offset so the result is true UTC.
 */
package ca.pellador.app.epg;

import java.util.Calendar;
import java.util.TimeZone;

/** Parses XMLTV timestamps: YYYYMMDDHHMM with optional SS, followed by an optional "+HHMM"/"-HHMM" offset. */
public final class XmltvTime {

    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    /** @return epoch millis, or -1 when the value isn't a recognizable XMLTV time */
    public static long parse(String value) {
        if (value == null) return -1;
        value = value.trim();
        int i = 0;
        while (i < value.length() && Character.isDigit(value.charAt(i))) i++;
        String d = value.substring(0, i);
        // Fewer than 12 digits is unusable; digits beyond the 14th are ignored.
        if (d.length() < 12) return -1;
        try {
            int year = Integer.parseInt(d.substring(0, 4));
            int month = Integer.parseInt(d.substring(4, 6));
            int day = Integer.parseInt(d.substring(6, 8));
            int hour = Integer.parseInt(d.substring(8, 10));
            int minute = Integer.parseInt(d.substring(10, 12));
            int second = d.length() >= 14 ? Integer.parseInt(d.substring(12, 14)) : 0;
            Calendar c = Calendar.getInstance(UTC);
            // Clearing drops the current time's milliseconds, which would otherwise leak into the
            // result.
            c.clear();
            // Calendar months are zero-based.
            c.set(year, month - 1, day, hour, minute, second);
            long epoch = c.getTimeInMillis();
            String offset = value.substring(i).trim();
            if (offset.length() >= 5 && (offset.charAt(0) == '+' || offset.charAt(0) == '-')) {
                long off = (Integer.parseInt(offset.substring(1, 3)) * 60L
                        + Integer.parseInt(offset.substring(3, 5))) * 60000L;
                // Local time is ahead of UTC by a plus offset, so "202401011200 +0200" becomes
                // 10:00 UTC.
                epoch = offset.charAt(0) == '+' ? epoch - off : epoch + off;
            }
            return epoch;
        } catch (RuntimeException e) {
            return -1;
        }
    }

    private XmltvTime() {}
}
