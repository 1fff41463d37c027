/*
 * Holds three public, mutable strings set by the constructor, with no behavior of its own.
 */
package com.dev.obat24.base.object;

public class SosMed {

    public String name;
    public String nameDisplay;
    public String value;

    public SosMed(String name, String nameDisplay, String value) {
        this.name = name;
        this.nameDisplay = nameDisplay;
        this.value = value;
    }

}
