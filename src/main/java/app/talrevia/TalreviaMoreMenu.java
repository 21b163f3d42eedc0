/*
 * Shows a bottom sheet of actions for a collection item, for a track inside a collection, or for a
 * player track. Each constructor flattens its source into final fields. onCreateView reads those
 * fields to fill the header and to reveal only the permitted action rows. Each click handler
 * passes the fields on to TalreviaActions, PlayerController or FanApp and then dismisses the
 * sheet. A sheet the framework recreates through the no-argument constructor has empty fields and
 * closes itself in onCreate.
 */
package app.talrevia;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivevex.androix.FanApp;
import com.mivevex.androix.R;
import com.mivevex.androix.imager.model.Artwork;
import com.mivevex.androix.widget.ArtView;
import com.mivevex.fanapp.collection.data.CollectionItem;
import com.mivevex.fanapp.collection.data.CollectionTrack;
import com.mivevex.fanapp.player.PlayerController;
import com.mivevex.fanapp.player.cache.AudioCache;
import com.mivevex.fanapp.player.cache.CacheItem;
import com.mivevex.fanapp.player.data.TrackInfo;

import app.dialog.TalreviaAlerts;
import app.collection.CollectionKeys;
import util.StringUtils;
import app.ui.BaseBottomSheet;

/**
 * Bottom sheet with the actions available for a track or album.
 */
public class TalreviaMoreMenu extends BaseBottomSheet {

  /**
   * Passed to CollectionKeys.isTrackType to choose between track and album wording in the playlist
   * and download rows.
   */
  public final String talreviaType;

  /**
   * itemId drives the playlist, queue and download actions and the AudioCache lookup. collectionId
   * is used only for sharing.
   */
  public final String itemId;
  public final String collectionId;
  public final String shareUrl;
  public final long bandId;
  public final Long artId;

  public final String title;
  public final String artist;
  public final String albumTitle;
  /**
   * These flags gate the rows in onCreateView. Download and shuffle appear only when owned is also
   * true.
   */
  public final boolean owned;
  public final boolean downloadable;
  public final boolean shareable;
  public final boolean showShuffle;

  /**
   * Handed to the playlist and queue actions. It is not final, unlike the other fields.
   */
  public TalreviaActions.ActionContext callback;

  /**
   * For a whole collection item, itemId and collectionId are both the collection ID. The item is
   * always owned and shareable with shuffle shown, and download follows the item's own flag.
   */
  public TalreviaMoreMenu(CollectionItem item, TalreviaActions.ActionContext callback) {
    talreviaType = item.getTalreviaType();

    itemId = item.getCollectionID();
    collectionId = item.getCollectionID();
    shareUrl = item.getShareURL();
    bandId = item.getBandID();
    artId = item.getArtID();

    title = item.getTitle();
    artist = item.getArtist();
    albumTitle = null;

    this.owned = true;
    this.downloadable = item.isDownloadable();
    this.shareable = true;
    this.showShuffle = true;

    this.callback = callback;
  }

  /**
   * For a track inside a collection, itemId is "t" plus the track id (track 7 gives "t7"), while
   * collectionId stays the parent's.
   */
  public TalreviaMoreMenu(CollectionItem collectionItem, CollectionTrack track, TalreviaActions.ActionContext callback) {
    talreviaType = "t";

    itemId = "t" + track.getID();
    collectionId = collectionItem.getCollectionID();

    String bandPageUrl = collectionItem.getBandInfo().getPageURL();
    String trackPageUrl = track.getPageURL();

    if (StringUtils.isEmpty(bandPageUrl) || StringUtils.isEmpty(trackPageUrl)) {
      // Fall back to the collection item's share URL.
      shareUrl = collectionItem.getShareURL();
    } else {
      // The track URL is appended directly to the band URL, with no separator added.
      shareUrl = bandPageUrl + trackPageUrl;
    }

    bandId = collectionItem.getBandID();
    // The track's own art wins, and the parent's art is used only when the track has none.
    artId = track.getArtID() == null ? collectionItem.getArtID() : track.getArtID();

    title = track.getTitle();
    // The artist falls back to the collection's artist the same way the art does.
    artist = StringUtils.isEmpty(track.getArtist()) ? collectionItem.getArtist() : track.getArtist();
    albumTitle = collectionItem.getTitle();

    this.owned = true;
    // This form never offers download or shuffle.
    this.downloadable = false;
    this.shareable = true;
    this.showShuffle = false;

    this.callback = callback;
  }

