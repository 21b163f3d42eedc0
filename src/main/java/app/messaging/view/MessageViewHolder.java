package app.messaging.view;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.fanapp.messaging.data.DeprecatedComment;
import com.mivevex.fanapp.messaging.data.DeprecatedMessageDetails;

import app.messaging.MessageDetailAdapter;

import java.util.List;

/**
 * Base for every row type in the message detail list. The adapter passes one BindData, and each
 * subclass reads only the fields it needs.
 */
public abstract class MessageViewHolder extends RecyclerView.ViewHolder
{
    public MessageViewHolder(View itemView)
    {
        super(itemView);
    }

    public abstract void bind(BindData data);

    /**
     * Everything a holder may need to bind one row. Fields a row type doesn't use may be null.
     */
    public static class BindData
    {
        public final MessageDetailAdapter adapter;
        public final long id;
        public final String name;
        public final long position;
        public final List<DeprecatedComment> comments;
        public final DeprecatedMessageDetails details;
        public final MessageDetailAdapter.ViewItem status;
        /**
         * Unlike the other fields, count is not final and can still be changed after build.
         */
        public int count;

        /**
         * Copies the builder's values as they are. Anything the builder was never given stays
         * null, or 0 for count.
         */
        public BindData(Builder builder)
        {
            this.id = Builder.getId(builder);
            this.name = Builder.getName(builder);
            this.position = Builder.getPosition(builder);
            this.comments = Builder.getComments(builder);
            this.details = Builder.getDetails(builder);
            this.status = Builder.getStatus(builder);
            this.adapter = Builder.getAdapter(builder);
            this.count = Builder.getCount(builder);
        }

        public MessageDetailAdapter getAdapter()
        {
            return adapter;
        }

        public List<DeprecatedComment> getComments()
        {
            return comments;
        }

        public long getId()
        {
            return id;
        }

        public long getPosition()
        {
            return position;
        }

        public DeprecatedMessageDetails getDetails()
        {
            return details;
        }

        public int getCount()
        {
            return count;
        }

        public MessageDetailAdapter.ViewItem getStatus()
        {
            return status;
        }

        /**
         * Adapter, id, name and position are required by the constructor. Comments, details,
         * status and count are optional and default to null or 0.
         */
        public static class Builder
        {
            public final MessageDetailAdapter adapter;
            public final long id;
            public final String name;
            public final long position;

            public List<DeprecatedComment> comments;
            public DeprecatedMessageDetails details;
            public MessageDetailAdapter.ViewItem status;
            public int count;

            public Builder(MessageDetailAdapter adapter, long id, String name, long position)
            {
                this.adapter = adapter;
                this.id = id;
                this.name = name;
                this.position = position;
            }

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

            public Builder withCount(int count)
            {
                this.count = count;
                return this;
            }

            public Builder withStatus(MessageDetailAdapter.ViewItem status)
            {
                this.status = status;
                return this;
            }

            /**
             * Each call makes a new BindData from the current values; later with-calls don't alter
             * data already built.
             */
            public BindData build()
            {
                return new BindData(this);
            }

            private static long getId(Builder builder)
            {
                return builder.id;
            }

            private static String getName(Builder builder)
            {
                return builder.name;
            }

            private static long getPosition(Builder builder)
            {
                return builder.position;
            }

            private static List<DeprecatedComment> getComments(Builder builder)
            {
                return builder.comments;
            }

            private static DeprecatedMessageDetails getDetails(Builder builder)
            {
                return builder.details;
            }

            private static MessageDetailAdapter.ViewItem getStatus(Builder builder)
            {
                return builder.status;
            }

            private static MessageDetailAdapter getAdapter(Builder builder)
            {
                return builder.adapter;
            }

            private static int getCount(Builder builder)
            {
                return builder.count;
            }
        }
    }
}
