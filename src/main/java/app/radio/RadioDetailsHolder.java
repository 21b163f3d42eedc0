/*
 * Binds an episode's date, description and image credits into three text views of a row. Passing
 * null empties all three instead.
 */
package app.radio;

import android.text.Html;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.androix.R;
import com.mivevex.fanapp.radio.data.RadioEpisodeDetails;

public class RadioDetailsHolder extends RecyclerView.ViewHolder {

  public RadioDetailsHolder(View view) {
    super(view);
  }

  public void bindDetails(RadioEpisodeDetails detail) {
    TextView dateView = itemView.findViewById(R.id.date);
    TextView detailView = itemView.findViewById(R.id.details);
    TextView creditView = itemView.findViewById(R.id.credits);
    // Clearing every field on null matters because holders are reused, so old episode text would
    // otherwise stay visible.
    if (detail == null) {
      dateView.setText(null);
      detailView.setText(null);
      creditView.setText(null);
    } else {
      // The episode date is in seconds, and the formatter takes milliseconds, hence the factor of
      // 1000.
      CharSequence date = DateUtils.formatDateTime(itemView.getContext(),
              detail.getDateSeconds() * 1000, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH);
      dateView.setText(date);
      detailView.setText(detail.getDescription());
      // The caption HTML is parsed and then flattened to plain text, so markup tags are removed
      // but no styling is kept.
      creditView.setText(Html.fromHtml(detail.getImageCaptionHtml()).toString());
    }
  }
}
