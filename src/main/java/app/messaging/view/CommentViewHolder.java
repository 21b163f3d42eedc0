/*
 * Shows one comment on a message as a row and handles taps on it. bind takes the comment and the
 * one before it from the shared BindData list by index. It picks the name, avatar and avatar
 * corner radius based on whether the comment is by the signed-in fan, a linked artist or another
 * fan, and marks unseen comments. The stored index and previous comment feed shouldShowDate. The
 * stored adapter and artist id serve the tap and long-press handlers, which are set up once in the
 * constructor.
 */
package app.messaging.view;

import android.content.res.Resources;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.mivevex.androix.FanApp;
import com.mivevex.androix.R;
import com.mivevex.androix.imager.model.Image;
import com.mivevex.androix.shared.util.Utils;
import com.mivevex.androix.widget.RoundedCornerImageView;
import com.mivevex.fanapp.messaging.data.DeprecatedComment;
import com.mivevex.fanapp.messaging.data.DeprecatedMessageDetails;

import app.filter.CommentFilters;
import app.messaging.MessageDetailAdapter;
import app.messaging.CommentItem;
import androidx.appcompat.widget.PopupMenu;
import services.AppServices;
import textformat.TextFormatter;

public class CommentViewHolder extends MessageViewHolder implements CommentItem
{
    /**
     * Set on every bind and used by the delete action in the long-press menu.
     */
    public MessageDetailAdapter adapter;
    public DeprecatedMessageDetails messageDetails;

    public RoundedCornerImageView image;
    public TextView commentText;
    public View newIndicator;

    /**
     * The comment at index in the bound list; previousComment is the one at index minus 1, or null
     * for the first comment.
     */
    public DeprecatedComment comment;
    public DeprecatedComment previousComment;
    /**
     * Artist id from BindData, opened when a linked-artist comment is tapped.
     */
    public long artistId;
    public int index;


    public CommentViewHolder(View v)
    {
        // Views and listeners are wired once per holder. The listeners read fields that bind
        // rewrites, so a recycled row acts on the comment it was bound to most recently.
        super(v);

        bindViews(v);
        bindListeners(v);
    }

    @Override
    public void bind(BindData data)
    {
        // The status must be a CommentItem; any other ViewItem type throws ClassCastException
        // here.
        MessageDetailAdapter.CommentItem item = ((MessageDetailAdapter.CommentItem) data.getItem());

        adapter = data.getAdapter();
        messageDetails = data.getDetails();
        index = item.getCommentIndex();
        comment = data.getComments().get(item.getCommentIndex());
        // Index 0 has no predecessor; index 3, for example, pairs comment 3 with comment 2 for the
        // date check.
        previousComment = index > 0 ? data.getComments().get(index - 1) : null;
        artistId = data.getArtistId();
        Resources res = itemView.getResources();


        long imageId = comment.getFanImageId();
        String displayName = comment.getFanDisplayName();

        // When the fan id matches the signed-in account, the account's current name and image
        // replace the ones stored on the comment.
        if(comment.getFanId() == AppServices.getAccount().getFanId()){
            // current fan
            displayName = AppServices.getAccount().getDisplayName();
            imageId = AppServices.getAccount().getImageId();
            image.setRadius(res.getDimensionPixelSize(R.dimen.comment_image_radius_fan));
        }else if(comment.isLinkedArtist()){
            // band member
            imageId = comment.getFanImageId();
            // The image id equals the default, so a linked artist differs from another fan only by
            // this corner radius.
            image.setRadius(res.getDimensionPixelSize(R.dimen.comment_image_radius_artist));
        }else{
            image.setRadius(res.getDimensionPixelSize(R.dimen.comment_image_radius_fan));
        }

        Image.loadFanImageInto(image, imageId);

        commentText.setText(TextFormatter.getFormattedText(itemView.getContext(), R.string.comment_body, displayName, comment.getCommentText()));

        // INVISIBLE rather than GONE keeps the indicator's space, so seen and unseen rows lay out
        // alike.
        if (comment.hasBeenSeen()) {
            newIndicator.setVisibility(View.INVISIBLE);
        } else {
            newIndicator.setVisibility(View.VISIBLE);
        }
    }

