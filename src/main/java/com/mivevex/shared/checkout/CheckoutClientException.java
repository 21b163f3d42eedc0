/*
 * Serves as the base checked exception for checkout failures. It turns server error codes into the
 * matching checkout exceptions. A code reaches toCheckoutException as a throwable's localized
 * message, goes through fromErrorCode's lookup table, and comes back as a specific exception when
 * the code is known. Otherwise the original throwable is returned unchanged.
 * isSecurityCodeMismatch then recognizes one translated case.
 */
package com.mivevex.shared.checkout;

import app.checkout.AddressMismatchException;
import app.checkout.CardAmountRejectedException;
import app.checkout.CardDeclinedException;
import app.checkout.CardRefusedException;
import app.checkout.CurrencyRejectedException;
import app.checkout.GenericCardDeclinedException;
import app.checkout.GiftBalanceDisabledException;
import app.checkout.GiftBalanceUnavailableException;
import app.checkout.InsufficientFundsException;
import app.checkout.InvalidCardNumberException;
import app.checkout.ItemUnavailableException;
import app.checkout.OrderContentsChangedException;
import app.checkout.PaymentAlreadyCompletedException;
import app.checkout.PaymentErrorException;
import app.checkout.PlaceOrderException;
import app.checkout.PriceChangedException;
import app.checkout.QuantityUnavailableException;
import app.checkout.SavedCardChangedException;
import app.checkout.SavedCardUnsupportedException;
import app.checkout.ShippingDetailsNotFoundException;
import app.checkout.ShippingProblemException;
import app.checkout.SoldOutException;
import app.checkout.SubscriberRequiredException;
import app.checkout.TemporaryProblemException;
import app.checkout.UnexpectedProblemException;
import app.checkout.VerbalAuthRequiredException;
import app.checkout.ZipCodeRequiredException;

public class CheckoutClientException extends Exception {
    public CheckoutClientException() {}

    public CheckoutClientException(String message) { super(message); }

    /**
     * Maps a server error code to its exception; null if the code is unknown.
     */
    public static CheckoutClientException fromErrorCode(String errorCode) {
        // A missing code is treated the same as an unknown one.
        if (errorCode == null) {
            return null;
        }
        // Matching is exact and case-sensitive, and several codes share one exception. For
        // example, "CheckoutClient::CreditCardError" and "CheckoutClient::CreditCardUnknownError"
        // both produce UnexpectedProblemException. Each call returns a new instance.
        switch(errorCode) {
            case "CheckoutClient::CannotUseSavedCardError": return new SavedCardUnsupportedException();
            case "CheckoutClient::CreditCardAmbiguousError": return new PaymentErrorException();
            case "CheckoutClient::CreditCardCommunicationError": return new TemporaryProblemException();
            case "CheckoutClient::CreditCardDeclinedError": return new CardDeclinedException();
            case "CheckoutClient::CreditCardError": return new UnexpectedProblemException();
            case "CheckoutClient::CreditCardFailedAvsCheckError": return new AddressMismatchException();
            case "CheckoutClient::CreditCardInsufficientFundsError": return new InsufficientFundsException();
            case "CheckoutClient::CreditCardInvalidAmountError": return new CardAmountRejectedException();
            case "CheckoutClient::CreditCardInvalidCardNumberError": return new InvalidCardNumberException();
            case "CheckoutClient::CreditCardInvalidCurrencyCodeError": return new CurrencyRejectedException();
            case "CheckoutClient::CreditCardInvalidExpiryDateError": return new GenericCardDeclinedException();
            case "CheckoutClient::CreditCardInvalidSavedCardError": return new SavedCardChangedException();
            case "CheckoutClient::CreditCardReferralError": return new VerbalAuthRequiredException();
            case "CheckoutClient::CreditCardSecurityCodeMismatchError": return new CardRefusedException();
            case "CheckoutClient::CreditCardUnknownError": return new UnexpectedProblemException();
            case "CheckoutClient::CreditCardCaptureError": return new PaymentAlreadyCompletedException();
            case "CheckoutClient::GiftBalanceDisabledError": return new GiftBalanceDisabledException();
            case "CheckoutClient::GiftBalanceFrozenError": return new GiftBalanceUnavailableException();
            case "CheckoutClient::InconsistentAddressError": return new ShippingProblemException();
            case "CheckoutClient::ItemChangedError": return new OrderContentsChangedException();
            case "CheckoutClient::ItemNotAvailableError": return new ItemUnavailableException();
            case "CheckoutClient::MissingTokenError": return new PlaceOrderException();
            case "CheckoutClient::NoShippingDetailsError": return new ShippingDetailsNotFoundException();
            case "CheckoutClient::NotASubscriberError": return new SubscriberRequiredException();
            case "CheckoutClient::PostalCodeConfirmationError": return new ZipCodeRequiredException();
            case "CheckoutClient::PriceOutOfRangeError": return new PriceChangedException();
            case "CheckoutClient::QuantityTooHighError": return new QuantityUnavailableException();
            case "CheckoutClient::SoldOutError": return new SoldOutException();
            default: return null;
        }
    }

    /**
     * Only CreditCardSecurityCodeMismatchError maps to CardRefusedException. A throwable still
     * carrying that code as its message, because it was never passed through toCheckoutException,
     * returns false here.
     */
    public static boolean isSecurityCodeMismatch(Throwable checkoutException) {
        return checkoutException instanceof CardRefusedException;
    }


    /**
     * The localized message is used as the error code. A message of "CheckoutClient::SoldOutError"
     * returns a new SoldOutException in place of t, and that new exception does not link back to
     * t. A null or unrecognized message returns t itself.
     */
    public static Throwable toCheckoutException(Throwable t) {
        if (t == null) {
            return null;
        }
        CheckoutClientException checkoutException = fromErrorCode(t.getLocalizedMessage());
        return checkoutException == null ? t : checkoutException;
    }
}
