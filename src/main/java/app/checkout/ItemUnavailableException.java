/*
 * Order failure saying an item is gone and the order needs updating.
 */
package app.checkout;

public class ItemUnavailableException extends OrderCheckoutException {
  @Override
  public String getLocalizedMessage() {
    return "This item is no longer available. Please go back to update your order.";
  }
}
