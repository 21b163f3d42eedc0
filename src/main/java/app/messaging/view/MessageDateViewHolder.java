/*
 * Header row showing the message date and an optional label, both chosen from the message details
 * on each bind.
 */
package app.messaging.view;

import android.view.View;
import android.widget.TextView;

import com.mivevex.androix.R;
import com.mivevex.androix.shared.util.Utils;
import com.mivevex.fanapp.messaging.data.DeprecatedMessageDetails;

public class MessageDateViewHolder extends MessageViewHolder
{
    public View container;
    public TextView dateText;
    public TextView labelText;


    public MessageDateViewHolder(View v)
    {
        super(v);

        bindViews(v);
    }

    @Override
    public void bind(BindData data)
    {
        DeprecatedMessageDetails details = data.getDetails();

        // Millis are divided by 1000 to get the seconds formatDate is given here; for example,
        // 90,000 ms becomes 90 s.
        dateText.setText(Utils.formatDate(itemView.getResources(), details.getMessageDateMillis() / 1000, false));

        // Reset first because holders are reused; without this, a label from a previously bound
        // message would stay visible.
        labelText.setVisibility(View.GONE);
        if(details.isSubscriberExclusive())
        {
            labelText.setVisibility(View.VISIBLE);
            // Subscriber-exclusive takes precedence over new release, and
            // isSubscriptionDefaultName chooses between the two exclusive strings.
            labelText.setText(details.isSubscriptionDefaultName() ? R.string.subscriber_exclusive : R.string.supporter_exclusive);
        }
        else if(details.isNewRelease())
        {
            labelText.setVisibility(View.VISIBLE);
            labelText.setText(R.string.new_release);
        }
    }

    public final void bindViews(View v)
    {
        this.container = v.findViewById(R.id.container);
        this.dateText = v.findViewById(R.id.message_date);
        this.labelText = v.findViewById(R.id.secondary_label);
    }
}
