/*
 * Order failure saying some items need a subscriber login and must be re-added.
 */
package app.checkout;

public class SubscriberRequiredException extends OrderCheckoutException {
  @Override
  public String getLocalizedMessage() {
    return "Some of your order items require you to log in as a subscriber. Please try adding those items again.";
  }
}
