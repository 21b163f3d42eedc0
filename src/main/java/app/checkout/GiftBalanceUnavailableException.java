/*
 * Payment failure telling the user their gift card balance is unusable.
 */
package app.checkout;

public class GiftBalanceUnavailableException extends PaymentException {
  @Override
  public String getLocalizedMessage() {
    return "Sorry, your gift card balance can\u2019t be used at this time.";
  }
}
