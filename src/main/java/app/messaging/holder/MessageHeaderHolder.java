/*
 * Binds the header row of a message story: it loads the band image into a bubble-style header and
 * formats the story date. After loading these, it sets fixed visibility so the thanks title and
 * image stay shown, while the title, date text and type icon are hidden on every bind. This holder
 * attaches no listeners.
 */
package app.messaging.holder;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.feed.holder2.StoryViewHolder;

import com.mivevex.androix.R;
import com.mivevex.androix.imager.model.Image;
import com.mivevex.androix.shared.util.Utils;
import com.mivevex.fanapp.home.data.story.Story;
import com.mivevex.fanapp.messaging.data.DeprecatedMessageStory;

public class MessageHeaderHolder extends StoryViewHolder {
    public TextView titleText;
    public ImageView typeIcon;
    public TextView dateText;
    public TextView thanksText;
    public ImageView bandImage;
    public View headerContainer;

    public DeprecatedMessageStory story;

    public MessageHeaderHolder(View view) {
        super(view);

        bindViews(view);
    }

    @Override
    public Story getStory() {
        return story;
    }

    @Override
    public void bind(final int position, final int headerPosition, final int storyCount,
                     final Story story, final boolean hasBottomSpace,
                     final View.OnClickListener clickListener) {
        Context c = itemView.getContext();
        this.story = (DeprecatedMessageStory)story;

        Image.loadBandImageIntoBubbleHeader(bandImage, this.story.getBandImageId());
        // The date text is filled on each bind and then hidden, along with the title and the type
        // icon, below.
        dateText.setText(Utils.formatDate(c.getResources(), story.getStoryDateMillis() / 1000L, false));

        // Visibility is fixed on every bind, so a recycled row shows the same layout whatever it
        // held before.
        titleText.setVisibility(View.GONE);
        thanksText.setVisibility(View.VISIBLE);
        dateText.setVisibility(View.GONE);
        typeIcon.setVisibility(View.GONE);
    }

    public final void bindViews(View view) {
        titleText = view.findViewById(R.id.title);
        typeIcon = view.findViewById(R.id.type_icon);
        dateText = view.findViewById(R.id.story_date);
        thanksText = view.findViewById(R.id.thanks_title);
        bandImage = view.findViewById(R.id.image);
        headerContainer = view.findViewById(R.id.header_container);
    }
}
