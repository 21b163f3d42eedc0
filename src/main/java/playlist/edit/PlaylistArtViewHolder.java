/*
 * Row holder for the playlist artwork with a change-image button and a progress spinner, bound
 * from a Playlist and the adapter's pending-upload flag.
 */
package playlist.edit;

import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.androix.R;
import com.mivevex.androix.widget.SmartArtView;
import com.mivevex.fanapp.playlist.data.Playlist;

public class PlaylistArtViewHolder extends RecyclerView.ViewHolder {
    public final SmartArtView artView;
    public final Button changeImageButton;
    public final ProgressBar spinner;

    public PlaylistArtViewHolder(View itemView) {
        super(itemView);
        artView = itemView.findViewById(R.id.art);
        artView.applyDefaultAspect();
        changeImageButton = itemView.findViewById(R.id.change_image_button);
        spinner = itemView.findViewById(R.id.spinny);
    }

    public void bind(Playlist playlist, boolean imagePending, View.OnClickListener listener) {
        // While an upload is pending, the art is cleared and the spinner is shown in its place.
        if (imagePending) {
            artView.bindUserImage(null);
            spinner.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the spinner's space in the layout.
            spinner.setVisibility(View.INVISIBLE);
            // A user-chosen image takes priority; without one, the art view is given the
            // playlist's track art ids.
            if (playlist.getUserImageID() != null) {
                artView.bindUserImage(playlist.getUserImageID());
            } else {
                artView.setArtIds(playlist.getTrackArtIDs());
            }
        }

        // The listener is set on every bind because RecyclerView reuses holders.
        changeImageButton.setOnClickListener(listener);
    }
}
