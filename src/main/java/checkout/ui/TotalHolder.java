/*
 * Fills the totals block of the checkout list from an Order's Totals. When there are no totals,
 * each bind clears the block. Otherwise it sets the subtotal and total, shows or hides shipping
 * and tax through bindOptional, and decides whether a converted estimate line appears. Shipping
 * and tax hide their whole row views, not just the amounts, so a hidden row leaves no gap.
 */
package checkout.ui;

import android.view.View;
import android.widget.TextView;

import com.mivevex.androix.R;
import com.mivevex.shared.checkout.data.Order;
import com.mivevex.shared.checkout.data.Totals;
import com.mivevex.shared.data.Money;

import java.util.Currency;

/**
 * Subtotal, shipping, tax and total of the grouped order, in the order's currency, plus an
 * estimate in the buyer's own currency when the two differ.
 */
public class TotalHolder extends BaseHolder {
  private final TextView subtotal;
  private final View shippingRow;
  private final TextView shipping;
  private final View taxRow;
  private final TextView tax;
  private final TextView total;
  private final TextView convertedTotal;

  public TotalHolder(View itemView) {
    super(itemView);
    subtotal = itemView.findViewById(R.id.subtotal);
    shippingRow = itemView.findViewById(R.id.shipping_row);
    shipping = itemView.findViewById(R.id.shipping);
    taxRow = itemView.findViewById(R.id.tax_row);
    tax = itemView.findViewById(R.id.tax);
    total = itemView.findViewById(R.id.total);
    convertedTotal = itemView.findViewById(R.id.converted_total);
  }

  /**
   * Shipping and tax rows show only for non-zero amounts. PayPal converts the charge itself, so
   * PayPal-only orders word the estimate accordingly.
   */
  public void bind(Order order, boolean payPalOnly, boolean hasStoredCard, Currency currency, Currency localCurrency) {
    Totals totals = order == null ? null : order.getTotals();
    // A null order, or an order without totals, blanks every amount and hides the optional rows,
    // so a reused row shows nothing stale.
    if (totals == null) {
      subtotal.setText(null);
      shippingRow.setVisibility(View.GONE);
      taxRow.setVisibility(View.GONE);
      total.setText(null);
      convertedTotal.setVisibility(View.GONE);
      return;
    }

    subtotal.setText(format(totals.getSubTotal(), currency));
    bindOptional(shippingRow, shipping, totals.getShipping(), currency);
    bindOptional(taxRow, tax, totals.getTax(), currency);
    total.setText(format(totals.getTotal(), currency));

    Money estimate = totals.getTotalEstimate();
    // The estimate shows only when it is present and the local currency is known and differs, e.g.
    // an order in EUR for a buyer in USD; with the same currency it is hidden.
    if (estimate != null && localCurrency != null && !localCurrency.equals(currency)) {
      int template = payPalOnly ? R.string.purchase_flow_total_estimate_paypal : R.string.purchase_flow_total_estimate;
      convertedTotal.setText(itemView.getResources().getString(template, Money.format(estimate.getAmount(), localCurrency)));
      convertedTotal.setVisibility(View.VISIBLE);
    } else {
      convertedTotal.setVisibility(View.GONE);
    }
  }

  private static void bindOptional(View row, TextView text, Money amount, Currency currency) {
    // A zero amount is treated like a missing one, so free shipping hides its row instead of
    // showing a zero price.
    boolean show = amount != null && amount.getAmount() != 0;
    row.setVisibility(show ? View.VISIBLE : View.GONE);
    text.setText(show ? format(amount, currency) : null);
  }

  /**
   * Accepts null so that an absent subtotal or total shows as empty text.
   */
  private static String format(Money amount, Currency currency) {
    return amount == null ? null : Money.format(amount.getAmount(), currency);
  }
}
