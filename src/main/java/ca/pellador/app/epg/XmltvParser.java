package ca.pellador.app.epg;

import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

/**
 * Streaming XMLTV parser: consumes the Pull API one event at a time and reports each
 * programme to a sink the moment it closes, so no node tree is built.
 */
public final class XmltvParser {

    /**
     * Walks <tv> events from a parser positioned at the document start, returning the
     * number of programmes read before the end (or before the sink returns false, which
     * stops the read).
     */
    public static int parse(XmlPullParser parser, Sink sink) throws Exception {
        // Starts from the parser's current event, so any events already consumed are never seen.
        int event = parser.getEventType();
        int programmes = 0;
        // channel doubles as the inside-a-programme flag; title and desc are only taken while it
        // is non-null.
        List<String> displayNames = null;
        String channelId = null;
        String channel = null;
        String title = null, desc = null;
        long start = -1, stop = -1;
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG) {
                String tag = parser.getName();
                if ("channel".equals(tag)) {
                    channelId = parser.getAttributeValue(null, "id");
                    displayNames = new ArrayList<>();
                } else if ("display-name".equals(tag) && displayNames != null) {
                    String name = text(parser);
                    // Blank names are dropped, so a channel can be reported with an empty list.
                    if (!name.isEmpty()) displayNames.add(name);
                } else if ("programme".equals(tag)) {
                    channel = parser.getAttributeValue(null, "channel");
                    start = XmltvTime.parse(parser.getAttributeValue(null, "start"));
                    stop = XmltvTime.parse(parser.getAttributeValue(null, "stop"));
                    title = null; desc = null;
                } else if ("title".equals(tag) && channel != null) {
                    String t = text(parser);
                    // Only the first title is kept when a programme lists several; desc works the
                    // same way.
                    if (title == null) title = t;
                } else if ("desc".equals(tag) && channel != null) {
                    String d = text(parser);
                    if (desc == null) desc = d;
                }
            } else if (event == XmlPullParser.END_TAG) {
                String tag = parser.getName();
                if ("channel".equals(tag)) {
                    if (channelId != null && !channelId.isEmpty()) {
                        sink.channel(channelId, displayNames);
                    }
                    channelId = null; displayNames = null;
                } else if ("programme".equals(tag)) {
                    // A missing or unparseable start (-1) drops the programme without counting it.
                    if (channel != null && start > 0) {
                        // No usable stop time: assume a half hour
                        long end = stop > start ? stop : start + 1800000L;
                        // Counted before the sink answers, so the programme the sink stops on is
                        // included in the result.
                        programmes++;
                        if (!sink.programme(channel, start, end,
                                title == null ? "" : title,
                                desc == null ? "" : desc)) {
                            return programmes;
                        }
                    }
                    // Clearing the flag makes later title or desc tags outside a programme be
                    // ignored.
                    channel = null;
                }
            }
            event = parser.next();
        }
        return programmes;
    }

    /** Reads the current text node and leaves the parser on the matching end tag. */
    private static String text(XmlPullParser parser) throws Exception {
        // nextText consumes through the end tag, so the END_TAG branch never sees title, desc or
        // display-name.
        String value = parser.nextText();
        return value == null ? "" : value.trim();
    }

    public interface Sink {
        /** A channel's id and display names. */
        void channel(String id, List<String> displayNames);
        /** @return true to keep reading, false to stop */
        boolean programme(String channelId, long startMs, long endMs,
                          String title, String description);
    }

    private XmltvParser() {}
}
