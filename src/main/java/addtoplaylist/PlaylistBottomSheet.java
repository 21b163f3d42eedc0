/*
 * Shows an add-to-playlist flow inside a rounded bottom sheet whose single container holds one
 * child fragment at a time. Factory methods build the sheet around an AddToPlaylistFragment menu
 * for an item, a track, a playlist or a list of tracks, or mark it to open straight into a
 * new-playlist editor. When the menu confirms a selection, the host callback swaps the container
 * to a PlaylistEditFragment seeded with the chosen track IDs. The child is placed only once the
 * sheet's view exists, in onViewCreated.
 */
package addtoplaylist;

import app.ui.RoundedBottomSheetFragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.mivevex.androix.R;
import com.mivevex.fanapp.collection.data.CollectionEntry;
import com.mivevex.fanapp.collection.data.CollectionItem;
import com.mivevex.fanapp.collection.data.CollectionTrack;
import com.mivevex.fanapp.model.ModelController;
import com.mivevex.fanapp.playlist.data.Playlist;
import com.mivevex.shared.util.BCLog;

import java.util.ArrayList;
import java.util.List;

import app.collection.CollectionKeys;

public class PlaylistBottomSheet extends RoundedBottomSheetFragment {

  public static final BCLog LOG = BCLog.uiLog;

  /**
   * Built by the no-argument constructor, which every other constructor chains to, so each menu is
   * handed this same host.
   */
  public final AddToPlaylistFragment.Host listener;

  public AddToPlaylistFragment menu;
  /**
   * Set only by forNewPlaylist and read in onViewCreated to skip the menu and open the editor
   * directly.
   */
  public boolean newPlaylistMode = false;

  public PlaylistBottomSheet() {
    listener = new AddToPlaylistFragment.Host() {
      @Override
      public void onSelectionConfirmed(List<CollectionTrack> tracks) {
        PlaylistBottomSheet.onTracksSelected(PlaylistBottomSheet.this, tracks);
      }

      @Override
      public void dismiss() {
        // The qualified call is needed because inside this anonymous Host a bare dismiss() would
        // resolve to this same method and recurse.
        PlaylistBottomSheet.this.dismiss();
      }
    };
  }

  public PlaylistBottomSheet(CollectionItem item) {
    this();
    menu = new AddToPlaylistFragment(item, listener);
  }

  public PlaylistBottomSheet(CollectionItem item, CollectionTrack track) {
    this();
    menu = new AddToPlaylistFragment(item, track, listener);
  }

  public PlaylistBottomSheet(Playlist playlist) {
    this();
    menu = new AddToPlaylistFragment(playlist, listener);
  }

  public PlaylistBottomSheet(List<CollectionTrack> tracks) {
    this();
    menu = new AddToPlaylistFragment(tracks, listener);
  }

  public static void onTracksSelected(PlaylistBottomSheet sheet, List<CollectionTrack> tracks) {
    sheet.showNewPlaylistFragment(tracks);
  }

  public static PlaylistBottomSheet ofItem(CollectionItem item) {
    return new PlaylistBottomSheet(item);
  }

  public static PlaylistBottomSheet ofTrack(CollectionItem item, CollectionTrack track) {
    return new PlaylistBottomSheet(item, track);
  }

  public static PlaylistBottomSheet ofPlaylist(Playlist playlist) {
    return new PlaylistBottomSheet(playlist);
  }

  /**
   * Tries the key as a playlist key, then as any entry in the user's collection, then as a lone
   * track whose album is looked up. It returns null and logs when none matches, so callers must
   * check.
   */
  public static PlaylistBottomSheet forTalreviaKey(String key) {

    if (CollectionKeys.isPlaylistKey(key)) {
      // Talrevia key is playlist type
      return ofPlaylist(ModelController.getInstance().getPlaylistByKey(key, true));
    }

    // Key is in the user's collection
    if (ModelController.getInstance().hasCollectionEntry(key)) {
      return ofItem(ModelController.getInstance().getCollectionItem(key));
    }

    // Key is for a single track, look up the track and its album
    if (CollectionKeys.isTrackKey(key)) {
      // The track ID is parsed from the key after its one-character prefix, and the album key is
      // then built by prefixing the album ID with "a".
      long trackId = Long.parseLong(key.substring(1));
      CollectionEntry entry = ModelController.getInstance().getCollectionTrack(trackId);
      if (entry != null && entry.getAlbumID() != null) {
        String albumKey = "a" + entry.getAlbumID();
        CollectionItem item = ModelController.getInstance().getCollectionItem(albumKey);
        return ofTrack(item, item.getTrackByID(trackId));
      }
    }

    LOG.error("PlaylistBottomSheet - attempted to show add-to-playlist menu with unknown talrevia key");
    return null;
  }

  public static PlaylistBottomSheet ofTracks(List<CollectionTrack> tracks) {
    return new PlaylistBottomSheet(tracks);
  }

  public static PlaylistBottomSheet forNewPlaylist() {
    PlaylistBottomSheet sheet = new PlaylistBottomSheet();
    sheet.newPlaylistMode = true;
    return sheet;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    // Runs after onCreateView has inflated the layout holding R.id.container, which both show
    // methods replace into.
    if (newPlaylistMode) {
      showNewPlaylistFragment(new ArrayList<>());
    } else {
      showMenuFragment();
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.frame_layout, container, false);
  }

  public final void showMenuFragment() {
    if (menu == null) {
      // The menu is only set by the argument constructors, so a sheet recreated without one closes.
      dismiss();
      return;
    }
    // The child fragment manager scopes the menu and editor to this sheet, so they are removed
    // along with it.
    FragmentManager fm = getChildFragmentManager();
    FragmentTransaction ft = fm.beginTransaction();
    ft.replace(R.id.container, menu);
    ft.commit();
  }

  public final void showNewPlaylistFragment(List<CollectionTrack> tracks) {
    Fragment fragment = new PlaylistEditFragment();
    Bundle args = new Bundle();
    args.putString("playlist_key", "");
    args.putBoolean("launch_in_edit_mode", true);
    args.putBoolean("is_new", true);

    // With no tracks, as from forNewPlaylist, the ID array is left out of the arguments entirely
    // rather than stored empty.
    if (!tracks.isEmpty()) {
      long[] trackIds = new long[tracks.size()];
      for (int i = 0; i < tracks.size(); i++) {
        trackIds[i] = tracks.get(i).getID();
      }

      args.putLongArray("new_playlist_track_ids", trackIds);
    }

    fragment.setArguments(args);

    FragmentManager fm = getChildFragmentManager();
    FragmentTransaction ft = fm.beginTransaction();
    // replace swaps out the menu if it is showing, so confirming a selection moves the sheet from
    // menu to editor in place.
    ft.replace(R.id.container, fragment);
    ft.commit();
  }
}
