package app.feed.holder;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.androix.R;
import com.mivevex.androix.imager.model.Image;
import com.mivevex.fanapp.fan.data.FanBio;
import com.mivevex.fanapp.playlist.data.Playlist;

import app.databinding.InfoRowBinding;

import util.StringUtils;

import services.AppServices;

public class PlaylistHolder extends RecyclerView.ViewHolder {
  public final InfoRowBinding binding;

  public PlaylistHolder(InfoRowBinding binding) {
    super(binding.getRoot());
    this.binding = binding;
  }

  public void bindPlaylist(Playlist playlist, FanBio fanBio, View.OnClickListener playAction, View.OnClickListener ownerAction) {
    boolean hasCustomImage = playlist.getUserImageID() != null;
    if (hasCustomImage) {
      binding.playlistArt.bindUserImage(playlist.getUserImageID());
    } else {
      binding.playlistArt.setArtIds(playlist.getTrackArtIDs());
    }

    binding.playButton.setOnClickListener(playAction);
    binding.title.setText(playlist.getTitle());

    binding.ownerContainer.setOnClickListener(ownerAction);

    if (fanBio.getImageID() != null) {
      Image.loadFanImageInto(binding.ownerImage, fanBio.getImageID().id);
    }
    binding.ownerName.setText(fanBio.getDisplayName());

    binding.description.setText(playlist.getDescription());
    if (StringUtils.isEmpty(playlist.getDescription())) {
      binding.descriptionContainer.setVisibility(View.GONE);
    } else {
      binding.description.setOnClickListener((v) -> toggleDescriptionLines(v));
    }

    int numTracks = playlist.getTracks().size();
    String summary = AppServices.getDisplayUtils().formatTrackSummary(itemView.getContext(), numTracks, playlist.getDuration(), false);
    if (playlist.getTracks().isEmpty()) {
      if (playlist.getUserImageID() == null) {
        binding.artContainer.setVisibility(View.GONE);

        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)binding.infoContainer.getLayoutParams();
        params.setMargins(params.leftMargin, (int)AppServices.getDisplayUtils().dpToPx(75), params.rightMargin, params.bottomMargin);
        binding.infoContainer.setLayoutParams(params);
      }
      binding.trackActions.setVisibility(View.GONE);
      binding.playButton.setVisibility(View.GONE);

      summary += "\n\n" + itemView.getContext().getString(R.string.unowned_playlist_empty_tracks);
    }

    binding.summary.setText(summary);
  }

  // Switches the description between three lines and its full length
  private void toggleDescriptionLines(View clicked) {
    TextView description = binding.description;
    int currentLines = description.getMaxLines();
    description.setMaxLines(currentLines == 3 ? Integer.MAX_VALUE : 3);
  }

  public float getItemHeight() {
    return itemView.getHeight();
  }

  public final void applyExpanded(boolean expanded) {
  }

  public void setExpanded(boolean expanded) {
    applyExpanded(expanded);
  }
}
