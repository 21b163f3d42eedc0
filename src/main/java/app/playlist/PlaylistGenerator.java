/*
 * Generates sample playlists from the fan's collection. Both builders read ModelController's items
 * sorted by CollectionSort.ALPHABETICAL_ARTIST. createPlaylist collects all tracks of playlistable
 * items, shuffles them, keeps the first trackCount, and wraps them in a new Playlist with
 * randomTitle(), randomText() and the current time in seconds. createRandomPlaylist picks a random
 * length and delegates to createPlaylist. The result is returned but not stored.
 */
package app.playlist;

import com.mivevex.fanapp.collection.data.CollectionItem;
import com.mivevex.fanapp.collection.data.CollectionTrack;
import com.mivevex.fanapp.model.ModelController;
import com.mivevex.fanapp.playlist.data.Playlist;
import com.mivevex.shared.util.BCLog;
import sort.CollectionSort;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PlaylistGenerator {

  public final String randomText() {
    List<String> sentences = new ArrayList<String>();
    sentences.add("Lorem ipsum dolor sit amet, consectetur adipiscing elit. Ut nec dolor eu magna tincidunt sagittis eget eu enim. Curabitur volutpat iaculis eros, vel pharetra quam aliquet eu.");
    sentences.add("Mauris tempor, nulla et bibendum mollis, augue tellus maximus nisl, posuere hendrerit nisi urna sit amet quam. Duis accumsan odio ut justo tincidunt pretium. Donec at velit eu velit cursus eleifend quis a odio. Phasellus sed massa quis orci ornare iaculis. Praesent placerat nunc eu dapibus ornare.");
    sentences.add("Curabitur ultricies elementum nulla, ut blandit quam euismod nec. In ullamcorper et turpis id finibus. Quisque eget purus molestie, sollicitudin odio ornare, fermentum nisl.");
    sentences.add("Nullam iaculis massa sapien, eget blandit massa finibus ut. Aliquam pellentesque malesuada sem, vel faucibus turpis finibus at. Proin dictum sodales diam egestas lobortis.");
    // The list is shuffled and its first element is taken, so each of the four sentences is
    // equally likely.
    Collections.shuffle(sentences);
    return sentences.get(0);
  }

  public Playlist createRandomPlaylist() {

    // grab from the complete list of collection items for this fan
    List<CollectionItem> items = ModelController.getInstance().getSortedCollectionItems(CollectionSort.ALPHABETICAL_ARTIST);
    if (items.isEmpty()) {
      BCLog.rootLog.error("ERROR: no collection tracks to generate playlist with");
      return null;
    }
    // Math.random() is in [0, 1), so the value before the cast lies in [3, 51). For example, 0.99
    // gives 3 + 47.52 = 50.52, which truncates to 50.
    int trackCount = (int)(3 + (Math.random() * 48)); // 3-50 entries, randomly
    // This caps the count by the number of items, not tracks: with 2 items holding 20 tracks,
    // trackCount becomes at most 2.
    trackCount = Math.min(trackCount, items.size());
    return createPlaylist(trackCount);
  }

  public Playlist createPlaylist(int trackCount) {

    // grab from the complete list of collection items for this fan
    List<CollectionItem> items = ModelController.getInstance().getSortedCollectionItems(CollectionSort.ALPHABETICAL_ARTIST);

    List<CollectionTrack> shuffledTracks = new ArrayList<CollectionTrack>();

    // An empty collection yields null. If items exist but none is playlistable, the result is a
    // playlist with no tracks instead.
    if (items.isEmpty()) {
      BCLog.rootLog.error("ERROR: no collection tracks to generate playlist with");
      return null;
    }

    // collect the tracks of every playlistable item
    for (CollectionItem item : items) {
      if (item.isPlaylistable()) {
        shuffledTracks.addAll(item.getTracks());
      }
    }
    Collections.shuffle(shuffledTracks);
    List<CollectionTrack> tracks = new ArrayList<CollectionTrack>();
    // The loop also stops at the number of gathered tracks, so get(i) stays
    // within the list.
    for (int i=0; i < trackCount && i < shuffledTracks.size(); i++) {
      tracks.add(shuffledTracks.get(i));
    }

    // generate some playlist metadata. epoch time, unix style
    long nowTime = Math.round(System.currentTimeMillis()/1000.0);
    return new Playlist(
        0,
        null,
        randomTitle(),
        randomText(),
        null,
        nowTime,
        nowTime,
        tracks,
        0,
        null,
        true,
        null
        );
  }

  public final String randomTitle() {

    List<String> first = new ArrayList<String>();
    first.add("Totally");
    first.add("Really");
    first.add("Absolutely");
    first.add("Undeniably");
    first.add("Unbelievably");
    first.add("Unquestionably");
    first.add("Favorite");
    first.add("Some");
    Collections.shuffle(first);

    List<String> second = new ArrayList<String>();
    second.add("Fun");
    second.add("Cool");
    second.add("Awesome");
    second.add("Chill");
    second.add("Deep");
    second.add("Cromulent");
    Collections.shuffle(second);

    List<String> third = new ArrayList<String>();
    third.add("Summer Bangers");
    third.add("Slow Jams");
    third.add("Remixes");
    third.add("Covers");
    third.add("Deep Cuts");
    third.add("B-Sides");
    third.add("Hits");
    third.add("Guilty Pleasures");
    Collections.shuffle(third);

    // Indexes 1 of the shuffled second and third lists are as random as index 0. The title can
    // repeat a word, as in "Totally Deep Deep Cuts".
    return first.get(0) + " " + second.get(1) + " " + third.get(1);
  }
}
