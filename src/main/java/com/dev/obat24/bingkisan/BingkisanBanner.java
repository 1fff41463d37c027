/*
 * Gson model for one banner in the gift package response; the slider uses only its gambar image
 * value.
 */
package com.dev.obat24.bingkisan;

import com.google.gson.annotations.SerializedName;

public class BingkisanBanner {

    @SerializedName(value = "id")
    private Integer ID;
    private String gambar;
    private String label;

    public Integer getID() {
        return ID;
    }

    public void setID(Integer ID) {
        this.ID = ID;
    }

    /**
     * Nama accessors read and write the label field.
     */
    public String getNama() {
        return label;
    }

    public void setNama(String label) {
        this.label = label;
    }

    public String getGambar() {
        return gambar;
    }

    public void setGambar(String gambar) {
        this.gambar = gambar;
    }
}
