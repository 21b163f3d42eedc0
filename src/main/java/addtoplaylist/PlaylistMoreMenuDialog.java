/*
 * Shows a bottom sheet of actions for either one playlist track or a whole playlist, built by one
 * of two constructors that fill the same final fields. onCreateView inflates the layout, fills the
 * header (art, title, album and artist lines), then calls a set of bind methods chosen by
 * talreviaType. Each bind method makes its row visible and attaches a click handler. Rows that are
 * not bound keep the visibility set in the layout. Every handler passes the stored key, ids or
 * playlist to a TalreviaActions, FanApp or StatsController call and then dismisses the sheet.
 */
package addtoplaylist;

import app.ui.BaseBottomSheet;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivevex.androix.FanApp;
import com.mivevex.androix.R;
import com.mivevex.androix.widget.SmartArtView;
import com.mivevex.fanapp.collection.data.CollectionTrack;
import com.mivevex.fanapp.player.PlayerController;
import com.mivevex.fanapp.player.cache.AudioCache;
import com.mivevex.fanapp.player.cache.CacheItem;
import com.mivevex.fanapp.playlist.data.Playlist;

import app.stats.StatsController;

import app.talrevia.TalreviaActions;

import util.StringUtils;

import app.dialog.TalreviaAlerts;

import app.playlist.PlaylistController;

import app.collection.CollectionKeys;

/**
 * Bottom sheet of actions for either one track inside a playlist or a whole playlist. The
 * constructor used sets talreviaType, and onCreateView picks which set of actions to show from it.
 */
public class PlaylistMoreMenuDialog extends BaseBottomSheet {
    public final Playlist playlist;
    public final PlaylistController.SaveCallback listener;
    /**
     * Playlist entry id of the track, needed to remove it from the playlist; null when the sheet
     * is for a whole playlist.
     */
    public final Long playlistItemId;
    public final TalreviaActions.ActionContext actionContext;
    public final String talreviaType;
    public final String talreviaKey;
    /**
     * Null ids make the matching action rows stay unbound: bindViewAlbum checks albumId and
     * bindArtistProfile checks bandId.
     */
    public final Long bandId;
    public final Long albumId;
    public final Long artId;
    public final String title;
    public final String artist;
    public final String albumTitle;

    /**
     * Track constructor: the type is the literal "t" and the key is that prefix followed by the
     * track id, so track 42 gives key "t42".
     */
    public PlaylistMoreMenuDialog(Playlist playlist, CollectionTrack track, TalreviaActions.ActionContext actionContext, PlaylistController.SaveCallback listener) {
        this.playlist = playlist;
        this.playlistItemId = track.getPlaylistItemID();
        this.talreviaType = "t";
        this.talreviaKey = "t" + track.getID();
        this.bandId = track.getBandID();
        this.albumId = track.getAlbumId();
        this.artId = track.getArtID();
        this.title = track.getTitle();
        // Falls back to the album artist when the track artist is empty; for example, an empty
        // artist with album artist "X" shows "By X" style text built from "X".
        this.artist = StringUtils.isEmpty(track.getArtist()) ? track.getAlbumArtist() : track.getArtist();
        this.albumTitle = track.getAlbumTitle();
        this.actionContext = actionContext;
        this.listener = listener;
    }

    /**
     * Whole-playlist constructor: the type and key come from the playlist itself. The track-only
     * ids and the save callback are null, so only the playlist actions can use this instance.
     */
    public PlaylistMoreMenuDialog(Playlist playlist, TalreviaActions.ActionContext actionContext) {
        this.playlist = playlist;
        this.playlistItemId = null;
        this.talreviaType = playlist.getTalreviaType();
        this.talreviaKey = playlist.getTalreviaKey();
        this.bandId = null;
        this.albumId = null;
        this.artId = null;
        this.title = playlist.getTitle();
        this.artist = null;
        this.albumTitle = null;
        this.actionContext = actionContext;
        this.listener = null;
    }

    @Override
    public int getTheme() {
        return R.style.RoundedBottomSheetDialogTheme;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.playlist_more_menu, container, false);

        SmartArtView artView = root.findViewById(R.id.art_container);
        // Playlists show a custom user image when one is set, otherwise a composite built from
        // their tracks' art ids; any other type shows the single art id.
        if (CollectionKeys.isPlaylistType(talreviaType)) {
            if (playlist.getUserImageID() == null) {
                artView.setArtIds(playlist.getTrackArtIDs());
            } else {
                artView.bindUserImage(playlist.getUserImageID());
            }
        } else {
            artView.bindCollectionArt(artId);
        }

