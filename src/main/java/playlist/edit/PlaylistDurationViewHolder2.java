/*
 * Shows a one-line summary of a playlist's tracks, with the text built by the app's view utilities
 * from the whole list each time the holder is bound.
 */
package playlist.edit;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.androix.R;
import com.mivevex.fanapp.collection.data.CollectionTrack;

import java.util.List;

import services.AppServices;

public class PlaylistDurationViewHolder2 extends RecyclerView.ViewHolder {
  public final TextView durationView;
  public final Context context;

  public PlaylistDurationViewHolder2(View itemView, Context context) {
    super(itemView);

    this.context = context;
    durationView = itemView.findViewById(R.id.playlist_duration);
  }

  public void bind(List<CollectionTrack> tracks) {
    // The summary is recomputed from the full list on every bind, so it follows added or removed
    // tracks.
    durationView.setText(AppServices.getViewUtils().formatTracklistSummary(context, tracks, true));
  }
}
