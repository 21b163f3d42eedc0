/*
 * Shows a picker of playlists that a fixed set of tracks can be added to, with a header for the
 * source album, track or playlist unless a plain track list was given. Choosing the "new playlist"
 * row hands the tracks back to the host through onSelectionConfirmed. Choosing an existing
 * playlist runs a chain: load it, reject if the combined count passes 500, warn when private
 * tracks would go into a public playlist, offer a duplicate choice, then add and save. The saved
 * flag is shared by confirmSelection, the save callback and onDetach, which records a cancel event
 * only when neither set it.
 */
package addtoplaylist;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.dialog.TalreviaAlerts;
import app.dialog.TalreviaAlerts.TalreviaFailure;
import app.dialog.TalreviaAlerts.TalreviaKeyType;
import app.playlist.PlaylistController;
import app.stats.StatsController;
import app.ui.BaseScreen;

import com.mivevex.androix.FanApp;
import com.mivevex.androix.R;
import com.mivevex.androix.collection.view.DownloadStateBadge;
import com.mivevex.androix.shared.util.Utils;
import com.mivevex.androix.widget.SmartArtView;
import com.mivevex.fanapp.collection.data.CollectionItem;
import com.mivevex.fanapp.collection.data.CollectionTrack;
import com.mivevex.fanapp.model.ModelController;
import com.mivevex.fanapp.player.cache.AudioCache;
import com.mivevex.fanapp.player.cache.CacheItem;
import com.mivevex.fanapp.player.cache.CacheItem.CacheItemType;
import com.mivevex.fanapp.playlist.data.Playlist;
import com.mivevex.fanapp.playlist.data.Playlist.DuplicateCheckResult;
import com.mivevex.fanapp.playlist.data.PlaylistEntry;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import androidx.fragment.app.FragmentActivity;

import services.AppServices;

import util.StringUtils;

/**
 * The host is held through a WeakReference, so each call to it first checks that it is still
 * reachable and otherwise does nothing.
 */
public class AddToPlaylistFragment extends BaseScreen {
    /**
     * True only for the plain track-list constructor, and then the whole header is hidden.
     */
    public final boolean multipleTracks;
    public final WeakReference<Host> host;
    /**
     * The tracks to add; the single-track constructor builds a new one-element list, the others
     * keep the list their item or playlist getter returns.
     */
    public final List<CollectionTrack> tracks;

    // album or track art IDs
    public Long artId;
    /**
     * Set only by the playlist constructor when the playlist has no user image, and used as the
     * art fallback after artId and userImageId.
     */
    public List<Long> trackArtIds;
    // user image art ID
    public Long userImageId;
    public String title;
    /**
     * Set only by the playlist constructor; the adapter drops this key so a playlist is not
     * offered as a target for its own tracks.
     */
    public String talreviaKey;
    public String albumTitle;
    public String artist;
    /**
     * Passed to the private-to-public warning dialog to pick its wording.
     */
    public TalreviaKeyType sourceType;

    /**
     * Set by confirmSelection and by a successful save; read in onDetach to decide whether the
     * screen was cancelled.
     */
    public boolean saved = false;

    /**
     * Callbacks to whatever shows this screen: dismiss closes it, onSelectionConfirmed receives
     * the tracks for a new playlist.
     */
    public interface Host {
        void dismiss();
        void onSelectionConfirmed(List<CollectionTrack> tracks);
    }

    // Create an AddToPlaylist fragment populated with the provided tracks
    public AddToPlaylistFragment(List<CollectionTrack> tracks, Host host) {
        // Leaves artId, title, artist and talreviaKey null, so nothing in the header would be
        // filled even if it were shown.
        multipleTracks = true;
        this.tracks = tracks;
        sourceType = TalreviaKeyType.TRACKS;
        this.host = new WeakReference<>(host);
    }

