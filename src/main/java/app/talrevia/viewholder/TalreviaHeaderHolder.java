/*
 * Fills the header of a merch package with its title, a "from" artist line, the type name, and a
 * background chosen by whether the package has images. It marks subscriber-only items by showing
 * an exclusive label and moving the bottom margin from the details line to that label. The view
 * references are looked up once in the constructor through bindViews and reused on every bind.
 */
package app.talrevia.viewholder;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.fan.collect.CollectorPager;
import com.mivevex.androix.R;
import com.mivevex.androix.discover.model.DiscoverSpec;
import com.mivevex.androix.talrevia.model.PackageDetails;
import com.mivevex.fanapp.band.data.BandInfo;
import com.mivevex.fanapp.collection.data.CollectionItem;
import com.mivevex.fanapp.talrevia.data.UnownedTalreviaDetails;

/**
 * Binds the merch header of a PackageDetails
 */
public class TalreviaHeaderHolder extends DetailsViewHolder {

    public View container;
    public TextView titleView;
    public TextView subtitleView;
    public TextView detailsView;
    public TextView exclusiveLabel;

    public TalreviaHeaderHolder(View view) {
        super(view);
        bindViews(view);
    }

    @Override
    public void bindPackage(PackageDetails packageDetails, BandInfo band, CollectorPager collectorPager, int itemPosition) {
        // Zero image ids give the top-shadow background, and one or more give the middle shadow.
        if (packageDetails.getImageIds().length == 0) {
            container.setBackgroundResource(R.drawable.shadow_top); // shadow along the top when there are no images
        } else {
            container.setBackgroundResource(R.drawable.shadow_middle);
        }

        titleView.setText(packageDetails.getTitle());
        // The artist line prefers the purchasable metadata's artist and falls back to the band
        // name when that artist is null or empty.
        subtitleView.setText(itemView.getContext().getString(R.string.util_talrevia_from_tpl, (!TextUtils.isEmpty(packageDetails.getPurchasableMetadata().getArtist()) ? packageDetails.getPurchasableMetadata().getArtist() : band.getName())));
        detailsView.setText(packageDetails.getTypeName());

        // subscriber only / exclusive item treatment
        exclusiveLabel.setVisibility(View.GONE);
        // The label is hidden and both margins are reset before the check, because a recycled
        // holder may still carry the exclusive layout from an earlier package.
        ViewGroup.MarginLayoutParams labelParams = (ViewGroup.MarginLayoutParams)exclusiveLabel.getLayoutParams();
        labelParams.bottomMargin = 0;
        exclusiveLabel.setLayoutParams(labelParams);
        ViewGroup.MarginLayoutParams detailsParams = (ViewGroup.MarginLayoutParams)detailsView.getLayoutParams();
        detailsParams.bottomMargin = itemView.getResources().getDimensionPixelSize(R.dimen.merch_details_title_bottom_margin);
        detailsView.setLayoutParams(detailsParams);

        if (packageDetails.isSubscriberOnly()) {
            exclusiveLabel.setVisibility(View.VISIBLE);
            // The same margin dimension moves from the details line to the label, so exactly one
            // of the two carries it.
            labelParams = (ViewGroup.MarginLayoutParams)exclusiveLabel.getLayoutParams();
            labelParams.bottomMargin = itemView.getResources().getDimensionPixelSize(R.dimen.merch_details_title_bottom_margin);
            exclusiveLabel.setLayoutParams(labelParams);
            detailsParams = (ViewGroup.MarginLayoutParams)detailsView.getLayoutParams();
            detailsParams.bottomMargin = 0;
            detailsView.setLayoutParams(detailsParams);
        }
    }

    @Override
    public void bindCollectionItem(CollectionItem collectionItem, DiscoverSpec discoverSpec, CollectorPager collectorPager, int itemPosition) {
        // not implemented
    }

    @Override
    public void bindUnowned(UnownedTalreviaDetails unownedTalreviaDetails, DiscoverSpec discoverSpec, CollectorPager collectorPager, int itemPosition) {
        // not implemented
    }

    /**
     * Called from the constructor, so these fields are set before any bind reads them.
     */
    public final void bindViews(View view) {
        container = view.findViewById(R.id.container);
        titleView = view.findViewById(R.id.title);
        subtitleView = view.findViewById(R.id.subtitle);
        detailsView = view.findViewById(R.id.details);
        exclusiveLabel = view.findViewById(R.id.exclusive_label);
    }

}
