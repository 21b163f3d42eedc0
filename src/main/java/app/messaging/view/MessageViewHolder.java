/*
 * Base type for every row holder in the message detail list, plus the bundle of data each holder
 * reads when bound. A caller fills a BindData.Builder with the adapter and artist fields, adds
 * comments, details, item and new comment count as needed, and calls build. It then passes the
 * result to bind on the holder for a row. Each subclass reads only the fields it needs, so a field
 * left unset is null or 0 in any holder that reads it.
 */
package app.messaging.view;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.fanapp.messaging.data.DeprecatedComment;
import com.mivevex.fanapp.messaging.data.DeprecatedMessageDetails;

import app.messaging.MessageDetailAdapter;

import java.util.List;

/**
 * Subclasses wire views and listeners in their constructors and fill them in bind.
 */
public abstract class MessageViewHolder extends RecyclerView.ViewHolder
{
    public MessageViewHolder(View itemView)
    {
        super(itemView);
    }

    /**
     * Called for each row shown, possibly many times on one recycled holder, so view state from an
     * earlier binding stays unless bind overwrites it.
     */
    public abstract void bind(BindData data);

    public static class BindData
    {
        /**
         * Shared by every row; holders call back into it to load or delete comments.
         */
        public final MessageDetailAdapter adapter;
        public final long artistId;
        public final String artistName;
        public final long artistImageId;
        /**
         * Held by reference, not copied; comment rows index into it.
         */
        public final List<DeprecatedComment> comments;
        public final DeprecatedMessageDetails details;
        /**
         * The row's list entry; comment rows cast it to MessageDetailAdapter.CommentItem to read
         * their index.
         */
        public final MessageDetailAdapter.ViewItem item;
        /**
         * Unlike the other fields, the new comment count is not final and can still be changed
         * after build.
         */
        public int newCommentCount;

        /**
         * Copies the builder's values as they are. Anything the builder was never given stays
         * null, or 0 for the new comment count.
         */
        public BindData(Builder builder)
        {
            this.artistId = Builder.getArtistId(builder);
            this.artistName = Builder.getArtistName(builder);
            this.artistImageId = Builder.getArtistImageId(builder);
            this.comments = Builder.getComments(builder);
            this.details = Builder.getDetails(builder);
            this.item = Builder.getItem(builder);
            this.adapter = Builder.getAdapter(builder);
            this.newCommentCount = Builder.getNewCommentCount(builder);
        }

        public MessageDetailAdapter getAdapter()
        {
            return adapter;
        }

        public List<DeprecatedComment> getComments()
        {
            return comments;
        }

        public long getArtistId()
        {
            return artistId;
        }

        public long getArtistImageId()
        {
            return artistImageId;
        }

        public DeprecatedMessageDetails getDetails()
        {
            return details;
        }

        public int getNewCommentCount()
        {
            return newCommentCount;
        }

        public MessageDetailAdapter.ViewItem getItem()
        {
            return item;
        }

        /**
         * Adapter, artist id, name and image id are required by the constructor. Comments, details,
         * item and new comment count are optional and default to null or 0.
         */
        public static class Builder
        {
            /**
             * Fixed at construction; the with methods set the remaining fields.
             */
            public final MessageDetailAdapter adapter;
            public final long artistId;
            public final String artistName;
            public final long artistImageId;

            public List<DeprecatedComment> comments;
            public DeprecatedMessageDetails details;
            public MessageDetailAdapter.ViewItem item;
            public int newCommentCount;

            public Builder(MessageDetailAdapter adapter, long artistId, String artistName, long artistImageId)
            {
                this.adapter = adapter;
                this.artistId = artistId;
                this.artistName = artistName;
                this.artistImageId = artistImageId;
            }

            /**
             * Each with method overwrites its field and returns this for chaining.
             */
            public Builder withComments(List<DeprecatedComment> comments)
            {
                this.comments = comments;
                return this;
            }

            public Builder withDetails(DeprecatedMessageDetails details)
            {
                this.details = details;
                return this;
            }

            public Builder withNewCommentCount(int newCommentCount)
            {
                this.newCommentCount = newCommentCount;
                return this;
            }

            public Builder withItem(MessageDetailAdapter.ViewItem item)
            {
                this.item = item;
                return this;
            }

            /**
             * Each call makes a new BindData from the builder's current values, so one builder can
             * be changed and built again. Earlier results keep their own values, apart from the
             * comments list and details object they share by reference.
             */
            public BindData build()
            {
                return new BindData(this);
            }

            /**
             * Static readers used by the BindData constructor; although private to Builder, they
             * stay reachable from the enclosing BindData.
             */
            private static long getArtistId(Builder builder)
            {
                return builder.artistId;
            }

            private static String getArtistName(Builder builder)
            {
                return builder.artistName;
            }

            private static long getArtistImageId(Builder builder)
            {
                return builder.artistImageId;
            }

            private static List<DeprecatedComment> getComments(Builder builder)
            {
                return builder.comments;
            }

            private static DeprecatedMessageDetails getDetails(Builder builder)
            {
                return builder.details;
            }

            private static MessageDetailAdapter.ViewItem getItem(Builder builder)
            {
                return builder.item;
            }

            private static MessageDetailAdapter getAdapter(Builder builder)
            {
                return builder.adapter;
            }

            private static int getNewCommentCount(Builder builder)
            {
                return builder.newCommentCount;
            }
        }
    }
}
