package ca.pellador.app.source;

/**
 * A single live channel, as far as the UI is concerned.
 *
 * <p>The UI never needs to know how a channel is fetched — it just needs to
 * hand it back to {@link ProviderSource#resolveStreamUrl(Channel)} to get a
 * stream URL. An M3U playlist carries the resolved URL straight in
 * {@code streamUrl}. A VOD item can also be wrapped as a channel so the
 * player can treat both the same way.
 */
public final class Channel {
    /** Stable id the EPG map and favorites key off. Not the display number. */
    public String key = "";
    /** The number shown on the tile. Display only. */
    public int number;
    public String name = "";
    public String logo;
    /** Category id this channel belongs to; "" = uncategorised. */
    public String categoryId = "";
    /** Provider command used to build the stream link; null if unused. */
    public String cmd;
    /** M3U: the resolved stream URL for {@link ProviderSource#resolveStreamUrl}. */
    public String streamUrl;
    /** Id matching this channel in an external XMLTV guide. May be "". */
    public String epgId = "";
    /** Provider-native id; for a VOD twin, the item's id. */
    public String providerId = "";
    /**
     * Some m3u entries pin their own user-agent. Null = use the source's
     * default header set.
     */
    public String userAgent;
    /** Non-null when this entry is a movie/episode from an m3u VOD library, not a live channel. */
    public VodItem vod;

    /** Build the channel-shaped twin of a VOD item so the player can play it. */
    public static Channel forVod(VodItem v) {
        // A twin leaves number at 0 and categoryId at "". Only the fields the player needs are
        // copied.
        Channel c = new Channel();
        c.vod = v;
        // The kind in the key keeps a movie and an episode with the same id apart, and the "vod:"
        // prefix keeps twins apart from "m3u:" channel keys. For example, movie "m3" becomes
        // "vod:1:m3".
        c.key = "vod:" + v.kind + ":" + v.id;
        c.name = v.name;
        c.logo = v.poster;
        c.providerId = v.id;
        c.userAgent = v.userAgent;
        return c;
    }

    public boolean isVod() { return vod != null; }

    @Override
    public String toString() {
        // A VOD twin never sets number, so its label starts with "0 ".
        return number + " " + name;
    }
}