    // Create an AddToPlaylist fragment for a collection item
    public AddToPlaylistFragment(CollectionItem item, Host host) {
        multipleTracks = false;
        tracks = item.getTracks();
        artId = item.getArtID();
        title = item.getTitle();
        artist = item.getArtist();
        // The source type is derived from the item's own key rather than fixed, unlike the other
        // constructors.
        sourceType = TalreviaKeyType.forTalreviaKey(item.getTalreviaKey());
        this.host = new WeakReference<>(host);
    }

    // Create an AddToPlaylist fragment for a single track of a collection item
    public AddToPlaylistFragment(CollectionItem item, CollectionTrack track, Host host) {
        multipleTracks = false;
        tracks = new ArrayList<>(1);
        tracks.add(track);
        // Track art wins; the item's art is used only when the track has none.
        artId = track.getArtID() == null ? item.getArtID() : track.getArtID();
        title = track.getTitle();
        albumTitle = track.getAlbumTitle();
        // Falls back to the item's artist when the track's artist is empty, as judged by
        // StringUtils.isEmpty.
        artist = StringUtils.isEmpty(track.getArtist()) ? item.getArtist() : track.getArtist();
        sourceType = TalreviaKeyType.TRACK;
        this.host = new WeakReference<>(host);
    }

    // Create an AddToPlaylist fragment for all tracks of a playlist
    public AddToPlaylistFragment(Playlist playlist, Host host) {
        multipleTracks = false;
        talreviaKey = playlist.getTalreviaKey();
        tracks = playlist.getTracks();
        // Only one of userImageId and trackArtIds is assigned, and artId stays null, so
        // onCreateView chooses between these two for the art.
        if (playlist.getUserImageID() == null) {
            trackArtIds = playlist.getTrackArtIDs();
        } else {
            userImageId = playlist.getUserImageID();
        }
        title = playlist.getTitle();
        // Exactly one track gives TRACK; any other count, including zero or two, gives TRACKS.
        if (playlist.getTracks().size() == 1) {
            sourceType = TalreviaKeyType.TRACK;
        } else {
            sourceType = TalreviaKeyType.TRACKS;
        }
        this.host = new WeakReference<>(host);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.add_to_playlist_menu, container, false);

        // When adding a plain list of tracks, hide the header UI (art, title, etc.)
        if (multipleTracks) {
            view.findViewById(R.id.header_info).setVisibility(View.GONE);
            view.findViewById(R.id.dashed_divider).setVisibility(View.GONE);
        } else {
            // load the info to display the talrevia/track's art/title/artist
            view.findViewById(R.id.header_info).setVisibility(View.VISIBLE);
            view.findViewById(R.id.dashed_divider).setVisibility(View.VISIBLE);
            SmartArtView art = view.findViewById(R.id.art_container);
            // Art priority is artId, then userImageId, then a non-empty trackArtIds; when none is
            // set the art view is left unbound.
            if (artId != null) {
                art.bindCollectionArt(artId);
            } else if (userImageId != null) {
                art.bindUserImage(userImageId);
            } else if (trackArtIds != null && !trackArtIds.isEmpty()) {
                art.setArtIds(trackArtIds);
            }

            TextView titleText = view.findViewById(R.id.title);
            // Each header line is hidden when its value is empty, so a source missing a field
            // shows no blank row.
            if (StringUtils.isEmpty(title)) {
                titleText.setVisibility(View.GONE);
            } else {
                titleText.setText(title);
                titleText.setVisibility(View.VISIBLE);
            }

            TextView albumTitleView = view.findViewById(R.id.album_title);
            // albumTitle is only assigned by the single-track constructor, so this line appears
            // only for one track taken from an album.
            if (StringUtils.isEmpty(albumTitle)) {
                albumTitleView.setVisibility(View.GONE);
            } else {
                albumTitleView.setText(String.format(getString(R.string.queue_from_talrevia_name), albumTitle));
                albumTitleView.setVisibility(View.VISIBLE);
            }

            TextView artistText = view.findViewById(R.id.artist);
            if (StringUtils.isEmpty(artist)) {
                artistText.setVisibility(View.GONE);
            } else {
                artistText.setVisibility(View.VISIBLE);
                artistText.setText(String.format(getString(R.string.queue_by_artist_name), artist));
            }
        }

