package payment;

import com.mivevex.androix.R;

/**
 * Card artwork by the brand slug the card form reports (e.g. "visa", "master").
 */
public class CardBrands {

  /**
   * The brand's icon; a plain card for brands without their own.
   */
  public static int iconForBrand(String brandSlug) {
    if (brandSlug == null) {
      return R.drawable.card_generic;
    }
    switch (brandSlug) {
      case "visa":
        return R.drawable.card_visa;
      case "master":
      case "mastercard":
        return R.drawable.card_mastercard;
      case "american_express":
      case "amex":
        return R.drawable.card_amex;
      case "discover":
        return R.drawable.card_discover;
      default:
        return R.drawable.card_generic;
    }
  }
}
