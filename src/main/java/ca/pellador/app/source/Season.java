package ca.pellador.app.source;

/** One season of a series; episodes may be filled in lazily. */
public final class Season {
    public String name = "";
    public int number;
    /** Provider command for the season, where the source uses one. */
    public String cmd;
    public final java.util.List<VodItem> episodes = new java.util.ArrayList<>();
    public boolean episodesLoaded;
    public String id = "";

    public String label() {
        // An empty or all-digit name such as "3" shows "Season 3". Number 0 shows "Episodes".
        if (name == null || name.isEmpty() || name.matches("\\d+")) {
            return number > 0 ? "Season " + number : "Episodes";
        }
        return name;
    }
}
