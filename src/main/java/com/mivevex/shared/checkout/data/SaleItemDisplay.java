/*
 * Carries the values a UI shows for one sale item: artist and two title lines, image and item ids,
 * a preorder flag, and the item's shipping, subtotal, tax and total as Money, with a second Totals
 * set kept beside them. The class only stores and returns what its setters were given. It computes
 * nothing and does not check the totals against one another or against the currency.
 */
package com.mivevex.shared.checkout.data;

import com.mivevex.shared.data.Money;

import java.io.Serializable;

public class SaleItemDisplay implements Serializable {

    private String artistName;
    private Totals convertedTotals;
    /**
     * A plain string kept apart from the Money fields, each of which carries its own Currency;
     * nothing here keeps them in agreement.
     */
    private String currency;
    /**
     * Boxed, so a missing image stays null, unlike itemID, which reads as 0 when never set.
     */
    private Long imageID;
    private long itemID;
    private String itemTitle;
    private String itemTitle2;
    private boolean preorder;
    private Money shipping;
    private Money subTotal;
    private Money tax;
    private Money total;

    public String getArtistName() {
        return this.artistName;
    }

    public Totals getConvertedTotals() {
        return convertedTotals;
    }

    public String getCurrency() {
        return this.currency;
    }

    public Long getImageID() {
        return this.imageID;
    }

    public long getItemID() {
        return this.itemID;
    }

    public String getItemTitle() {
        return this.itemTitle;
    }

    public String getItemTitle2() {
        return this.itemTitle2;
    }

    public Money getShipping() {
        return this.shipping;
    }

    public Money getSubTotal() {
        return subTotal;
    }

    public Money getTax() {
        return tax;
    }

    public Money getTotal() {
        return total;
    }

    public boolean isPreorder() {
        return this.preorder;
    }

    public void setArtistName(String artistName) {
        this.artistName = artistName;
    }

    public void setConvertedTotals(Totals convertedTotals) {
        this.convertedTotals = convertedTotals;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setImageID(Long imageID) {
        this.imageID = imageID;
    }

    public void setItemID(long itemID) {
        this.itemID = itemID;
    }

    public void setItemTitle(String itemTitle) {
        this.itemTitle = itemTitle;
    }

    public void setItemTitle2(String itemTitle2) {
        this.itemTitle2 = itemTitle2;
    }

    public void setPreorder(boolean preorder) {
        this.preorder = preorder;
    }

    public void setShipping(Money shipping) {
        this.shipping = shipping;
    }

    public void setSubTotal(Money subTotal) {
        this.subTotal = subTotal;
    }

    public void setTax(Money tax) {
        this.tax = tax;
    }

    public void setTotal(Money total) {
        this.total = total;
    }
}
