/*
 * Acts as the base for payment submissions. Each subclass fixes its payment method and supplies
 * its endpoint path and buyer. The method field is transient, so default serialization leaves it
 * out.
 */
package com.mivevex.shared.checkout.data;

import com.mivevex.shared.util.BCLog;

public abstract class PaymentDetail {
    private static final BCLog log = BCLog.apiLog;

    public PaymentDetail(PaymentMethod method) {
        this.method = method;
    }

    private transient PaymentMethod method;

    public abstract String getPath();

    public abstract Buyer getBuyer();

    public PaymentMethod getMethod() {
        return method;
    }
}
