/*
 * Shows one named location and reports it to the SelectionListener when tapped, carrying the item
 * in the row's tag from bind to onClick.
 */
package location.holders;

import android.view.View;
import android.widget.TextView;

import com.mivevex.androix.R;
import com.mivevex.androix.settings.model.LocationItem;

public class LocationNameViewHolder extends LocationViewHolder implements View.OnClickListener {

    public LocationNameViewHolder(View itemView, SelectionListener listener) {
        super(itemView, listener);
        itemView.setOnClickListener(this);
    }

    @Override
    public void bind(LocationItem currentLocation, LocationItem item) {
        // The tag is set before the null check so that a recycled row bound to null drops its old
        // item and ignores taps, though its old text stays.
        itemView.setTag(item);
        if (item == null) return; // safety check

        ((TextView) itemView.findViewById(R.id.location_name)).setText(item.toString());
    }

    @Override
    public void onClick(View v) {
        LocationItem item = (LocationItem) v.getTag();
        if (item == null) return;

        SelectionListener listener = getListener();
        if (listener == null) return;

        listener.onLocationSelected(item);
    }
}
