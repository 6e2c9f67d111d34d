package ca.pellador.app.source;

/**
 * One movie, series, or episode from a provider's on-demand library.
 *
 * <p>Movies and episodes carry a {@link #streamUrl}. Series are folders:
 * {@link #seasons} each hold episodes, which some sources load lazily.
 */
public final class VodItem {
    /**
     * None of the kinds is 0, because M3uParser.vodKind uses 0 for a live channel.
     */
    public static final int MOVIE = 1;
    public static final int SERIES = 2;
    public static final int EPISODE = 3;

    public int kind = MOVIE;
    public String id = "";
    public String name = "";
    public String categoryId = "";
    public String poster;          // cover image URL
    public String plot = "";
    public String year = "";
    public String rating = "";
    public String genre = "";
    public String duration = "";   // display string
    public String cast = "";
    public String director = "";
    public String streamUrl;       // movies + episodes
    public String userAgent;       // M3U entries may pin one
    public String extension;       // container extension
    public String cmd;             // provider command for the stream link
    /** Episode number for EPISODE items. */
    public int episode;
    public int season;

    // --- series-only ---
    public java.util.List<Season> seasons;
    public boolean detailed;       // details already loaded

    public int stalkerEpisode;
    public String portalType = "";

    public String facts() {
        java.util.List<String> parts = new java.util.ArrayList<>();
        if (!year.isEmpty()) parts.add(year);
        // A rating of "0" is treated as no rating.
        if (!rating.isEmpty() && !rating.equals("0")) parts.add("★ " + rating);
        if (!duration.isEmpty()) parts.add(duration);
        if (!genre.isEmpty()) parts.add(genre);
        StringBuilder sb = new StringBuilder();
        for (String p : parts) {
            // Only non-empty parts are joined, e.g. "1999  ·  ★ 7.5  ·  Drama".
            if (sb.length() > 0) sb.append("  ·  ");
            sb.append(p);
        }
        return sb.toString();
    }

    @Override public String toString() { return name; }
}