        view.findViewById(R.id.cancel).setOnClickListener(this::onCancelClicked);

        final RecyclerView playlistView = view.findViewById(R.id.playlists);
        playlistView.setLayoutManager(new LinearLayoutManager(requireContext()));
        // The adapter reads the playlist keys once at construction, so the list reflects the
        // playlists present when the view is created.
        playlistView.setAdapter(new PlaylistAdapter(talreviaKey, playlistListener));
        return view;
    }

    /**
     * Kept in a field because the adapter holds its listener only weakly; this field is the
     * fragment's strong reference to it.
     */
    public final PlaylistAdapter.Listener playlistListener = new PlaylistAdapter.Listener() {
        @Override
        public void onPlaylistChosen(String playlistKey) {
            loadPlaylistAndAdd(playlistKey);
        }

        @Override
        public void onNewPlaylistChosen() {
            // A new playlist needs no limit, privacy or duplicate checks, so the tracks go
            // straight to the host.
            confirmSelection();
        }
    };

    /**
     * Row 0 is always the "new playlist" row and rows 1 to n show the existing playlists in the
     * controller's default sort order.
     */
    public static class PlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        public final List<String> playlistKeys;
        public final WeakReference<Listener> listenerRef;

        public interface Listener {
            void onPlaylistChosen(String playlistKey);
            void onNewPlaylistChosen();
        }

        // 0 is the "new playlist" row, 1 an existing playlist
        @Override
        public int getItemViewType(int position) {
            // Any position other than 0 is an existing playlist, for example position 3 shows
            // playlistKeys.get(2).
            return position == 0 ? 0 : 1;
        }

        public PlaylistAdapter(String currentTalreviaKey, Listener listener) {
            final ModelController controller = ModelController.getInstance();
            // The remove call below works on the list the controller returned.
            playlistKeys = controller.getDefaultSortedPlaylistKeys();
            if (!StringUtils.isEmpty(currentTalreviaKey)) {
                // talreviaKey is set only when the source is a playlist. Removing it keeps that
                // playlist from being offered as a target for its own tracks.
                playlistKeys.remove(currentTalreviaKey);
            }
            listenerRef = new WeakReference<>(listener);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            final RecyclerView.ViewHolder holder;

            // The view type from getItemViewType selects which layout and holder are created.
            if (viewType == 0) {
                holder = new NewPlaylistHolder(inflater.inflate(R.layout.new_playlist_item_view, parent, false));
            } else {
                holder = new PlaylistHolder(inflater.inflate(R.layout.playlist_item_view, parent, false));
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            switch (getItemViewType(position)) {
                case 0:
                    NewPlaylistHolder newHolder = (NewPlaylistHolder) holder;
                    newHolder.setClickListener(this::onNewPlaylistClick);
                    break;
                case 1:
                    // Position 1 maps to index 0, so the last row, position playlistKeys.size(),
                    // maps to the last key.
                    final String playlistKey = playlistKeys.get(position - 1); // offset by 1 because of the new playlist view
                    PlaylistEntry item = ModelController.getInstance().getPlaylistEntry(playlistKey);
                    PlaylistHolder h = (PlaylistHolder) holder;
                    // The key is captured in a final local so each row's click reports the
                    // playlist bound at this position.
                    h.bind(item, view -> onPlaylistClick(playlistKey, view));
                    break;
            }
        }

        @Override
        public int getItemCount() {
            // With no playlists the adapter still shows one row, the "new playlist" button.
            return playlistKeys.size() + 1; // add one for the "new playlist" button
        }

        public static final class NewPlaylistHolder extends RecyclerView.ViewHolder {
            public final LinearLayout container;

            public NewPlaylistHolder(View itemView) {
                super(itemView);
                container = itemView.findViewById(R.id.container);
            }

            public void setClickListener(View.OnClickListener listener) {
                container.setOnClickListener(listener);
            }
        }

        public static final class PlaylistHolder extends RecyclerView.ViewHolder {
            public final LinearLayout container;
            public final SmartArtView art;
            public final TextView titleView;
            public final TextView durationView;
            public final TextView createdOnView;
            public final DownloadStateBadge downloadBadge;
            public final ImageView visibilityIcon;

            public PlaylistHolder(View itemView) {
                super(itemView);
                container = itemView.findViewById(R.id.container);
                art = itemView.findViewById(R.id.art);
                titleView = itemView.findViewById(R.id.playlist_title);
                durationView = itemView.findViewById(R.id.playlist_duration);
                createdOnView = itemView.findViewById(R.id.playlist_created_on);
                downloadBadge = itemView.findViewById(R.id.download);
                visibilityIcon = itemView.findViewById(R.id.visibility);
            }

            public void bind(PlaylistEntry item, View.OnClickListener listener) {
                container.setOnClickListener(listener);
                art.bindPlaylist(item);
                titleView.setText(item.getTitle());
                String summary = AppServices.getViewUtils().formatTrackSummary(
                        itemView.getContext(),
                        item.getTrackCount(),
                        item.getDuration(),
                        true);
                durationView.setText(summary);
                createdOnView.setText(Utils.formatDate(item.getCreateDate(), true));
                // The download badge is always hidden in this picker, whatever the playlist's
                // download state.
                downloadBadge.setVisibility(View.GONE);
                // The icon is shown only for playlists that are not private.
                visibilityIcon.setVisibility(item.isPrivate() ? View.GONE : View.VISIBLE);
            }
        }

        private void onNewPlaylistClick(View view) {
            notifyNewPlaylist();
        }

        private void onPlaylistClick(String playlistKey, View view) {
            notifyPlaylistSelected(playlistKey);
        }

        /**
         * If the listener has been collected, the click is silently ignored.
         */
        public final void notifyNewPlaylist() {
            final Listener listener = listenerRef.get();
            if (listener != null) {
                listener.onNewPlaylistChosen();
            }
        }

        public final void notifyPlaylistSelected(String playlistKey) {
            final Listener listener = listenerRef.get();
            if (listener != null) {
                listener.onPlaylistChosen(playlistKey);
            }
        }
    }

    private void onCancelClicked(View view) {
        // Cancel only asks the host to dismiss; saved stays false, so onDetach records the cancel
        // event.
        dismissHost();
    }

    public final void dismissHost() {
        final Host mHost = this.host.get();
        if (mHost != null) {
            mHost.dismiss();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Any detach before a confirmed selection or successful save counts as a cancel, including
        // system-driven teardown.
        if (!saved) {
            StatsController.getInstance().recordEvent("playlist_cancel_add_to");
        }
    }

    public final void confirmSelection() {
        // Set before calling the host, so a detach triggered by the host's response does not
        // record a cancel.
        saved = true;
        final Host mHost = this.host.get();
        if (mHost != null) {
            mHost.onSelectionConfirmed(tracks);
        }
    }

    public final void loadPlaylistAndAdd(String playlistKey) {
        // The loaded playlist is passed straight into the check chain, which ends with tracks
        // added to it and saved.
        final Playlist playlist = ModelController.getInstance().getPlaylistByKey(playlistKey, true);
        checkTrackLimit(playlist);
    }

    public final void checkTrackLimit(Playlist playlist) {
        final List<CollectionTrack> containedTracks = playlist.getTracks();

        // For example a playlist of 499 tracks plus 2 new ones gives 501, which is rejected;
        // exactly 500 is allowed.
        final int totalTracks = containedTracks.size() + tracks.size();
        if (totalTracks > 500) {
            TalreviaFailure reason;
            // The message depends on how many tracks are being added, not on how far over the
            // limit the total is.
            if (tracks.size() == 1) {
                reason = TalreviaFailure.CANT_ADD_TO_PLAYLIST_TRACK_EXCEEDS_LIMIT;
            } else {
                reason = TalreviaFailure.CANT_ADD_TO_PLAYLIST_TRACKS_EXCEED_LIMIT;
            }
            final Dialog dialog = TalreviaAlerts.createTalreviaAlert(getAppCompatActivity(), reason);
            if (dialog != null) {
                dialog.show();
            }
            // Nothing is added and the picker stays open, so the user can choose another playlist.
            return;
        }

        // check if the playlist is public and the tracks to add include private ones
        checkPublicWarning(playlist);
    }

    public final void checkPublicWarning(Playlist playlist) {
        FragmentActivity activity = getAppCompatActivity();
        // Without an activity no dialog can be shown, so the add is abandoned without feedback.
        if (null == activity) {
            return;
        }
        // Only a public target with at least one private track triggers the warning; confirming it
        // continues to the duplicate check, declining adds nothing.
        if (playlist.isPublic() && CollectionTrack.privateTrackCount(tracks) > 0) {
            TalreviaAlerts.buildAddPrivateToPublicDialog(
                    activity,
                    sourceType,
                    view -> onPrivateWarningConfirmed(playlist, view)).show(activity.getSupportFragmentManager(), null);

            // Recorded when the warning is shown, whatever the user later chooses.
            final StatsController stats = StatsController.getInstance();
            stats.recordEventForId("playlist_warn_add_private_tracks_to_public", playlist.getLocalID());
        } else {
            addWithDuplicateCheck(playlist);
        }
    }

    private void onPrivateWarningConfirmed(Playlist playlist, View v) {
        addWithDuplicateCheck(playlist);
    }

    public final void addWithDuplicateCheck(Playlist playlist) {
        // A non-null result means some tracks are already in the playlist; null means none are and
        // the add proceeds directly.
        final DuplicateCheckResult result = Playlist.checkDuplicates(playlist, tracks);
        if (result != null) {
            // The first handler adds every track again, the second adds only those not already
            // present.
            final Dialog dialog = TalreviaAlerts.buildDuplicateAddAlert(
                    getAppCompatActivity(),
                    result,
                    (dialogInterface, i) -> addAllTracks(playlist, dialogInterface, i),
                    (dialogInterface, i) -> addMissingTracks(playlist, dialogInterface, i));
            // If no dialog could be built, nothing is added.
            if (dialog != null) {
                dialog.show();
            }
        } else {
            addTracksToPlaylist(playlist);
        }
    }

    private void addAllTracks(Playlist playlist, DialogInterface dialog, int which) {
        addTracksToPlaylist(playlist);
    }

    private void addMissingTracks(Playlist playlist, DialogInterface dialog, int which) {
        saveToPlaylist(playlist, true);
    }

    public final void addTracksToPlaylist(Playlist playlist) {
        saveToPlaylist(playlist, false);
    }

    /**
     * The playlist is changed in memory first, then persisted; on error an alert is shown and the
     * picker stays open.
     */
    public final void saveToPlaylist(Playlist playlist, boolean addOnlyMissingTracks) {
        if (addOnlyMissingTracks) {
            playlist.addMissingTracks(tracks);
        } else {
            playlist.addTracks(tracks);
        }

        PlaylistController.getInstance().savePlaylist(playlist, new PlaylistController.SaveCallback() {
            @Override
            public void onError(Throwable t) {
                TalreviaFailure reason = TalreviaFailure.GENERIC_PLAYLIST_SAVE_ERROR;
                Dialog dialog = TalreviaAlerts.createTalreviaAlert(getAppCompatActivity(), reason);
                if (dialog != null) {
                    dialog.show();
                }
            }

            @Override
            public void onSaved(long localId) {
                // if the playlist has a cache entry, dismiss once its download permission is resolved
                final AudioCache cache = AudioCache.getInstance();
                // The cache entry key is the PLAYLIST type name followed by the local ID.
                if (cache.hasEntry(CacheItemType.PLAYLIST.toString() + localId)) {
                    // Dismissal is deferred to DownloadCallback, which closes the host after the
                    // permission is handled.
                    AudioCache.getInstance().requestUserDownload(CacheItemType.PLAYLIST, localId, new DownloadCallback(localId));
                } else {
                    dismissFragment(AddToPlaylistFragment.this);
                }
                // Runs on both branches right away, so the snackbar and stats event do not wait
                // for the download decision.
                AppServices.getViewUtils().showPlaylistAddedSnackbar(getAppCompatActivity(), playlist.getTitle(), "q" + localId);
                StatsController.getInstance().recordEventForId("playlist_saved", localId);
                // Set after the dismiss calls, so on the direct-dismiss branch saved is still
                // false if the host detaches this fragment synchronously.
                saved = true;
            }
        });
    }

    /**
     * Handles the download permission for a cached playlist after it is saved, and always ends by
     * dismissing the host, either directly or from a dialog button.
     */
    public class DownloadCallback implements AudioCache.DownloadPermissionListener {
        public final long playlistId;

        public DownloadCallback(long localID) {
            playlistId = localID;
        }

        @Override
        public void onDownloadPermission(AudioCache.DownloadPermission permission, CacheItem cacheItem) {
            // With permission granted the entry is queued and the host closed without any dialog.
            if (permission == AudioCache.DownloadPermission.ALLOWED) {
                final AudioCache cache = AudioCache.getInstance();
                cache.enqueueEntry(cacheItem);
                dismissFragment(AddToPlaylistFragment.this);
                return;
            }

            // Size is passed as null when there is no cache item, so the alert is built without a
            // size.
            Long size = cacheItem == null ? null : Long.valueOf(cacheItem.getSize());
            Dialog dialog = TalreviaAlerts.downloadDeniedAlert(getAppCompatActivity(),
                    permission,
                    size,
                    (d, w) -> {
                        switch (permission) {
                            case DENIED_NO_STORAGE:
                                // the playlist is cleared out of the cache
                                AudioCache.getInstance().removeUserDownload(CacheItemType.PLAYLIST, playlistId);
                                break;
                            case DENIED_ERROR:
                                // Removes the download before opening settings, so nothing stays
                                // queued for the failing storage.
                                AudioCache.getInstance().removeUserDownload(CacheItemType.PLAYLIST, playlistId);
                                // open the settings, where the selected storage device can be changed
                                FanApp.getInstance().openSettings();
                                break;
                            case DENIED_LIMITED_STORAGE:
                                // low on storage, but the user wants to download: enqueue anyway
                                AudioCache.getInstance().enqueueEntry(cacheItem);
                                break;
                            case DENIED_MOBILE_DOWNLOAD:
                                // Passes this callback again, so it can be called back with a new
                                // permission; the entry is queued only when the check returns
                                // true.
                                if (AudioCache.getInstance().checkStorageAllowed(cacheItem, this)) {
                                    AudioCache.getInstance().enqueueEntry(cacheItem);
                                }
                                break;
                        }
                        dismissFragment(AddToPlaylistFragment.this);
                        d.dismiss();
                    },
                    (DialogInterface d, int w) -> {
                        // The declining button removes the user download in every denial case
                        // before closing.
                        AudioCache.getInstance().removeUserDownload(CacheItemType.PLAYLIST, playlistId);
                        dismissFragment(AddToPlaylistFragment.this);
                        d.dismiss();
                    });
            if (dialog != null) {
                dialog.show();
            }
        }
    }

    /**
     * A static helper that goes through the host's dismiss rather than removing the fragment
     * itself.
     */
    private static void dismissFragment(AddToPlaylistFragment fragment) {
        fragment.dismissHost();
    }
}
