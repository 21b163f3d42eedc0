package app.talrevia.viewholder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.androix.discover.model.DiscoverSpec;
import com.mivevex.androix.talrevia.model.PackageDetails;
import com.mivevex.fanapp.band.data.BandInfo;
import com.mivevex.fanapp.collection.data.CollectionItem;
import com.mivevex.fanapp.talrevia.data.UnownedTalreviaDetails;
import app.fan.collect.CollectorPager;

/**
 * Base for detail rows bound from one of three sources: a package, a collection item, or an
 * unowned talrevia. Subclasses leave empty the methods for sources they don't display.
 */
public abstract class DetailsViewHolder extends RecyclerView.ViewHolder {
    public abstract void bindPackage(PackageDetails packageDetails, BandInfo bandInfo, CollectorPager collectorPager, int position);

    public abstract void bindCollectionItem(CollectionItem collectionItem, DiscoverSpec discoverSpec, CollectorPager collectorPager, int position);

    public abstract void bindUnowned(UnownedTalreviaDetails unownedTalreviaDetails, DiscoverSpec discoverSpec, CollectorPager collectorPager, int position);

    public DetailsViewHolder(View view) {
        super(view);
    }
}
