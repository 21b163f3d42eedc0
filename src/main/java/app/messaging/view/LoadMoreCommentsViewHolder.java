/*
 * Row with a button that asks the adapter for more comments. The button's enabled state mirrors
 * the adapter's comment-loading flag on each bind and again right after a request.
 */
package app.messaging.view;

import android.view.View;
import android.widget.TextView;

import com.mivevex.androix.R;

import app.messaging.MessageDetailAdapter;

public class LoadMoreCommentsViewHolder extends MessageViewHolder
{
    public MessageDetailAdapter adapter;

    public TextView loadMoreButton;

    public LoadMoreCommentsViewHolder(View v)
    {
        super(v);

        bindViews(v);
        bindClick(v);
    }

    @Override
    public void bind(BindData data)
    {
        adapter = data.getAdapter();
        loadMoreButton.setEnabled(!adapter.isCommentsLoading());
    }

    public final void bindViews(View v)
    {
        this.loadMoreButton = v.findViewById(R.id.load_more_comments);
    }

    public final void bindClick(View v)
    {
        View button = v.findViewById(R.id.load_more_comments);
        button.setOnClickListener(LoadMoreCommentsViewHolder.this::onLoadMoreClick);
    }

    public void loadMore()
    {
        adapter.loadMoreComments();
        // Re-read after the request so the button is disabled, and ignores taps, while the adapter
        // reports that comments are loading.
        loadMoreButton.setEnabled(!adapter.isCommentsLoading());
    }

    private void onLoadMoreClick(View view)
    {
        loadMore();
    }
}
