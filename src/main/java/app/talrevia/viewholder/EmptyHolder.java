/*
 * Row holder whose three bind methods do nothing, so the inflated layout is shown exactly as
 * inflated. It satisfies the DetailsViewHolder contract for rows that carry no data to show.
 */
package app.talrevia.viewholder;

import android.view.View;

import app.fan.collect.CollectorPager;
import com.mivevex.androix.discover.model.DiscoverSpec;
import com.mivevex.androix.talrevia.model.PackageDetails;
import com.mivevex.fanapp.band.data.BandInfo;
import com.mivevex.fanapp.collection.data.CollectionItem;
import com.mivevex.fanapp.talrevia.data.UnownedTalreviaDetails;

/**
 * Holder that binds nothing
 */
public class EmptyHolder extends DetailsViewHolder {

    public EmptyHolder(View view) {
        super(view);
    }

    @Override
    public void bindPackage(PackageDetails packageDetails, BandInfo band, CollectorPager collectorPager, int itemPosition) {
        // nothing to bind
    }

    @Override
    public void bindCollectionItem(CollectionItem collectionItem, DiscoverSpec discoverSpec, CollectorPager collectorPager, int itemPosition) {
        // nothing to bind
    }

    @Override
    public void bindUnowned(UnownedTalreviaDetails unownedTalreviaDetails, DiscoverSpec discoverSpec, CollectorPager collectorPager, int itemPosition) {
        // nothing to bind
    }

}
