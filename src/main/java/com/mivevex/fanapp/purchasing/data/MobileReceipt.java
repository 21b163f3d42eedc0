package com.mivevex.fanapp.purchasing.data;

import com.mivevex.shared.checkout.data.ShippingAddress;

import java.util.ArrayList;
import java.util.List;

/**
 * Receipt of a completed order: the items bought, where the receipt email went and, for a buyer
 * without a login, the tokens that let them sign up or log in to own the items.
 */
public class MobileReceipt {
    private List<MobileReceiptItem> items;
    private String paypalEmail;
    private String paypalEmailSig;
    private boolean hasFanAccount;
    private String signupToken;
    private String signupTokenSig;
    private ShippingAddress shippingAddress;

    /**
     * Never null; empty when the receipt lists no items.
     */
    public List<MobileReceiptItem> getItems() {
        return items == null ? new ArrayList<MobileReceiptItem>() : items;
    }

    public String getPaypalEmail() {
        return paypalEmail;
    }

    public String getPaypalEmailSig() {
        return paypalEmailSig;
    }

    public boolean getHasFanAccount() {
        return hasFanAccount;
    }

    public String getSignupToken() {
        return signupToken;
    }

    public String getSignupTokenSig() {
        return signupTokenSig;
    }

    public ShippingAddress getShippingAddress() {
        return shippingAddress;
    }

    /**
     * The download of the first item, which is the one the receipt screen shows; null without
     * items.
     */
    public Long getDownloadId() {
        return getItems().isEmpty() ? null : getItems().get(0).getDownloadId();
    }

    public String getDownloadType() {
        return getItems().isEmpty() ? null : getItems().get(0).getDownloadType();
    }
}
