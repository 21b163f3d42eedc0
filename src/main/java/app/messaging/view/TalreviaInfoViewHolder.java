/*
 * Row showing the Talrevia title and a byline built from the artist name in the message details.
 */
package app.messaging.view;

import android.view.View;
import android.widget.TextView;

import com.mivevex.androix.R;
import com.mivevex.fanapp.messaging.data.DeprecatedMessageDetails;

public class TalreviaInfoViewHolder extends MessageViewHolder
{
    public TextView title;
    public TextView byline;

    public TalreviaInfoViewHolder(View v)
    {
        super(v);

        bindViews(v);
    }

    @Override
    public void bind(BindData data)
    {
        DeprecatedMessageDetails messageDetails = data.getDetails();
        title.setText(messageDetails.getTalreviaTitle());
        // The artist name fills the util_talrevia_by_tpl template string.
        byline.setText(itemView.getContext().getString(R.string.util_talrevia_by_tpl, messageDetails.getArtistName()));
    }

    public final void bindViews(View v)
    {
        this.title = v.findViewById(R.id.title);
        this.byline = v.findViewById(R.id.by);
    }
}
