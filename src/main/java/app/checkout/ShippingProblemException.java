/*
 * Order failure reporting a problem with the order's shipping details.
 */
package app.checkout;

public class ShippingProblemException extends OrderCheckoutException {
  @Override
  public String getLocalizedMessage() {
    return "There was a problem with the shipping details for this order.";
  }
}
