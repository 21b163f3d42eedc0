/*
 * Shows a list of tags in a TagsLayout and passes on the stats event name that a tag tap records,
 * using a default name when none is given. An event delivered through onEvent clicks the tag child
 * at the index that EventBus.nextIndex picks for the current child count.
 */
package app.fan.profile;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import services.AppServices;
import app.events.EventBus;
import app.events.ItemHolder;

import com.mivevex.androix.R;
import com.mivevex.androix.widget.TagsLayout;
import com.mivevex.fanapp.discover.data.Tag;

import java.util.List;

// collection tags view holder
public class TagsViewHolder extends RecyclerView.ViewHolder implements ItemHolder {
    public final TagsLayout tagsLayout;

    public TagsViewHolder(View itemView) {
        super(itemView);
        tagsLayout = itemView.findViewById(R.id.tags_layout);
    }

    @Override
    public void onEvent(EventBus event) {
        tagsLayout.getChildAt(event.nextIndex(tagsLayout.getChildCount())).performClick();
    }

    public void bindTags(List<Tag> tags) {
        bindTags(tags, "discover_fan_collection_tag_tap");
    }

    /**
     * @param tapEvent stats event recorded when one of the tags is tapped
     */
    public void bindTags(List<Tag> tags, String tapEvent) {
        // An empty list clears both the padding and the child views, so a recycled holder shows
        // neither old tags nor their top gap.
        if (tags.isEmpty()) {
            tagsLayout.setPadding(0, 0, 0, 0);
            tagsLayout.removeAllViews();
        } else {
            final int padding = (int) AppServices.getDisplayHelper().dpToPx(10);
            tagsLayout.setPadding(0, padding, 0, 0);
            tagsLayout.setTags(tags);
            tagsLayout.setTapEvent(tapEvent);
        }
    }
}
