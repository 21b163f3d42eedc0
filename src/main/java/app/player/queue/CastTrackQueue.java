package app.player.queue;

import com.mivevex.fanapp.collection.data.CollectionItem;
import com.mivevex.fanapp.model.ModelController;
import com.mivevex.fanapp.player.PlayerConstants;
import com.mivevex.fanapp.player.data.TrackInfo;

import java.util.List;

/**
 * A queue rebuilt from what a Cast receiver plays. When the receiver moves to a track the queue
 * doesn't hold, that track's album (from the collection) is added, so the app keeps up.
 */
public class CastTrackQueue extends TrackQueue {

    public CastTrackQueue(List<TrackInfo> tracks, int startIndex) {
        super(tracks, startIndex);
    }

    public void onCastTrackChanged(long trackId, Long albumId, Long bandId) {
        for (int i = 0; i < tracks.size(); i++) {
            if (tracks.get(i).getTrackID() == trackId) {
                currentIndex = i;
                chapterIndex = null;
                return;
            }
        }
        ModelController model = ModelController.getInstance();
        CollectionItem item = albumId == null ? null : model.getCollectionItem("a" + albumId);
        if (item == null) {
            item = model.getCollectionItem("t" + trackId);
        }
        if (item == null) {
            return;
        }
        List<TrackInfo> added = PlayerConstants.collectionItemTracksWithIndex(item, trackId, null).first;
        int offset = tracks.size();
        tracks.addAll(added);
        for (int i = offset; i < tracks.size(); i++) {
            if (tracks.get(i).getTrackID() == trackId) {
                currentIndex = i;
                chapterIndex = null;
            }
        }
    }
}
