/*
 * Payment failure whose message says gift balance checkouts are disabled.
 */
package app.checkout;

public class GiftBalanceDisabledException extends PaymentException {
  @Override
  public String getLocalizedMessage() {
    return "Gift balance checkouts are currently disabled.";
  }
}
