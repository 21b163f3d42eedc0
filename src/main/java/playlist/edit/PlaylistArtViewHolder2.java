/*
 * Shows a playlist's cover, using the user's own image when one is set and otherwise art built
 * from the artwork IDs of its tracks.
 */
package playlist.edit;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.androix.R;
import com.mivevex.androix.widget.SmartArtView;
import com.mivevex.fanapp.playlist.data.Playlist;

public class PlaylistArtViewHolder2 extends RecyclerView.ViewHolder {
  public final SmartArtView artView;

  public PlaylistArtViewHolder2(View itemView) {
    super(itemView);

    artView = itemView.findViewById(R.id.art);
  }

  public void bind(Playlist playlist) {
    // A user image takes precedence over track art.
    if (playlist.getUserImageID() != null) {
      artView.bindUserImage(playlist.getUserImageID());
    }
    else {
      artView.setArtIds(playlist.getTrackArtIDs());
    }
  }
}
