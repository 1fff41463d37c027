package com.dev.obat24.home.notifikasi;

/**
 * One offer notification as stored in the penawaran table: its row id, the push title and body,
 * the time it arrived ("yyyy-MM-dd HH:mm:ss"), the link it opens ("" when none) and whether the
 * user has read it.
 */
public class NotifikasiPenawaran {

    private Integer id;
    private String title;
    private String body;
    private String date;
    private String url;
    private boolean isRead;

    public NotifikasiPenawaran(Integer id, String title, String body, String date, String url, boolean isRead) {
        this.id = id;
        this.title = title;
        this.body = body;
        this.date = date;
        this.url = url;
        this.isRead = isRead;
    }

    public Integer getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    public String getDate() {
        return date;
    }

    public String getUrl() {
        return url;
    }

    public boolean getIsRead() {
        return isRead;
    }
}
