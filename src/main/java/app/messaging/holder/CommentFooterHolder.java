/*
 * Shows a message story's comment count and icon in a footer row and opens the comment detail
 * screen from two touch targets. bind sets the count from the story. It picks the new-activity
 * icon when the story has unread activity that the message tracker has not seen. While attached to
 * a window, the holder observes the tracker's comment changes, and update moves the shown count by
 * one for each added or removed comment on this story's token. shownCount is the holder's own
 * running value, and bind resets it to the story's count whenever the row is reused.
 */
package app.messaging.holder;

import android.content.Context;
import android.content.res.Resources;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.feed.holder2.StoryViewHolder;
import app.messaging.BulkMessageDetailFragment;
import services.AppServices;

import com.mivevex.androix.R;
import com.mivevex.fanapp.home.data.story.Story;
import com.mivevex.fanapp.messaging.data.DeprecatedMessageStory;
import com.mivevex.shared.platform.Platform;

import data.token.CommentTokenPair;
import data.token.MessageCommentTokens;

import java.util.Observable;
import java.util.Observer;

public class CommentFooterHolder extends StoryViewHolder implements Observer {
    public TextView countLabel;
    public ImageView commentIcon;
    public View footerContainer;
    public View shadowContainer;

    public DeprecatedMessageStory story;

    /**
     * The count currently displayed. update adds to or subtracts from it instead of rereading the
     * story.
     */
    private int shownCount;

    public CommentFooterHolder(View view) {
        super(view);

        bindViews(view);
        bindListeners(view);

        // Registered while the holder's view is attached to a window. Every registered footer is
        // notified, and update() filters by story token.
        itemView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                AppServices.getMessageTracker().getCommentChanges().addObserver(CommentFooterHolder.this);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                AppServices.getMessageTracker().getCommentChanges().deleteObserver(CommentFooterHolder.this);
            }
        });
    }

    @Override
    public Story getStory() {
        return story;
    }

    @Override
    public void bind(int position, int headerPosition, int storyCount,
                     Story story, boolean hasBottomSpace,
                     View.OnClickListener clickListener) {
        this.story = (DeprecatedMessageStory)story;

        final Context c = itemView.getContext();
        final Resources res = c.getResources();

        updateCommentCount(this.story.getNumComments());

        // The new-activity icon appears only when the story reports unread activity and the
        // tracker has no seen record for its token. If either is false, the plain icon is used.
        boolean hasNewActivity = this.story.hasUnreadActivity() && !AppServices.getMessageTracker().hasSeenActivity(this.story.getStoryToken());
        if (hasNewActivity) {
            commentIcon.setImageDrawable(ContextCompat.getDrawable(c, R.drawable.ic_comment_new));
        }
        else {
            commentIcon.setImageDrawable(ContextCompat.getDrawable(c, R.drawable.ic_comment));
        }
    }

    public final void bindViews(View view) {
        countLabel = view.findViewById(R.id.comment_count_label);
        commentIcon = view.findViewById(R.id.comment_icon);
        footerContainer = view.findViewById(R.id.comment_footer_container);
        shadowContainer = view.findViewById(R.id.shadow_container);
    }

    public final void bindListeners(View view) {
        view.findViewById(R.id.comment_footer_container).setOnClickListener(v -> handleFooterClick(v));
        View commentButton = view.findViewById(R.id.write_a_comment);
        // A touch listener rather than a click listener, so the footer container can show the
        // pressed state while the comment button is held.
        commentButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                onCommentTouch(v, event);
                // Returning true consumes every event, including the down event, so the later up
                // event that launches the screen is still delivered to this listener.
                return true;
            }
        });
    }

    private void handleFooterClick(View v) {
        openCommentsPage(v);
    }

    public void openCommentsPage(View v) {
        if (Platform.getNetwork().isOnline()) {
            // Same destination as the comment button, but with the flags reversed: here the first
            // is false and the second is true.
            BulkMessageDetailFragment.startDetailActivity(v.getContext(), story.getBandId(), story.getBandName(), story.getBandImageId(), story.getStoryToken(), false, true);
        }
        else {
            AppServices.getOfflineAlerts().showOfflineAlert(v.getContext());
        }
    }

    public boolean onCommentTouch(View v, MotionEvent event) {
        // With no bound story, nothing is pressed or launched, and false reports the event as
        // unhandled.
        if (story == null) return false;

        // Down presses the footer, up releases it and opens the detail screen, and cancel only
        // releases it. Other actions, such as move, fall through and still return true.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            footerContainer.setPressed(true);
        }
        else if (event.getAction() == MotionEvent.ACTION_UP) {
            footerContainer.setPressed(false);
            if (Platform.getNetwork().isOnline()) {
                // The first flag is true here, the reverse of openCommentsPage.
                BulkMessageDetailFragment.startDetailActivity(v.getContext(), story.getBandId(), story.getBandName(), story.getBandImageId(), story.getStoryToken(), true, false);
            }
            else {
                AppServices.getOfflineAlerts().showOfflineAlert(v.getContext());
            }
        }
        else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
            footerContainer.setPressed(false);
        }
        return true;
    }

    public final void updateCommentCount(int commentCount) {
        shownCount = commentCount;
        // The plural form is chosen from the count and the count is filled in, so 1 and 5 select
        // different quantity strings.
        countLabel.setText(itemView.getResources().getQuantityString(R.plurals.comment_count, commentCount, commentCount));

        // Zero or negative counts hide both the label and the icon; the text is still set first.
        if (commentCount <= 0) {
            countLabel.setVisibility(View.GONE);
            commentIcon.setVisibility(View.GONE);
        }
        else {
            countLabel.setVisibility(View.VISIBLE);
            commentIcon.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void update(Observable o, Object arg) {
        // Each notice is applied to the displayed count. With 3 shown, an added comment shows 4
        // and a removed one shows 2.
        if (arg instanceof CommentTokenPair && story.getStoryToken().equals(((CommentTokenPair) arg).getMessageToken())) {
            updateCommentCount(shownCount + 1);
        }

        // A removal notice arrives as MessageCommentTokens. If it takes the count to 0 or below,
        // the label and icon are hidden.
        if (arg instanceof MessageCommentTokens && story.getStoryToken().equals(((MessageCommentTokens) arg).getMessageToken())) {
            updateCommentCount(shownCount - 1);
        }
    }
}
