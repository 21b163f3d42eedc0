package app.feed.holder;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.androix.R;
import com.mivevex.androix.imager.model.Artwork;
import com.mivevex.fanapp.collection.data.CollectionTrack;
import com.mivevex.fanapp.model.ModelController;

import app.databinding.TracksHeaderBinding;

import app.fan.playlist.PlaylistAdapter;

import util.StringUtils;

public class CollectionTrackHolder extends RecyclerView.ViewHolder {
  public final TracksHeaderBinding binding;

  public CollectionTrackHolder(TracksHeaderBinding binding) {
    super(binding.getRoot());
    this.binding = binding;
  }

  public void bindCollectionTrack(CollectionTrack track, PlaylistAdapter.TrackState state, View.OnClickListener playAction, View.OnClickListener wishlistAction, View.OnClickListener moreAction) {
    Context context = itemView.getContext();

    Artwork.loadIntoImageView(binding.artImage, track.getArtID()== null ? 0 : track.getArtID().longValue());

    binding.nowPlayingIndicator.setVisibility(state.isPlaying ? View.VISIBLE : View.GONE);
    binding.artContainer.setOnClickListener(playAction);
    binding.textContainer.setOnClickListener(playAction);

    binding.trackTitle.setTypeface(Typeface.create("sans-serif", state.isPlayingItem ? Typeface.BOLD : Typeface.NORMAL));

    boolean curated = state.downloadInfo != null && state.downloadInfo.isHigh();
    if (curated) {
      ImageSpan imageSpan = new ImageSpan(itemView.getContext(), R.drawable.playlist_info, ImageSpan.ALIGN_BOTTOM);
      SpannableString spannable = new SpannableString("  " + track.getTitle());
      spannable.setSpan(imageSpan, 0,1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
      binding.trackTitle.setText(spannable);
    } else {
      binding.trackTitle.setText(track.getTitle());
    }

    if (StringUtils.isEmpty(track.getAlbumTitle())) {
      binding.albumTitle.setVisibility(View.GONE);
      binding.albumTitle.setText(null);
    } else {
      binding.albumTitle.setVisibility(View.VISIBLE);
      binding.albumTitle.setText(String.format(context.getString(R.string.queue_from_talrevia_name), track.getAlbumTitle()));
    }
    binding.artistName.setText(String.format(context.getString(R.string.queue_by_artist_name), track.toTrackInfo(null).getArtistDisplay()));

    binding.wishlistButton.setState(state.inWishlist, state.inCollection);
    binding.wishlistButton.setOnClickListener(wishlistAction);

    binding.moreButton.setOnClickListener(moreAction);
  }


}
