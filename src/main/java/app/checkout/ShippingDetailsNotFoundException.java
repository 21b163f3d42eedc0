/*
 * Order failure reporting that the order's shipping details could not be found.
 */
package app.checkout;

public class ShippingDetailsNotFoundException extends OrderCheckoutException {
  @Override
  public String getLocalizedMessage() {
    return "There was a problem finding the shipping details for this order.";
  }
}
