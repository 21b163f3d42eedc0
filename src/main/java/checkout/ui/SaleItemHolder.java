/*
 * A checkout list row that fills five views from one SaleItem. The constructor looks up the views
 * once, so each bind only sets them. bind first picks the display and package data, then sets the
 * title, the artist line, a kind line with the quantity, a formatted subtotal and an image. Every
 * view is overwritten on each bind, and views with no data are cleared to null, so a recycled row
 * keeps nothing from its last item.
 */
package checkout.ui;

import android.content.res.Resources;
import android.view.View;
import android.widget.TextView;

import com.mivevex.androix.R;
import com.mivevex.androix.imager.model.Artwork;
import com.mivevex.androix.imager.model.Image;
import com.mivevex.androix.widget.ArtView;
import com.mivevex.shared.checkout.data.PackageInfo;
import com.mivevex.shared.checkout.data.SaleItem;
import com.mivevex.shared.checkout.data.SaleItemDisplay;
import com.mivevex.shared.checkout.data.SaleItemType;
import com.mivevex.shared.data.Money;

import java.util.Currency;

/**
 * The item being bought: art, title, artist, what it is and its price for the quantity.
 */
public class SaleItemHolder extends BaseHolder {
  private final ArtView image;
  private final TextView title;
  private final TextView subtitle;
  private final TextView details;
  private final TextView price;

  public SaleItemHolder(View itemView) {
    super(itemView);
    image = itemView.findViewById(R.id.item_image);
    title = itemView.findViewById(R.id.title);
    subtitle = itemView.findViewById(R.id.subtitle);
    details = itemView.findViewById(R.id.details);
    price = itemView.findViewById(R.id.price);
  }

  /**
   * The server's display values win; before the first grouping the ones the buy screen attached
   * are used.
   */
  public void bind(SaleItem item, Currency currency) {
    Resources res = itemView.getResources();
    SaleItemDisplay display = item.getItemDisplay() != null ? item.getItemDisplay() : item.getTransientItemDisplay();
    PackageInfo packageInfo = item.getPackageInfo() != null ? item.getPackageInfo() : item.getTransientPackageInfo();

    title.setText(display == null ? null : display.getItemTitle());
    subtitle.setText(display == null ? null : res.getString(R.string.purchase_flow_by_artist, display.getArtistName()));

    CharSequence kind;
    // Only a PACKAGE that has package info uses its own type and option text, joined as "Shirt,
    // Large". Any other case shows the digital-track string for tracks and the digital-album
    // string for every other type.
    if (item.getItemType() == SaleItemType.PACKAGE && packageInfo != null) {
      kind = packageInfo.getOptionDisplay() == null ? packageInfo.getTypeDisplay()
          : packageInfo.getTypeDisplay() + ", " + packageInfo.getOptionDisplay();
    } else {
      kind = res.getString(item.getItemType() == SaleItemType.TRACK ? R.string.digital_track : R.string.digital_album);
    }
    // A quantity of 3 turns "Vinyl" into "Vinyl × 3"; a quantity of 1 or less shows the kind
    // alone.
    details.setText(item.getQuantity() > 1 ? kind + " \u00D7 " + item.getQuantity() : kind);

    // The display's subtotal comes first. Otherwise the item's own subtotal is used only when the
    // item has a unit price, and the price text is left blank when neither applies.
    Money subTotal = display != null && display.getSubTotal() != null ? display.getSubTotal()
        : (item.getUnitPrice() != null ? item.getSubTotal() : null);
    price.setText(subTotal == null ? null : Money.format(subTotal.getAmount(), currency));

    // Package art is a merch image; anything else shows the item's artwork.
    if (packageInfo != null && packageInfo.getImageId() != null && packageInfo.getImageId() > 0) {
      Image.loadMerchIntoPurchasingImage(image, packageInfo.getImageId());
    } else if (display != null && display.getImageID() != null && display.getImageID() > 0) {
      Artwork.loadIntoPurchasingImage(image, display.getImageID());
    } else {
      image.setImageDrawable(null);
    }
  }
}
