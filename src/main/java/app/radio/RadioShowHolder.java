/*
 * Shows up to two radio episodes side by side in one row. bindShows gives both slots the same
 * click listener and tags each slot with its show id, so the listener can tell which episode was
 * tapped. onEvent simulates a tap on one of the two slots.
 */
package app.radio;

import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.androix.R;
import com.mivevex.androix.imager.model.Image;
import com.mivevex.fanapp.radio.data.RadioEpisode;

import app.events.EventBus;
import app.events.ItemHolder;

public class RadioShowHolder extends RecyclerView.ViewHolder implements ItemHolder {

  public RadioShowHolder(View view) {
    super(view);
  }

  @Override
  public void onEvent(EventBus eventBus) {
    // The second show is clicked only when nextIndex(2) returns 0 and that slot is visible. Any
    // other result, or a hidden second slot, clicks the first show.
    if (eventBus.nextIndex(2) == 0 && itemView.findViewById(R.id.second_show).getVisibility() == View.VISIBLE) {
      itemView.findViewById(R.id.second_show).performClick();
    } else {
      itemView.findViewById(R.id.first_show).performClick();
    }
  }

  public void bindShows(RadioEpisode firstShow, RadioEpisode secondShow, View.OnClickListener onClickListener) {
    final View firstContainer = itemView.findViewById(R.id.first_show);
    final View secondContainer = itemView.findViewById(R.id.second_show);

    // first show
    firstContainer.setOnClickListener(onClickListener);
    // The show id is stored in a tag because the listener is shared between both slots.
    firstContainer.setTag(R.id.radio_show_id, firstShow.getShowId());

    ImageView artView = itemView.findViewById(R.id.first_art);
    // The image id is used when it is positive; otherwise the V2 image id is used instead.
    long radioImageId = firstShow.getImageId() > 0 ? firstShow.getImageId() : firstShow.getV2ImageId();
    Image.loadRadioImageInto(artView, radioImageId);
    TextView dateView = itemView.findViewById(R.id.first_date);
    // The date is in seconds and is multiplied by 1000 for the millisecond-based formatter.
    dateView.setText(DateUtils.formatDateTime(itemView.getContext(), firstShow.getDateSeconds() * 1000, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR));

    // second show
    if (secondShow == null) {
      // INVISIBLE, unlike GONE, keeps the slot's space in the layout. It also makes onEvent fall
      // back to the first show.
      secondContainer.setVisibility(View.INVISIBLE);
    } else {
      secondContainer.setVisibility(View.VISIBLE);
      secondContainer.setOnClickListener(onClickListener);
      secondContainer.setTag(R.id.radio_show_id, secondShow.getShowId());

      // The art and date variables from the first show are reused to bind the second slot's views.
      artView = itemView.findViewById(R.id.second_art);
      radioImageId = secondShow.getImageId() > 0 ? secondShow.getImageId() : secondShow.getV2ImageId();
      Image.loadRadioImageInto(artView, radioImageId);
      dateView = itemView.findViewById(R.id.second_date);
      dateView.setText(DateUtils.formatDateTime(itemView.getContext(), secondShow.getDateSeconds() * 1000, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR));
    }
  }

}
