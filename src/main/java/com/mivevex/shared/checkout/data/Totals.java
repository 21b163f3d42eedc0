/*
 * Groups an order's money figures: subtotal, additional contribution, tax, shipping, total and a
 * total estimate. Values are stored as given, with no arithmetic or currency check, so total need
 * not equal the sum of the parts.
 */
package com.mivevex.shared.checkout.data;

import com.mivevex.shared.data.Money;

import java.io.Serializable;

public class Totals implements Serializable {
    private Money additionalContributionTotal;
    private Money shipping;
    private Money subTotal;
    private Money tax;
    private Money total;
    private Money totalEstimate;

    /**
     * Leaves all six fields null.
     */
    public Totals () { }

    /**
     * Every argument is Money, so a swapped pair still compiles; callers must follow this order,
     * which differs from the field order above.
     */
    public Totals (Money subTotal, Money additionalContributionTotal, Money tax, Money shipping, Money total, Money totalEstimate) {
        this.subTotal = subTotal;
        this.additionalContributionTotal = additionalContributionTotal;
        this.tax = tax;
        this.shipping = shipping;
        this.total = total;
        this.totalEstimate = totalEstimate;
    }

    public Money getAdditionalContributionTotal() {
        return additionalContributionTotal;
    }

    public Money getShipping() {
        return shipping;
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

    public Money getTotalEstimate() { return totalEstimate; }

    @Override
    public String toString() {
        return "Totals{" +
                "subTotal=" + subTotal +
                ", additionalContributionTotal=" + additionalContributionTotal +
                ", tax=" + tax +
                ", shipping=" + shipping +
                ", total=" + total +
                ", totalEstimate=" + totalEstimate +
                '}';
    }
}
