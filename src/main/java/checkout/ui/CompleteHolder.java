package checkout.ui;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.mivevex.androix.R;
import com.mivevex.shared.checkout.data.PaymentMethod;

import app.commerce.CheckoutState;

/**
 * The button that sends the order, labelled for the payment method in use.
 */
public class CompleteHolder extends BaseHolder {
  private final Button button;
  private final TextView note;

  public CompleteHolder(View itemView) {
    super(itemView);
    button = itemView.findViewById(R.id.complete_button);
    note = itemView.findViewById(R.id.complete_note);
  }

  /**
   * PayPal continues on PayPal's pages; a saved card that needs its security code says so. While
   * the order can't be sent, the button is disabled and the note tells why.
   */
  public void bind(PaymentMethod method, boolean needsCvv, View.OnClickListener listener, CheckoutState state) {
    if (method == PaymentMethod.PAYPAL) {
      button.setText(R.string.purchase_flow_continue_paypal);
    } else if (needsCvv) {
      button.setText(R.string.purchase_flow_verify_and_complete);
    } else {
      button.setText(R.string.purchase_flow_complete_purchase);
    }
    button.setOnClickListener(listener);

    boolean canSubmit = state.canSubmit();
    button.setEnabled(canSubmit);
    note.setVisibility(canSubmit ? View.GONE : View.VISIBLE);
    if (!canSubmit) {
      note.setText(R.string.util_label_offline_alert);
    }
  }
}
