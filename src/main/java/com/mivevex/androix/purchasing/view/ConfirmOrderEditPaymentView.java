/*
 * Shows a payment-method picker that slides up from the bottom, where the user picks a saved card
 * or PayPal, or asks to change the card. initViews inflates the layout, wires the click handlers
 * and builds the two height states the sheet switches between. bindCard fills in the card's
 * details and selection, turns the buttons back on and stores the listener. Each tap turns the
 * buttons off, updates the selection and notifies the listener, so the caller must call bindCard
 * again to make the buttons work. showModal and hideModal swap the sheet's layout params while the
 * background fades.
 */
package com.mivevex.androix.purchasing.view;

import android.animation.LayoutTransition;
import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivevex.androix.R;
import com.mivevex.androix.shared.util.Utils;
import com.mivevex.shared.checkout.data.CreditCard;
import com.mivevex.shared.util.BCLog;

import java.lang.ref.WeakReference;
import java.util.Locale;

import view.animation.FadeViewAnimator;

import payment.CardBrands;

import androidx.core.content.ContextCompat;

public class ConfirmOrderEditPaymentView extends RelativeLayout {

  public interface PaymentListener {
    void onCardSelected();
    void onPaypalSelected();
    void onChangeCardClicked();
  }

  /**
   * Held weakly and starts empty, so taps made before bindCard reach no listener.
   */
  public WeakReference<PaymentListener> listener = new WeakReference<>(null);

  public RelativeLayout.LayoutParams hiddenParams;
  public RelativeLayout.LayoutParams shownParams;
  public LinearLayout modalLayout;
  public FadeViewAnimator modalAnimator;
  /**
   * True selects the card and false selects PayPal, so exactly one option is ever marked.
   */
  public boolean cardSelected = true;
  /**
   * Set only by showModal and hideModal, which return early when it already matches, so repeated
   * calls do not restart the fade.
   */
  public boolean modalShowing = false;

  public View background;
  public LinearLayout cardBlock;
  public ImageView cardImage, cardCheck;
  public TextView cardLabel, cardLabelExpired, changeCardLink;
  public LinearLayout paypalBlock;
  public ImageView paypalCheck;

