package checkout.ui;

import android.view.View;
import android.widget.TextView;

import com.mivevex.androix.R;
import com.mivevex.shared.checkout.data.ShippingAddress;
import com.mivevex.shared.data.Country;

/**
 * Where a package ships to, with the error that blocks checkout when the address is missing.
 */
public class ShippingAddressHolder extends BaseHolder {
  private final TextView address;
  private final TextView error;

  public ShippingAddressHolder(View itemView) {
    super(itemView);
    address = itemView.findViewById(R.id.shipping_address);
    error = itemView.findViewById(R.id.shipping_error);
  }

  /**
   * A null address shows the prompt to add one. Tapping the address edits it.
   */
  public void bind(ShippingAddress shippingAddress, boolean isSelected, String shippingError, View.OnClickListener editListener) {
    if (shippingAddress == null) {
      address.setText(R.string.purchase_flow_add_shipping_address);
    } else {
      address.setText(Country.constructAddress(itemView.getResources(), shippingAddress));
    }
    address.setSelected(isSelected);
    address.setOnClickListener(editListener);

    error.setVisibility(shippingError == null ? View.GONE : View.VISIBLE);
    error.setText(shippingError);
  }
}
