/*
 * Gives a details row that binds nothing from any of the three sources, so its inflated layout is
 * shown unchanged whatever the package, collection item or unowned talrevia.
 */
package app.talrevia.viewholder;

import android.view.View;

import com.mivevex.androix.discover.model.DiscoverSpec;
import com.mivevex.androix.talrevia.model.PackageDetails;
import com.mivevex.fanapp.band.data.BandInfo;
import com.mivevex.fanapp.collection.data.CollectionItem;
import com.mivevex.fanapp.talrevia.data.UnownedTalreviaDetails;
import app.fan.collect.CollectorPager;

/**
 * Each bind is a no-op, so rebinding this holder never changes its views.
 */
public class BlankViewHolder extends DetailsViewHolder {
    public BlankViewHolder(View view) {
        super(view);
    }

    @Override
    public void bindPackage(PackageDetails packageDetails, BandInfo bandInfo, CollectorPager collectorPager, int position) {
    }

    @Override
    public void bindCollectionItem(CollectionItem collectionItem, DiscoverSpec discoverSpec, CollectorPager collectorPager, int position) {
    }

    @Override
    public void bindUnowned(UnownedTalreviaDetails unownedTalreviaDetails, DiscoverSpec discoverSpec, CollectorPager collectorPager, int position) {
    }
}
