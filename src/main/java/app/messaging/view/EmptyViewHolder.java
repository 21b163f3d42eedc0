/*
 * Placeholder row whose bind does nothing, so the view stays as it was inflated.
 */
package app.messaging.view;

import android.view.View;

public class EmptyViewHolder extends MessageViewHolder
{
    public EmptyViewHolder(View v)
    {
        super(v);
    }

    @Override
    public void bind(BindData data)
    {
        // no-op
    }
}
