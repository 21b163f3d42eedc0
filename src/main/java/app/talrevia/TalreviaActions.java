/*
 * Static actions that screens call on items named by a key: queueing for playback, managing
 * downloads, adding to playlists, sharing, changing playlist visibility, deleting playlists and
 * opening the overflow menu. Actions usually check connectivity or item state first, report
 * problems through alerts, then delegate to singleton controllers and record a stats event chosen
 * from the ActionOrigin and the key type. Queueing, and sharing with no known URL, first run an
 * update request; its listener, QueueCallback or ShareCallback, finishes the work and ignores the
 * result if its weakly held Context has been collected. Keys are read as a one-character type
 * prefix followed by a decimal ID.
 */
package app.talrevia;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import com.mivevex.androix.FanApp;
import com.mivevex.androix.R;
import com.mivevex.fanapp.collection.data.CollectionEntry;
import com.mivevex.fanapp.collection.data.CollectionItem;
import com.mivevex.fanapp.collection.data.CollectionTrack;
import com.mivevex.fanapp.model.ModelController;
import com.mivevex.fanapp.player.PlayerController;
import com.mivevex.fanapp.player.cache.AudioCache;
import com.mivevex.fanapp.player.cache.CacheItem;
import com.mivevex.fanapp.player.data.TrackInfo;
import com.mivevex.fanapp.player.data.TrackMetadata;
import com.mivevex.fanapp.playlist.data.Playlist;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.BCLog;

import addtoplaylist.PlaylistBottomSheet;
import addtoplaylist.PlaylistMoreMenuDialog;