  public ConfirmOrderEditPaymentView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initViews(context);
  }

  public boolean isModalShowing() {
    return modalShowing;
  }

  /**
   * Only bindCard passes true, so after any tap on these three nothing in the sheet responds until
   * the caller binds again.
   */
  private void setButtonsClickable(boolean b) {
    cardBlock.setClickable(b);
    paypalBlock.setClickable(b);
    changeCardLink.setClickable(b);
  }

  public void bindCard(CreditCard card, boolean useCard, PaymentListener listener) {

    Resources res = cardImage.getResources();
    // The existing params object is changed in place, then set again so the new size is applied.
    android.view.ViewGroup.LayoutParams imageLayout = cardImage.getLayoutParams();

    // Set image and sizes
    cardImage.setImageResource(CardBrands.iconForBrand(card.getBrandSlug()));
    int imageHeight = res.getDimensionPixelSize(R.dimen.confirm_order_large_creditcard_height);
    int imageWidth = res.getDimensionPixelSize(R.dimen.confirm_order_large_creditcard_width);

    imageLayout.height = imageHeight;
    imageLayout.width = imageWidth;
    cardImage.setLayoutParams(imageLayout);

    cardLabel.setText(String.format(Locale.US, res.getString(R.string.purchase_flow_confirm_order_card_label),
                                  card.getLast4()));

    // GONE rather than INVISIBLE, so a card that has not expired leaves no gap for the label.
    cardLabelExpired.setVisibility(card.isExpired() ? View.VISIBLE : View.GONE);

    cardSelected = useCard;
    updateSelectionState();

    setButtonsClickable(true);
    this.listener = new WeakReference<>(listener);
  }

  public void showModal() {
    BCLog.uiLog.debug("Showing the change payment method modal");
    if (modalShowing) {
      return;
    }
    modalShowing = true;
    // Going from the zero-height params to WRAP_CONTENT is a size change, which the CHANGING
    // transition set in initViews animates.
    modalLayout.setLayoutParams(shownParams);
    modalAnimator.fadeIn();
  }

  public void hideModal() {
    BCLog.uiLog.debug("Hiding the change payment method modal");
    if (!modalShowing) {
      return;
    }
    modalShowing = false;
    modalLayout.setLayoutParams(hiddenParams);
    modalAnimator.fadeOut(View.GONE);
  }

  /**
   * The two blocks always get opposite states, and INVISIBLE keeps each check mark's space so the
   * rows do not shift when the choice flips.
   */
  public final void updateSelectionState() {
    cardBlock.setSelected(cardSelected);
    cardCheck.setVisibility(cardSelected ? View.VISIBLE : View.INVISIBLE);
    paypalBlock.setSelected(!cardSelected);
    paypalCheck.setVisibility(cardSelected ? View.INVISIBLE : View.VISIBLE);
  }

  public final void initViews(Context context) {

    // Passing this as the root attaches the inflated layout to this view, so the modal and the
    // background are found among its children.
    modalLayout = (LinearLayout) View.inflate(context, R.layout.confirm_order_edit_payment, this).findViewById(R.id.modal);

    cardBlock = modalLayout.findViewById(R.id.card_block);
    cardBlock.setOnClickListener(cardClickListener);
    cardCheck = cardBlock.findViewById(R.id.card_check);
    cardImage = cardBlock.findViewById(R.id.card);
    cardLabel = cardBlock.findViewById(R.id.card_label);
    cardLabelExpired = cardBlock.findViewById(R.id.card_label_expired);

    paypalBlock = modalLayout.findViewById(R.id.paypal_block);
    paypalBlock.setOnClickListener(paypalClickListener);
    paypalCheck = paypalBlock.findViewById(R.id.paypal_check);

    changeCardLink = modalLayout.findViewById(R.id.change_card_link);
    String change = context.getString(R.string.purchase_flow_confirm_order_change_card);
    changeCardLink.setText(Utils.colorizeLinks(change, null, Integer.valueOf(ContextCompat.getColor(context, R.color.bcLink))));
    changeCardLink.setOnClickListener(changeCardClickListener);

    background = findViewById(R.id.background);
    background.setOnClickListener(backgroundClickListener);
    modalAnimator = new FadeViewAnimator(background);

    // Setup the layout params to animate between hidden and shown
    hiddenParams = new LayoutParams(LayoutParams.MATCH_PARENT, 0);
    hiddenParams.addRule(ALIGN_PARENT_BOTTOM);
    shownParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    shownParams.addRule(ALIGN_PARENT_BOTTOM);

    // Only CHANGING stays on, so the height swap animates while children added or removed do not.
    LayoutTransition lt = new LayoutTransition();
    lt.enableTransitionType(LayoutTransition.CHANGING);
    lt.disableTransitionType(LayoutTransition.APPEARING);
    lt.disableTransitionType(LayoutTransition.CHANGE_APPEARING);
    lt.disableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);
    lt.disableTransitionType(LayoutTransition.DISAPPEARING);
    setLayoutTransition(lt);
  }

  public OnClickListener cardClickListener = new OnClickListener() {
    @Override public void onClick(View v) {
      setButtonsClickable(false);
      // The selection is shown before the listener runs, so the check moves even if no listener is
      // still alive.
      ConfirmOrderEditPaymentView.this.cardSelected = true;
      updateSelectionState();

      PaymentListener listener = ConfirmOrderEditPaymentView.this.listener.get();
      if (listener != null) {
        listener.onCardSelected();
      }
    }
  };

  public OnClickListener paypalClickListener = new OnClickListener() {
    @Override public void onClick(View v) {
      setButtonsClickable(false);
      ConfirmOrderEditPaymentView.this.cardSelected = false;
      updateSelectionState();

      PaymentListener listener = ConfirmOrderEditPaymentView.this.listener.get();
      if (listener != null) {
        listener.onPaypalSelected();
      }
    }
  };

  /**
   * Unlike the other two handlers, this one leaves the selection as it is and only notifies the
   * listener.
   */
  public OnClickListener changeCardClickListener = new OnClickListener() {
    @Override public void onClick(View v) {
      setButtonsClickable(false);
      PaymentListener listener = ConfirmOrderEditPaymentView.this.listener.get();
      if (listener != null) {
        listener.onChangeCardClicked();
      }
    }
  };

  public OnClickListener backgroundClickListener = new OnClickListener() {
    @Override public void onClick(View v) {
      // Tapping outside the sheet closes it, and nothing happens if the sheet is already hidden.
      hideModal();
    }
  };

}
