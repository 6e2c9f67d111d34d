/*
 * A named group with a string id and a mutable entry count, also used for season chips.
 */
package ca.pellador.app.source;

/** A provider's group of channels, movies or shows. */
public final class Category {
    public final String id;
    public final String name;
    /** How many entries it holds; 0 shows as blank. */
    public int count;

    public Category(String id, String name) {
        this.id = id;
        this.name = name;
    }
}
