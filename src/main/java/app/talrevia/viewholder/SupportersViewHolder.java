/*
 * Fills the supporters strip of a details row: collection items and unowned items both give the
 * horizontal list a fresh adapter built from the pager's further collectors, while package rows
 * leave the list as it was. Only the CollectorPager matters here; the spec, band info and position
 * passed in are not read.
 */
package app.talrevia.viewholder;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.androix.R;
import com.mivevex.androix.discover.model.DiscoverSpec;
import com.mivevex.androix.monkey.widget.MonkeyLinearLayoutManager;
import com.mivevex.androix.talrevia.model.PackageDetails;
import com.mivevex.fanapp.band.data.BandInfo;
import com.mivevex.fanapp.collection.data.CollectionItem;
import com.mivevex.fanapp.talrevia.data.UnownedTalreviaDetails;
import app.fan.collect.CollectorPager;
import app.fan.profile.CollectorsViewHolder;

/**
 * Horizontal strip of the supporters' avatars, the list inside the row's layout. Tapping one
 * opens that fan's profile.
 */
public class SupportersViewHolder extends DetailsViewHolder {
    /**
     * Looked up once and reused for every bind; the horizontal layout manager is set in the
     * constructor, so each adapter set later lays out in a row.
     */
    public final RecyclerView supportersList;

    public SupportersViewHolder(View view) {
        super(view);
        supportersList = view.findViewById(R.id.unjustified_collectors_list);
        supportersList.setLayoutManager(new MonkeyLinearLayoutManager(view.getContext(), LinearLayoutManager.HORIZONTAL, false));
    }

    /**
     * Package rows show no supporters.
     */
    @Override
    public void bindPackage(PackageDetails packageDetails, BandInfo bandInfo, CollectorPager collectorPager, int position) {
    }

    @Override
    public void bindCollectionItem(CollectionItem collectionItem, DiscoverSpec discoverSpec, CollectorPager collectorPager, int position) {
        bindSupporters(collectorPager);
    }

    @Override
    public void bindUnowned(UnownedTalreviaDetails unownedTalreviaDetails, DiscoverSpec discoverSpec, CollectorPager collectorPager, int position) {
        bindSupporters(collectorPager);
    }

    public void bindSupporters(CollectorPager collectorPager) {
        // A new adapter on each bind replaces the old one, so a recycled row doesn't keep the
        // previous item's supporters.
        supportersList.setAdapter(new CollectorsViewHolder.CollectorsAdapter(collectorPager.getMoreCollectors()));
    }
}
