/*
 * Holds one radio episode as it appears in an episode listing, filled by JSON deserialization
 * through the private constructor and read through getters. Several fields take JSON keys that
 * differ from their names, such as id for showId, and both date fields are parsed by a shared date
 * adapter.
 */
package com.mivevex.fanapp.radio.data;

import com.mivevex.shared.util.BCGson;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import com.mivevex.shared.network.data.EmptyResponse;

/**
 * A generic data type to represent an episode of a radio show.
 */
public class RadioEpisode extends EmptyResponse {

    @SerializedName("button_color")
    private String buttonColorHex;

    /**
     * Boxed, so a date missing from the payload stays null instead of becoming zero.
     */
    @JsonAdapter(BCGson.JsonDateTypeAdapter.class)
    @SerializedName("date")
    private Long dateSeconds;

    private String desc;

    @SuppressWarnings("unused")
    @SerializedName("image_caption")
    private String imageCaptionHtml;

    @SuppressWarnings("unused")
    @SerializedName("screen_image_id")
    private long imageId;

    @SuppressWarnings("unused")
    @JsonAdapter(BCGson.JsonDateTypeAdapter.class)
    @SerializedName("published_date")
    private Long publishedDateSeconds;

    @SuppressWarnings("unused")
    @SerializedName(value="id")
    private long showId;

    @SuppressWarnings("unused")
    private String subtitle;

    private String title;

    @SuppressWarnings("unused")
    private List<RadioTrackInfo> tracks;

    @SuppressWarnings("unused")
    @SerializedName("v2_image_id")
    private long v2ImageId;

    private RadioEpisode() { /* used for deserialization */ }

    public String getButtonColorHex() {
        return buttonColorHex;
    }

    public Long getDateSeconds() {
        return dateSeconds;
    }

    public String getDesc() {
        return desc;
    }

    public String getImageCaptionHtml() {
        return imageCaptionHtml;
    }

    public long getImageId() {
        return imageId;
    }

    /**
     * Uses the primary image ID when positive, otherwise the v2 one: imageId 0 with v2ImageId 42
     * gives 42, while imageId 7 gives 7 whatever v2ImageId holds.
     */
    public long getImageIdWithFallback() {
        return imageId > 0 ? imageId : v2ImageId;
    }

    public Long getPublishedDateSeconds() {
        return publishedDateSeconds;
    }

    public long getShowId() {
        return showId;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getTitle() {
        return title;
    }

    public List<RadioTrackInfo> getTracks() {
        return tracks;
    }

    public long getV2ImageId() {
        return v2ImageId;
    }
}
