package com.dev.obat24.map.geo;

/**
 * One suggestion of the map's address search: an id the map resolves to a position, the one-line
 * text put into the search box, and the text shown in the list (name on the first line, the rest
 * of the address below).
 */
public class GeoSearchResult {
    private String id;
    private String description;
    private String display;

    public GeoSearchResult(String id, String description, String display) {
        this.id = id;
        this.description = description;
        this.display = display;
    }

    public String getId() {
        return id;
    }

    public String getDescription() {
        return description;
    }

    public String getDisplay() {
        return display;
    }

    /**
     * AutoCompleteTextView puts this text into the box when a row is picked.
     */
    @Override
    public String toString() {
        return description;
    }
}
