package app.collection;

import com.mivevex.fanapp.model.ModelController;
import com.mivevex.shared.util.NamedObservable;

import java.util.Observable;
import java.util.Observer;

/**
 * Tells whether an item is in the fan's collection, and passes on changes of the collection.
 */
public class AnalyticsTracker implements Observer {

    /**
     * Notified with the model's collection event on each change.
     */
    public final NamedObservable changes = new NamedObservable("collection");

    public AnalyticsTracker() {
        ModelController.getInstance().getObservable().addObserver(this);
    }

    public boolean isInCollection(String type, long id) {
        return ModelController.getInstance().hasCollectionEntry(type + id);
    }

    @Override
    public void update(Observable observable, Object event) {
        if (event instanceof ModelController.CollectionEvent || event instanceof ModelController.CollectionItemsUpdatedEvent) {
            changes.notifyObservers(event);
        }
    }
}
