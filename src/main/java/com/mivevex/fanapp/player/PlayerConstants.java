/*
 * Holds the player's shared enums, the PlaybackState value that says how a queue starts, a
 * QueueBackfill that rebuilds a Cast queue from the local collection, and static builders that
 * turn owned items, playlists, unowned pages, feed stories and fan collection items into TrackInfo
 * lists. Each builder returns a Pair whose first is the filtered track list and whose second is
 * the start index within that filtered list, 0 when the start is not found. Tracks without
 * playable audio are skipped before the index is taken. Each TrackInfo gets a TrackMetadata
 * subtype matching its source, with album art set on it.
 */
package com.mivevex.fanapp.player;

import com.mivevex.fanapp.collection.data.CollectionItem;
import com.mivevex.fanapp.collection.data.CollectionTrack;
import com.mivevex.fanapp.collection.data.CollectionTrackURLInfo;
import com.mivevex.fanapp.fan.FanController;
import com.mivevex.fanapp.fan.data.FanCollectionItem;
import com.mivevex.fanapp.feed.FeedController;
import com.mivevex.fanapp.feed.data.FeedStory;
import com.mivevex.fanapp.model.ModelController;
import com.mivevex.fanapp.player.data.TrackInfo;
import com.mivevex.fanapp.player.data.TrackMetadata;
import com.mivevex.fanapp.playlist.data.Playlist;
import com.mivevex.fanapp.talrevia.data.UnownedTalreviaDetails;
import com.mivevex.fanapp.talrevia.data.UnownedTalreviaTrack;
import com.mivevex.shared.data.Pair;
import com.mivevex.shared.image.ImageId;

import app.player.queue.BandTrackQueue;
import app.player.queue.CastTrackQueue;
import app.player.queue.TrackQueue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The player's shared types, and the builders that turn collection items, playlists, feed stories
 * and item pages into the tracks a queue plays.
 */
public class PlayerConstants {

    /**
     * The podcast playback rates the rate button cycles through; index 0 is normal speed.
     */
    public static final List<Float> PLAYBACK_RATES = Collections.unmodifiableList(Arrays.asList(1f, 1.25f, 1.5f, 2f));

    public enum LoopState {
        OFF,
        // the whole queue
        ON,
        // the current track
        ONE
    }

    public enum PlayerState {
        STOPPED,
        BUFFERING,
        PLAYING,
        PAUSED,
        SEEKING
    }

    /**
     * How a queue starts playing: where, how fast, with which loop, and whether at once.
     */
    public static class PlaybackState {
        /**
         * All six fields are final and have no setters, so a PlaybackState cannot change after
         * construction; a different start needs a new instance.
         */
        private final float position;
        private final float playbackRate;
        private final LoopState loopState;
        private final boolean shouldPlay;
        private final boolean streamingOnly;
        private final boolean retry;

        public PlaybackState(float position, float playbackRate, LoopState loopState, boolean shouldPlay) {
            // The four-argument form sets both streamingOnly and retry to false.
            this(position, playbackRate, loopState, shouldPlay, false, false);
        }

        /**
         * streamingOnly skips the audio cache; retry marks a second attempt after a failure.
         */
        public PlaybackState(float position, float playbackRate, LoopState loopState, boolean shouldPlay,
                             boolean streamingOnly, boolean retry) {
            this.position = position;
            this.playbackRate = playbackRate;
            this.loopState = loopState;
            this.shouldPlay = shouldPlay;
            this.streamingOnly = streamingOnly;
            this.retry = retry;
        }

        public float getPosition() {
            return position;
        }

        public float getPlaybackRate() {
            return playbackRate;
        }

        public LoopState getLoopState() {
            return loopState;
        }

        public boolean shouldPlay() {
            return shouldPlay;
        }

        public boolean isStreamingOnly() {
            return streamingOnly;
        }

        public boolean isRetry() {
            return retry;
        }
    }

    /**
     * Rebuilds a queue for what a Cast receiver plays when the app has no queue of its own, from
     * the item's track, album and band. onDone runs once the build is over.
     */
    public static class QueueBackfill {
        private final TrackInfo.TrackType type;
        private final long trackId;
        /**
         * albumId and bandId may be null, and build then skips the album lookup or the band
         * fallback.
         */
        private final Long albumId;
        private final Long bandId;
        private final Runnable onDone;
        /**
         * build reads this only once, at its start, so calling cancel while a build is already
         * past that check does not stop that build.
         */
        private boolean canceled;

        public QueueBackfill(TrackInfo.TrackType type, long trackId, Long albumId, Long bandId, Runnable onDone) {
            this.type = type;
            this.trackId = trackId;
            this.albumId = albumId;
            this.bandId = bandId;
            this.onDone = onDone;
        }

        public void cancel() {
            canceled = true;
        }

