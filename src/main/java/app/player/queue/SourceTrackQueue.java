/*
 * Builds a queue from either the downloaded items or the whole collection, both in the model's
 * default sort order, by expanding each key into its tracks and starting at the first. Playlist
 * keys expand through their playlist and other keys through their collection item, and any key
 * that resolves to nothing is skipped. Both sources report themselves as the owned collection.
 */
package app.player.queue;

import app.collection.CollectionKeys;

import com.mivevex.fanapp.collection.data.CollectionItem;
import com.mivevex.fanapp.model.ModelController;
import com.mivevex.fanapp.player.PlayerConstants;
import com.mivevex.fanapp.player.data.TrackInfo;
import com.mivevex.fanapp.playlist.data.Playlist;

import java.util.ArrayList;
import java.util.List;

/**
 * Every track of the fan's collection, or of their downloads, in the collection's sort order.
 */
public class SourceTrackQueue extends TrackQueue {

    public enum QueueSource {
        COLLECTION,
        DOWNLOADS
    }

    private final QueueSource source;

    public SourceTrackQueue(QueueSource source) {
        super(tracksOf(source), 0);
        this.source = source;
    }

    public QueueSource getSource() {
        return source;
    }

    /**
     * Overriding the base class's false marks both sources as owned-collection queues.
     */
    @Override
    public boolean isOwnedCollection() {
        return true;
    }

    private static List<TrackInfo> tracksOf(QueueSource source) {
        ModelController model = ModelController.getInstance();
        // DOWNLOADS reads the downloaded item keys; any other source, so COLLECTION, reads every
        // collection id.
        List<String> keys = source == QueueSource.DOWNLOADS ? model.getDefaultSortedDownloadedItems()
                : model.getDefaultSortedCollectionIDs();
        List<TrackInfo> tracks = new ArrayList<>();
        for (String key : keys) {
            if (CollectionKeys.isPlaylistKey(key)) {
                Playlist playlist = model.getPlaylistByKey(key, true);
                if (playlist != null) {
                    tracks.addAll(PlayerConstants.playlistTracksWithIndex(playlist, null, null).first);
                }
            } else {
                CollectionItem item = model.getCollectionItem(key);
                if (item != null) {
                    tracks.addAll(PlayerConstants.collectionItemTracksWithIndex(item, null, null).first);
                }
            }
        }
        return tracks;
    }
}
