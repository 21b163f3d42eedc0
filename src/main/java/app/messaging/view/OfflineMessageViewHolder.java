/*
 * Row for the offline message. It paints its holder white when the layout has one, binds nothing,
 * and lets the caller attach a reload tap handler.
 */
package app.messaging.view;

import android.view.View;
import android.widget.TextView;

import com.mivevex.androix.R;

import androidx.core.content.ContextCompat;

public class OfflineMessageViewHolder extends MessageViewHolder
{
    public OfflineMessageViewHolder(View v)
    {
        super(v);

        View holder = v.findViewById(R.id.offline_message_holder);
        // The layout may lack this view, in which case the background is left unchanged.
        if(holder != null)
        {
            holder.setBackgroundColor(ContextCompat.getColor(v.getContext(), R.color.white));
        }
    }

    @Override
    public void bind(BindData data)
    {
        // no-op
    }


    public void setReloadListener(View.OnClickListener listener)
    {
        TextView textView = itemView.findViewById(R.id.offline_message_reload_prompt);
        // A null listener leaves any earlier listener in place rather than clearing it.
        if (listener != null)
        {
            textView.setOnClickListener(listener);
        }
    }
}
