/*
 * Order failure reporting that the order changed mid-payment, asking for an update and retry.
 */
package app.checkout;

public class OrderContentsChangedException extends OrderCheckoutException {
  @Override
  public String getLocalizedMessage() {
    return "Your order contents changed while you were making the payment. Please go back to update your order and try again.";
  }
}
