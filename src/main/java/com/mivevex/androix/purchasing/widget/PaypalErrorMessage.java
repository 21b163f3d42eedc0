package com.mivevex.androix.purchasing.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Pair;
import android.widget.TextView;

import com.mivevex.androix.R;

/**
 * The message of a failed PayPal payment, from the error page's parameters.
 */
public class PaypalErrorMessage extends TextView {
  /** The error code used when the store itself answered 500. */
  public static final int ERROR_SERVER = 500;

  public PaypalErrorMessage(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * Shows the store's message, or a generic one, with the payment id to quote to support. Returns
   * whether the payment can be retried (a PayPal error code, such as a declined funding source)
   * and whether to point to support (server errors, or a payment that may have gone through).
   */
  public Pair<Boolean, Boolean> setError(String errorMessage, int errorCode, String phase, String paymentId) {
    String text;
    if (!TextUtils.isEmpty(errorMessage)) {
      text = errorMessage;
    } else if (errorCode == ERROR_SERVER) {
      text = getContext().getString(R.string.purchase_flow_paypal_error_server);
    } else {
      text = getContext().getString(R.string.purchase_flow_paypal_error_generic);
    }
    if (!TextUtils.isEmpty(paymentId)) {
      text = text + "\n\n" + getContext().getString(R.string.purchase_flow_paypal_error_payment_id, paymentId);
    }
    setText(text);

    boolean retry = errorCode > 0 && errorCode != ERROR_SERVER;
    boolean support = errorCode == ERROR_SERVER || "1".equals(phase) || !TextUtils.isEmpty(paymentId);
    return new Pair<>(retry, support);
  }
}
