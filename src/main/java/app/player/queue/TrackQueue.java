package app.player.queue;

import com.mivevex.fanapp.collection.data.CollectionTrackURLInfo;
import com.mivevex.fanapp.model.ModelController;
import com.mivevex.fanapp.player.PlayerController;
import com.mivevex.fanapp.player.cache.AudioCache;
import com.mivevex.fanapp.player.data.TrackInfo;
import com.mivevex.fanapp.player.data.TrackMetadata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The tracks the player plays, in order. startIndex is where playback (re)starts; currentIndex is
 * the track playing, null before playback. A radio track's chapters are followed by chapterIndex.
 * reset() marks playback over: the queue keeps its tracks and rewinds, and the next start begins
 * a fresh run. Saved as JSON with the player state.
 */
public class TrackQueue {

    public enum Direction {
        FORWARD,
        REVERSE
    }

    // a "previous" tap this far into a chapter restarts it instead of going back
    private static final float RESTART_THRESHOLD_SECONDS = 3f;

    protected final List<TrackInfo> tracks;
    protected final long queueId;
    protected int startIndex;
    protected Integer currentIndex;
    protected Integer chapterIndex;
    protected boolean resetPending;
    protected boolean modified;

    public TrackQueue(List<TrackInfo> tracks, int startIndex) {
        this.tracks = new ArrayList<>(tracks);
        this.startIndex = startIndex;
        this.queueId = TrackInfo.getQueueItemIDSeed();
    }

    public long getQueueId() {
        return queueId;
    }

    public int size() {
        return tracks.size();
    }

    public boolean hasTracks() {
        return !tracks.isEmpty();
    }

    /**
     * True when tracks remain after the current (or start) one.
     */
    public boolean hasQueuedTracks() {
        return getCurrentOrStartIndex() < tracks.size() - 1;
    }

    /**
     * True when tracks are still to be played: all of them before playback starts or after a
     * reset, else the ones after the current track.
     */
    public boolean hasPendingTracks() {
        if (tracks.isEmpty()) {
            return false;
        }
        if (currentIndex == null || resetPending) {
            return true;
        }
        return currentIndex < tracks.size() - 1;
    }

    public List<TrackInfo> copyTracks() {
        return new ArrayList<>(tracks);
    }

    public List<Long> getTrackIds() {
        List<Long> ids = new ArrayList<>(tracks.size());
        for (TrackInfo track : tracks) {
            ids.add(track.getTrackID());
        }
        return ids;
    }

    /**
     * The ids of up to before tracks ahead of and after tracks behind the current one.
     */
    public List<Long> getNeighborTrackIds(int before, int after) {
        if (tracks.isEmpty()) {
            return Collections.emptyList();
        }
        int center = getCurrentOrStartIndex();
        List<Long> ids = new ArrayList<>();
        for (int i = Math.max(0, center - before); i <= Math.min(tracks.size() - 1, center + after); i++) {
            ids.add(tracks.get(i).getTrackID());
        }
        return ids;
    }

    // positions

    public int getStartIndex() {
        return startIndex;
    }

    public void setStartIndex(int index) {
        startIndex = index;
    }

    /**
     * Playback will start over at index.
     */
    public void resetStartIndex(int index) {
        startIndex = index;
        currentIndex = null;
        chapterIndex = null;
        resetPending = false;
    }

    /**
     * Playback begins: the start track becomes the current one.
     */
    public void initCurrentIndex() {
        currentIndex = startIndex;
        resetPending = false;
    }

    /**
     * Ready for a first start at the start track.
     */
    public void prepare() {
        currentIndex = null;
        chapterIndex = null;
        resetPending = false;
    }

    public Integer getCurrentIndex() {
        return currentIndex;
    }

    public int getCurrentOrStartIndex() {
        return currentIndex != null ? currentIndex : startIndex;
    }

    public Integer getChapterIndex() {
        return chapterIndex;
    }

    public TrackInfo getStartTrack() {
        return trackAt(startIndex);
    }

    public TrackInfo getCurrentTrack() {
        return currentIndex == null ? null : trackAt(currentIndex);
    }

    public TrackInfo getCurrentOrStartTrack() {
        return trackAt(getCurrentOrStartIndex());
    }

    public TrackInfo getNextTrack() {
        return trackAt(getCurrentOrStartIndex() + 1);
    }

    public TrackInfo getLastTrack() {
        return tracks.isEmpty() ? null : tracks.get(tracks.size() - 1);
    }

    public TrackInfo.TrackType getCurrentTrackType() {
        TrackInfo track = getCurrentOrStartTrack();
        return track == null ? null : track.getTrackType();
    }

