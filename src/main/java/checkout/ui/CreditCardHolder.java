package checkout.ui;

import android.content.res.Resources;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivevex.androix.R;
import com.mivevex.shared.checkout.data.CreditCard;

import java.util.Locale;

import payment.CardBrands;

/**
 * The card payment row: the card in use, or the prompt to add one.
 */
public class CreditCardHolder extends BaseHolder {
  private final ImageView check;
  private final ImageView cardImage;
  private final TextView label;
  private final TextView expiredLabel;

  public CreditCardHolder(View itemView) {
    super(itemView);
    check = itemView.findViewById(R.id.card_check);
    cardImage = itemView.findViewById(R.id.card);
    label = itemView.findViewById(R.id.card_label);
    expiredLabel = itemView.findViewById(R.id.card_label_expired);
  }

  /**
   * A card that is shown is the one in use, so it is checked like a selected row.
   */
  public void bind(CreditCard card, boolean isSelected) {
    Resources res = itemView.getResources();
    check.setVisibility(isSelected || card != null ? View.VISIBLE : View.INVISIBLE);
    if (card == null) {
      cardImage.setImageResource(CardBrands.iconForBrand(null));
      label.setText(R.string.settings_add_card);
      expiredLabel.setVisibility(View.GONE);
    } else {
      cardImage.setImageResource(CardBrands.iconForBrand(card.getBrandSlug()));
      // A fixed locale keeps the last four digits in ASCII.
      label.setText(String.format(Locale.US, res.getString(R.string.purchase_flow_confirm_order_card_label), card.getLast4()));
      expiredLabel.setVisibility(card.isExpired() ? View.VISIBLE : View.GONE);
    }
  }
}
