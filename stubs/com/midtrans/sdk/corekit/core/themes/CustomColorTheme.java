/*
 * Stand-in for the payment SDK's com.midtrans.sdk.corekit.core.themes.CustomColorTheme: the
 * colours of the payment screens, as "#AARRGGBB" strings.
 */
package com.midtrans.sdk.corekit.core.themes;

public class CustomColorTheme {

    private final String primaryColor;
    private final String primaryDarkColor;
    private final String secondaryColor;

    public CustomColorTheme(String primaryColor, String primaryDarkColor, String secondaryColor) {
        this.primaryColor = primaryColor;
        this.primaryDarkColor = primaryDarkColor;
        this.secondaryColor = secondaryColor;
    }
}
