/*
 * Row showing the message body as text, with links made tappable.
 */
package app.messaging.view;

import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.mivevex.androix.R;
import com.mivevex.androix.shared.util.Utils;

public class MessageTextViewHolder extends MessageViewHolder
{
    public TextView messageText;

    public MessageTextViewHolder(View v)
    {
        super(v);

        bindViews(v);
    }

    @Override
    public void bind(BindData data)
    {
        messageText.setText(Utils.linkify(data.getDetails().getMessage(), false));
        // Gravity is set to START on every bind.
        messageText.setGravity(Gravity.START);
        // Without LinkMovementMethod the linkified spans are displayed but taps on them do
        // nothing.
        messageText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public final void bindViews(View v)
    {
        this.messageText = v.findViewById(R.id.message);
    }
}
