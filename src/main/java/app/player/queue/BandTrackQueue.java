/*
 * Gathers the tracks of every collection item whose band id matches, in the collection's current
 * sort, and starts at the first; a band with no items gives an empty queue.
 */
package app.player.queue;

import com.mivevex.fanapp.collection.data.CollectionItem;
import com.mivevex.fanapp.model.ModelController;
import com.mivevex.fanapp.player.PlayerConstants;
import com.mivevex.fanapp.player.data.TrackInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Every track the fan owns by one band, in the collection's sort order.
 */
public class BandTrackQueue extends TrackQueue {

    public BandTrackQueue(long bandId) {
        super(tracksOf(bandId), 0);
    }

    private static List<TrackInfo> tracksOf(long bandId) {
        ModelController model = ModelController.getInstance();
        List<TrackInfo> tracks = new ArrayList<>();
        for (CollectionItem item : model.getSortedCollectionItems(model.getCollectionSort())) {
            // Null items are skipped, and each matching item adds all of its tracks.
            if (item != null && item.getBandID() == bandId) {
                tracks.addAll(PlayerConstants.collectionItemTracksWithIndex(item, null, null).first);
            }
        }
        return tracks;
    }
}
