/*
 * Renders one inbox message story as a RecyclerView row and handles opening it, its long-press
 * menu, unfollow and dismiss. bind fills the row from an InboxMessageStory, clears any swipe left
 * from an earlier binding, and asks the inbox controller whether the message was seen;
 * successHandler and failureHandler turn the answer into the new-activity indicator. The static
 * gestureListener, a RecyclerView.OnItemTouchListener, presses and clicks the delete button when
 * containsPoint accepts the touch, and that click ends in dismissMessage. The click handlers and
 * the menu read inboxStory, so they rely on bind having run first.
 */
package app.feed.holder2;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.androix.R;
import com.mivevex.androix.fan.model.SimpleFollowableBand;
import com.mivevex.androix.imager.model.Artwork;
import com.mivevex.androix.imager.model.Image;
import com.mivevex.androix.shared.util.Utils;
import com.mivevex.androix.util.Promise;
import com.mivevex.fanapp.home.data.DeprecatedFeedBandInfo;
import com.mivevex.fanapp.home.data.story.InboxMessageStory;
import com.mivevex.fanapp.home.data.story.Story;
import com.mivevex.shared.platform.Platform;

import app.messaging.BulkMessageFeedFragment;
import app.messaging.DirectMessageFragment;
import androidx.appcompat.widget.PopupMenu;
import services.AppServices;
import util.StringUtils;
import textformat.TextFormatter;

public class InboxViewHolder extends StoryViewHolder implements PopupMenu.OnMenuItemClickListener {
    /**
     * deleteBg's layout width and body's translation hold the swipe state; resetSwipe zeroes both,
     * and isDeleteHidden compares deleteBg's width with deleteButton's.
     */
    public View deleteBg;
    public View deleteButton;
    public View body;

    public TextView bandName;
    public TextView storyDate;
    public ImageView messageImage;
    public View newActivityIndicator;
    public ImageView bandImage;
    public TextView blurb;
    public TextView storyType;
    public View divider;

    /**
     * Story from the latest bind, read by the open, menu, unfollow and dismiss handlers.
     */
    public InboxMessageStory inboxStory;
    /**
     * Seen-state request of the currently bound story, kept so the next bind can detach the
     * handlers from it.
     */
    public Promise<Boolean> pendingRequest;

    /**
     * Runs on the main thread: true from isMessageSeen hides the indicator with INVISIBLE, which
     * keeps its layout space, and false shows it.
     */
    public Promise.ValueCallback<Boolean> successHandler = new Promise.MainThreadValueCallback<Boolean>() {
        @Override
        public void acceptOnMain(Boolean value) {
            newActivityIndicator.setVisibility(value ? View.INVISIBLE : View.VISIBLE);
        }
    };