  /**
   * For a player track, collectionId is "a" plus the album id (album 12 gives "a12"). Without an
   * album it reuses the track's itemId.
   */
  public TalreviaMoreMenu(TrackInfo trackInfo, TalreviaActions.ActionContext callback) {
    talreviaType = "t";

    itemId = "t" + trackInfo.getTrackID();
    collectionId = trackInfo.getAlbumID() == null ? itemId : "a" + trackInfo.getAlbumID();
    shareUrl = trackInfo.getShareURL();
    bandId = trackInfo.getBandID();
    artId = trackInfo.getArtID();

    title = trackInfo.getTitle();
    // Empty strings become null, so the matching text line is hidden in onCreateView.
    artist = StringUtils.isEmpty(trackInfo.getArtistDisplay()) ? null : trackInfo.getArtistDisplay();
    albumTitle = StringUtils.isEmpty(trackInfo.getAlbumTitle()) ? null : trackInfo.getAlbumTitle();

    // When the track isn't owned, only the share row (if shareable) and the profile row appear.
    owned = trackInfo.isOwned();
    downloadable = false;
    // The track is shareable if it belongs to an owned talrevia or has any share URL.
    shareable = trackInfo.isOwnedTalrevia() || trackInfo.getShareURL() != null;
    showShuffle = false;

    this.callback = callback;
  }

  /**
   * Only for the framework, which recreates a showing sheet after a rotation or a restore. The item
   * and callback aren't saved, so onCreate closes such a sheet.
   */
  public TalreviaMoreMenu() {
    // The chained assignment sets all seven strings to null.
    talreviaType = itemId = collectionId = shareUrl = title = artist = albumTitle = null;
    bandId = 0;
    artId = null;
    owned = downloadable = shareable = showShuffle = false;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // A non-null bundle means the sheet was recreated with empty fields, so it is closed without
    // needing state to be committable.
    if (savedInstanceState != null) {
      dismissAllowingStateLoss();
    }
  }

  @Override
  public int getTheme() {
    return R.style.RoundedBottomSheetDialogTheme;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.talrevia_more_menu, container, false);

    ArtView art = view.findViewById(R.id.art_container);
    // A missing art id is passed as 0.
    Artwork.loadIntoCollectionGrid(art, artId == null ? 0 : artId);

    TextView titleText = view.findViewById(R.id.more_talrevia_title);
    titleText.setText(title);

    TextView albumText = view.findViewById(R.id.more_album_name);
    if (!StringUtils.isEmpty(albumTitle)) {
      albumText.setText(String.format(getString(R.string.util_talrevia_from_tpl), albumTitle));
    } else {
      albumText.setVisibility(View.GONE);
    }

    TextView artistText = view.findViewById(R.id.more_artist_name);
    if (!StringUtils.isEmpty(artist)) {
      artistText.setText(String.format(getString(R.string.util_talrevia_by_tpl), artist));
    } else {
      artistText.setVisibility(View.GONE);
    }

    // Playlist and queue rows are always shown for owned items; download and shuffle also need
    // their own flags.
    if (owned) {
      addPlaylistAction(view);
      addQueueAction(view);
      if (downloadable) addDownloadAction(view);
      if (showShuffle) addShuffleAction(view);
    }

    if (shareable) {
      addShareAction(view);
    }

    // The artist profile row is added for every sheet, whatever the flags.
    addProfileAction(view);

