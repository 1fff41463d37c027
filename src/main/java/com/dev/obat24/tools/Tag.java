package com.dev.obat24.tools;

/**
 * One keyword shown by TagAdapter; a tap searches for it.
 */
public class Tag {
    private String tag;

    public Tag(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }
}