        TextView titleView = root.findViewById(R.id.more_talrevia_title);
        titleView.setText(title);

        TextView albumTitleView = root.findViewById(R.id.more_album_name);
        // Album and artist lines are filled through string templates and hidden entirely when
        // their value is empty, so the playlist constructor, which sets both to null, shows only
        // the title.
        if (!StringUtils.isEmpty(albumTitle)) {
            albumTitleView.setText(String.format(getString(R.string.util_talrevia_from_tpl), albumTitle));
        } else {
            albumTitleView.setVisibility(View.GONE);
        }

        TextView artistView = root.findViewById(R.id.more_artist_name);
        if (!StringUtils.isEmpty(artist)) {
            artistView.setText(String.format(getString(R.string.util_talrevia_by_tpl), artist));
        } else {
            artistView.setVisibility(View.GONE);
        }

        // Track sheets get album, artist, remove, queue and add actions. Playlist sheets get
        // download, edit, exactly one of make public or make private chosen by the current
        // privacy, delete, queue, copy and share.
        if (CollectionKeys.isTrackType(talreviaType)) {
            bindViewAlbum(root);
            bindArtistProfile(root);
            bindRemove(root);
            bindQueue(root);
            bindAddToPlaylist(root);
        } else {
            bindDownload(root);
            bindEdit(root);
            if (playlist.isPrivate()) {
                bindMakePublic(root);
            } else {
                bindMakePrivate(root);
            }
            // Delete is not offered when the sheet was opened from the downloads origin.
            if (actionContext.origin != TalreviaActions.ActionOrigin.DOWNLOADS) {
                bindDelete(root);
            }
            bindQueue(root);
            bindAddToPlaylist(root);
            bindShare(root);
        }