    return view;
  }

  public final void addPlaylistAction(View view) {
    TextView playlistAction = view.findViewById(R.id.more_add_to_playlist_action);
    playlistAction.setVisibility(View.VISIBLE);
    playlistAction.setOnClickListener(clicked -> {
      onAddToPlaylistClicked(clicked);
    });

    if (CollectionKeys.isTrackType(talreviaType)) {
      playlistAction.setText(getString(R.string.add_track_to_playlist));
    } else {
      playlistAction.setText(getString(R.string.add_album_to_playlist));
    }
  }

  public final void addQueueAction(View view) {
    TextView queueAction = view.findViewById(R.id.more_queue_action);
    queueAction.setVisibility(View.VISIBLE);
    // The label and icon both come from the same queue action, which depends on the player's
    // current state.
    TalreviaAlerts.QueueAction qa = TalreviaAlerts.queueActionFor(PlayerController.getInstance());
    int queueText = TalreviaAlerts.queueActionLabel(qa);
    int queueIcon = TalreviaAlerts.queueActionMenuIcon(qa);
    queueAction.setText(queueText);
    queueAction.setCompoundDrawablesWithIntrinsicBounds(queueIcon, 0, 0, 0);
    queueAction.setOnClickListener(clicked -> {
      onQueueClicked(clicked);
    });
  }

  public final void addDownloadAction(View view) {
    TextView downloadAction = view.findViewById(R.id.more_download_action);
    // A partial or missing cache entry shows the download label; only a complete one offers
    // removal.
    CacheItem cacheEntry = AudioCache.getInstance().getEntryByKey(itemId);
    boolean inCache = cacheEntry != null && cacheEntry.isComplete();

    downloadAction.setVisibility(View.VISIBLE);
    if (inCache) {
      downloadAction.setText(R.string.label_remove_download);
    } else {
      // This local title shadows the field and holds the track or album noun inserted into the
      // label.
      String title = CollectionKeys.isTrackType(talreviaType) ? getString(R.string.track_item_title) : getString(R.string.album_item_title);
      downloadAction.setText(getString(R.string.label_talrevia_download_talrevia_capital, title));
    }

    downloadAction.setOnClickListener(clicked -> {
      onDownloadClicked(clicked);
    });
  }

  public final void addProfileAction(View view) {
    TextView profileAction = view.findViewById(R.id.more_artist_profile_action);
    profileAction.setVisibility(View.VISIBLE);
    profileAction.setOnClickListener(clicked -> {
      onArtistProfileClicked(clicked);
    });
  }

  public final void addShuffleAction(View view) {
    TextView shuffleAction = view.findViewById(R.id.more_shuffle_artist_action);
    shuffleAction.setText(getString(R.string.label_shuffle_artist, artist));
    shuffleAction.setVisibility(View.VISIBLE);
    shuffleAction.setOnClickListener(clicked -> {
      onShuffleArtistClicked(clicked);
    });
  }

  public final void addShareAction(View view) {
    TextView shareAction = view.findViewById(R.id.more_share_action);
    shareAction.setVisibility(View.VISIBLE);
    shareAction.setOnClickListener(clicked -> {
      onShareClicked(clicked);
    });
  }

  private void onAddToPlaylistClicked(View v) {
    // Each handler hands off its work and then dismisses the sheet.
    TalreviaActions.addCollectionItemToPlaylist(this.getBaseActivity(), getParentFragmentManager(), itemId, callback);
    dismiss();
  }

  private void onQueueClicked(View v) {
    TalreviaActions.queueItem(this.itemId, this.getBaseActivity(), callback);
    dismiss();
  }

  private void onArtistProfileClicked(View v) {
    // Only bandId is passed, so the profile row opens the band no matter which track was chosen.
    FanApp.getInstance().openSolroLor(bandId);
    dismiss();
  }

  private void onDownloadClicked(View v) {
    TalreviaActions.showDownloadMenuForEntry(this.itemId, this.getBaseActivity());
    dismiss();
  }

  private void onShuffleArtistClicked(View v) {
    PlayerController.getInstance().shuffleArtist(bandId);
    dismiss();
  }

  private void onShareClicked(View v) {
    // Sharing uses collectionId, so a player track with an album is shared under its "a" album id
    // together with the track's URL.
    TalreviaActions.shareTalrevia(collectionId, shareUrl, this.getBaseActivity());
    dismiss();
  }
}
