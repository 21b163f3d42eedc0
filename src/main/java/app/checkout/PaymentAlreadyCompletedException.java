/*
 * Payment failure saying the payment already went through and pointing to the emailed receipt.
 */
package app.checkout;

public class PaymentAlreadyCompletedException extends PaymentException {
  @Override
  public String getLocalizedMessage() {
    return "This payment has already gone through. Please check your email for a receipt.";
  }
}
