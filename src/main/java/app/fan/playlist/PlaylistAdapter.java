/*
 * Backs the playlist screen's list with three groups in fixed order: a playlist info row, one row
 * per track, and a curator row for the playlist's owner. Per-track state (owned, wishlisted,
 * current item, playing, download status) is built once in the constructor into trackStates and
 * later changed in place by refreshTrackStates, updateDownloadStatus, updatePlayingState and
 * toggleWishlist. The first three of those end in refreshVisibleRows, which rebinds only the
 * holders on screen instead of notifying the adapter. Click handlers route to the player
 * controller, the follow and wishlist services, and FanApp navigation.
 */
package app.fan.playlist;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.databinding.CuratorRowBinding;
import app.databinding.InfoRowBinding;
import app.databinding.TracksHeaderBinding;
import app.feed.holder.CollectionTrackHolder;
import app.feed.holder.FanBioHolder;
import app.feed.holder.PlaylistHolder;
import app.navigation.GroupedAdapter;
import services.AppServices;

import com.mivevex.androix.FanApp;
import com.mivevex.androix.fan.model.SimpleFollowableFan;
import com.mivevex.androix.util.Promise;
import com.mivevex.fanapp.collection.data.CollectionTrack;
import com.mivevex.fanapp.fan.data.FanBio;
import com.mivevex.fanapp.model.ModelController;
import com.mivevex.fanapp.player.PlayerController;
import com.mivevex.fanapp.player.data.TrackInfo;
import com.mivevex.fanapp.player.data.TrackMetadata;
import com.mivevex.fanapp.playlist.data.Playlist;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlaylistAdapter extends GroupedAdapter<RecyclerView.ViewHolder> {
    public final Playlist playlist;
    public final FanBio fanBio;
    /**
     * Keyed by playlist item ID rather than track ID, so the same track listed twice keeps two
     * separate states. Entries are created only in the constructor; the update methods change
     * existing entries and never add or remove any.
     */
    public final HashMap<Long, TrackState> trackStates;
    public enum RowType {
        INFO, TRACKS, CURATOR
    }
    /**
     * Group positions and view types both index this list: position 0 is INFO, 1 is TRACKS and 2
     * is CURATOR, following the enum's declaration order.
     */
    public final List<RowType> rowTypes = new ArrayList<>(Arrays.asList(RowType.values()));

    public PlaylistAdapter(Playlist playlist, FanBio fanBio) {
        this.playlist = playlist;
        this.fanBio = fanBio;
        this.trackStates = new HashMap<>(playlist.getTracks().size());
        ModelController modelController = ModelController.getInstance();

        // Fetched once for all track IDs in a single call; a track missing from the returned map
        // gets a null download status.
        final Map<Long, ModelController.DownloadStatus> downloadStates =
                modelController.downloadStatusesFor(playlist.getTrackIDs());

        for (CollectionTrack track : playlist.getTracks()) {
            final boolean inCollection = modelController.ownsTrackOrAlbum(track.getID(), track.getAlbumId());
            final boolean inWishlist = modelController.isTrackOrAlbumWishlisted(track.getID(), track.getAlbumId());
            final boolean isPlayingTrack = isPlayingTrack(track.getPlaylistItemID());
            // A row counts as playing only when it is the player's current item and the player is
            // not paused.
            final boolean isPlaying = isPlayingTrack && PlayerController.getInstance().isPlaying();
            final ModelController.DownloadStatus downloadInfo = downloadStates.get(track.getID());
            trackStates.put(track.getPlaylistItemID(), new TrackState(inCollection, inWishlist, isPlayingTrack, isPlaying, downloadInfo));
        }

    }

    /**
     * Mutable per-item flags; the update methods change these fields in place and then rebind the
     * visible rows with the same instance.
     */
    public static class TrackState {
        public boolean inCollection;
        public boolean inWishlist;
        public boolean isPlayingItem;
        public boolean isPlaying;
        public ModelController.DownloadStatus downloadInfo;

        public TrackState(boolean inCollection, boolean inWishlist, boolean isPlayingItem, boolean isPlaying,
                   ModelController.DownloadStatus downloadInfo) {
            this.inCollection = inCollection;
            this.inWishlist = inWishlist;
            this.isPlayingItem = isPlayingItem;
            this.isPlaying = isPlaying;
            this.downloadInfo = downloadInfo;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is the group position (see getChildViewType), so it indexes rowTypes directly;
        // for example, view type 1 resolves to TRACKS and creates a CollectionTrackHolder.
        switch (rowTypes.get(viewType)) {
            case INFO:
                return new PlaylistHolder(InfoRowBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false));
            case TRACKS:
                return new CollectionTrackHolder(TracksHeaderBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false));
            case CURATOR:
            default:
                return new FanBioHolder(CuratorRowBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false));
        }
    }

    @Override
    public int getGroupCount() {
        return rowTypes.size();
    }

    @Override
    public int getChildCount(int groupPosition) {
        // Example: a playlist of 5 tracks gives group sizes 1, 5 and 1, seven rows in total; an
        // empty playlist leaves the TRACKS group with no rows.
        switch (rowTypes.get(groupPosition)) {
            case INFO:
            case CURATOR:
                return 1;
            case TRACKS:
                return playlist.getTracks().size();
            default:
                return 0;
        }
    }

    @Override
    public int getChildViewType(int groupPosition, int childPosition) {
        // Every row in a group shares one view type equal to its group index, which keeps
        // onCreateViewHolder's lookup into rowTypes valid.
        return groupPosition;
    }

    @Override
    public void onBindChildViewHolder(RecyclerView.ViewHolder holder, int groupPosition, int childPosition) {
        switch (rowTypes.get(groupPosition)) {
            case INFO:
                // bind header
                PlaylistHolder infoHolder = (PlaylistHolder) holder;
                infoHolder.bindPlaylist(playlist, fanBio, this::onPlayClick, this::onFanHeaderClick);
                // Expanded only while the player's current track comes from this playlist;
                // refreshVisibleRows reapplies this after player events.
                infoHolder.setExpanded(isPlayingThisPlaylist());
                break;
            case TRACKS:
                // bind collection track
                final CollectionTrackHolder ctHolder = (CollectionTrackHolder) holder;
                final CollectionTrack track = playlist.getTracks().get(childPosition);
                final TrackState trackState = trackStates.get(track.getPlaylistItemID());
                // Tracks without a state entry are not bound; entries exist for every track
                // present when the adapter was built.
                if (trackState != null) {
                    ctHolder.bindCollectionTrack(
                            track,
                            trackState,
                            v -> onTrackPlayClick(track, v),
                            v -> onTrackWishClick(track, v),
                            v -> onTrackDownloadClick(track, v)
                    );
                }
                break;
            case CURATOR:
                // bind curator
                FanBioHolder fbHolder = (FanBioHolder) holder;
                fbHolder.bindFanBio(fanBio, this::onCuratorClick, this::onFollowClick);
                break;

        }
    }

    private void onFanHeaderClick(View view) {
        // open fan's page
        openFanPage();
    }

    private void onTrackPlayClick(CollectionTrack track, View view) {
        playTrackItem(track.getPlaylistItemID());
    }

    private void onTrackWishClick(CollectionTrack track, View view) {
        toggleWishlist(track);
    }

    private void onTrackDownloadClick(CollectionTrack track, View view) {
        downloadTrack(track);
    }
    private void onCuratorClick(View view) {
        // open fan's page
        openFanPage();
    }

    private void onFollowClick(View view) {
        toggleFollow();
    }

    /**
     * Same actions as the matching onTrack...Click handlers; these are the listeners
     * refreshVisibleRows attaches when it rebinds a visible track row.
     */
    private void onTrackTapPlay(CollectionTrack track, View view) {
        playTrackItem(track.getPlaylistItemID());
    }

    private void onTrackTapWish(CollectionTrack track, View view) {
        toggleWishlist(track);
    }

    private void onTrackTapDownload(CollectionTrack track, View view) {
        downloadTrack(track);
    }

    private void onPlayClick(View view) {
        togglePlaylistPlayback();
    }

    public final void togglePlaylistPlayback() {
        // If this playlist is already the player's source, the button toggles play and pause
        // without restarting; otherwise playback of this playlist starts.
        if (isPlayingThisPlaylist()) {
            PlayerController.getInstance().playPause();
        } else {
            playPlaylist();
        }
    }

    public final void playPlaylist() {
        // No item ID is passed, so the player gets the playlist without a particular starting
        // item.
        playTrackItem(null);
    }

    public final void playTrackItem(Long playlistItemID) {
        // Every play path in this adapter ends here, keyed by playlist and playlist item rather
        // than by track ID.
        PlayerController.getInstance().playQueueItem(playlist.getPlaylistID(), playlistItemID, null);
    }

    public final void openFanPage() {
        FanApp.getInstance().openFanProfile(fanBio.getID());
    }

    public void refreshTrackStates(final RecyclerView recyclerView) {
        // An empty playlist has nothing to refresh; returning here also skips the visible-row
        // rebind.
        if (playlist.getTracks().isEmpty()) {
            return;
        }

        ModelController modelController = ModelController.getInstance();

        for (CollectionTrack track : playlist.getTracks()) {
            final TrackState ts = trackStates.get(track.getPlaylistItemID());
            if (ts != null) {
                // Only the ownership and wishlist flags are re-read; playing and download fields
                // are left to their own update methods.
                ts.inCollection = modelController.ownsTrackOrAlbum(track.getID(), track.getAlbumId());
                ts.inWishlist = modelController.isTrackOrAlbumWishlisted(track.getID(), track.getAlbumId());
            }
        }

        refreshVisibleRows(recyclerView);
    }

    public void updateDownloadStatus(final RecyclerView recyclerView, final long trackID) {
        if (playlist.getTracks().isEmpty()) {
            return;
        }

        ModelController modelController = ModelController.getInstance();

        for (CollectionTrack track : playlist.getTracks()) {
            final TrackState ts = trackStates.get(track.getPlaylistItemID());
            // Every playlist item whose track ID matches is updated, so a track listed twice gets
            // the new status in both rows.
            if (ts != null && track.getID() == trackID) {
                ts.downloadInfo = modelController.getDownloadStatus(trackID);
            }
        }

        refreshVisibleRows(recyclerView);
    }

    public void updatePlayingState(final RecyclerView recyclerView) {
        if (playlist.getTracks().isEmpty()) {
            return;
        }

        for (CollectionTrack track : playlist.getTracks()) {
            final TrackState ts = trackStates.get(track.getPlaylistItemID());
            if (ts != null) {
                // Re-evaluated for every item on each call, so the previously playing item is
                // cleared and the new one marked in the same pass.
                ts.isPlayingItem = isPlayingTrack(track.getPlaylistItemID());
                ts.isPlaying = ts.isPlayingItem && PlayerController.getInstance().isPlaying();
            }
        }

        refreshVisibleRows(recyclerView);
    }

    public final void toggleFollow() {
        // Without a curator bio there is no fan to follow or unfollow.
        if (fanBio == null) {
            return;
        }

        final SimpleFollowableFan fan = new SimpleFollowableFan(fanBio.getID(), fanBio.getName());

        if (fanBio.isFollowing()) {
            AppServices.getFanFollowController().unfollow(fan);
        } else {
            AppServices.getFanFollowController().follow(fan, null, false);
        }
    }

    public final void toggleWishlist(final CollectionTrack track) {
        // Both the type code and itemId switch on whether the track has an album ID, so a track
        // with an album ID is wishlisted under that album's ID.
        final String wishableItemType = track.getAlbumId() == null ? "t" : "a";
        final TrackState ts = trackStates.get(track.getPlaylistItemID());
        // Without a state entry the tap is ignored before any service call.
        if (ts == null) {
            return;
        }

        final long itemId = track.getAlbumId() == null ? track.getID() : track.getAlbumId();
        final long itemBandId = track.getBandID();

        // The track is in the collection, so open its track info.
        if (ts.inCollection) {
            downloadTrack(track);
        }

        // The track is in the wishlist, so remove it.
        else if (ts.inWishlist) {
            // The flag is flipped before the request so the state reflects the change at once, and
            // the error callback restores it if the removal fails.
            ts.inWishlist = false;
            AppServices
                    .getWishlistService()
                    .removeFromWishlist(wishableItemType, itemId, itemBandId)
                    .onError(new Promise.ErrorCallback() {
                        @Override
                        public void onFailure(String error, Throwable throwable) {
                            ts.inWishlist = true;
                        }
                    });
        }

        // Not in either place so add it to the wishlist.
        else {
            // Same optimistic update as removal: set now, reverted in the error callback if adding
            // fails.
            ts.inWishlist = true;
            AppServices
                    .getWishlistService()
                    .addToWishlist(wishableItemType, itemId, itemBandId, null)
                    .onError(new Promise.ErrorCallback() {
                        @Override
                        public void onFailure(String error, Throwable throwable) {
                            ts.inWishlist = false;
                        }
                    });
        }
    }

    public final void refreshVisibleRows(RecyclerView recyclerView) {
        // update visible holders directly
        if (recyclerView == null || !(recyclerView.getLayoutManager() instanceof LinearLayoutManager)) {
            return;
        }

        final LinearLayoutManager llm = (LinearLayoutManager) recyclerView.getLayoutManager();
        final int firstPos = llm.findFirstVisibleItemPosition();
        final int lastPos = llm.findLastVisibleItemPosition();

        // The find...VisibleItemPosition calls return -1 when nothing is laid out, such as for an
        // empty or not yet measured list; nothing is rebound then.
        if (firstPos <= -1 || lastPos <= -1 || lastPos < firstPos) {
            return;
        }

        for (int i = firstPos; i <= lastPos; i++) {
            // Null for a position with no bound holder; null fails both instanceof checks below,
            // so that position is skipped.
            final RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(i);

            if (holder instanceof PlaylistHolder) {
                ((PlaylistHolder) holder).setExpanded(isPlayingThisPlaylist());
            } else if (holder instanceof CollectionTrackHolder) {
                CollectionTrackHolder ctHolder = (CollectionTrackHolder) holder;

                // The second value from resolvePosition is used as this row's index into the
                // playlist's tracks.
                final int pos = resolvePosition(i).second;
                final CollectionTrack track = playlist.getTracks().get(pos);
                final TrackState trackState = trackStates.get(track.getPlaylistItemID());
                if (trackState == null) {
                    continue;
                }

                ctHolder.bindCollectionTrack(
                        track,
                        trackState,
                        (v) -> onTrackTapPlay(track, v),
                        (v) -> onTrackTapWish(track, v),
                        (v) -> onTrackTapDownload(track, v)
                );
            }
        }
    }

    public final boolean isPlayingThisPlaylist() {
        boolean isPlaying = false;

        TrackInfo ti = PlayerController.getInstance().getCurrentTrack();
        // False when nothing is loaded or the current track is not from a playlist; otherwise the
        // playing playlist's ID is compared with this one's.
        if (ti != null && ti.isPlaylist()) {
            TrackMetadata.Playlist playlistMetadata = ti.getPlaylistMetadata();
            isPlaying = playlistMetadata.getPlaylistID() == playlist.getID();
        }

        return isPlaying;
    }

    public final boolean isPlayingTrack(final Long playlistItemID) {
        boolean isPlaying = false;

        final TrackInfo ti = PlayerController.getInstance().getCurrentTrack();
        if (ti != null && ti.isPlaylist()) {
            TrackMetadata.Playlist playlistMetadata = ti.getPlaylistMetadata();
            // Both playlist and item must match, so the same track in another playlist, or another
            // item of this one, does not count.
            isPlaying = playlistMetadata.getPlaylistID() == playlist.getID()
                    && playlistMetadata.getPlaylistItemID() == playlistItemID;
        }

        return isPlaying;
    }

    public final void downloadTrack(final CollectionTrack track) {
        // toggleWishlist also lands here for tracks already in the collection.
        FanApp.getInstance().openCollectionTrack(track);
    }
}
