/*
 * Holds the full details of one radio episode and turns them into a playable track. getTracks
 * numbers the tracks by position on first use, and toTrackInfo calls it before building one
 * chapter per track, each spanning from its own time code to the next track's, or to the episode
 * end. The chapters share the episode's queue item ID and are wrapped, together with this object,
 * in the radio metadata of the returned track.
 */
package com.mivevex.fanapp.radio.data;

import com.mivevex.fanapp.player.data.TrackInfo;
import com.mivevex.fanapp.player.data.TrackMetadata;
import com.mivevex.shared.util.BCGson;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import com.mivevex.shared.network.data.EmptyResponse;

import util.StringUtils;

/**
 * A generic data type for the details of a single episode of a radio show.
 * Uses the normal de-serialization mechanisms.
 */
@SuppressWarnings("unused")
public class RadioEpisodeDetails extends EmptyResponse {

    @SerializedName("audio_duration")
    private float audioDurationSeconds;

    private StreamingUrl audioStream;

    @SuppressWarnings("unused")
    private String audioTitle;

    private long audioTrackId;

    @SerializedName("button_color")
    private String buttonColorHex;

    @JsonAdapter(BCGson.JsonDateTypeAdapter.class)
    @SerializedName("date")
    private Long dateSeconds;

    @SerializedName("desc")
    private String description;

    @SerializedName("image_caption")
    private String imageCaptionHtml;

    @SerializedName("show_image_id")
    private long imageId;

    @JsonAdapter(BCGson.JsonDateTypeAdapter.class)
    @SerializedName("published_date")
    private Long publishedDateSeconds;

    @SerializedName("show_screen_image_id")
    private long screenImageId;

    private String shortDescription;

    private long showId;

    private String subtitle;

    private String title;

    private List<RadioTrackInfo> tracks;

    @SerializedName("show_v2_image_id")
    private long v2ImageId;

    private RadioEpisodeDetails() { /* used for deserialization */ }

    /**
     * Makes applyTrackNumbers run once; it is set only after a non-null list has been numbered, so
     * while tracks is null later calls try again.
     */
    private boolean appliedTrackNumbers = false;

    private void applyTrackNumbers() {
        if (!appliedTrackNumbers && tracks != null) {
            for (int i = 0; i < tracks.size(); i++) {
                if (tracks.get(i) != null) {
                    // Numbers are 1-based and follow list position, so a null entry is skipped but
                    // still uses up its number: with entries A, null, B, A gets 1 and B gets 3.
                    tracks.get(i).setTrackNumber(i + 1);
                }
            }
            appliedTrackNumbers = true;
        }
    }

    public float getAudioDurationSeconds() {
        return audioDurationSeconds;
    }

    public StreamingUrl getAudioStream() {
        return audioStream;
    }

    public String getAudioTitle() {
        return audioTitle;
    }

    public long getAudioTrackId() {
        return audioTrackId;
    }

    public String getButtonColorHex() {
        // Defaults to a 0x prefix; the overload takes any other prefix, such as #, for other color
        // notations.
        return getButtonColorHex("0x");
    }

    public String getButtonColorHex(String prefix) {
        return prefix + buttonColorHex;
    }

    public Long getDateSeconds() {
        return dateSeconds;
    }

    public String getDescription() {
        return description;
    }

    public String getImageCaptionHtml() {
        return imageCaptionHtml;
    }

    public long getImageId() {
        return imageId;
    }

    public Long getPublishedDateSeconds() {
        return publishedDateSeconds;
    }

    public long getScreenImageId() {
        return screenImageId;
    }

    public String getShortDescription() {
        return shortDescription;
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
        applyTrackNumbers();
        return tracks;
    }

    public long getV2ImageId() {
        return v2ImageId;
    }

    /**
     * Convert this episode to a {@link TrackInfo} containing a proper {@link TrackMetadata.Radio} for playback.
     * @return A TrackInfo representing this episode.
     */
    public TrackInfo toTrackInfo() {
        TrackInfo episodeTrackInfo = TrackInfo.radioTrack(
            TrackInfo.TrackType.RADIO,
            getAudioTrackId(),
            title,
            audioDurationSeconds);

        // Calls getTracks rather than reading the field so the numbering is applied before each
        // chapter copies its track number in segment.toTrackInfo.
        List<TrackInfo> chapterTrackInfoList = new ArrayList<>(getTracks() == null ? 0 : tracks.size());

        // Passes false, so the MP3 URL is used here and the Opus one never is.
        String streamUrl = audioStream.getUrl(false);

        for (int i = 0; tracks != null && i < tracks.size(); i++) {

            RadioTrackInfo segment = tracks.get(i);
            float segmentStart = segment.getTimeCodeSeconds();
            float segmentEnd;
            // A segment ends where the next one starts and the last ends at the episode duration:
            // time codes 0, 300 and 900 in a 1200-second episode give durations 300, 600 and 300.
            if (i < tracks.size() - 1) {
                segmentEnd = tracks.get(i + 1).getTimeCodeSeconds();
            } else {
                segmentEnd = audioDurationSeconds;
            }
            float segmentDuration = segmentEnd - segmentStart;
            TrackInfo chapterTrackInfo = segment.toTrackInfo(
                showId,
                streamUrl,
                audioDurationSeconds,
                segmentDuration);

            // Every chapter takes the episode's queue item ID, tying all chapters to the single
            // queue entry of the episode track.
            chapterTrackInfo.setQueueItemID(episodeTrackInfo.getQueueItemID());
            chapterTrackInfoList.add(chapterTrackInfo);
        }

        episodeTrackInfo.setMetadata(new TrackMetadata.Radio(this, chapterTrackInfoList));

        return episodeTrackInfo;
    }

    public static class StreamingUrl {

        @SerializedName("mp3-128")
        private String mLowQuality;

        @SuppressWarnings("unused")
        @SerializedName("opus-lo")
        private String mLowQualityOpus;

        private StreamingUrl() { /* used for deserialization */ }

        public String getUrl(boolean useOpus) {
            // Opus is returned only when requested and non-empty; otherwise the mp3-128 URL comes
            // back, even if that one is null.
            if (useOpus && !StringUtils.isEmpty(mLowQualityOpus)) {
                return mLowQualityOpus;
            } else {
                return mLowQuality;
            }
        }
    }
}
