/*
 * Turns a TrackInfo into the Google Cast objects used to play it on a receiver. createCastRequest
 * first resolves a stream URL and gives up with null when there is none, then wraps
 * buildMetadata's display fields and buildCustomData's queue and track identifiers into a
 * MediaQueueItem. Radio tracks take their own branch in each step, reading show data instead of
 * band, album and artwork fields.
 */
package app.player.cache;

import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaQueueItem;

import android.net.Uri;
import android.text.format.DateUtils;

import com.mivevex.androix.FanApp;
import com.mivevex.androix.imager.model.Artwork;
import com.mivevex.androix.imager.model.Image;
import com.mivevex.fanapp.player.data.TrackInfo;
import com.mivevex.fanapp.radio.data.RadioEpisodeDetails;
import com.mivevex.shared.util.BCLog;
import com.google.android.gms.cast.MediaInfo;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import util.StringUtils;
import com.google.android.gms.common.images.WebImage;

/**
 * Build Chromecast playback items from TrackInfo objects.
 */
public class CastItemBuilder {

    /**
     * Build the JSON payload sent to the cast receiver with a queue item.
     */
    public static JSONObject buildCustomData(TrackInfo track, long queueId) {
        // Every ID is written as a string. A JSONException is only logged, so callers may get a
        // partly filled object rather than an exception.
        JSONObject data = new JSONObject();
        try {
            switch (track.getTrackType()) {
                // Radio items send the show ID as trackID and carry no bandID or albumID.
                case RADIO:
                    data.put("queueID", String.valueOf(queueId));
                    data.put("queueItemID", String.valueOf(track.getQueueItemID()));
                    data.put("trackType", TrackInfo.TrackType.RADIO.getValue());
                    data.put("trackID", String.valueOf(track.getRadioMetadata().getShowID()));
                    break;
                default:
                    data.put("queueID", String.valueOf(queueId));
                    data.put("queueItemID", String.valueOf(track.getQueueItemID()));
                    data.put("bandID", String.valueOf(track.getBandID()));
                    data.put("trackType", track.getTrackType().getValue());
                    data.put("trackID", String.valueOf(track.getTrackID()));
                    // When the track has no album, the albumID key is left out rather than written
                    // with a null value.
                    if (track.getAlbumID() != null) {
                        data.put("albumID", String.valueOf(track.getAlbumID()));
                    }
                    break;
            }
        } catch (JSONException e) {
            // The object built before the failure is still returned below.
            BCLog.playerLog.error(e, "CastPlayerItem - error building cast player item");
        }
        return data;
    }

    /**
     * Convenience overload that queues the item with autoplay on.
     */
    public static MediaQueueItem createCastRequest(TrackInfo track, long queueId) {
        return createCastRequest(track, queueId, true);
    }

    public static MediaQueueItem createCastRequest(TrackInfo track, long queueId, boolean autoplay) {
        // A track with no usable URL yields no queue item, so callers of both overloads must
        // handle null.
        String url = resolveStreamUrl(track);
        if (url == null) {
            return null;
        }

        // Every item is sent as buffered "audio/mpeg". The track duration is narrowed to a whole
        // number by the long cast.
        MediaInfo mediaInfo = new MediaInfo.Builder(url)
                                           .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                                           .setContentType("audio/mpeg")
                                           .setMetadata(buildMetadata(track))
                                           .setStreamDuration((long) track.getDuration())
                                           .build();
        JSONObject jsonData = buildCustomData(track, queueId);
        // Each item starts from 0 seconds, and the receiver may begin preloading it 5 seconds
        // before the previous item finishes.
        return new MediaQueueItem.Builder(mediaInfo)
                   .setCustomData(jsonData)
                   .setStartTime(0.0)
                   .setPreloadTime(5.0)
                   .setAutoplay(autoplay)
                   .build();
    }

    public static MediaMetadata buildMetadata(TrackInfo track) {
        switch (track.getTrackType()) {
            case RADIO:{
                MediaMetadata metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_GENERIC);
                RadioEpisodeDetails show = track.getRadioMetadata().getShowData();
                // The episode date is stored in seconds and DateUtils expects milliseconds. For
                // example, 1000 seconds becomes 1,000,000 ms, and it is formatted with date and
                // year using the application context.
                String date = DateUtils.formatDateTime(FanApp.getInstance(),
                                                       show.getDateSeconds() * DateUtils.SECOND_IN_MILLIS,
                                                       DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
                // The "%s" format turns a null title or date into the literal text "null" instead
                // of leaving the key unset.
                metadata.putString("com.google.android.gms.cast.metadata.TITLE", String.format(Locale.US, "%s", show.getTitle()));
                metadata.putString("com.google.android.gms.cast.metadata.SUBTITLE", String.format(Locale.US, "%s", date));
                String imageUrl = Image.getURLForRadioImage(show.getImageId());
                metadata.addImage(new WebImage(Uri.parse(imageUrl)));
                return metadata;
            }
            default:{
                MediaMetadata metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MUSIC_TRACK);
                metadata.putString("com.google.android.gms.cast.metadata.TITLE", track.getTitle());
                // A non-empty custom artist overrides the track's own artist.
                if (!StringUtils.isEmpty(track.getCustomArtist())) {
                    metadata.putString("com.google.android.gms.cast.metadata.ARTIST", track.getCustomArtist());
                } else {
                    metadata.putString("com.google.android.gms.cast.metadata.ARTIST", track.getArtist());
                }
                if (!StringUtils.isEmpty(track.getAlbumTitle())) {
                    metadata.putString("com.google.android.gms.cast.metadata.ALBUM_TITLE", track.getAlbumTitle());
                }
                // Artwork is attached only when the track has an art ID.
                if (track.getArtID() != null) {
                    String imageUrl = Artwork.getUrlForMediaDescription(track.getArtID());
                    metadata.addImage(new WebImage(Uri.parse(imageUrl)));
                }
                return metadata;
            }
        }
    }

    /**
     * Each track type keeps its playable URL in a different place: the show's audio stream for
     * radio, the HQ audio URL for the two owned types, and the track URL otherwise.
     */
    public static String resolveStreamUrl(TrackInfo track) {
        String url;
        switch (track.getTrackType()) {
            case RADIO:
                RadioEpisodeDetails show = track.getRadioMetadata().getShowData();
                url = show.getAudioStream().getUrl(false);
                break;
            case OWNED_TALREVIA:
                url = track.getOwnedMetadata().getURLs().getHqAudioURL();
                break;
            case OWNED_PLAYLIST:
                url = track.getPlaylistMetadata().getURLs().getHqAudioURL();
                break;
            default:
                url = track.getUrl();
                break;
        }
        // An empty URL is treated like a missing one, so "" becomes null and createCastRequest
        // returns null.
        return StringUtils.isEmpty(url) ? null : url;
    }
}
