/*
 * Stand-in for the image picker library's com.esafirm.imagepicker.model.Image: a picked or
 * captured image, as a file path the app can read.
 */
package com.esafirm.imagepicker.model;

public class Image {

    private final String path;

    public Image(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