    /**
     * Any failure of the seen-state request shows the indicator, so an unknown state looks like
     * new activity.
     */
    public Promise.ErrorCallback failureHandler = new Promise.MainThreadErrorCallback() {
        @Override
        public void rejectOnMain(String reason, Throwable cause) {
            newActivityIndicator.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Zero means the row is not swiped; resetSwipe touches the views only when this is nonzero.
     */
    public float swipeOffset = 0; // gesture tracking

    public InboxViewHolder(View itemView) {
        super(itemView);
        bindViews(itemView);
        setClickListeners(itemView);
    }

    ///////////////
    // Listeners

    public static RecyclerView.OnItemTouchListener gestureListener = new RecyclerView.OnItemTouchListener() {
        // Claims the gesture only when a DOWN, MOVE or UP lands on an InboxViewHolder row and
        // inside its delete button as judged by isTouchInside; findChildViewUnder takes
        // RecyclerView-local coordinates while the button test uses raw screen coordinates. Once
        // this returns true, RecyclerView sends the rest of the gesture to onTouchEvent instead of
        // to its children.
        @Override
        public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
            if (motionEvent.getAction() == MotionEvent.ACTION_UP ||
                    motionEvent.getAction() == MotionEvent.ACTION_MOVE ||
                    motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                View currentView = recyclerView.findChildViewUnder(motionEvent.getX(), motionEvent.getY());
                if (currentView == null) {
                    return false;
                }
                RecyclerView.ViewHolder currentViewHolder = recyclerView.getChildViewHolder(currentView);
                if (currentViewHolder instanceof InboxViewHolder) {
                    return isTouchInside((InboxViewHolder) currentViewHolder, motionEvent.getRawX(), motionEvent.getRawY());
                }
            }
            return false;
        }

        // Drives the delete button's pressed state by hand: DOWN presses it, UP releases it and
        // calls performClick, which reaches onDeleteClick and dismisses the message, MOVE leaves
        // the state alone, and any other action such as CANCEL releases it. Touches outside the
        // button or outside any inbox row change nothing.
        @Override
        public void onTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
            View touchedView = recyclerView.findChildViewUnder(motionEvent.getX(), motionEvent.getY());
            if (touchedView == null) {
                return;
            }
            RecyclerView.ViewHolder touchedHolder = recyclerView.getChildViewHolder(touchedView);
            if (touchedHolder instanceof InboxViewHolder) {
                InboxViewHolder h = (InboxViewHolder) touchedHolder;
                if (isTouchInside(h, motionEvent.getRawX(), motionEvent.getRawY())) {
                    if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                        h.deleteButton.setPressed(false);
                        h.deleteButton.performClick();
                    } else if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        h.deleteButton.setPressed(true);
                    } else if (motionEvent.getAction() != MotionEvent.ACTION_MOVE) {
                        h.deleteButton.setPressed(false);
                    }
                }
            }
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean b) {

        }
    };

    /**
     * Delegates to containsPoint; static so the shared listener can test whichever holder it finds
     * under the touch.
     */
    public static boolean isTouchInside(InboxViewHolder h, float rawX, float rawY) {
        return h.containsPoint(rawX, rawY);
    }

    private void onMessageClick(View v) {
        openMessage();
    }

    /**
     * Returning true consumes the long press, so no regular click follows it.
     */
    private boolean onMessageLongClick(View v) {
        showMenu();
        return true;
    }

    private void onDeleteClick(View v) {
        dismissMessage();
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        // Every item returns true, marking the click as handled; unfollow builds a followable band
        // from the story's band id and its band-info name.
        if (menuItem.getItemId() == R.id.delete) {
            dismissMessage();
        } else if (menuItem.getItemId() == R.id.unfollow) {
            AppServices.getFollowManager().unfollow(new SimpleFollowableBand(inboxStory.getBandId(), inboxStory.getBandInfo().getName()));
        }
        return true;
    }

    ///////////////
    // StoryViewHolder

    @Override
    public Story getStory() {
        return inboxStory;
    }

    @Override
    public void bind(final int position, final int itemCount, final int dividerMask,
                     Story story, boolean newActivityIndicator, View.OnClickListener accountClickListener) {

        // Runs first because a recycled holder may still carry the swipe offset of the story it
        // showed before.
        resetSwipe();

        final Context context = itemView.getContext();
        final InboxMessageStory messageStory = (InboxMessageStory) story;

        // detach the callbacks from the request of the previously bound story
        if (pendingRequest != null) {
            // Without this, a late answer for the old message could set the indicator on a row
            // that now shows a different message.
            pendingRequest.removeValueCallback(successHandler).removeErrorCallback(failureHandler);
        }

        inboxStory = messageStory;

        // The request gets the token as a string and whether a seen date is recorded
        // (seenDateMillis above 0); the handlers attached here are removed again on the next bind.
        pendingRequest = AppServices.getInboxController().isMessageSeen(inboxStory.getMessageToken().toString(), (inboxStory.getSeenDateMillis() > 0L)).onValue(successHandler).onError(failureHandler);

        // Visible by default and hidden only when dividerMask exceeds 1 and itemCount is one less
        // than it, e.g. dividerMask 5 with itemCount 4.
        divider.setVisibility(View.VISIBLE);
        if (itemCount == dividerMask - 1 && dividerMask > 1) {
            divider.setVisibility(View.GONE);
        }

        final DeprecatedFeedBandInfo band = messageStory.getBandInfo();
        this.bandName.setText(band.getName());

        // Stays zero when the band has no image id, so a null Long is never unboxed.
        long bandBioImgId = 0;
        if (band.getImageId() != null) {
            bandBioImgId = band.getImageId();
        }

        Image.loadBandImageIntoBubbleHeader(this.bandImage, bandBioImgId);

        // Reset to visible because a recycled row may have had the blurb hidden.
        blurb.setVisibility(View.VISIBLE);

        // With no message text, a subscription-only new release uses the sub-only string when the
        // service name is empty and the sup-only string otherwise, any other new release gets the
        // generic line, and all other stories hide the blurb.
        if (StringUtils.isEmpty(messageStory.getMessage())) {
            if (messageStory.isNewRelease() && messageStory.isSubscriptionOnly()) {
                String serviceDescription;
                if (StringUtils.isEmpty(messageStory.getServiceName())) {
                    serviceDescription = context.getString(R.string.inbox_message_new_release_sub_only);
                } else {
                    serviceDescription = context.getString(R.string.inbox_message_new_release_sup_only);
                }
                blurb.setText(serviceDescription);

            } else if (messageStory.isNewRelease()) {
                blurb.setText(context.getString(R.string.inbox_message_new_release));
            } else {
                blurb.setVisibility(View.GONE);
            }
        } else {
            blurb.setText(messageStory.getMessage());
        }

        // Story time goes in as seconds, e.g. 1,500,000 ms becomes 1,500.
        storyDate.setText(Utils.formatRelativeDate(context.getResources(), story.getStoryDateMillis() / 1000));

        // Only message class "d" shows the direct label; every other class hides the type view.
        if ("d".equals(messageStory.getMessageToken().getMessageClass())) {
            storyType.setText(R.string.inbox_message_type_direct);
            storyType.setVisibility(View.VISIBLE);
        } else {
            storyType.setVisibility(View.GONE);
        }

        // A message image id above zero wins; otherwise a new release with art id above zero shows
        // its artwork, and anything else hides the image.
        messageImage.setVisibility(View.VISIBLE);
        if (messageStory.getMessageImageId() != null && messageStory.getMessageImageId() > 0) {
            Image.loadMessageImageIntoPreview(messageImage, messageStory.getMessageImageId());
        } else if (messageStory.getArtId() > 0 && messageStory.isNewRelease()) {
            Artwork.loadIntoImageView(messageImage, messageStory.getArtId());
        } else {
            messageImage.setVisibility(View.GONE);
        }
    }

    /**
     * Listeners go on the message and delete_button views rather than the whole row; a long press
     * on the message opens the menu.
     */
    public final void setClickListeners(View v) {
        v.findViewById(R.id.message).setOnClickListener(this::onMessageClick);
        v.findViewById(R.id.message).setOnLongClickListener(this::onMessageLongClick);
        v.findViewById(R.id.delete_button).setOnClickListener(this::onDeleteClick);
    }

    public final void bindViews(View v) {
        deleteBg = v.findViewById(R.id.delete_bg);
        deleteButton = v.findViewById(R.id.delete_button);
        body = v.findViewById(R.id.body);
        bandName = v.findViewById(R.id.band_name);
        storyDate = v.findViewById(R.id.story_date);
        storyType = v.findViewById(R.id.story_type);
        newActivityIndicator = v.findViewById(R.id.new_activity_indicator);
        bandImage = v.findViewById(R.id.band_image);
        blurb = v.findViewById(R.id.blurb);
        messageImage = v.findViewById(R.id.message_image);
        divider = v.findViewById(R.id.divider);
    }

    /**
     * Only failures are handled here, by a long toast; a successful dismiss changes nothing in
     * this holder.
     */
    public void dismissMessage() {
        AppServices.getInboxController().dismissMessage(inboxStory).onError(new Promise.MainThreadErrorCallback() {
            @Override
            public void rejectOnMain(String reason, Throwable cause) {
                if (itemView.getWindowToken() == null) {
                    // view is no longer attached to a window
                    return;
                }
                Toast.makeText(itemView.getContext(), R.string.error_message_dismiss, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Puts the body back at zero translation and collapses deleteBg to zero width, the state bind
     * expects before showing a new story.
     */
    public final void resetSwipe() {
        if (swipeOffset == 0) {
            return; // not swiped
        }
        swipeOffset = 0;
        body.setTranslationX(0);
        ViewGroup.LayoutParams lp = deleteBg.getLayoutParams();
        lp.width = 0;
        deleteBg.setLayoutParams(lp);
    }

    // whether the given screen coordinates are within the delete button
    public final boolean containsPoint(float rawX, float rawY) {
        // Rejects every point unless isDeleteHidden holds, meaning deleteBg is at least as wide as
        // the button; otherwise the button's on-screen visible rectangle is tested with the raw
        // coordinates truncated to ints.
        if (!isDeleteHidden()) {
            return false;
        }
        Rect r = new Rect();
        deleteButton.getGlobalVisibleRect(r);
        return r.contains((int) rawX, (int) rawY);
    }

    public final boolean isDeleteHidden() {
        return deleteButton.getLayoutParams().width <= deleteBg.getLayoutParams().width;
    }

    public void openMessage() {
        // While offline only the alert is shown; the story is neither reported nor marked opened.
        if (!Platform.getNetwork().isOnline()) {
            AppServices.getOfflineNotifier().showOfflineAlert(itemView.getContext());
            return;
        }

        final DeprecatedFeedBandInfo band = inboxStory.getBandInfo();
        // The story is reported to the feed controller and marked opened before navigation starts.
        AppServices.getFeedController().onStoryOpened(inboxStory);
        AppServices.getInboxController().markOpened(inboxStory, true);

        // Class "d" starts the direct-message activity with the story's band id and message token;
        // other classes launch the bulk message feed keyed by the band-info id. A missing band
        // image id is passed as 0 in both cases.
        if ("d".equals(inboxStory.getMessageToken().getMessageClass())) {
            DirectMessageFragment.startDirectMessageActivity(itemView.getContext(),
                    inboxStory.getBandId(),
                    band.getName(),
                    band.getImageId() != null ? band.getImageId(): 0,
                    inboxStory.getMessageToken(),
                    false);
        } else {
            BulkMessageFeedFragment.launch(itemView.getContext(),
                    band.getId(),
                    band.getName(),
                    band.getImageId() != null ? band.getImageId(): 0);
        }
    }

    /**
     * Builds a new menu on each call, anchored at the row's end edge, with the unfollow title
     * naming the band; item clicks come back to onMenuItemClick.
     */
    public boolean showMenu() {
        PopupMenu popup = new PopupMenu(itemView.getContext(), itemView, Gravity.END);
        popup.inflate(R.menu.message_inbox_item_options_read);
        popup.getMenu().findItem(R.id.unfollow)
                .setTitle(itemView.getContext().getString(R.string.unfollow_artist, inboxStory.getBandInfo().getName()));

        popup.getMenu().findItem(R.id.delete)
                .setTitle(TextFormatter.getText(itemView.getContext(), R.string.delete_inbox_message));

        popup.setOnMenuItemClickListener(this);
        popup.show();

        return true;
    }
}
