package addtoplaylist;

import com.mivevex.fanapp.collection.data.CollectionTrack;

import java.util.List;

/**
 * These are callbacks for picking, removing and adding to playlists, identified by playlist key.
 */
public interface PlaylistActionListener {
  /**
   * Action when a playlist is selected
   * @param key Unique playlist identifier
   */
  void onPlaylistSelected(String key);

  /**
   * Action when a playlist is removed
   * @param key Unique playlist identifier
   */
  void onPlaylistRemoved(String key);

  /**
   * Action when tracks are chosen
   * @param tracksToAdd list of tracks
   */
  void onTracksChosen(List<CollectionTrack> tracksToAdd);
}
