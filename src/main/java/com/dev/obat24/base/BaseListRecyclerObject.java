/*
 * Immutable holder of an optional icon resource, a text and a tag, read back through getters.
 */
package com.dev.obat24.base;

public class BaseListRecyclerObject {

    private Integer icon;
    private String text;
    private String tag;

    public BaseListRecyclerObject(Integer icon, String text, String tag) {
        this.icon = icon;
        this.text = text;
        this.tag = tag;
    }

    /**
     * Unboxes the stored Integer, so a null icon passed to the constructor throws
     * NullPointerException here.
     */
    public int getIcon() {
        return icon;
    }

    public String getText() {
        return text;
    }

    public String getTag() { return tag; }
}
