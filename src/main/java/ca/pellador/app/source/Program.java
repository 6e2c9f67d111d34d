package ca.pellador.app.source;

/**
 * A single entry in the electronic programme guide.
 *
 * <p>Times are epoch milliseconds.
 */
public final class Program {

    public final long start;
    public final long stop;
    public final String title;
    public final String description;

    public Program(long start, long stop, String title, String description) {
        this.start = start;
        this.stop = stop;
        this.title = title == null ? "" : title;
        this.description = description == null ? "" : description;
    }

    public boolean isOnAt(long now) {
        // The interval is half-open, so a programme ending exactly at now is not on.
        return start <= now && now < stop;
    }

    /** 0..1000 progress through the programme. */
    public int progressAt(long now) {
        if (stop <= start) return 0;
        // Start 0, stop 3,600,000 and now 900,000 give 250. The result is clamped outside the
        // programme.
        long p = (now - start) * 1000 / (stop - start);
        return (int) Math.max(0, Math.min(1000, p));
    }
}
