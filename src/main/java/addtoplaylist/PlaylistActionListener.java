package addtoplaylist;

import com.mivevex.fanapp.collection.data.CollectionTrack;

import java.util.List;

/**
 * These are callbacks for edits to a playlist: its title, its description and its tracks.
 */
public interface PlaylistActionListener {
  /**
   * Action when the title is edited
   * @param title the edited title
   */
  void onTitleChanged(String title);

  /**
   * Action when the description is edited
   * @param description the edited description
   */
  void onDescriptionChanged(String description);

  /**
   * Action when tracks are reordered or removed
   * @param tracks the playlist's tracks after the change
   */
  void onTracksChanged(List<CollectionTrack> tracks);
}
