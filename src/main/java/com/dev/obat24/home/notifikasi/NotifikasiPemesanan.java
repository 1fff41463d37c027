/*
 * Holds one order notification parsed from JSON with Gson, whose SerializedName keys map the
 * snake_case fields, together with the order's status history. NotifikasiRecyclerAdapter reads one
 * instance per row: the image, order code and detail flag fill the header, the history fills the
 * expandable part, and the mutable clicked and read flags keep the row's state across rebinds.
 */
package com.dev.obat24.home.notifikasi;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class NotifikasiPemesanan {
    @SerializedName("order_code") private String orderCode;
    @SerializedName("url_image") private String urlImage;
    @SerializedName("is_read") private boolean isRead;
    @SerializedName("show_detail") private boolean showDetail;
    /**
     * Has no SerializedName, so Gson matches the key list; the adapter shows element 0 as the
     * current status and elements from index 1 as the expanded history, so it needs at least one
     * entry.
     */
    private List<NotifikasiPemesananItem> list;
    /**
     * Expanded state of the row, starting collapsed; the adapter flips it on each row click.
     */
    boolean clicked = false;

    public NotifikasiPemesanan(String orderCode, String urlImage, boolean isRead, boolean showDetail, List<NotifikasiPemesananItem> list) {
        this.orderCode = orderCode;
        this.urlImage = urlImage;
        this.isRead = isRead;
        this.showDetail = showDetail;
        this.list = list;
    }

    public String getOrderCode() {
        return orderCode;
    }

    public void setOrderCode(String orderCode) {
        this.orderCode = orderCode;
    }

    public String getImageUrl() {
        return urlImage;
    }

    public void setImageUrl(String imageUrl) {
        this.urlImage = imageUrl;
    }

    public boolean getIsRead() {
        return isRead;
    }

    public void setIsRead(boolean isRead) {
        this.isRead = isRead;
    }

    public boolean getShowDetail() {
        return showDetail;
    }

    public List<NotifikasiPemesananItem> getList() {
        return list;
    }

    public void setList(List<NotifikasiPemesananItem> list) {
        this.list = list;
    }

    public class NotifikasiPemesananItem {
        @SerializedName("date") public String date;
        @SerializedName("status") public String status;
        @SerializedName("is_read") public Boolean isRead;
    }
}
