/*
 * Checks how CheckoutClientException maps server error codes: a known code becomes its checkout
 * exception, any other throwable comes back as is, a null code yields null, and
 * isSecurityCodeMismatch holds only for the security code mismatch code, not for a declined card.
 */
package com.mivevex.shared.checkout;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.checkout.SoldOutException;
import org.junit.Test;

public class CheckoutClientExceptionTest {

    @Test
    public void serverCodesMapToTheirExceptionAndOthersPassThrough() {
        assertTrue(CheckoutClientException.toCheckoutException(
                new Exception("CheckoutClient::SoldOutError")) instanceof SoldOutException);
        Throwable unknown = new Exception("something else");
        // assertSame rather than assertEquals, because an unrecognised throwable must come back as
        // the very same instance and not as a wrapper.
        assertSame(unknown, CheckoutClientException.toCheckoutException(unknown));
        assertNull(CheckoutClientException.fromErrorCode(null));
        assertTrue(CheckoutClientException.isSecurityCodeMismatch(CheckoutClientException.fromErrorCode(
                "CheckoutClient::CreditCardSecurityCodeMismatchError")));
        assertFalse(CheckoutClientException.isSecurityCodeMismatch(CheckoutClientException.fromErrorCode(
                "CheckoutClient::CreditCardDeclinedError")));
    }
}
