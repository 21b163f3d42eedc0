package app.checkout;

/**
 * Card declined because the issuer won't process the currency.
 */
public class CurrencyRejectedException extends CardDeclinedException {
  /**
   * Replaces the inherited decline text with a currency-specific message.
   */
  @Override
  public String getLocalizedMessage() {
    return "Your card issuer won\u2019t process this currency. Please use another card.";
  }
}
