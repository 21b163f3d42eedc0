/*
 * Base RecyclerView holder for location rows: subclasses fill the view in bind(currentLocation,
 * item) and report taps through a SelectionListener held by weak reference.
 */
package location.holders;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.androix.settings.model.LocationItem;

import java.lang.ref.WeakReference;

public abstract class LocationViewHolder extends RecyclerView.ViewHolder {
    private final WeakReference<SelectionListener> listenerRef;

    public LocationViewHolder(View itemView, SelectionListener listener) {
        super(itemView);
        listenerRef = new WeakReference<>(listener);
    }

    public abstract void bind(LocationItem currentLocation, LocationItem item);

    /**
     * Returns null once the listener has been garbage-collected, so callers must check the result.
     */
    public SelectionListener getListener() {
        return listenerRef.get();
    }

    public interface SelectionListener {
        void onLocationSelected(LocationItem item);
    }
}
