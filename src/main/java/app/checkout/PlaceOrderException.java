/*
 * Order failure with a generic retry message for order placement.
 */
package app.checkout;

public class PlaceOrderException extends OrderCheckoutException {
  @Override
  public String getLocalizedMessage() {
    return "There was a problem placing your order. Please try again.";
  }
}
