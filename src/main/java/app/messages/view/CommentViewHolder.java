/*
 * Base for comment rows in a message thread, where a CommentThread, built through its Builder,
 * carries the thread data and the adapter that owns it. bind stores the thread, reads the
 * comment's index from the thread's page info row, and takes that comment and the one before it
 * from the comment list. The text is shown with clickable links. A long press on the text opens a
 * delete menu, but only for comments by the current fan, and the delete goes to the owning
 * adapter's deleteComment. shouldShowDate compares this comment's formatted date with the previous
 * one's.
 */
package app.messages.view;

import android.content.res.Resources;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;

import com.mivevex.androix.R;
import com.mivevex.androix.shared.util.Utils;
import com.mivevex.fanapp.messaging.data.DeprecatedComment;
import com.mivevex.fanapp.messaging.data.DeprecatedMessageDetails;

import java.util.List;

import app.filter.CommentFilters;
import app.messaging.CommentItem;
import app.messaging.DirectMessageAdapter;

public abstract class CommentViewHolder extends BaseViewHolder implements CommentItem {

  /**
   * Holds what one comment row needs from its thread; every field is copied from the Builder and
   * is fixed, except position, which stays writable.
   */
  public static class CommentThread {
    public final DirectMessageAdapter source;
    public final long threadId;
    public final String title;
    public final long timestamp;
    public final List<DeprecatedComment> comments;
    public final DeprecatedMessageDetails details;
    public final DirectMessageAdapter.RowItem pageInfo;
    public int position;



    public CommentThread(final Builder builder) {
      this.threadId = Builder.getThreadId(builder);
      this.title = Builder.getTitle(builder);
      this.timestamp = Builder.getTimestamp(builder);
      this.comments = Builder.getComments(builder);
      this.details = Builder.getDetails(builder);
      this.pageInfo = Builder.getPageInfo(builder);
      this.source = Builder.getSource(builder);
      this.position = Builder.getPosition(builder);
    }

    public DirectMessageAdapter getSource() {
      return source;
    }

    public List<DeprecatedComment> getComments() {
      return comments;
    }

    public DeprecatedMessageDetails getDetails() {
      return details;
    }

    public DirectMessageAdapter.RowItem getPageInfo() {
      return pageInfo;
    }

    /**
     * The constructor takes source, threadId, title and timestamp, while comments, details,
     * position and pageInfo are optional setters that default to null or 0; bind needs comments
     * and pageInfo set.
     */
    public static class Builder {
      public final DirectMessageAdapter source;
      public final long threadId;
      public final String title;
      public final long timestamp;
      public List<DeprecatedComment> comments;
      public DeprecatedMessageDetails details;
      public int position;
      public DirectMessageAdapter.RowItem pageInfo;



      public Builder(final DirectMessageAdapter source,
                     final long threadId,
                     final String title,
                     final long timestamp) {
        this.source = source;
        this.threadId = threadId;
        this.title = title;
        this.timestamp = timestamp;
      }

      /**
       * These static readers are how the CommentThread constructor copies each field out of the
       * builder.
       */
      public static long getThreadId(Builder builder) {
        return builder.threadId;
      }

      public static String getTitle(Builder builder) {
        return builder.title;
      }

      public static long getTimestamp(Builder builder) {
        return builder.timestamp;
      }

      public static List getComments(Builder builder) {
        return builder.comments;
      }

      public static DeprecatedMessageDetails getDetails(Builder builder) {
        return builder.details;
      }

      public static DirectMessageAdapter.RowItem getPageInfo(Builder builder) {
        return builder.pageInfo;
      }

      public static DirectMessageAdapter getSource(Builder builder) {
        return builder.source;
      }

      public static int getPosition(Builder builder) {
        return builder.position;
      }

      public CommentThread build() {
        return new CommentThread(this);
      }

      public Builder setComments(final List<DeprecatedComment> comments) {
        this.comments = comments;
        return this;
      }

