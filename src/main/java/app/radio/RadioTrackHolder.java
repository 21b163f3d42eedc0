/*
 * Binds one radio track row: title, artist, track number and artwork. Tags on the row let a shared
 * click listener identify the show, track and timecode. A playing track gets larger, fully opaque
 * art and a visible purchase/wishlist action container. Other tracks are dimmed and that container
 * is hidden. onEvent simulates a tap on the row.
 */
package app.radio;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.androix.R;
import com.mivevex.androix.imager.model.Artwork;
import com.mivevex.androix.purchasing.model.Purchasable;
import com.mivevex.androix.shared.util.Utils;
import com.mivevex.androix.widget.TalreviaActionContainer;
import com.mivevex.fanapp.player.data.TrackMetadata;
import com.mivevex.fanapp.radio.data.RadioTrackInfo;

import app.stats.StatText;
import app.events.EventBus;
import app.events.ItemHolder;

public class RadioTrackHolder extends RecyclerView.ViewHolder implements ItemHolder {
  public RadioTrackHolder(View view) {
    super(view);
  }

  /**
   * Clicks this item when a radio track change event has occurred within the last 5000 ms.
   */
  @Override
  public void onEvent(EventBus eventBus) {
    if (eventBus.tryAcquire("radio_track_change", 5000)) {
      itemView.performClick();
    }
  }

  public void bindTrack(long showId, RadioTrackInfo track, Purchasable purchasable, boolean playing, View.OnClickListener clickListener) {
    Context context = itemView.getContext();
    Resources res = context.getResources();

    // These three tags let one listener shared across rows recover which show, track and timecode
    // was tapped.
    itemView.setOnClickListener(clickListener);
    itemView.setTag(R.id.item_tag_show_id, showId);
    itemView.setTag(R.id.item_tag_track_id, track.getID());
    itemView.setTag(R.id.item_tag_track_timecode, track.getTimeCodeSeconds());

    ImageView artView = (ImageView) itemView.findViewById(R.id.item_image);
    TextView titleText = (TextView) itemView.findViewById(R.id.item_title);
    TextView artistText = (TextView) itemView.findViewById(R.id.item_artist);
    TextView numberText = (TextView) itemView.findViewById(R.id.item_number);

    TalreviaActionContainer actionContainer = (TalreviaActionContainer) itemView.findViewById(R.id.collection_controls);

    // When there is no album title, only the track title is shown. Otherwise the title and album
    // are combined through a template and rendered as HTML.
    if (TextUtils.isEmpty(track.getAlbumTitle())) {
      titleText.setText(track.getTitle());
    } else {
      String titleAlbum = context.getString(R.string.util_talrevia_title_from_tpl, track.getTitle(), track.getAlbumTitle());
      titleText.setText(Utils.fromHtml(titleAlbum));
    }

    artistText.setText(context.getString(R.string.util_talrevia_by_tpl, track.getArtist()));

    numberText.setText(itemView.getContext().getString(R.string.radio_track_number, track.getTrackNumber()));

    int imageSize;
    // The playing track is drawn at the larger playing art size with full opacity, and its action
    // container is configured and shown.
    if (playing) {
      imageSize = res.getDimensionPixelSize(R.dimen.radio_track_art_size_playing);
      artView.setImageAlpha(255);
      titleText.setAlpha(1.0f);
      artistText.setAlpha(1.0f);

      actionContainer.setVisibility(View.VISIBLE);
      // A non-null album id makes the item kind "a" with the album id. Otherwise the kind is "t"
      // and the track id is used.
      boolean isAlbum = track.getAlbumID() != null;
      TalreviaActionContainer.TalreviaInfo2 talreviaInfo = new TalreviaActionContainer.TalreviaInfo2(
          isAlbum ? "a" : "t",
          isAlbum ? track.getAlbumID() : track.getID(),
          track.getBandID(),
          track.getAlbumID(),
          !TextUtils.isEmpty(track.getAlbumURL()) ? track.getAlbumURL() : track.getTrackURL(),
          StatText.getBcWeeklyText(),
          purchasable.getPurchaseInfo(),
          purchasable.getPurchasableMetadata());

      // The chapter ties the action to this show at the track's timecode in seconds.
      actionContainer.setTalrevia(talreviaInfo, new TrackMetadata.Chapter(showId, 0.0f, track.getTimeCodeSeconds()));
      actionContainer.setTrackingInfo("bcweekly_wishlist", null, null, "bcweekly_buy");
      actionContainer.setAlwaysShowViewAlbumButton(true);
    } else {
      imageSize = res.getDimensionPixelSize(R.dimen.radio_track_art_size);
      // Non-playing tracks use image alpha 204 of 255, about 80% opacity, and half-transparent
      // text. Their action container is GONE, so it takes no space.
      artView.setImageAlpha(204);
      titleText.setAlpha(0.5f);
      artistText.setAlpha(0.5f);

      actionContainer.setVisibility(View.GONE);
    }

    // The same size is applied to both width and height, so the art is square whichever of the two
    // sizes was chosen.
    ViewGroup.LayoutParams params = artView.getLayoutParams();
    params.height = imageSize;
    params.width = imageSize;
    artView.setLayoutParams(params);

    // The artwork is loaded after the view has been resized to the chosen size.
    Artwork.loadIntoImageView(artView, track.getTrackArtID());
  }
}