        /**
         * Owned tracks come back as their album, or their band's owned tracks; null for anything
         * the collection doesn't hold, or after cancel.
         */
        public TrackQueue build() {
            // The finally block runs onDone on every return, including each null return and a
            // lookup that throws, so a caller waiting on onDone is told the backfill is over.
            try {
                // Only owned talrevia and owned playlist tracks can be rebuilt from the
                // collection; every other type returns null at once.
                if (canceled || (type != TrackInfo.TrackType.OWNED_TALREVIA && type != TrackInfo.TrackType.OWNED_PLAYLIST)) {
                    return null;
                }
                ModelController model = ModelController.getInstance();
                // The album key is tried first so the whole album is queued. For example, albumId
                // 42 looks up "a42", and if that finds nothing, trackId 7 looks up "t7".
                CollectionItem item = albumId == null ? null : model.getCollectionItem("a" + albumId);
                if (item == null) {
                    item = model.getCollectionItem("t" + trackId);
                }
                if (item != null) {
                    Pair<List<TrackInfo>, Integer> tracks = collectionItemTracksWithIndex(item, trackId, null);
                    // An item with no playable tracks gives null rather than an empty queue. If
                    // the track itself was filtered out, the queue still starts at index 0.
                    return tracks.first.isEmpty() ? null : new CastTrackQueue(tracks.first, tracks.second);
                }
                // The band fallback only succeeds when trackId appears among the band's tracks;
                // otherwise null is returned rather than starting the queue at index 0.
                if (bandId != null) {
                    List<TrackInfo> bandTracks = new BandTrackQueue(bandId).copyTracks();
                    for (int i = 0; i < bandTracks.size(); i++) {
                        if (bandTracks.get(i).getTrackID() == trackId) {
                            return new CastTrackQueue(bandTracks, i);
                        }
                    }
                }
                return null;
            } finally {
                onDone.run();
            }
        }
    }

    // owned items

    /**
     * The item's tracks that have audio, and the index of startTrackId among them (0 when absent).
     */
    public static Pair<List<CollectionTrack>, Integer> getItemTracks(CollectionItem item, Long startTrackId,
                                                                     TrackMetadata origin) {
        return playableWithIndex(item.getTracks(), startTrackId);
    }

    public static Pair<List<CollectionTrack>, Integer> getPlaylistTracks(Playlist playlist, Long startTrackId,
                                                                         TrackMetadata origin) {
        return playableWithIndex(playlist.getTracks(), startTrackId);
    }

    /**
     * Skips tracks with no HQ audio URL or a non-positive duration, then records the start as a
     * position in the filtered list. For example, [A without a URL, B, C] with startTrackId C
     * gives [B, C] and index 1. A null list gives an empty list with index 0. If two kept tracks
     * share the id, the later one wins.
     */
    private static Pair<List<CollectionTrack>, Integer> playableWithIndex(List<CollectionTrack> tracks, Long startTrackId) {
        List<CollectionTrack> playable = new ArrayList<>();
        int index = 0;
        if (tracks != null) {
            for (CollectionTrack track : tracks) {
                if (track.getHqAudioURL() == null || track.getDuration() <= 0) {
                    continue;
                }
                if (startTrackId != null && track.getID() == startTrackId) {
                    index = playable.size();
                }
                playable.add(track);
            }
        }
        return new Pair<>(playable, index);
    }

    public static Pair<List<TrackInfo>, Integer> collectionItemTracksWithIndex(CollectionItem item, Long startTrackId,
                                                                               TrackMetadata origin) {
        Pair<List<CollectionTrack>, Integer> tracks = getItemTracks(item, startTrackId, origin);
        List<TrackInfo> infos = new ArrayList<>(tracks.first.size());
        for (CollectionTrack track : tracks.first) {
            // The share URL is built from the item's band info. Each track's metadata carries both
            // audio URLs, the origin's stat name when an origin is given, and the item's art.
            TrackInfo info = track.toTrackInfo(track.getShareURL(item.getBandInfo()));
            TrackMetadata metadata = new TrackMetadata.Owned(new CollectionTrackURLInfo(track.getAudioURL(), track.getHqAudioURL()),
                    origin == null ? null : origin.getStatName());
            metadata.setOrigin(origin);
            metadata.setAlbumArtID(item.getArtID());
            info.setMetadata(metadata);
            infos.add(info);
        }
        return new Pair<>(infos, tracks.second);
    }

    /**
     * Just the one track of the item, for adding it to the queue.
     */
    public static List<TrackInfo> collectionItemTracks(CollectionItem item, long trackId, TrackMetadata origin) {
        Pair<List<TrackInfo>, Integer> tracks = collectionItemTracksWithIndex(item, trackId, origin);
        List<TrackInfo> single = new ArrayList<>(1);
        // Because a missing track falls back to index 0, this id check stops the item's first
        // track from being returned in its place. When the track is absent, the result is an empty
        // list.
        if (!tracks.first.isEmpty() && tracks.first.get(tracks.second).getTrackID() == trackId) {
            single.add(tracks.first.get(tracks.second));
        }
        return single;
    }

