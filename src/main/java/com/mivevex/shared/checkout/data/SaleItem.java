/*
 * Holds one checkout line: the item bought (id, type, option), optional discount and download
 * references, quantity, unit price, shipping address, and display and package data. The subtotal
 * is worked out from unit price and quantity, not stored. Display and package info each exist
 * twice. The serialized fields are read through getItemDisplay and getPackageInfo. The transient
 * copies are filled only through their own setters and are dropped by Java serialization.
 */
package com.mivevex.shared.checkout.data;

import com.mivevex.shared.data.Money;

import java.io.Serializable;

public class SaleItem implements Serializable {

    private Long discountId;
    private DiscountType discountType;
    private Long downloadId;
    private DownloadType downloadType;
    private Long itemId;
    private SaleItemType itemType;
    private Long optionId;
    private PackageInfo packageInfo;
    private int quantity;
    private ShippingAddress shippingAddress;
    private Money unitPrice;

    private SaleItemDisplay display;

    /**
     * Marked transient, so both fields are null after Java deserialization and must be set again
     * by the caller.
     */
    private transient SaleItemDisplay transientDisplay;
    private transient PackageInfo transientPackageInfo;

    public Long getDiscountId() {
        return discountId;
    }

    public DiscountType getDiscountType() {
        return discountType;
    }

    public Long getDownloadId() {
        return downloadId;
    }

    public DownloadType getDownloadType() {
        return downloadType;
    }

    public SaleItemDisplay getItemDisplay() {
        return this.display;
    }

    public long getItemId() {
        return this.itemId;
    }

    public SaleItemType getItemType() {
        return this.itemType;
    }

    public Long getOptionId() {
        return this.optionId;
    }

    public PackageInfo getPackageInfo() {
        return this.packageInfo;
    }

    public int getQuantity() {
        return this.quantity;
    }

    public ShippingAddress getShippingAddress() {
        return this.shippingAddress;
    }

    /**
     * The product is long times int, so the Money(long, Currency) constructor is chosen and the
     * value stays in hundredths with no further scaling: 250 at quantity 3 gives 750 in the unit
     * price's currency. unitPrice must be set first.
     */
    public Money getSubTotal() {
        return new Money(this.unitPrice.getAmount() * this.quantity, this.unitPrice.getCurrency());
    }

    public SaleItemDisplay getTransientItemDisplay() {
        return transientDisplay;
    }

    public PackageInfo getTransientPackageInfo() {
        return transientPackageInfo;
    }

    public Money getUnitPrice() {
        return this.unitPrice;
    }

    /**
     * Compares by identity; an unset item type gives false.
     */
    public boolean isPackage () {
        return this.itemType == SaleItemType.PACKAGE;
    }



    public void setDiscountId(Long discountId) {
        this.discountId = discountId;
    }

    public void setDiscountType(DiscountType discountType) {
        this.discountType = discountType;
    }

    public void setDownloadId(Long downloadId) {
        this.downloadId = downloadId;
    }

    public void setDownloadType(DownloadType downloadType) {
        this.downloadType = downloadType;
    }

    public void setItemId(Long itemId) {
        this.itemId = itemId;
    }

    public void setItemType(SaleItemType itemType) {
        this.itemType = itemType;
    }

    public void setOptionId(Long optionId) {
        this.optionId = optionId;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public void setShippingAddress(ShippingAddress shippingAddress) {
        this.shippingAddress = shippingAddress;
    }

    public void setTransientItemDisplay(SaleItemDisplay transientDisplay) {
        this.transientDisplay = transientDisplay;
    }

    public void setTransientPackageInfo(PackageInfo transientPackageInfo) {
        this.transientPackageInfo = transientPackageInfo;
    }

    public void setUnitPrice(Money unitPrice) {
        this.unitPrice = unitPrice;
    }
}
