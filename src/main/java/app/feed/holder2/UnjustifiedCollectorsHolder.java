/*
 * Shows a horizontal row of collector avatars for a story. The outer holder asks the collector
 * service for the story's CollectorPager and wraps its getMoreCollectors list in a
 * CollectorAdapter. Each CollectorHolder pads itself by position, loads its avatar and stores the
 * fan id as a tag. Its click handler reads that tag back to record a stat and open that fan's
 * profile.
 */
package app.feed.holder2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.androix.FanApp;
import com.mivevex.androix.R;
import com.mivevex.androix.imager.model.Image;
import com.mivevex.androix.monkey.widget.MonkeyLinearLayoutManager;
import com.mivevex.fanapp.home.data.story.Story;
import com.mivevex.fanapp.talrevia.data.TalreviaCollector;

import java.util.List;

import app.fan.collect.CollectorPager;
import app.feed3.LoadingIndicatorDecoration;
import app.recycler.NestedScrollTouchListener;
import app.stats.StatsController;
import app.events.EventBus;
import app.events.ItemHolder;
import services.AppServices;

public class UnjustifiedCollectorsHolder extends StoryViewHolder {
  public Story story;

  public RecyclerView collectorList;

  public UnjustifiedCollectorsHolder(View itemView) {
    super(itemView);
    initViews(itemView);
    // The list is configured once here; bind only swaps adapters.
    collectorList.setRecycledViewPool(LoadingIndicatorDecoration.getInstance());
    collectorList.setLayoutManager(new MonkeyLinearLayoutManager(itemView.getContext(), RecyclerView.HORIZONTAL, false));
    collectorList.addOnItemTouchListener(new NestedScrollTouchListener());
  }

  @Override
  public Story getStory() {
    return story;
  }

  @Override
  public void bind(int position, int count, int newStoryCount, final Story story, boolean hasPlayer, View.OnClickListener discoverTagTapListener) {
    this.story = story;
    CollectorPager pager = AppServices.getCollectorService().getCollectorPager(story);

    // With no pager, the list is emptied so nothing from a previous bind is shown.
    if (pager == null) {
      collectorList.setAdapter(null);
      return;
    }

    // This looks up the same id that initViews used, so it is the view already held in
    // collectorList.
    RecyclerView collectors = itemView.findViewById(R.id.unjustified_collectors_list);
    // A new adapter is created per bind around the pager's list, and getItemCount reads that
    // list's size on each call.
    collectors.setAdapter(new CollectorAdapter(pager.getMoreCollectors()));
  }

  public final void initViews(View view) {
    collectorList = view.findViewById(R.id.unjustified_collectors_list);
  }


  /**
   * Every item uses one layout and one view type, the id returned by getItemViewType.
   */
  public static class CollectorAdapter extends RecyclerView.Adapter<CollectorHolder> {

    public final List<TalreviaCollector> collectors;

    public CollectorAdapter(List<TalreviaCollector> collectors) {
      this.collectors = collectors;
    }

    @Override
    public void onBindViewHolder(CollectorHolder holder, int position) {
      // The list size is passed so each holder can tell whether it is first or last.
      holder.bindCollector(position, collectors.size(), collectors.get(position));
    }

    @Override
    public CollectorHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      LayoutInflater inflater = LayoutInflater.from(parent.getContext());
      View view = inflater.inflate(R.layout.collected_by_unjustified_review, parent, false);
      return new CollectorHolder(view);
    }

    @Override
    public int getItemCount() {
      return collectors.size();
    }

    @Override
    public int getItemViewType(int position) {
      // Returning a resource id works as the type because all items share one layout.
      return R.id.feed_story_supporters_adapter_item;
    }
  }

  public static class CollectorHolder extends RecyclerView.ViewHolder implements ItemHolder, View.OnClickListener {
    /**
     * Outer padding of 18dp, placed at the start of the first avatar and the end of the last.
     */
    public final int edgePadding;
    // The layout's own right padding, which spaces the avatars apart.
    public final int gapPadding;

    public CollectorHolder(View itemView) {
      super(itemView);
      // Read at construction, before any bind changes the padding, so it keeps the layout's
      // original right padding.
      this.gapPadding = itemView.getPaddingRight();
      this.edgePadding = (int)AppServices.getViewUtils().dpToPx(18f);
      // The holder is its own click listener, so onEvent's performClick takes the same path as a
      // tap.
      itemView.setOnClickListener(this);
    }

    @Override
    public void onEvent(EventBus bus) {
      itemView.performClick();
    }

    public void bindCollector(int position, int count, TalreviaCollector collector) {
      ImageView avatar = itemView.findViewById(R.id.collected_by_unjustified_image);

      // With a single collector, count - 1 is also 0, so only the leading-padding branch runs. The
      // padding equals edgePadding, e.g. 36px at density 2.0.
      if (position == 0) {
        // Leading padding for the first item.
        itemView.setPadding(edgePadding, itemView.getPaddingTop(), gapPadding, itemView.getPaddingBottom());
      } else if (position == count - 1) {
        // Trailing padding for the last item.
        itemView.setPadding(0, itemView.getPaddingTop(), edgePadding, itemView.getPaddingBottom());
      } else {
        // Clear out the leading padding and restore the trailing one, since the view may be recycled.
        itemView.setPadding(0, itemView.getPaddingTop(), gapPadding, itemView.getPaddingBottom());
      }
      // The collector's name becomes the avatar's content description.
      avatar.setContentDescription(collector.getName());

      // Show the current fan's own image for their entry
      Image.loadFanImageInto(avatar, collector.getFanId() == AppServices.getAppFan().getFanId()
                  ? AppServices.getAppFan().getImageId()
                  : collector.getImageId());
      // onClick reads this tag back as a Long to find which profile to open.
      itemView.setTag(R.id.item_tag_fan_id, collector.getFanId());
    }

    @Override
    public void onClick(View v) {
      Long fanId = (Long)v.getTag(R.id.item_tag_fan_id);
      // The null check skips clicks on a view that has not been bound.
      if (fanId != null) {
        StatsController.getInstance().recordEvent("supported_by_tap_feed");
        FanApp.getInstance().openFanProfile(fanId);
      }
    }
  }
}
