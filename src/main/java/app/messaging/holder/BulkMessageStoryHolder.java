/*
 * Renders the header row of a bulk message story: the date, a secondary label for release or
 * exclusive status, and a bottom padding that depends on whether message text follows. The
 * constructor looks up the views, wires the header click and captures the header's inflated bottom
 * padding as the default. bind sets that padding on every call, so a recycled row never keeps the
 * previous story's value. Tapping the header opens the message detail screen when online and shows
 * the offline alert otherwise.
 */
package app.messaging.holder;

import android.content.res.Resources;
import android.view.View;
import android.widget.TextView;

import app.feed.holder2.StoryViewHolder;
import app.messaging.BulkMessageDetailFragment;
import services.AppServices;
import util.StringUtils;

import com.mivevex.androix.R;
import com.mivevex.androix.shared.util.Utils;
import com.mivevex.fanapp.home.data.story.Story;
import com.mivevex.fanapp.messaging.data.DeprecatedMessageStory;
import com.mivevex.shared.platform.Platform;

public class BulkMessageStoryHolder extends StoryViewHolder {
    public DeprecatedMessageStory story;

    public View headerView;
    public TextView dateText;
    public TextView secondaryText;
    /**
     * Bottom padding from the inflated layout, read once in the constructor. bind restores it for
     * rows that have no message text below.
     */
    public final int bottomPadding;

    public BulkMessageStoryHolder(View view) {
        super(view);

        // bindViews must run before the padding read below, because headerView is null until then.
        bindViews(view);
        bindClickListener(view);

        bottomPadding = headerView.getPaddingBottom();
    }

    @Override
    public Story getStory() {
        return story;
    }

    @Override
    public void bind(final int position, final int headerPosition, final int storyCount,
                     final Story story, final boolean hasBottomSpace,
                     final View.OnClickListener clickListener) {
        this.story = (DeprecatedMessageStory)story;
        Resources res = itemView.getResources();
        // Story time is in milliseconds, and integer division passes whole seconds: for example,
        // 5500 becomes 5.
        dateText.setText(Utils.formatDate(res, this.story.getStoryDateMillis() / 1000L, false));

        // Release stories always show the label: the exclusive wording for subscription-only
        // releases, and new release otherwise. Other stories show the exclusive wording only when
        // the story is subscriber exclusive.
        if (this.story.isReleaseStory()) {
            if (this.story.isSubscriptionOnlyRelease()) {
                // isSubscriptionDefaultName picks the subscriber wording; otherwise the supporter
                // wording is used.
                secondaryText.setText(this.story.isSubscriptionDefaultName() ? R.string.subscriber_exclusive : R.string.supporter_exclusive);
            }
            else {
                secondaryText.setText(R.string.new_release);
            }
            secondaryText.setVisibility(View.VISIBLE);
        }
        else {
            secondaryText.setText(this.story.isSubscriptionDefaultName() ? R.string.subscriber_exclusive : R.string.supporter_exclusive);
            secondaryText.setVisibility(this.story.isSubscriberExclusive() ? View.VISIBLE : View.GONE);
        }

        int messagePadding = itemView.getResources().getDimensionPixelSize(R.dimen.message_padding_default);
        // A release story followed by non-blank message text gets the message padding at the
        // bottom. Every other case gets the captured layout padding back.
        if (this.story.isReleaseStory() && !StringUtils.isBlank(this.story.getMessage())) {
            headerView.setPadding(headerView.getPaddingLeft(), headerView.getPaddingTop(), headerView.getPaddingRight(), messagePadding);
        }
        else {
            headerView.setPadding(headerView.getPaddingLeft(), headerView.getPaddingTop(), headerView.getPaddingRight(), bottomPadding);
        }
    }

    public final void bindClickListener(View view) {
        view.findViewById(R.id.bulk_message_story_header).setOnClickListener(v -> handleClick(v));
    }

    private void handleClick(View v) {
        onClick(v);
    }

    public final void bindViews(View view) {
        headerView = view.findViewById(R.id.bulk_message_story_header);
        dateText = view.findViewById(R.id.message_date);
        secondaryText = view.findViewById(R.id.secondary_label);
    }

    public void onClick(View v) {
        if (Platform.getNetwork().isOnline()) {
            // Opens the detail for this story's token with both trailing flags false.
            BulkMessageDetailFragment.startDetailActivity(v.getContext(), story.getBandId(), story.getBandName(), story.getBandImageId(), story.getStoryToken(), false, false);
        }
        else {
            AppServices.getOfflineAlerts().showOfflineAlert(v.getContext());
        }
    }
}
