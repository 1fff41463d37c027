/*
 * Stand-in for the payment SDK's com.doku.sdkocov2.model.LayoutItems: the look of the payment
 * screens (colours as "#RRGGBB" strings, the button background).
 */
package com.doku.sdkocov2.model;

import android.graphics.drawable.Drawable;

public class LayoutItems {

    private String toolbarColor;
    private String toolbarTextColor;
    private String fontColor;
    private String backgroundColor;
    private String labelTextColor;
    private Drawable buttonBackground;
    private String buttonTextColor;

    public void setToolbarColor(String toolbarColor) {
        this.toolbarColor = toolbarColor;
    }

    public void setToolbarTextColor(String toolbarTextColor) {
        this.toolbarTextColor = toolbarTextColor;
    }

    public void setFontColor(String fontColor) {
        this.fontColor = fontColor;
    }

    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public void setLabelTextColor(String labelTextColor) {
        this.labelTextColor = labelTextColor;
    }

    public void setButtonBackground(Drawable buttonBackground) {
        this.buttonBackground = buttonBackground;
    }

    public void setButtonTextColor(String buttonTextColor) {
        this.buttonTextColor = buttonTextColor;
    }
}