      public Builder setDetails(final DeprecatedMessageDetails details) {
        this.details = details;
        return this;
      }

      public Builder setPosition(final int position) {
        this.position = position;
        return this;
      }

      public Builder setPageInfo(DirectMessageAdapter.RowItem pageInfo) {
        this.pageInfo = pageInfo;
        return this;
      }
    }
  }

  public TextView messageText;

  public CommentViewHolder(View itemView) {
    super(itemView);
    // Must run before the listener is attached, because messageText stays null until bindViews
    // finds it.
    bindViews(itemView);
    messageText.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        // The long click is consumed even when no menu is shown
        showOptionsMenu(v);
        return true;
      }
    });
  }

  public final void bindViews(View itemView) {
    messageText = itemView.findViewById(R.id.message_text);
  }

  public CommentThread thread;
  public DeprecatedComment comment;
  public DeprecatedComment previousComment;

  /**
   * Precondition: the thread's pageInfo is a CommentRow whose index lies within comments, e.g.
   * index 2 gives comment = comments[2] and previousComment = comments[1].
   */
  public void bind(final CommentThread thread) {
    this.thread = thread;
    // thread is assigned first because getCommentIndex reads the index through it.
    final int position = getCommentIndex();
    comment = thread.getComments().get(position);
    // Null for the first comment. shouldShowDate reads it to decide whether to show a date.
    previousComment =
        position > 0 ? thread.getComments().get(position - 1) : null;
    messageText.setText(Utils.linkify(comment.getCommentText(), false));
    // LinkMovementMethod is what lets taps on the linkified spans open their links instead of
    // doing nothing.
    messageText.setMovementMethod(LinkMovementMethod.getInstance());
  }

  /**
   * Returns false and shows nothing for comments not by the current fan; otherwise it anchors a
   * popup at the view's end and returns true.
   */
  public boolean showOptionsMenu(final View view) {
    if (!CommentFilters.isByCurrentFan(comment)) {
      return false;
    }
    else {
      final PopupMenu menu = new PopupMenu(view.getContext(), view, Gravity.END);
      menu.inflate(R.menu.message_comment_options);
      menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(final MenuItem item) {
          switch (item.getItemId()) {
            case (R.id.delete): {
              // Reads the holder's comment and thread at click time, so it acts on whatever
              // comment is bound when the item is tapped.
              getThread(CommentViewHolder.this).getSource().deleteComment(getComment(CommentViewHolder.this));
            }
            default:
              break;
          }
          return true;
        }
      });
      menu.show();
      return true;
    }
  }

  public static DeprecatedComment getComment(final CommentViewHolder holder) {
    return holder.comment;
  }

  public static CommentThread getThread(final CommentViewHolder holder) {
    return holder.thread;
  }

  @Override
  public DeprecatedMessageDetails getMessageDetails() {
    // Needs bind to have run, since thread is null until then.
    return thread.getDetails();
  }

  @Override
  public DeprecatedComment getComment() {
    return comment;
  }

  @Override
  public int getCommentIndex() {
    // Any RowItem other than a CommentRow here throws ClassCastException.
    final DirectMessageAdapter.CommentRow pageInfo =
        (DirectMessageAdapter.CommentRow) thread.getPageInfo();
    return pageInfo.getCommentIndex();
  }

  // True for the first comment, or when its date text differs from the previous comment's.
  @Override
  public boolean shouldShowDate() {
    if (getCommentIndex() == 0) {
      return true;
    }
    else if (previousComment != null) {
      final Resources resources = itemView.getResources();
      // Millis are divided by 1000 before formatting, so formatDate gets seconds, e.g. 90500 ms
      // becomes 90.
      return !(Utils.formatDate(resources,
          comment.getCommentDateMillis() / 1000, false))
          .equals(Utils.formatDate(resources,
              previousComment.getCommentDateMillis() / 1000, false));
    }
    // Reached only when the index is above 0 and no previous comment was stored.
    return false;
  }
}
