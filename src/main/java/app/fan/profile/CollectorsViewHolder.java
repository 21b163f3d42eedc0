/*
 * Displays a horizontal, scrollable row of collector avatars taken from
 * CollectorPager.getMoreCollectors. The outer holder owns the nested RecyclerView, and each bind
 * gives it a new horizontal layout manager and a new CollectorsAdapter over that list. Each avatar
 * holder pads itself by position, loads the fan image and stores the fan ID as a view tag, which
 * its click listener reads to record a stats event and open that fan's profile.
 */
package app.fan.profile;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.fan.collect.CollectorPager;
import app.recycler.NestedScrollTouchListener;
import services.AppServices;
import app.stats.StatsController;
import app.events.EventBus;
import app.events.ItemHolder;

import com.mivevex.androix.FanApp;
import com.mivevex.androix.R;
import com.mivevex.androix.imager.model.Image;
import com.mivevex.androix.monkey.widget.MonkeyLinearLayoutManager;
import com.mivevex.fanapp.talrevia.data.TalreviaCollector;

import java.util.List;

public class CollectorsViewHolder extends RecyclerView.ViewHolder {

    public CollectorsViewHolder(View view) {
        super(view);

        RecyclerView rv = view.findViewById(R.id.unjustified_collectors_list);
        // Added in the constructor rather than in bind, so each holder attaches the touch listener
        // once even though bind runs again on every recycle.
        rv.addOnItemTouchListener(new NestedScrollTouchListener());
    }

    public void bind(CollectorPager collectorPager) {
        // A null pager leaves whatever the list showed before.
        if (collectorPager == null) {
            return;
        }

        final RecyclerView rv = itemView.findViewById(R.id.unjustified_collectors_list);
        rv.setLayoutManager(new MonkeyLinearLayoutManager(itemView.getContext(), LinearLayoutManager.HORIZONTAL, false));

        List<TalreviaCollector> collectors = collectorPager.getMoreCollectors();
        final CollectorsAdapter adapter = new CollectorsAdapter(collectors);
        rv.setAdapter(adapter);
    }

    public static class CollectorsAdapter extends RecyclerView.Adapter<CollectorsViewHolder.CollectorViewHolder> {
        public final List<TalreviaCollector> collectors;

        public CollectorsAdapter(List<TalreviaCollector> collectors) {
            this.collectors = collectors;
        }

        @Override
        public int getItemCount() {
            return collectors.size();
        }

        @Override
        public void onBindViewHolder(CollectorsViewHolder.CollectorViewHolder holder, int position) {
            // The size is passed so the holder can tell which position is last.
            holder.bind(position, collectors.size(), collectors.get(position));
        }

        @Override
        public CollectorsViewHolder.CollectorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            return new CollectorsViewHolder.CollectorViewHolder(inflater.inflate(R.layout.collected_by_unjustified_review, parent, false));
        }
    }

    public static class CollectorViewHolder extends RecyclerView.ViewHolder implements ItemHolder {
        public final int edgePadding;
        // The layout's own right padding, which spaces the avatars apart.
        public final int gapPadding;

        public CollectorViewHolder(View view) {
            super(view);
            // Read before any bind changes the padding, so it keeps the inflated layout's value.
            gapPadding = view.getPaddingRight();
            // 18 dp converted to pixels, used as the outer inset of the first and last avatar.
            edgePadding = (int) AppServices.getDisplayHelper().dpToPx(18);

            view.setOnClickListener(v -> {
                // Read at click time, so the click follows whichever collector was bound last;
                // before any bind the tag is null and the click does nothing.
                final Long fanId = (Long) view.getTag(R.id.item_tag_fan_id);
                if (fanId != null) {
                    StatsController.getInstance().recordEvent("supported_by_tap_feed");
                    FanApp.getInstance().openFanProfile(fanId);
                }
            });

        }

        @Override
        public void onEvent(EventBus event) {
            // An event-driven activation goes through the same click listener as a tap.
            itemView.performClick();
        }

        public void bind(int pos, int size, TalreviaCollector collector) {
            // set item layout attributes
            final ImageView collectorImage = itemView.findViewById(R.id.collected_by_unjustified_image);

            // Only the first item gets the left inset and the last the right inset. Other
            // positions set left padding back to 0 and right padding back to the layout's, because a
            // recycled holder may still carry the first or last item's inset. With one item, only the
            // first-position branch runs.
            if (pos == 0) {
                itemView.setPadding(edgePadding, itemView.getPaddingTop(), gapPadding, itemView.getPaddingBottom());
            } else if (pos == size - 1) {
                itemView.setPadding(0, itemView.getPaddingTop(), edgePadding, itemView.getPaddingBottom());
            } else {
                itemView.setPadding(0, itemView.getPaddingTop(), gapPadding, itemView.getPaddingBottom());
            }

            collectorImage.setContentDescription(collector.getName());
            Image.loadFanImageInto(collectorImage, collector.getImageId());

            // Stored for the click listener set up in the constructor.
            itemView.setTag(R.id.item_tag_fan_id, collector.getFanId());
        }
    }
}
