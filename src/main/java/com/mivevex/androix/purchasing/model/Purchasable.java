package com.mivevex.androix.purchasing.model;

import java.io.Serializable;

/**
 * Something that can be bought: its price terms and what it is. Passed between the purchase
 * screens as an intent extra, so implementations must be serializable.
 */
public interface Purchasable extends Serializable {
    PurchaseInfo getPurchaseInfo();

    PurchasableMetaData getPurchasableMetadata();
}
