package com.dev.obat24.base.object;

/**
 * One choice of a spinner: the value the code works with and the text the user sees. toString
 * gives the text, so an ArrayAdapter shows it as it is.
 */
public class SpinnerOption {
    protected int value;
    protected String display;

    public SpinnerOption(int value, String display) {
        this.value = value;
        this.display = display;
    }

    public int getValue() {
        return value;
    }

    public String getDisplay() {
        return display;
    }

    @Override
    public String toString() {
        return display;
    }
}
