package checkout.ui;

import android.view.View;

import com.mivevex.androix.R;

/**
 * The PayPal payment row.
 */
public class PayPalHolder extends BaseHolder {
  private final View check;

  public PayPalHolder(View itemView) {
    super(itemView);
    check = itemView.findViewById(R.id.paypal_check);
  }

  /**
   * With a stored card this row only appears while PayPal is the method in use, so it is checked.
   */
  public void bind(boolean isSelected, boolean hasStoredCard) {
    check.setVisibility(isSelected || hasStoredCard ? View.VISIBLE : View.INVISIBLE);
  }
}