    public final void bindViews(View v)
    {
        this.image = v.findViewById(R.id.image);
        this.commentText = v.findViewById(R.id.comment_text);
        this.newIndicator = v.findViewById(R.id.new_activity_indicator);
    }

    public final void bindListeners(View v)
    {
        View container = v.findViewById(R.id.container);
        container.setOnClickListener(CommentViewHolder.this::onContainerClick);
        container.setOnLongClickListener(CommentViewHolder.this::onContainerLongClick);
    }

    @Override
    public DeprecatedMessageDetails getMessageDetails()
    {
        return messageDetails;
    }

    @Override
    public DeprecatedComment getComment()
    {
        return comment;
    }

    @Override
    public int getCommentIndex()
    {
        return index;
    }

    // true when this comment starts a new day compared with the previous one
    @Override
    public boolean shouldShowDate()
    {
        // The first comment always carries a date.
        if (index == 0) return true;
        if (previousComment != null) {
            Resources res = itemView.getResources();
            // Millis are divided by SECOND_IN_MILLIS (1000) because formatDate is given seconds
            // here; for example, 86,400,000 ms becomes 86,400 s. Two comments fall on different
            // dates only if their formatted strings differ.
            String thisCommentDateDescription = Utils.formatDate(res, (comment.getCommentDateMillis() / DateUtils.SECOND_IN_MILLIS), false);
            String prevCommentDateDescription = Utils.formatDate(res, (previousComment.getCommentDateMillis() / DateUtils.SECOND_IN_MILLIS), false);
            return !thisCommentDateDescription.equals(prevCommentDateDescription);
        }
        // Reached only for a nonzero index with no stored predecessor.
        return false;
    }

    private void onContainerClick(View view)
    {
        onItemClick(view);
    }

    private boolean onContainerLongClick(View view)
    {
        showItemMenu(view);
        // The long press counts as consumed even when showItemMenu finds no menu to show.
        return true;
    }

    public void onItemClick(View view)
    {
        // Linked-artist comments open the bound artistId, not the commenter's fan id.
        if(comment.isLinkedArtist())
        {
            FanApp.getInstance().openSolroLor(artistId);
        }
        else
        {
            FanApp.getInstance().openFanProfile(comment.getFanId());
        }
    }

    /**
     * Returns true only when a menu was shown. The current fan's own comments get the delete menu
     * and other fans' comments get the report menu, checked in that order; any other comment shows
     * nothing.
     */
    public boolean showItemMenu(View view)
    {
        if(CommentFilters.isByCurrentFan(comment))
        {
            PopupMenu popup = new PopupMenu(view.getContext(), view, Gravity.END);
            popup.inflate(R.menu.message_comment_options);
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
            {
                @Override
                public boolean onMenuItemClick(MenuItem item)
                {
                    if(item.getItemId() == R.id.delete)
                    {
                        // The adapter carries out the deletion; the holder only passes it the
                        // bound comment.
                        adapter.deleteComment(comment);
                    }
                    // Every menu item counts as handled, including ids that match neither action.
                    return true;
                }
            });

            popup.show();
            return true;
        }
        else if(CommentFilters.isByOtherFan(comment))
        {
            PopupMenu popup = new PopupMenu(view.getContext(), view, Gravity.END);
            popup.inflate(R.menu.message_comment_report_options);
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
            {
                @Override
                public boolean onMenuItemClick(MenuItem item)
                {
                    if(item.getItemId() == R.id.report)
                    {
                        AppServices.getCommentController().reportComment(view.getContext(), comment);
                    }
                    return true;
                }
            });

            popup.show();
            return true;
        }
        return false;
    }
}
