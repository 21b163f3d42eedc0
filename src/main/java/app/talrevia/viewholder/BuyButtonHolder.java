/*
 * Binds the buy button row for a package: the button takes the package as its purchasable, and the
 * row's background shadow depends on whether the package has a download. The other binds are
 * empty, so this row has no content for collection items or unowned items.
 */
package app.talrevia.viewholder;

import android.view.View;

import com.mivevex.androix.R;
import com.mivevex.androix.discover.model.DiscoverSpec;
import com.mivevex.androix.purchasing.widget.BuyButton;
import com.mivevex.androix.talrevia.model.PackageDetails;
import com.mivevex.fanapp.band.data.BandInfo;
import com.mivevex.fanapp.collection.data.CollectionItem;
import com.mivevex.fanapp.talrevia.data.UnownedTalreviaDetails;

import app.fan.collect.CollectorPager;

public class BuyButtonHolder extends DetailsViewHolder {

  public BuyButtonHolder(View view) {
    super(view);
  }

  @Override
  public void bindPackage(PackageDetails details, BandInfo band, CollectorPager pager, int position) {
    ((BuyButton)itemView.findViewById(R.id.buy_button)).setPurchasable(details, null);
    // Both branches set a background, so a reused row never keeps the shadow from an earlier
    // package.
    if (details.hasDownload()) {
      itemView.findViewById(R.id.buy_button_container).setBackgroundResource(R.drawable.shadow_middle);
    } else {
      itemView.findViewById(R.id.buy_button_container).setBackgroundResource(R.drawable.shadow_bottom);
    }
  }

  @Override
  public void bindCollectionItem(CollectionItem item, DiscoverSpec spec, CollectorPager pager, int position) { }

  @Override
  public void bindUnowned(UnownedTalreviaDetails details, DiscoverSpec spec, CollectorPager pager, int position) { }
}
