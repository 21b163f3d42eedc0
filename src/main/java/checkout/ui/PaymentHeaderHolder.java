package checkout.ui;

import android.view.View;
import android.widget.TextView;

import com.mivevex.androix.R;

/**
 * Heads the payment rows and shows the payment error, if any.
 */
public class PaymentHeaderHolder extends BaseHolder {
  private final TextView title;
  private final TextView error;

  public PaymentHeaderHolder(View itemView) {
    super(itemView);
    title = itemView.findViewById(R.id.title);
    error = itemView.findViewById(R.id.payment_error);
  }

  /**
   * With a stored card the header offers to change the method; PayPal-only orders say so.
   */
  public void bind(boolean payPalOnly, boolean hasStoredCard, String paymentError) {
    if (payPalOnly) {
      title.setText(R.string.purchase_flow_payment_paypal_only);
    } else if (hasStoredCard) {
      title.setText(R.string.purchase_flow_payment_change);
    } else {
      title.setText(R.string.purchase_flow_payment_choose);
    }

    error.setVisibility(paymentError == null ? View.GONE : View.VISIBLE);
    error.setText(paymentError);
  }
}