import app.api.collection.TalreviaUpdateRequest;
import app.api.collection.UpdateResults;
import app.collection.CollectionKeys;
import app.dialog.TalreviaAlerts;
import app.ui.BaseBottomSheet;
import app.player.queue.TrackQueue;
import app.playlist.PlaylistController;
import services.AppServices;
import app.stats.StatsController;
import app.ui.BaseActivity;
import util.StringUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TalreviaActions {

  ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
  // data

  public enum ActionOrigin {
    /**
     * Screen that triggered an action; addCollectionItemToPlaylist and queueAndTrack combine it
     * with the key type to choose a stats event name.
     */
    SEARCH,
    COLLECTION,
    PLAYLISTS,
    DOWNLOADS,
    PLAYLIST,
    OWNED_TALREVIA,
    NOW_PLAYING
  }

  /**
   * Carries the origin used for stats along with the metadata that queueAndTrack passes to the
   * player's enqueue calls.
   */
  public static class ActionContext {
    public ActionOrigin origin;
    public TrackMetadata metadata;

    public ActionContext(ActionOrigin origin, TrackMetadata metadata) {
      this.origin = origin;
      this.metadata = metadata;
    }
  }

  ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
  // public APIs

  public static void queueItem(String talreviaKey, Context context, ActionContext actionContext) {
    // The second argument is whether a cast session is active; QueueCallback finishes the queueing
    // without any follow-up runnable.
    TalreviaUpdateRequest.newRequest(talreviaKey, isPlayerBusy(), true, true, new QueueCallback(context, actionContext, null));
  }

  public static void queueItemThen(String talreviaKey, Context context, ActionContext actionContext, Runnable runnable) {
    // The runnable is posted only once the item is actually queued, so it never runs after a load
    // error, a no-audio or offline result, or a declined duplicate prompt.
    TalreviaUpdateRequest.newRequest(talreviaKey, isPlayerBusy(), true, true, new QueueCallback(context, actionContext, runnable));
  }

  public static void showRemoveDownloadDialog(Context context, CacheItem item) {
    AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DialogTheme);
    builder.setTitle(R.string.talrevia_label_remove_download_title);
    // With a positive size, the message shows both the bytes that will be freed and the storage
    // currently available, each formatted by formatBytes; a size of zero falls back to the plain
    // message.
    if (item.getSize() > 0) {
      builder.setMessage(String.format(Locale.US,
          context.getString(R.string.talrevia_label_remove_download_message_detail),
          StringUtils.formatBytes(item.getSize()),
          StringUtils.formatBytes(AudioCache.getInstance().getAvailableStorage())));
    } else {
      builder.setMessage(R.string.talrevia_label_remove_download_message);
    }
    // Remove is placed on the negative button so that the show listener below can color it red.
    builder.setNegativeButton(R.string.remove, (dialog, button) -> {
      AudioCache.getInstance().removeUserDownload(item.getType(), item.getId());
      StatsController.getInstance().recordEvent("download_remove_collection");
    });
    builder.setNeutralButton(R.string.dialog_string_cancel, (dialog, button) -> {
      dialog.dismiss();
    });
    AlertDialog dialog = builder.create();
    // The colors are set in the show listener because the dialog's buttons only exist once it is
    // being shown.
    dialog.setOnShowListener(d -> {
      dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(context.getResources().getColor(R.color.error_red));
      dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(context.getResources().getColor(R.color.black));
    });
    dialog.show();
  }

  public static void showDownloadMenu(Context context, CacheItem item, DownloadStatusCallback callback) {
    AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DialogTheme);
    // Retry asks for the download again with the same callback, so any permission denial is still
    // reported through alerts.
    builder.setPositiveButton(R.string.talrevia_label_action_retry_download, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int button) {
        AudioCache.getInstance().requestUserDownload(item.getType(), item.getId(), callback);
        StatsController.getInstance().recordEvent("download_retry_collection");
      }
    });
    builder.setNegativeButton(R.string.talrevia_label_action_remove_download, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int button) {
        AudioCache.getInstance().removeUserDownload(item.getType(), item.getId());
        StatsController.getInstance().recordEvent("download_remove_collection");
      }
    });
    builder.setNeutralButton(R.string.dialog_string_cancel, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int button) {
        dialog.dismiss();
      }
    });
    AlertDialog dialog = builder.create();
    dialog.show();
  }

  ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
  // public APIs - Grids

  public static void showDownloadMenuForEntry(String talreviaKey, Context context) {
    CollectionEntry entry;
    // Playlist keys are looked up as playlist entries, and every other key as a collection entry.
    if (CollectionKeys.isPlaylistKey(talreviaKey)) {
      entry = ModelController.getInstance().getPlaylistEntry(talreviaKey);
    } else {
      entry = ModelController.getInstance().getCollectionEntryByKey(talreviaKey);
    }
    CacheItem.CacheItemType type = CacheItem.CacheItemType.fromString(talreviaKey);
    // The ID is everything after the one-character prefix; for example, a prefix followed by "123"
    // gives 123. A non-numeric remainder makes parseLong throw NumberFormatException.
    long itemID = Long.parseLong(talreviaKey.substring(1));
    CacheItem cacheItem = AudioCache.getInstance().getEntry(type, itemID);
    // Any existing cache entry, whatever its state, leads to the manage dialogs below instead of a
    // new download.
    boolean isCached = cacheItem != null;

    // Stops with only a log line when no entry exists for the key, or when its prefix maps to no
    // cache type.
    if (entry == null || type == null) {
      BCLog.uiLog.warn("bad or missing data handling download menu tap in collection grid");
      return;
    }

    DownloadStatusCallback callback = new DownloadStatusCallback(context);
    if (isCached) {
      if (cacheItem.getState() == CacheItem.State.STOPPED) {
        // offer retry or removal if the download has stopped
        TalreviaActions.showDownloadMenu(context, cacheItem, callback);
      } else {
        // otherwise confirm the removal with size details
        TalreviaActions.showRemoveDownloadDialog(context, cacheItem);
      }
    } else {
      // A temporary CacheItem is built just to list the track IDs a download would cover; a null
      // or empty list shows the no-audio alert.
      List<Long> trackIDs = new CacheItem(type, itemID).getTrackIds();
      if (trackIDs == null || trackIDs.isEmpty()) {
        Dialog dialog = TalreviaAlerts.createTalreviaAlert(context, TalreviaAlerts.TalreviaFailure.CANT_DL_NO_AUDIO);
        if (dialog != null) {
          dialog.show();
        }
      } else if (entry.isPreorder()) {
        Dialog dialog = TalreviaAlerts.createTalreviaAlert(context, TalreviaAlerts.TalreviaFailure.CANT_DL_PREORDER);
        if (dialog != null) {
          dialog.show();
        }
      } else {
        // The callback turns any denied permission into an alert that offers a next step.
        AudioCache.getInstance().requestUserDownload(type, itemID, callback);
        StatsController.getInstance().recordEvent("download_start_collection");
      }
    }
  }

  public static void openPlaylistLink(Context context, String talreviaKey) {
    if (context == null || talreviaKey == null) {
      return;
    }

    // Editing needs a connection; when offline, only the offline alert is shown.
    if (Platform.getNetwork().isOnline()) {
      FanApp.getInstance().editPlaylist(talreviaKey);
    } else {
      AppServices.getViewUtils().showOfflineAlert(context);
    }
  }

  ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
  // public APIs - Playlist

  public static void dismissDialog(DialogInterface dialogInterface, int which) {
    dialogInterface.dismiss();
  }

  public static void deletePlaylist(Long localPlaylistID, Context context, DialogInterface dialogInterface, int which) {
    // Connectivity is checked when the user confirms, not when the confirm dialog opens.
    if (Platform.getNetwork().isOnline()) {
      PlaylistController.getInstance().deletePlaylist(localPlaylistID, null);
    } else {
      Dialog dialog = TalreviaAlerts.createTalreviaAlert(context, TalreviaAlerts.TalreviaFailure.CANT_DELETE_PLAYLIST_OFFLINE);
      if (dialog != null) {
        dialog.show();
      }
    }

    // The confirm dialog is dismissed in both branches, including when the offline alert has just
    // been shown.
    dialogInterface.dismiss();
  }

  public static void confirmDeletePlaylist(Context context, Long localPlaylistID) {
    if (context == null || localPlaylistID == null) {
      return;
    }

    // The negative Cancel button only dismisses; the positive Delete button runs deletePlaylist
    // with this playlist ID.
    new AlertDialog.Builder(context, R.style.DialogTheme)
        .setTitle(R.string.playlist_delete_alert_title)
        .setMessage(R.string.playlist_delete_alert_message)
        .setNegativeButton(R.string.cancel_capital, TalreviaActions::dismissDialog)
        .setPositiveButton(R.string.delete, (dialog, which) -> deletePlaylist(localPlaylistID, context, dialog, which))
        .show();
  }

  ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
  // utils

  public static boolean isPlayerBusy() {
    // Busy here means only that a cast session is active.
    return PlayerController.getInstance().isCastActive();
  }

  ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
  // Playlist Utils

  public static void removeTrackFromPlaylist(Context context, Playlist playlist, Long trackID, PlaylistController.SaveCallback callback) {
    // Does nothing for a null playlist; otherwise the offline check comes before any change to it.
    if (playlist == null) {
      return;
    }

    if (!Platform.getNetwork().isOnline()) {
      Dialog dialog = TalreviaAlerts.createTalreviaAlert(context, TalreviaAlerts.TalreviaFailure.CANT_REMOVE_TRACK_OFFLINE);
      if (dialog != null) {
        dialog.show();
      }
      return;
    }

    // The track is removed from the in-memory playlist only after the connectivity check has
    // passed, and the result of the save goes to the caller's callback.
    playlist.removeTrack(trackID);
    PlaylistController.getInstance().savePlaylist(playlist, callback);
  }

  public static void makePlaylistPublic(Context context, Playlist playlist, boolean shareAfterwards) {
    // The false here and the true in makePlaylistPrivate select public and private visibility; the
    // callback runs once the controller reports the result.
    PlaylistController.getInstance().setPlaylistVisibilityByKey(playlist.getTalreviaKey(), false, new PlaylistController.VisibilityCallback() {
      @Override
      public void onVisibilitySet(long localID, boolean isPrivate) {
        if (shareAfterwards) {
          // Rebuilds the playlist key from the returned local ID with the "q" prefix and shares it
          // with checkForUrl set.
          sharePlaylist("q" + localID, true, context);
        } else {
          AppServices.getViewUtils().showPlaylistPublicSnackbar(context, playlist.getTitle(), playlist.getTalreviaKey());
        }
      }

      @Override
      public void onError(Throwable error) {
        Dialog dialog = TalreviaAlerts.createTalreviaAlert(context, TalreviaAlerts.TalreviaFailure.CANT_MAKE_PLAYLIST_PUBLIC);
        if (dialog != null) {
          dialog.show();
        }
      }
    });
  }

  public static void sharePlaylist(String talreviaKey, boolean checkForUrl, Context context) {
    // The playlist is looked up with the caller's checkForUrl flag; a context that is not a
    // BaseActivity ends the share silently.
    Playlist playlist = ModelController.getInstance().getPlaylistByKey(talreviaKey, checkForUrl);
    if (playlist == null || !(context instanceof BaseActivity)) {
      return;
    }

    // A private playlist needs confirmation first. Confirming calls makePlaylistPublicNoWarning,
    // whose force value of true becomes shareAfterwards, so after the visibility change
    // makePlaylistPublic calls back into sharePlaylist for the now-public playlist.
    if (playlist.isPrivate()) {
      TalreviaAlerts.showSharePrivateConfirm(context, (dialog, button) -> {
        makePlaylistPublicNoWarning(context, talreviaKey);
        StatsController.getInstance().recordEventForId("playlist_make_public_via_share", playlist.getLocalID());
        dialog.dismiss();
      });
    } else {
      String url = playlist.getURL();
      // With no URL yet, an update request fetches it and ShareCallback opens the chooser when the
      // request finishes.
      if (StringUtils.isBlank(url)) {
        TalreviaUpdateRequest.newRequest(talreviaKey, true, false, false, new ShareCallback(context));
      } else {
        AppServices.getViewUtils().shareViaChooser(context, url, url, null);
      }
    }
  }

  public static void makePublicWithPrivateTracks(Context context, Playlist playlist, boolean shareAfterwards, View btn) {
    // Called from the private-tracks warning dialog's callback; it makes the playlist public with
    // the share flag captured when that dialog was built.
    makePlaylistPublic(context, playlist, shareAfterwards);
  }

  public static void makePlaylistPublicWithWarning(Context context, String talreviaKey) {
    // Passes force false, so the playlist is made public without sharing afterwards; the
    // private-track warning still applies when there are private tracks.
    makePlaylistPublicChecked(context, talreviaKey, false);
  }

  public static void makePlaylistPublicNoWarning(Context context, String talreviaKey) {
    // Passes force true, so a share follows once the playlist is public; the private-track warning
    // is still shown when there are private tracks.
    makePlaylistPublicChecked(context, talreviaKey, true);
  }

  public static void makePlaylistPublicChecked(Context context, String talreviaKey, boolean force) {
    // The lookup always sets checkForUrl. The visibility change needs a BaseActivity, for its
    // fragment manager, and a connection.
    Playlist playlist = ModelController.getInstance().getPlaylistByKey(talreviaKey, true);

    if (playlist == null || !(context instanceof BaseActivity)) {
      return;
    }

    if (!Platform.getNetwork().isOnline()) {
      AppServices.getViewUtils().showOfflineAlert(context);
      return;
    }

    // force only decides whether a share follows the visibility change.
    boolean shareAfterwards = force;

    // When there are private tracks, a fragment dialog showing how many there are is displayed,
    // and the change waits for its callback; the stats event records that the warning was shown,
    // not that the playlist was made public.
    if (playlist.hasPrivateTracks()) {
      BaseActivity act = (BaseActivity) context;
      TalreviaAlerts.makePublicWithPrivateDialog(
          context, talreviaKey, CollectionTrack.privateTrackCount(playlist.getTracks()),
          shareAfterwards, (btn) -> makePublicWithPrivateTracks(context, playlist, shareAfterwards, btn))
          .show(act.getSupportFragmentManager(), null);

      StatsController.getInstance().recordEventForId("playlist_warn_make_public_with_private_tracks", playlist.getLocalID());
    } else {
      makePlaylistPublic(context, playlist, shareAfterwards);
    }
  }

  public static void makePlaylistPrivate(String talreviaKey, Context context, Playlist playlist, DialogInterface dialogInterface, int which) {
    // Passing true requests private visibility; PrivatePlaylistCallback shows a snackbar on
    // success or an alert on error.
    PlaylistController.getInstance().setPlaylistVisibilityByKey(talreviaKey, true, new PrivatePlaylistCallback(context, playlist, talreviaKey));
  }

  public static void confirmMakePlaylistPrivate(Context context, String talreviaKey) {
    Playlist playlist = ModelController.getInstance().getPlaylistByKey(talreviaKey, true);
    if (playlist == null) {
      return;
    }

    // The offline check comes before the confirmation, so an offline user never sees the confirm
    // dialog.
    if (!Platform.getNetwork().isOnline()) {
      AppServices.getViewUtils().showOfflineAlert(context);
      return;
    }

    TalreviaAlerts.showConfirmMakePrivate(context, (dialogInterface, which) -> {
      makePlaylistPrivate(talreviaKey, context, playlist, dialogInterface, which);
    });
  }

  public static void shareTalrevia(String talreviaKey, String url, Context context) {
    // The URL is taken from three sources in order: the one the caller passed, the one stored in
    // the model, then one fetched by an update request.
    if (!StringUtils.isBlank(url)) {
      AppServices.getViewUtils().shareViaChooser(context, url, url, null);
      return;
    }
    url = ModelController.getInstance().getItemUrl(talreviaKey);
    if (StringUtils.isBlank(url)) {
      TalreviaUpdateRequest.newRequest(talreviaKey, false, false, false, new ShareCallback(context));
    } else {
      AppServices.getViewUtils().shareViaChooser(context, url, url, null);
    }
  }

  public static void addQueueToPlaylist(Context context, TrackQueue queue, FragmentManager fm) {
    int requestCount = queue.countOwnedTracks();
    // A queue with more than 500 owned tracks shows a limit alert that includes the count; for
    // example, 501 is refused and 500 goes through.
    if (queue.countOwnedTracks() > 500) {
      Dialog dialog = TalreviaAlerts.createTalreviaAlertWithExtra(context, TalreviaAlerts.TalreviaFailure.CANT_ADD_TO_PLAYLIST_QUEUE_EXCEEDS_LIMIT, requestCount);
      if (dialog != null) {
        dialog.show();
      }
    } else {
      // Works from a copy of the queue; only owned tracks are looked up in the model, and every
      // collection track found for each ID is added to the list.
      List<TrackInfo> items = queue.copyTracks();
      List<CollectionTrack> tracks = new ArrayList<>();
      for (TrackInfo item : items) {
        if (item.isOwned()) {
          tracks.addAll(ModelController.getInstance().getTrack(item.getTrackID()));
        }
      }
      PlaylistBottomSheet.ofTracks(tracks).show(fm, null);
      StatsController.getInstance().recordEvent("playlist_add_tracks_via_queue");
    }
  }

  public static void addCollectionItemToPlaylist(Context context, FragmentManager fm, String talreviaKey, ActionContext actionContext) {
    // Only album keys are checked here, for preorder and for the 500-track limit; other keys go
    // straight to the bottom sheet.
    if (CollectionKeys.isAlbumKey(talreviaKey)) {
      CollectionItem item = ModelController.getInstance().getCollectionItem(talreviaKey);
      if (item == null) {
        BCLog.uiLog.error("TalreviaActions - unknown collection item for addToPlaylist!");
        return;
      }
      if (item.isPreorder()) {
        Dialog dialog = TalreviaAlerts.createTalreviaAlert(context, TalreviaAlerts.TalreviaFailure.CANT_ADD_PLAYLIST_PREORDER);
        if (dialog != null) {
          dialog.show();
        }
        return;
      } else if (item.getTracks().size() > 500) {
        Dialog dialog = TalreviaAlerts.createTalreviaAlert(context, TalreviaAlerts.TalreviaFailure.CANT_ADD_TO_PLAYLIST_ALBUM_EXCEEDS_LIMIT);
        if (dialog != null) {
          dialog.show();
        }
        return;
      }
    }

    BaseBottomSheet sheet = PlaylistBottomSheet.forTalreviaKey(talreviaKey);
    // When no sheet can be built for the key, nothing is shown and no event is recorded.
    if (sheet == null) {
      return;
    }
    sheet.show(fm, null);

    String action = null;
    // The event name depends on the origin and the key type; for example, DOWNLOADS with a
    // playlist key gives "playlist_add_playlist_via_downloads". PLAYLISTS and NOW_PLAYING ignore
    // the key type.
    switch (actionContext.origin) {
      case SEARCH:
        if (CollectionKeys.isAlbumKey(talreviaKey)) {
          action = "playlist_add_album_via_search_results";
        } else {
          // tracks
          action = "playlist_add_track_via_search_results";
        }
        break;
      case COLLECTION:
        if (CollectionKeys.isAlbumKey(talreviaKey)) {
          action = "playlist_add_album_via_collection";
        } else {
          // tracks
          action = "playlist_add_track_via_collection";
        }
        break;
      case DOWNLOADS:
        if (CollectionKeys.isAlbumKey(talreviaKey)) {
          action = "playlist_add_album_via_downloads";
        } else if (CollectionKeys.isPlaylistKey(talreviaKey)) {
          action = "playlist_add_playlist_via_downloads";
        } else {
          // tracks
          action = "playlist_add_track_via_downloads";
        }
        break;
      case PLAYLISTS:
        action = "playlist_add_playlist_via_playlists";
        break;
      case PLAYLIST:
        if (CollectionKeys.isPlaylistKey(talreviaKey)) {
          action = "playlist_add_playlist_via_playlist";
        } else {
          // tracks
          action = "playlist_add_track_via_playlist";
        }
        break;
      case OWNED_TALREVIA:
        if (CollectionKeys.isAlbumKey(talreviaKey)) {
          action = "playlist_add_album_via_talrevia";
        } else {
          // tracks
          action = "playlist_add_track_via_talrevia";
        }
        break;
      case NOW_PLAYING:
        action = "playlist_add_track_via_now_playing";
        break;
    }

    if (action != null) {
      StatsController.getInstance().recordEvent(action);
    }
  }

  public static void showMoreMenu(String talreviaKey, ActionContext actionContext, FragmentManager fm) {
    // Checks run in this order: playlist keys, keys with a direct collection entry, then track
    // keys that exist only inside an album.
    if (CollectionKeys.isPlaylistKey(talreviaKey)) {
      Playlist playlist = ModelController.getInstance().getPlaylistByKey(talreviaKey, true);
      if (playlist != null) {
        new PlaylistMoreMenuDialog(playlist, actionContext).show(fm, null);
      }
    } else if (ModelController.getInstance().hasCollectionEntry(talreviaKey)) {
      CollectionItem item = ModelController.getInstance().getCollectionItem(talreviaKey);
      new TalreviaMoreMenu(item, actionContext).show(fm, null);
    } else if (CollectionKeys.isTrackKey(talreviaKey)) {
      long trackID = Long.parseLong(talreviaKey.substring(1));
      CollectionEntry entry = ModelController.getInstance().getCollectionTrack(trackID);
      // A track with no known album ID gets no menu; the same happens below when the album does
      // not contain the track.
      if (entry != null && entry.getAlbumID() != null) {
        // the track's menu is shown through its album
        String albumKey = "a" + entry.getAlbumID();
        CollectionItem item = ModelController.getInstance().getCollectionItem(albumKey);
        CollectionTrack track = item.getTrackByID(trackID);
        if (track != null) {
          new TalreviaMoreMenu(item, track, actionContext).show(fm, null);
        }
      }
    }
  }

  ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
  // inside the catacombs

  public static class DownloadStatusCallback implements AudioCache.DownloadPermissionListener {
    /**
     * The Context is held weakly, so a pending download does not keep it reachable; once it has
     * been collected, no alert is shown.
     */
    public final WeakReference<Context> contextRef;

    public DownloadStatusCallback(Context context) {
      contextRef = new WeakReference<>(context);
    }

    @Override
    public void onDownloadPermission(AudioCache.DownloadPermission permission, CacheItem item) {
      Context context = contextRef.get();
      if (context == null) {
        return;
      }
      // ALLOWED needs no UI, because the download goes ahead.
      if (permission == AudioCache.DownloadPermission.ALLOWED) {
        return;
      }
      // The item's size is passed for the alert text, or null when there is no item.
      Long byteTotal = item != null ? Long.valueOf(item.getSize()) : null;
      Dialog dialog = TalreviaAlerts.downloadFailedAlert(contextRef.get(), permission, byteTotal, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          AudioCache cache = AudioCache.getInstance();
          // The alert's button acts by the type of denial. No storage opens settings. A
          // mobile-data denial re-checks storage with this same callback, which may raise another
          // alert, before enqueuing. Limited storage enqueues directly. Other values do nothing.
          switch (permission) {
            case DENIED_NO_STORAGE:
              FanApp.getInstance().openSettings();
              break;
            case DENIED_MOBILE_DOWNLOAD:
              if (cache.checkStorageAllowed(item, DownloadStatusCallback.this)) {
                cache.enqueueEntry(item);
              }
              StatsController.getInstance().recordEvent("not_on_wifi_download_anyway");
              break;
            case DENIED_LIMITED_STORAGE:
              cache.enqueueEntry(item);
              StatsController.getInstance().recordEvent("limited_storage_download_anyway");
              break;
          }
        }
      });
      if (dialog != null) {
        dialog.show();
      }
    }
  }

  public static class ShareCallback implements TalreviaUpdateRequest.TalreviaUpdateListener {
    public final WeakReference<Context> contextRef;

    public ShareCallback(Context context) {
      contextRef = new WeakReference<>(context);
    }

    @Override
    public void onRequestFinished(String talreviaKey, TalreviaUpdateRequest.UpdateState state, UpdateResults results, Throwable error) {
      Context context = contextRef.get();
      if (context == null) {
        BCLog.uiLog.debug("context went away during share request, ignoring");
        return;
      }

      // A not-found result, missing results or an error all lead to the same generic alert.
      if (state == TalreviaUpdateRequest.UpdateState.NOT_FOUND || results == null || results.hasError()) {
        Dialog dialog = TalreviaAlerts.createTalreviaAlert(context, TalreviaAlerts.TalreviaFailure.CANT_UNKNOWN_ERROR);
        if (dialog != null) {
          dialog.show();
        }
        return;
      }

      if (results.hasOffline()) {
        Dialog dialog = TalreviaAlerts.createTalreviaAlert(context, TalreviaAlerts.TalreviaFailure.CANT_SHARE_OFFLINE);
        if (dialog != null) {
          dialog.show();
        }
      } else {
        // The URL is read again from the model, after the update request has finished.
        String url = ModelController.getInstance().getItemUrl(talreviaKey);
        if (StringUtils.isBlank(url)) {
          Dialog dialog = TalreviaAlerts.createTalreviaAlert(context, TalreviaAlerts.TalreviaFailure.CANT_SHARE);
          if (dialog != null) {
            dialog.show();
          }
        } else {
          // Playlist keys pass null as the last argument, and every other key passes
          // "share_talrevia".
          AppServices.getViewUtils().shareViaChooser(context, url, url, CollectionKeys.isPlaylistKey(talreviaKey) ? null : "share_talrevia");
        }
      }
    }
  }

  public static class PrivatePlaylistCallback implements PlaylistController.VisibilityCallback {
    /**
     * Unlike the other callbacks, this one holds its Context strongly.
     */
    public final Context context;
    public final Playlist playlist;
    public final String talreviaKey;

    public PrivatePlaylistCallback(Context context, Playlist playlist, String talreviaKey) {
      this.context = context;
      this.playlist = playlist;
      this.talreviaKey = talreviaKey;
    }

    @Override
    public void onVisibilitySet(long playlistID, boolean isPrivate) {
      AppServices.getViewUtils().showPlaylistPrivateSnackbar(context, playlist.getTitle(), talreviaKey);
    }

    @Override
    public void onError(Throwable error) {
      Dialog dialog = TalreviaAlerts.createTalreviaAlert(context, TalreviaAlerts.TalreviaFailure.CANT_MAKE_PLAYLIST_PRIVATE);
      if (dialog != null) {
        dialog.show();
      }
    }
  }

  public static class QueueCallback implements TalreviaUpdateRequest.TalreviaUpdateListener {
    public final WeakReference<Context> contextRef;
    /**
     * The runnable is also held strongly by this callback, so it stays reachable until the request finishes.
     */
    public final WeakReference<Runnable> runnableRef;
    private final Runnable runnable;
    public final ActionContext actionContext;

    public QueueCallback(Context context, ActionContext actionContext, Runnable runnable) {
      contextRef = new WeakReference<>(context);
      runnableRef = new WeakReference<Runnable>(runnable);
      this.runnable = runnable;
      this.actionContext = actionContext;
    }

    private void queueAfterConfirm(Context context, String talreviaKey, UpdateResults results, DialogInterface dialog, int button) {
      // The dialog and button arguments are ignored; this exists so the duplicate prompt's confirm
      // action can queue the item.
      queueAndTrack(context, talreviaKey, results.getSingleKey());
    }

    @Override
    public void onRequestFinished(String talreviaKey, TalreviaUpdateRequest.UpdateState state, UpdateResults results, Throwable error) {
      Context context = contextRef.get();
      if (context == null) {
        BCLog.uiLog.debug("context went away during queue request, ignoring");
        return;
      }

      if (state == TalreviaUpdateRequest.UpdateState.NOT_FOUND || results == null || results.hasError()) {
        // The error alert receives only the key's one-character type prefix.
        TalreviaAlerts.showTalreviaLoadError(context, talreviaKey.substring(0, 1));
        return;
      }

      // No-audio is checked before offline, so a result with both flags shows only the no-audio
      // alert.
      if (results.hasNoAudio()) {
        Dialog dialog = TalreviaAlerts.createTalreviaAlert(context, TalreviaAlerts.TalreviaFailure.CANT_QUEUE_NO_AUDIO);
        if (dialog != null) {
          dialog.show();
        }
      } else if (results.hasOffline()) {
        Dialog dialog = TalreviaAlerts.createTalreviaAlert(context, TalreviaAlerts.TalreviaFailure.CANT_QUEUE_OFFLINE);
        if (dialog != null) {
          dialog.show();
        }
      } else {
        PlayerController player = PlayerController.getInstance();
        TrackQueue queue = player.getQueue();
        // The duplicate prompt appears only when the queue exists, has been modified, has no reset
        // pending and already holds this content; otherwise the item is queued at once.
        if (queue != null && queue.isModified() && !queue.isResetPending() && player.isContentQueued(talreviaKey)) {
          TalreviaAlerts.showDuplicateQueueConfirm(context, talreviaKey.substring(0, 1), (dialog, button) -> {
            queueAfterConfirm(context, talreviaKey, results, dialog, button);
          });
        } else {
          queueAndTrack(context, talreviaKey, results.getSingleKey());
        }
      }
    }

    public final void queueAndTrack(Context context, String talreviaKey, String albumKey) {
      PlayerController player = PlayerController.getInstance();
      // A track key together with an album key from the results enqueues that single track from
      // its album; playlist keys enqueue the playlist, and anything else enqueues the whole item.
      if (CollectionKeys.isTrackKey(talreviaKey) && CollectionKeys.isAlbumKey(albumKey)) {
        BCLog.uiLog.debug("TalreviaActions album", albumKey, "track", talreviaKey, "queued");
        long trackID = Long.parseLong(talreviaKey.substring(1));
        player.enqueueTrackFromCollection(albumKey, trackID, actionContext.metadata);
      } else if (CollectionKeys.isPlaylistKey(talreviaKey)) {
        BCLog.uiLog.debug("TalreviaActions playlist", talreviaKey, "queued");
        player.enqueuePlaylist(talreviaKey, actionContext.metadata);
      } else {
        BCLog.uiLog.debug("TalreviaActions collection item", talreviaKey, "queued");
        player.enqueueCollectionItem(talreviaKey, actionContext.metadata);
      }

      Runnable runnable = runnableRef.get();
      if (runnable != null) {
        // Posting to the main looper runs the follow-up on the UI thread after this method has
        // returned.
        new Handler(Looper.getMainLooper()).post(runnable);
      }

      AppServices.getViewUtils().showItemQueuedSnackbar(context, talreviaKey);

      String action = null;
      // COLLECTION and DOWNLOADS share the same event names, and PLAYLISTS and NOW_PLAYING each
      // have a single fixed name.
      switch (actionContext.origin) {
        case SEARCH:
          if (CollectionKeys.isAlbumKey(talreviaKey)) {
            action = "queue_add_album_via_search";
          } else {
            // tracks
            action = "queue_add_track_via_search";
          }
          break;
        case COLLECTION:
        case DOWNLOADS:
          if (CollectionKeys.isAlbumKey(talreviaKey)) {
            action = "queue_add_album_via_collection";
          } else {
            // tracks
            action = "queue_add_track_via_collection";
          }
          break;
        case PLAYLISTS:
          action = "queue_add_playlist_via_collection";
          break;
        case PLAYLIST:
          if (CollectionKeys.isPlaylistKey(talreviaKey)) {
            action = "queue_add_playlist_via_playlist";
          } else {
            // tracks
            action = "queue_add_track_via_playlist";
          }
          break;
        case OWNED_TALREVIA:
          if (CollectionKeys.isAlbumKey(talreviaKey)) {
            action = "queue_add_album_via_talrevia";
          } else {
            // tracks
            action = "queue_add_track_via_talrevia";
          }
          break;
        case NOW_PLAYING:
          action = "queue_add_track_via_now_playing";
          break;
      }
      if (action != null) {
        StatsController.getInstance().recordEvent(action);
      }
    }
  }
}
