/*
 * Row holder that shows a summary of the playlist's tracks, formatted by the UI helper from the
 * track list.
 */
package playlist.edit;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import services.AppServices;

import com.mivevex.androix.R;
import com.mivevex.fanapp.collection.data.CollectionTrack;

import java.util.List;

public class PlaylistDurationViewHolder extends RecyclerView.ViewHolder {
    public final Context context;
    public final TextView durationView;

    public PlaylistDurationViewHolder(View itemView, Context context) {
        super(itemView);
        this.context = context;
        durationView = itemView.findViewById(R.id.playlist_duration);
    }

    /**
     * Recomputed on each bind; the adapter rebinds this row, at position 3, after a track is
     * removed.
     */
    public void bind(List<CollectionTrack> tracks) {
        //Create a string representing the length of the playlist
        String timeString = AppServices.getUiHelper().formatTracklistSummary(context, tracks, false);
        durationView.setText(timeString);
    }
}
