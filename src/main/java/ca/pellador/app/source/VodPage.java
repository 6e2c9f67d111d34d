package ca.pellador.app.source;

import java.util.ArrayList;
import java.util.List;

public final class VodPage {
    /**
     * Sources add to this list; it is never replaced.
     */
    public final List<VodItem> items = new ArrayList<>();
    /** True when more pages may exist. */
    public boolean hasMore;
}
