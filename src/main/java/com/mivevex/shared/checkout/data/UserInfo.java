package com.mivevex.shared.checkout.data;

/**
 * The buyer's saved checkout details in a group orders answer ("user_info").
 */
public class UserInfo {

    private boolean verifyCard;
    private CreditCard storedCard;
    private PaymentPreference paymentPreference;

    /** Whether the stored card's CVV must be entered again before it is charged. */
    public boolean shouldVerifyCard() {
        return verifyCard;
    }

    /** Null when no card is saved. */
    public CreditCard getStoredCard() {
        return storedCard;
    }

    public PaymentPreference getPaymentPreference() {
        return paymentPreference;
    }
}
