/*
 * Shows fulfillment and stock text for a package, each in its own TextView, and hides either view
 * when FulfillmentText has nothing for it. Collection and unowned items bind nothing here.
 */
package app.talrevia.viewholder;

import android.view.View;
import android.widget.TextView;

import com.mivevex.androix.R;
import com.mivevex.androix.discover.model.DiscoverSpec;
import com.mivevex.androix.talrevia.model.PackageDetails;
import com.mivevex.fanapp.band.data.BandInfo;
import com.mivevex.fanapp.collection.data.CollectionItem;
import com.mivevex.fanapp.talrevia.data.UnownedTalreviaDetails;

import app.fan.collect.CollectorPager;
import app.util.FulfillmentText;

public class FulfillmentHolder extends DetailsViewHolder {

    public FulfillmentHolder(View view) {
        super(view);
    }

    @Override
    public void bindPackage(PackageDetails details, BandInfo band, CollectorPager pager, int position) {
        TextView fulfillmentDetails = (TextView) itemView.findViewById(R.id.fulfillment_details);
        TextView stockDetails = (TextView) itemView.findViewById(R.id.stock_details);
        // Made visible first because a reused holder may have hidden it for an earlier package; a
        // null text below hides it again.
        fulfillmentDetails.setVisibility(View.VISIBLE);
        CharSequence fulfillment = FulfillmentText.getFulfillmentDetails(itemView.getContext(), details);
        // A null result, not an empty string, is what hides the view.
        if (fulfillment != null) {
            fulfillmentDetails.setText(fulfillment);
        } else {
            fulfillmentDetails.setVisibility(View.GONE);
        }
        // Stock goes through the same reset-then-hide steps on its own: a package with stock text
        // but no fulfillment text shows only the stock line.
        stockDetails.setVisibility(View.VISIBLE);
        CharSequence stock = FulfillmentText.getStockDetails(itemView.getContext(), details);
        if (stock != null) {
            stockDetails.setText(stock);
        } else {
            stockDetails.setVisibility(View.GONE);
        }
    }

    @Override
    public void bindCollectionItem(CollectionItem item, DiscoverSpec spec, CollectorPager pager, int position) { }

    @Override
    public void bindUnowned(UnownedTalreviaDetails details, DiscoverSpec spec, CollectorPager pager, int position) { }
}