    /**
     * The track, or its chapter for a radio show, at time seconds into the current track.
     */
    public TrackInfo getCurrentChapterTrack(float time) {
        TrackInfo track = getCurrentOrStartTrack();
        if (track != null && track.hasChapters() && track.chapterCount() > 0) {
            return track.getChapterTrackInfo(time);
        }
        return track;
    }

    public float getCurrentDuration() {
        TrackInfo track = getCurrentOrStartTrack();
        return track == null ? 0f : track.getDuration();
    }

    protected final TrackInfo trackAt(int index) {
        return index >= 0 && index < tracks.size() ? tracks.get(index) : null;
    }

    public Integer indexOfQueueItem(long queueItemId) {
        for (int i = 0; i < tracks.size(); i++) {
            if (tracks.get(i).getQueueItemID() == queueItemId) {
                return i;
            }
        }
        return null;
    }

    /**
     * Makes the item current; a null or unknown id makes the start track current.
     */
    public void seekToQueueItem(Long queueItemId) {
        Integer index = queueItemId == null ? null : indexOfQueueItem(queueItemId);
        startIndex = index != null ? index : startIndex;
        currentIndex = startIndex;
        chapterIndex = null;
    }

    /**
     * The player moved on to this item.
     */
    public void setCurrentItem(long queueItemId, long trackId) {
        advanceToQueueItem(queueItemId, trackId);
    }

    /**
     * Makes the item current when the queue holds it with that track; false otherwise.
     */
    public boolean advanceToQueueItem(long queueItemId, long trackId) {
        Integer index = indexOfQueueItem(queueItemId);
        if (index == null || tracks.get(index).getTrackID() != trackId) {
            return false;
        }
        if (!index.equals(currentIndex)) {
            currentIndex = index;
            chapterIndex = null;
        }
        resetPending = false;
        return true;
    }

    // moving on

    public boolean isOnLastTrack() {
        return !tracks.isEmpty() && getCurrentOrStartIndex() >= tracks.size() - 1;
    }

    /**
     * Playback reached the last track, and its last chapter for a radio show.
     */
    public boolean isAtEnd() {
        if (currentIndex == null || !isOnLastTrack()) {
            return false;
        }
        TrackInfo track = getCurrentTrack();
        int chapters = track == null ? 0 : track.chapterCount();
        return chapters == 0 || chapterIndex == null || chapterIndex >= chapters - 1;
    }

    /**
     * Checks the track after the current one before the player moves on; true when playback must
     * stop there because that unowned track reached its play limit.
     */
    public boolean next() {
        TrackInfo next = getNextTrack();
        if (next == null) {
            return false;
        }
        ModelController model = ModelController.getInstance();
        if (model.isUnownedTrack(next) && model.getDownloadStatus(next.getTrackID()).isHigh()) {
            PlayerController.getInstance().notifyPlayLimit(next);
            return true;
        }
        return false;
    }

    /**
     * True when going back has nothing to go back within: no track is playing.
     */
    public boolean advance(Direction direction) {
        return direction == Direction.REVERSE ? currentIndex == null : isAtEnd();
    }

    /**
     * A "previous" tap: early in a radio chapter the player goes to the chapter before, and false
     * is returned. Otherwise true: restart the current track.
     */
    public boolean handlePrevious() {
        TrackInfo track = getCurrentTrack();
        if (track == null || track.chapterCount() == 0 || chapterIndex == null || chapterIndex == 0) {
            return true;
        }
        PlayerController controller = PlayerController.getInstance();
        float chapterStart = track.getChapterTrackInfo(chapterIndex).getChapterMetadata().getTimecode();
        int target = controller.getCurrentPosition() - chapterStart > RESTART_THRESHOLD_SECONDS ? chapterIndex : chapterIndex - 1;
        chapterIndex = target;
        controller.seekTo(track.getChapterTrackInfo(target).getChapterMetadata().getTimecode());
        return false;
    }

    /**
     * A "next" tap: within a radio show the player goes to the next chapter, and false is
     * returned; true when the player should move on to the next track.
     */
    public boolean seekNextChapter() {
        TrackInfo track = getCurrentOrStartTrack();
        int chapters = track == null ? 0 : track.chapterCount();
        int next = chapterIndex == null ? 1 : chapterIndex + 1;
        if (chapters == 0 || next >= chapters) {
            return true;
        }
        chapterIndex = next;
        PlayerController.getInstance().seekTo(track.getChapterTrackInfo(next).getChapterMetadata().getTimecode());
        return false;
    }

