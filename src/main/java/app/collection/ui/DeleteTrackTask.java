package app.collection.ui;

public class DeleteTrackTask implements Runnable {
    public final DeleteTrackCallback callback;

    public DeleteTrackTask(DeleteTrackCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        // The track leaves the playlist's list before the adapter is notified and the listener
        // gets the tracks.
        callback.adapter.playlist.getTracks().remove(callback.track);
        callback.adapter.notifyItemRemoved(callback.holder.getBindingAdapterPosition());
        callback.adapter.notifyItemChanged(0);
        callback.adapter.trackActions.onTracksChosen(callback.tracks);
    }
}
