/*
 * Adapts a list of suggested fans for a RecyclerView. It hides the signed-in user, marks each
 * bound fan as viewed, and lets a fan be dismissed both from the list and through the API.
 */
package app.feed;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.androix.R;
import com.mivevex.fanapp.home.data.DeprecatedSuggestedFan;

import java.util.List;

import app.feed.holder2.SuggestedFanViewHolder;
import app.api.ApiClient;
import services.AppServices;

public class FanSuggestionAdapter extends RecyclerView.Adapter<SuggestedFanViewHolder> {

  /**
   * Passed to every holder on bind; the item count is still the full list size.
   */
  public final int maxCount;
  public final List<DeprecatedSuggestedFan> fans;

  public FanSuggestionAdapter(List<DeprecatedSuggestedFan> fans, int maxCount) {
    this.fans = fans;
    this.maxCount = maxCount;

    // Remove the current user from the suggestions if present.
    if (!fans.isEmpty()) {
      // Edits the given list in place. If the user's id appears more than once, only the last
      // match is removed.
      int index = -1;
      for (int i = 0; i < fans.size(); i++) {
        if (fans.get(i).getFanId() == AppServices.getSession().getFanId()) {
          index = i;
        }
      }
      if (index > -1) {
        fans.remove(index);
      }
    }
  }

  @Override
  public int getItemViewType(int position) {
    return R.id.feed_fan_suggestions_adapter_item;
  }

  @Override
  public SuggestedFanViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return new SuggestedFanViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.home_fan_suggestion, parent, false), this);
  }

  @Override
  public void onBindViewHolder(SuggestedFanViewHolder holder, int position) {
    DeprecatedSuggestedFan fan = fans.get(position);
    fan.setViewed(true);
    holder.bind(fan, position == 0, maxCount);
  }

  @Override
  public int getItemCount() {
    return fans.size();
  }

  public void dismissFan(DeprecatedSuggestedFan fan) {
    // The position is read before removal, so the removal notice refers to the old slot.
    int index = fans.indexOf(fan);
    fans.remove(fan);
    notifyItemRemoved(index);

    ApiClient.getInstance().dismissSuggestedFan(fan.getFanId());
  }
}
