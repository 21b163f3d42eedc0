/*
 * Common base for card and payment failures, separate from order-content failures.
 */
package app.checkout;

import com.mivevex.shared.checkout.CheckoutClientException;

public class PaymentException extends CheckoutClientException {
}
