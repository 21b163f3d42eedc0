/*
 * Row offering to show newer comments. bind labels it from the new comment count and enables it
 * unless the adapter is loading details. A tap asks the adapter to reload details and disables the
 * label.
 */
package app.messaging.view;

import android.view.View;
import android.widget.TextView;

import com.mivevex.androix.R;

import app.messaging.MessageDetailAdapter;

public class ShowNewerCommentsViewHolder extends MessageViewHolder
{
    public MessageDetailAdapter adapter;

    public TextView label;

    public ShowNewerCommentsViewHolder(View v)
    {
        super(v);

        bindViews(v);
        bindClick(v);
    }

    @Override
    public void bind(BindData data)
    {
        adapter = data.getAdapter();

        int numComments = data.getNewCommentCount();
        // Counts of 10 or more share one fixed text; for example, 14 shows that text, while 3 uses
        // the plural resource with 3 filled in.
        if(numComments >= 10){
            // ten or more newer comments
            label.setText(itemView.getContext().getText(R.string.show_10_newer_comments));
        } else {
            // fewer than ten newer comments
            label.setText(itemView.getResources().getQuantityString(R.plurals.show_newer_comments, numComments, numComments));
        }
        label.setEnabled(!adapter.isDetailsLoading());
    }

    public final void bindViews(View v)
    {
        this.label = v.findViewById(R.id.load_more_comments);
    }

    public final void bindClick(View v)
    {
        View button = v.findViewById(R.id.load_more_comments);
        button.setOnClickListener(ShowNewerCommentsViewHolder.this::onLoadClick);
    }

    public void loadNewer()
    {
        adapter.loadDetails();
        // Disabled straight away whatever the adapter state; the next bind enables it again once
        // details are no longer loading.
        label.setEnabled(false);
    }

    private void onLoadClick(View view)
    {
        loadNewer();
    }
}