    /**
     * Follows the player into the chapter holding position; true when that is another chapter.
     */
    public boolean advanceChapter(float position) {
        TrackInfo track = getCurrentOrStartTrack();
        if (track == null || track.chapterCount() == 0) {
            return false;
        }
        int index = track.getChapterIndexForPosition(position);
        if (chapterIndex != null && chapterIndex == index) {
            return false;
        }
        chapterIndex = index;
        return true;
    }

    /**
     * Playback is over: the queue rewinds to its first track.
     */
    public void reset() {
        resetPending = true;
        startIndex = 0;
        chapterIndex = null;
    }

    public boolean isResetPending() {
        return resetPending;
    }

    // editing

    public void addTracks(List<TrackInfo> newTracks) {
        tracks.addAll(newTracks);
        modified = true;
    }

    public void removeTrack(int position) {
        if (position < 0 || position >= tracks.size()) {
            return;
        }
        tracks.remove(position);
        if (currentIndex != null && position < currentIndex) {
            currentIndex--;
        } else if (currentIndex != null && position == currentIndex) {
            chapterIndex = null;
        }
        if (position < startIndex) {
            startIndex--;
        }
        if (startIndex >= tracks.size()) {
            startIndex = Math.max(0, tracks.size() - 1);
        }
        if (currentIndex != null && currentIndex >= tracks.size()) {
            currentIndex = tracks.isEmpty() ? null : tracks.size() - 1;
            chapterIndex = null;
        }
        modified = true;
    }

    public void moveTrack(int from, int to) {
        if (from < 0 || from >= tracks.size() || to < 0 || to >= tracks.size()) {
            return;
        }
        TrackInfo current = getCurrentTrack();
        TrackInfo start = getStartTrack();
        tracks.add(to, tracks.remove(from));
        if (current != null) {
            currentIndex = tracks.indexOf(current);
        }
        if (start != null) {
            startIndex = tracks.indexOf(start);
        }
        modified = true;
    }

    /**
     * The fan added, removed or moved tracks.
     */
    public boolean isModified() {
        return modified;
    }

    /**
     * The same tracks, the current one first and the rest in random order.
     */
    public TrackQueue shuffledCopy() {
        List<TrackInfo> rest = new ArrayList<>(tracks);
        TrackInfo first = getCurrentTrack();
        if (first != null) {
            rest.remove(first);
        }
        Collections.shuffle(rest);
        if (first != null) {
            rest.add(0, first);
        }
        TrackQueue shuffled = new TrackQueue(rest, 0);
        if (first != null) {
            shuffled.currentIndex = 0;
        }
        return shuffled;
    }

    /**
     * Stores fresh stream URLs in the owned tracks they belong to.
     */
    public void updateTrackURLs(Map<Long, CollectionTrackURLInfo> urls) {
        for (TrackInfo track : tracks) {
            CollectionTrackURLInfo info = urls.get(track.getTrackID());
            if (info == null) {
                continue;
            }
            TrackMetadata metadata = track.getMetadata();
            if (metadata instanceof TrackMetadata.Owned) {
                ((TrackMetadata.Owned) metadata).setUrls(info);
            } else if (metadata instanceof TrackMetadata.Playlist) {
                ((TrackMetadata.Playlist) metadata).setUrls(info);
            }
        }
    }

    // kinds of queue

    public boolean isRadio() {
        TrackInfo track = getCurrentOrStartTrack();
        return track != null && track.isRadio();
    }

    public boolean isOwnedTalrevia() {
        return !tracks.isEmpty() && allMatch(TrackInfo.TrackType.OWNED_TALREVIA);
    }

    public boolean isUnownedTalrevia() {
        return !tracks.isEmpty() && allMatch(TrackInfo.TrackType.UNOWNED_TALREVIA);
    }

    private boolean allMatch(TrackInfo.TrackType type) {
        for (TrackInfo track : tracks) {
            if (track.getTrackType() != type) {
                return false;
            }
        }
        return true;
    }

    /**
     * A queue of the fan's whole collection or downloads.
     */
    public boolean isOwnedCollection() {
        return false;
    }

    public int countOwnedTracks() {
        int count = 0;
        for (TrackInfo track : tracks) {
            if (track.isOwned()) {
                count++;
            }
        }
        return count;
    }

    /**
     * True when the current track streams: it isn't owned, or its audio isn't in the cache.
     */
    public boolean isCurrentTrackNotCached() {
        TrackInfo track = getCurrentOrStartTrack();
        return track == null || !track.isOwned() || !AudioCache.getInstance().isTrackCached(track.getTrackID());
    }
}
