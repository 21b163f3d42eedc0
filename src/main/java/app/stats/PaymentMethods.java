/*
 * Maps a checkout payment detail object to the short type string used in stats: PayPal, new card
 * or saved card.
 */
package app.stats;

import com.mivevex.shared.checkout.data.CreditCardPaymentDetail;
import com.mivevex.shared.checkout.data.PayPalPaymentDetail;
import com.mivevex.shared.checkout.data.PaymentDetail;
import com.mivevex.shared.checkout.data.SavedCardPaymentDetail;

public class PaymentMethods {
    public static String PAYPAL_TYPE = "paypal";
    public static String NEW_CARD_TYPE = "new_card";
    public static String SAVED_CARD_TYPE = "saved_card";

    /**
     * The instanceof checks run in the order PayPal, new card, saved card, so a subclass of an
     * earlier type takes that tag; null or any other PaymentDetail type returns null.
     */
    public static String typeFor(PaymentDetail details) {
        String paymentMethod = null;
        if (details instanceof PayPalPaymentDetail) {
            paymentMethod = PAYPAL_TYPE;
        } else if (details instanceof CreditCardPaymentDetail) {
            paymentMethod = NEW_CARD_TYPE;
        } else if (details instanceof SavedCardPaymentDetail) {
            paymentMethod = SAVED_CARD_TYPE;
        }
        return paymentMethod;
    }
}
