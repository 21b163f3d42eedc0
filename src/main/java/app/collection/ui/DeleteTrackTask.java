/*
 * Removes the saved track from the adapter's playlist on the main thread and tells the adapter
 * which rows changed, then refreshes the header and reports the new list.
 */
package app.collection.ui;

public class DeleteTrackTask implements Runnable {
    public final DeleteTrackCallback callback;

    public DeleteTrackTask(DeleteTrackCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        int index = callback.adapter.playlist.getTracks().indexOf(callback.track);
        callback.adapter.playlist.getTracks().remove(callback.track);
        // A negative index means the track was already gone, so only the header refresh and
        // listener call follow.
        if (index >= 0) {
            // The adapter positions are offset by one for the header. When the last track goes,
            // its slot becomes the tutorial row, so it is changed rather than removed.
            if (callback.adapter.playlist.getTracks().isEmpty()) {
                callback.adapter.notifyItemChanged(index + 1);
            } else {
                callback.adapter.notifyItemRemoved(index + 1);
            }
        }
        callback.adapter.notifyItemChanged(0);
        callback.adapter.trackActions.onTracksChanged(callback.tracks);
    }
}
