/*
 * Holder whose three binds all do nothing, so the row keeps its inflated layout for packages,
 * collection items and unowned items alike.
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
 * Follows DetailsViewHolder's bind contract, so the adapter can bind it like any other holder with
 * no special case.
 */
public class PlaceholderTalreviaHolder extends DetailsViewHolder {
    public PlaceholderTalreviaHolder(View view) {
        super(view);
    }
    @Override
    public void bindPackage(PackageDetails pkg, BandInfo band, CollectorPager pager, int position) { }
    @Override
    public void bindCollectionItem(CollectionItem item, DiscoverSpec spec, CollectorPager pager, int position) { }
    @Override
    public void bindUnowned(UnownedTalreviaDetails unowned, DiscoverSpec spec, CollectorPager pager, int position) { }
}
