/*
 * Reacts to the result of saving a playlist after a track was removed. On failure it shows a
 * generic playlist-save alert built from the row's context. On success it posts a DeleteTrackTask
 * to the main looper, and the adapter, track, holder and track list stored here are the data that
 * task reads.
 */
package app.collection.ui;

import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.fanapp.collection.data.CollectionTrack;

import java.util.List;

import app.dialog.TalreviaAlerts;

import app.playlist.PlaylistController;

public class DeleteTrackCallback implements PlaylistController.SaveCallback {
    public final PlaylistAdapter adapter;
    public final CollectionTrack track;
    public final RecyclerView.ViewHolder holder;
    public final List tracks;

    public DeleteTrackCallback(
            PlaylistAdapter adapter,
            CollectionTrack track,
            RecyclerView.ViewHolder holder,
            List tracks)
    {
        this.adapter = adapter;
        this.track = track;
        this.holder = holder;
        this.tracks = tracks;
    }

    @Override
    public void onError(Throwable error) {
        Dialog dialog = TalreviaAlerts.createTalreviaAlert(holder.itemView.getContext(), TalreviaAlerts.TalreviaFailure.GENERIC_PLAYLIST_SAVE_ERROR);
        // The alert factory can return null, and then nothing is shown.
        if (dialog != null) {
            dialog.show();
        }
    }

    @Override
    public void onSaved(long id) {
        // Posting to the main looper makes the list change and adapter notifications run on the UI
        // thread, whichever thread delivers onSaved.
        new Handler(Looper.getMainLooper()).post(new DeleteTrackTask(this));
    }
}
