/*
 * Holds one banner's image and its link target, exposed only through getters.
 */
package com.dev.obat24.home.beranda;

public class Banner {
    private String url;
    private String image;

    public String getUrl() {
        return url;
    }
    public String getImage() {
        return image;
    }
}
