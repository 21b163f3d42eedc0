package com.mivevex.androix.purchasing.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivevex.androix.R;
import com.mivevex.androix.purchasing.model.PurchaseInfo;
import com.mivevex.fanapp.purchasing.data.Discount;

import app.util.CurrencyFormatter;

/**
 * The buy screen's action: the checkout button, or the free download button of a name-your-price
 * item bought for nothing, with a line saying what is still missing.
 */
public class CheckoutButtonContainer extends LinearLayout {
  /** Nothing (valid) entered yet: checkout is disabled. */
  public static final int STATE_INCOMPLETE = 0;
  /** Ready to check out. */
  public static final int STATE_READY = 1;
  /** A free download whose details are complete. */
  public static final int STATE_FREE_DOWNLOAD = 2;
  /** The price entered is below the minimum. */
  public static final int STATE_BELOW_MINIMUM = 3;
  /** The package needs an option picked. */
  public static final int STATE_NEEDS_OPTION = 4;

  private final Button checkoutButton;
  private final Button nypZeroButton;
  private final TextView message;
  private PurchaseInfo purchaseInfo;
  private String itemType;
  private Discount.DiscountedResult discount;

  public CheckoutButtonContainer(Context context, AttributeSet attrs) {
    super(context, attrs);
    setOrientation(VERTICAL);
    inflate(context, R.layout.checkout_button_container, this);
    checkoutButton = findViewById(R.id.checkout_button);
    nypZeroButton = findViewById(R.id.nyp_zero_button);
    message = findViewById(R.id.checkout_message);
    setState(STATE_INCOMPLETE);
  }

  public void setOnCheckoutClicked(View.OnClickListener listener) {
    checkoutButton.setOnClickListener(listener);
  }

  public void setOnNYPZeroClicked(View.OnClickListener listener) {
    nypZeroButton.setOnClickListener(listener);
  }

  /**
   * The price terms the minimum is worked out from; type is the item type ("t" has the smaller
   * minimum).
   */
  public void bind(PurchaseInfo info, String type, Discount.DiscountedResult discountResult) {
    purchaseInfo = info;
    itemType = type;
    discount = discountResult;
  }

  public void setState(int state) {
    boolean free = state == STATE_FREE_DOWNLOAD;
    nypZeroButton.setVisibility(free ? VISIBLE : GONE);
    checkoutButton.setVisibility(free ? GONE : VISIBLE);
    checkoutButton.setEnabled(state == STATE_READY);

    if (state == STATE_BELOW_MINIMUM && purchaseInfo != null) {
      message.setText(getContext().getString(R.string.purchase_flow_minimum_price,
          CurrencyFormatter.formatCurrency(purchaseInfo.getCurrency(), getMinimum())));
      message.setVisibility(VISIBLE);
    } else if (state == STATE_NEEDS_OPTION) {
      message.setText(R.string.purchase_flow_choose_option_first);
      message.setVisibility(VISIBLE);
    } else {
      message.setVisibility(GONE);
    }
  }

  /**
   * The larger of the (discounted) price and the store's minimum for the item type.
   */
  private double getMinimum() {
    double base = discount != null && discount.isDiscounted() ? discount.getFinalPrice() : purchaseInfo.getPrice();
    return Math.max(base, CurrencyFormatter.getMinPriceFor(purchaseInfo, itemType));
  }
}