    public static Pair<List<TrackInfo>, Integer> playlistTracksWithIndex(Playlist playlist, Long startTrackId,
                                                                         TrackMetadata origin) {
        Pair<List<CollectionTrack>, Integer> tracks = getPlaylistTracks(playlist, startTrackId, origin);
        List<TrackInfo> infos = new ArrayList<>(tracks.first.size());
        for (CollectionTrack track : tracks.first) {
            // Sets the type on the caller's CollectionTrack object before conversion, so the new
            // TrackInfo is typed OWNED_PLAYLIST and the track object keeps that type afterwards.
            track.setTrackType(TrackInfo.TrackType.OWNED_PLAYLIST);
            TrackInfo info = track.toTrackInfo(null);
            Long itemId = track.getPlaylistItemID();
            // A null playlist item id is stored as 0. Album art here comes from each track, not
            // from the playlist.
            TrackMetadata metadata = new TrackMetadata.Playlist(playlist.getLocalID(), itemId == null ? 0 : itemId,
                    new CollectionTrackURLInfo(track.getAudioURL(), track.getHqAudioURL()));
            metadata.setOrigin(origin);
            metadata.setAlbumArtID(track.getArtID());
            info.setMetadata(metadata);
            infos.add(info);
        }
        return new Pair<>(infos, tracks.second);
    }

    // unowned items

    /**
     * The page's streamable tracks, starting at startId when it is one of them.
     */
    public static Pair<List<TrackInfo>, Integer> unownedTalreviaTracks(UnownedTalreviaDetails talrevia, Long startId,
                                                                      ImageId bandImageId, TrackMetadata origin,
                                                                      String referrer) {
        // Only tracks that are streamable and have a streaming URL are kept. The referrer goes to
        // both toTrackInfo and the Unowned metadata. Origin tab and stat name are null when there
        // is no origin, and every track takes the page's art.
        List<TrackInfo> infos = new ArrayList<>();
        int index = 0;
        for (UnownedTalreviaTrack track : talrevia.getTracks()) {
            if (!track.isStreamable() || track.getStreamingURL() == null) {
                continue;
            }
            if (startId != null && track.getID() == startId) {
                index = infos.size();
            }
            TrackInfo info = track.toTrackInfo(referrer);
            TrackMetadata metadata = new TrackMetadata.Unowned(bandImageId, origin == null ? null : origin.getOriginTab(),
                    origin, referrer, origin == null ? null : origin.getStatName());
            metadata.setAlbumArtID(talrevia.getArtId());
            info.setMetadata(metadata);
            infos.add(info);
        }
        return new Pair<>(infos, index);
    }

    /**
     * The feed stories' tracks, starting at the story with token startToken.
     */
    public static Pair<List<TrackInfo>, Integer> feedTracks(FeedController.FeedTab tab, List<FeedStory> stories,
                                                           String startToken) {
        List<TrackInfo> infos = new ArrayList<>();
        int index = 0;
        // Stories with no track or no streaming URL are skipped. The start is matched by story
        // token, not track id. The story's track object is retyped to FEED in place, and its play
        // stat is chosen from the story type.
        for (FeedStory story : stories) {
            UnownedTalreviaTrack track = story.getTrackInfo();
            if (track == null || track.getStreamingURL() == null) {
                continue;
            }
            if (startToken != null && startToken.equals(story.getStoryToken())) {
                index = infos.size();
            }
            track.setTrackType(TrackInfo.TrackType.FEED);
            TrackInfo info = track.toTrackInfo(story.getReferrer());
            TrackMetadata metadata = new TrackMetadata.Feed(tab, story.getStoryToken(), story.getReferrer(),
                    FeedStory.playStatForType(story.getStoryType()));
            metadata.setAlbumArtID(track.getArtID());
            info.setMetadata(metadata);
            infos.add(info);
        }
        return new Pair<>(infos, index);
    }

    /**
     * The tracks of a fan's collection page, by the items' talrevia keys, starting at the item
     * whose token is startToken.
     */
    public static Pair<List<TrackInfo>, Integer> fanCollectionTracks(long fanId, FanController.FanProfileTab tab,
                                                                    List<FanCollectionItem> items,
                                                                    Map<String, UnownedTalreviaTrack> tracksByKey,
                                                                    String startToken, String listKey) {
        List<TrackInfo> infos = new ArrayList<>();
        int index = 0;
        for (FanCollectionItem item : items) {
            // Each item's track is looked up by its talrevia key, and items whose key maps to
            // nothing, or to a track without a streaming URL, are dropped. listKey serves as the
            // referrer for toTrackInfo and is also stored in the FanProfile metadata. Art comes
            // from the collection item, not the track.
            UnownedTalreviaTrack track = tracksByKey.get(item.getTalreviaKey());
            if (track == null || track.getStreamingURL() == null) {
                continue;
            }
            if (startToken != null && startToken.equals(item.getToken())) {
                index = infos.size();
            }
            track.setTrackType(TrackInfo.TrackType.FAN_PROFILE);
            TrackInfo info = track.toTrackInfo(listKey);
            TrackMetadata metadata = new TrackMetadata.FanProfile(fanId, tab, item.getToken(), listKey, null);
            metadata.setAlbumArtID(item.getArtID());
            info.setMetadata(metadata);
            infos.add(info);
        }
        return new Pair<>(infos, index);
    }
}
