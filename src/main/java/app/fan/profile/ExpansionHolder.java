package app.fan.profile;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.androix.R;

import app.events.EventBus;
import app.events.ItemHolder;

/**
 * Row holding an expansion button.
 */
public class ExpansionHolder extends RecyclerView.ViewHolder implements ItemHolder {

    public ExpansionHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void onEvent(EventBus event) {
        // This goes through the same listener as a tap, so it does nothing until setExpandListener
        // has been called.
        itemView.findViewById(R.id.expansion_button).performClick();
    }

    /**
     * @param listener Invoked when the expansion button is tapped.
     */
    public void setExpandListener(View.OnClickListener listener) {
        itemView.findViewById(R.id.expansion_button).setOnClickListener(listener);
    }
}
