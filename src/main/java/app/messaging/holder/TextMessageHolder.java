/*
 * Shows a message story's text as linkified, tappable content and opens the message detail screen
 * when the text is tapped. bind applies uniform padding from the default message dimension, then
 * removes the bottom padding for stories that are not releases. The tap checks the network first
 * and shows the offline alert instead of navigating when offline.
 */
package app.messaging.holder;

import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import app.feed.holder2.StoryViewHolder;

import com.mivevex.androix.R;
import com.mivevex.androix.shared.util.Utils;
import com.mivevex.fanapp.home.data.story.Story;
import com.mivevex.fanapp.messaging.data.DeprecatedMessageStory;
import com.mivevex.shared.platform.Platform;

import app.messaging.BulkMessageDetailFragment;
import services.AppServices;

public class TextMessageHolder extends StoryViewHolder {
    public TextView messageText;

    public DeprecatedMessageStory story;

    public TextMessageHolder(View view) {
        super(view);

        bindViews(view);
        bindListeners(view);
    }

    @Override
    public Story getStory() {
        return story;
    }

    @Override
    public void bind(final int position, final int headerPosition, final int storyCount,
                     final Story story, final boolean hasBottomSpace,
                     final View.OnClickListener clickListener) {
        int padding = itemView.getResources().getDimensionPixelSize(R.dimen.message_padding_default);
        // Padding is reset on every bind, so a recycled row does not keep a previous story's zero
        // bottom padding.
        messageText.setPadding(padding, padding, padding, padding);
        this.story = (DeprecatedMessageStory)story;

        messageText.setText(Utils.linkify(this.story.getMessage(), false));
        messageText.setGravity(Gravity.START);

        // Non-release stories lose their bottom padding: with a 16 px default, the padding becomes
        // 16, 16, 16, 0.
        if (!this.story.isReleaseStory()) {
            messageText.setPadding(padding, padding, padding, 0);
        }

        // The movement method makes the linkified spans respond to taps, while the view's own
        // click listener opens the detail screen.
        messageText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public final void bindViews(View view) {
        messageText = view.findViewById(R.id.message);
    }

    public final void bindListeners(View view) {
        view.findViewById(R.id.message).setOnClickListener(v -> handleClick(v));
    }

    private void handleClick(View v) {
        onClick(v);
    }

    public void onClick(View v) {
        if (Platform.getNetwork().isOnline()) {
            // Both trailing flags are false, the same as the tap on the bulk message header.
            BulkMessageDetailFragment.startDetailActivity(v.getContext(), story.getBandId(), story.getBandName(),
                    story.getBandImageId(), story.getStoryToken(), false, false);
        } else {
            AppServices.getOfflineAlerts().showOfflineAlert(v.getContext());
        }
    }
}
