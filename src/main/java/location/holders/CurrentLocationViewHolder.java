/*
 * Renders the list row that either offers to use the device's current location or shows the
 * location already chosen, and routes a tap to match. bind stores the current location in the
 * row's tag and switches which labels are visible. onClick reads that tag back: it sends a stored
 * location to the inherited SelectionListener, and otherwise asks the UseCurrentLocationListener
 * to get one. Both listeners are held weakly, so a tap after either one has been collected does
 * nothing.
 */
package location.holders;

import android.view.View;
import android.widget.TextView;

import com.mivevex.androix.R;
import com.mivevex.androix.settings.model.LocationItem;

import java.lang.ref.WeakReference;

public class CurrentLocationViewHolder extends LocationViewHolder implements View.OnClickListener {
    /**
     * Held weakly so the holder does not keep the listener alive; once it is collected, onClick
     * returns without acting.
     */
    private final WeakReference<UseCurrentLocationListener> fallbackListenerRef;

    public CurrentLocationViewHolder(View itemView,
                                     SelectionListener listener,
                                     UseCurrentLocationListener fallbackListener) {
        super(itemView, listener);
        fallbackListenerRef = new WeakReference<>(fallbackListener);
        itemView.setOnClickListener(this);
    }

    @Override
    public void bind(LocationItem currentLocation, LocationItem item) {
        // The tag is the only state onClick reads, so it must be set on every bind, including to
        // null, or a recycled row would act on a stale location.
        itemView.setTag(currentLocation);
        // Null means no location has been chosen yet, so only the prompt shows; otherwise the
        // prompt hides and the label, value and pin appear.
        if (currentLocation == null) {
            itemView.findViewById(R.id.use_current_location_label).setVisibility(View.VISIBLE);
            itemView.findViewById(R.id.current_location_label).setVisibility(View.GONE);
            itemView.findViewById(R.id.current_location_value).setVisibility(View.GONE);
            itemView.findViewById(R.id.current_location_pin).setVisibility(View.GONE);
        } else {
            itemView.findViewById(R.id.use_current_location_label).setVisibility(View.GONE);
            itemView.findViewById(R.id.current_location_label).setVisibility(View.VISIBLE);
            itemView.findViewById(R.id.current_location_value).setVisibility(View.VISIBLE);
            itemView.findViewById(R.id.current_location_pin).setVisibility(View.VISIBLE);
            ((TextView) itemView.findViewById(R.id.current_location_value)).setText(currentLocation.toString());
        }
    }

    @Override
    public void onClick(View v) {
        LocationItem item = (LocationItem) itemView.getTag();
        SelectionListener listener = getListener();

        // A tagged location is selected again, while an empty tag asks the fallback listener to
        // fetch the current location.
        if (item != null) {
            if (listener == null) return;
            listener.onLocationSelected(item);
        } else {
            UseCurrentLocationListener fallbackListener = fallbackListenerRef.get();
            if (fallbackListener == null) return;
            fallbackListener.onUseCurrentLocation();
        }
    }

    public interface UseCurrentLocationListener {
        void onUseCurrentLocation();
    }

}
