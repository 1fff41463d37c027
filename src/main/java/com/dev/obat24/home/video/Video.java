package com.dev.obat24.home.video;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model of one health video, read from "data" of videoSehat and from "video_sehat" of the
 * home feed.
 */
public class Video {

    @SerializedName("url_image")
    private String urlImage;

    private String description;

    /**
     * The video's id on the video site, opened through the vnd.youtube scheme.
     */
    @SerializedName("video_id")
    private String videoID;

    /**
     * The web page of the video, opened when no app handles the vnd.youtube scheme.
     */
    @SerializedName("url_video")
    private String urlVideo;

    public String getUrlImage() {
        return urlImage;
    }

    public String getDescription() {
        return description;
    }

    public String getVideoID() {
        return videoID;
    }

    public String getUrlVideo() {
        return urlVideo;
    }
}
