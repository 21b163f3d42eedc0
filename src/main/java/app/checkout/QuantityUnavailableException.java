/*
 * Order failure saying the requested quantity exceeds what is currently available.
 */
package app.checkout;

public class QuantityUnavailableException extends OrderCheckoutException {
  @Override
  public String getLocalizedMessage() {
    return "You wanted more of the item than is currently available. Please update your order and try again.";
  }
}
