package app.player.cache;

import android.content.Context;
import android.net.Uri;

import androidx.media3.common.MediaItem;

import com.mivevex.fanapp.collection.data.CollectionTrackURLInfo;
import com.mivevex.fanapp.model.ModelController;
import com.mivevex.fanapp.player.cache.AudioCache;
import com.mivevex.fanapp.player.data.TrackInfo;
import com.mivevex.fanapp.player.data.TrackMetadata;

import java.io.File;
import java.util.Collections;

/**
 * One track loaded into the local player: its cached file when the audio cache holds it, else its
 * stream. Owned tracks that stream are queued for the play cache, so they play from disk next
 * time.
 */
public class PlaybackItem {
    private final long queueId;
    private final long queueItemId;
    private final long trackId;
    private final String streamUrl;
    private final boolean cached;
    private final boolean streamingOnly;
    private final MediaItem mediaItem;

    private PlaybackItem(long queueId, TrackInfo track, String streamUrl, File cachedFile, boolean streamingOnly) {
        this.queueId = queueId;
        this.queueItemId = track.getQueueItemID();
        this.trackId = track.getTrackID();
        this.streamUrl = streamUrl;
        this.cached = cachedFile != null;
        this.streamingOnly = streamingOnly;
        this.mediaItem = cachedFile != null ? MediaItem.fromUri(Uri.fromFile(cachedFile)) : MediaItem.fromUri(streamUrl);
    }

    public static PlaybackItem create(Context context, long queueId, TrackInfo track, float position, boolean streamingOnly) {
        return createWithOptions(context, queueId, track, position, streamingOnly, false);
    }

    /**
     * Null when the track has neither a cached file nor a stream URL. A retry doesn't queue the
     * track for caching again.
     */
    public static PlaybackItem createWithOptions(Context context, long queueId, TrackInfo track, float position,
                                                 boolean streamingOnly, boolean retry) {
        AudioCache cache = AudioCache.getInstance();
        // a radio show streams its episode audio, as CastItemBuilder.resolveStreamUrl does
        String url = track.isOwned() ? ownedStreamUrl(track)
                : track.isRadio() ? track.getRadioMetadata().getShowData().getAudioStream().getUrl(false) : track.getUrl();
        if (track.isOwned() && !streamingOnly && cache.isTrackCached(track.getTrackID())) {
            File file = cache.fileForTrack(track.getTrackID());
            if (file != null && file.length() > 0) {
                return new PlaybackItem(queueId, track, url, file, false);
            }
        }
        if (url == null) {
            return null;
        }
        if (track.isOwned() && !streamingOnly && !retry) {
            cache.enqueueAtHead(Collections.singletonList(track.getTrackID()));
        }
        return new PlaybackItem(queueId, track, url, null, streamingOnly);
    }

    // the URL the track's metadata carries, else the one the model stored
    private static String ownedStreamUrl(TrackInfo track) {
        TrackMetadata metadata = track.getMetadata();
        CollectionTrackURLInfo urls = null;
        if (metadata instanceof TrackMetadata.Owned) {
            urls = ((TrackMetadata.Owned) metadata).getURLs();
        } else if (metadata instanceof TrackMetadata.Playlist) {
            urls = ((TrackMetadata.Playlist) metadata).getURLs();
        }
        if (urls != null && urls.getAudioURL() != null) {
            return urls.getAudioURL();
        }
        ModelController.TrackStreamUrls stored = ModelController.getInstance().getTrackUrls(track.getTrackID());
        if (stored != null && stored.getAudioURL() != null) {
            return stored.getAudioURL();
        }
        return track.getUrl();
    }

    public MediaItem getMediaItem() {
        return mediaItem;
    }

    public long getQueueId() {
        return queueId;
    }

    public long getQueueItemId() {
        return queueItemId;
    }

    public long getTrackId() {
        return trackId;
    }

    public String getStreamUrl() {
        return streamUrl;
    }

    public boolean isCached() {
        return cached;
    }

    public boolean isStreamingOnly() {
        return streamingOnly;
    }
}