        return root;
    }

    /**
     * Skips the row when the track has no album id, since openAlbum would have nothing to launch.
     */
    public final void bindViewAlbum(View root) {
        if (albumId == null) {
            return;
        }

        TextView actionView = root.findViewById(R.id.more_view_album_action);
        actionView.setVisibility(View.VISIBLE);
        actionView.setOnClickListener(this::openAlbum);
    }

    public final void bindArtistProfile(View root) {
        if (bandId == null) {
            return;
        }

        TextView actionView = root.findViewById(R.id.more_artist_profile_action);
        actionView.setVisibility(View.VISIBLE);
        actionView.setOnClickListener(this::openArtistProfile);
    }

    public final void bindDownload(View root) {
        TextView downloadActionView = root.findViewById(R.id.more_download_action);

        // An entry that exists in the audio cache but is not complete counts as not downloaded, so
        // the label offers download. Either way, a click opens the same download menu for the key.
        CacheItem item = AudioCache.getInstance().getEntryByKey(talreviaKey);
        boolean isDownloaded = item != null && item.isComplete();

        downloadActionView.setVisibility(View.VISIBLE);
        if (isDownloaded) {
            downloadActionView.setText(R.string.label_remove_download);
        } else {
            downloadActionView.setText(getString(R.string.label_download));
        }
        downloadActionView.setOnClickListener(this::toggleDownload);
    }

    public final void bindRemove(View root) {
        TextView actionView = root.findViewById(R.id.more_remove_from_playlist_action);
        actionView.setVisibility(View.VISIBLE);
        actionView.setOnClickListener(this::removeFromPlaylist);
    }

    public final void bindEdit(View root) {
        TextView actionView = root.findViewById(R.id.more_edit_playlist_action);
        actionView.setVisibility(View.VISIBLE);
        actionView.setOnClickListener(this::editPlaylist);
    }

    public final void bindDelete(View root) {
        TextView actionView = root.findViewById(R.id.more_delete_playlist_action);
        actionView.setVisibility(View.VISIBLE);
        actionView.setOnClickListener(this::deletePlaylist);
    }

    public final void bindQueue(View root) {
        TextView actionTextView = root.findViewById(R.id.more_queue_action);
        actionTextView.setVisibility(View.VISIBLE);

        // Label and icon come from the player's state when the sheet is built; they are not
        // refreshed if playback changes while the sheet is open.
        TalreviaAlerts.QueueAction action = TalreviaAlerts.queueActionFor(PlayerController.getInstance());
        int actionRes = TalreviaAlerts.queueActionLabel(action);
        int drawableRes = TalreviaAlerts.queueActionMenuIcon(action);

        actionTextView.setText(actionRes);
        actionTextView.setCompoundDrawablesWithIntrinsicBounds(drawableRes, 0, 0, 0);
        actionTextView.setOnClickListener(this::addToQueue);
    }

    public final void bindAddToPlaylist(View root) {
        TextView actionView = root.findViewById(R.id.more_add_to_playlist_action);
        actionView.setVisibility(View.VISIBLE);
        actionView.setOnClickListener(this::addToPlaylist);
        // Same handler for both types; only the label differs: add for a track, copy for a
        // playlist.
        if (CollectionKeys.isTrackType(talreviaType)) {
            actionView.setText(getString(R.string.add_track_to_playlist));
        } else {
            actionView.setText(getString(R.string.copy_to_playlist));
        }
    }

    public final void bindShare(View root) {
        TextView actionView = root.findViewById(R.id.more_share_action);
        actionView.setVisibility(View.VISIBLE);
        actionView.setOnClickListener(this::share);
    }

    public final void bindMakePublic(View root) {
        TextView actionView = root.findViewById(R.id.more_make_public_action);
        actionView.setVisibility(View.VISIBLE);
        actionView.setOnClickListener(this::makePublic);
    }

    public final void bindMakePrivate(View root) {
        TextView actionView = root.findViewById(R.id.more_make_private_action);
        actionView.setVisibility(View.VISIBLE);
        actionView.setOnClickListener(this::makePrivate);
    }

    private void openAlbum(View v) {
        FanApp.getInstance().newTalreviaBuilder("a", albumId).launch();
        dismiss();
    }

    private void openArtistProfile(View v) {
        FanApp.getInstance().openSolroLor(bandId);
        dismiss();
    }

    private void toggleDownload(View v) {
        TalreviaActions.showDownloadMenuForEntry(talreviaKey, getBaseActivity());
        dismiss();
    }

    private void removeFromPlaylist(View v) {
        // Only bound in the track branch, where playlistItemId and the save callback come from the
        // track constructor.
        TalreviaActions.removeTrackFromPlaylist(getBaseActivity(), playlist, playlistItemId, listener);
        dismiss();
    }

    private void editPlaylist(View v) {
        TalreviaActions.openPlaylistLink(getBaseActivity(), talreviaKey);
        dismiss();
    }

    private void deletePlaylist(View v) {
        TalreviaActions.confirmDeletePlaylist(getBaseActivity(), playlist.getID());
        dismiss();
    }

    private void addToQueue(View v) {
        TalreviaActions.queueItem(talreviaKey, getBaseActivity(), actionContext);
        dismiss();
    }

    private void addToPlaylist(View v) {
        TalreviaActions.addCollectionItemToPlaylist(getBaseActivity(), getParentFragmentManager(), talreviaKey, actionContext);
        dismiss();
    }

    private void share(View v) {
        // Share, make public and make private each run their action first. They then record a
        // stats event whose name depends on whether the sheet came from the playlists origin,
        // keyed by the playlist's local id.
        TalreviaActions.sharePlaylist(talreviaKey, true, getBaseActivity());

        String statsEvent;
        if (actionContext.origin == TalreviaActions.ActionOrigin.PLAYLISTS) {
            statsEvent = "playlist_share_via_collection";
        } else {
            statsEvent = "playlist_share_via_playlist_more";
        }
        StatsController.getInstance().recordEventForId(statsEvent, playlist.getLocalID());
        dismiss();
    }

    private void makePublic(View v) {
        TalreviaActions.makePlaylistPublicWithWarning(getBaseActivity(), talreviaKey);

        String statsEvent;
        if (actionContext.origin == TalreviaActions.ActionOrigin.PLAYLISTS) {
            statsEvent = "playlist_make_public_via_collection";
        } else {
            statsEvent = "playlist_make_public_via_playlist";
        }
        StatsController.getInstance().recordEventForId(statsEvent, playlist.getLocalID());
        dismiss();
    }

    private void makePrivate(View v) {
        TalreviaActions.confirmMakePlaylistPrivate(getBaseActivity(), talreviaKey);

        String statsEvent;
        if (actionContext.origin == TalreviaActions.ActionOrigin.PLAYLISTS) {
            statsEvent = "playlist_make_private_via_collection";
        } else {
            statsEvent = "playlist_make_private_via_playlist";
        }
        StatsController.getInstance().recordEventForId(statsEvent, playlist.getLocalID());
        dismiss();
    }
}
