package com.mivevex.androix.purchasing.widget;

import app.ui.BaseActivity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;

import com.mivevex.androix.FanApp;
import com.mivevex.androix.R;
import com.mivevex.androix.purchasing.PurchaseFlowActivity;
import com.mivevex.androix.purchasing.PurchaseInfoActivity;
import com.mivevex.androix.purchasing.model.Purchasable;
import com.mivevex.androix.purchasing.model.PurchaseInfo;
import com.mivevex.androix.talrevia.model.PackageDetails;
import com.mivevex.shared.util.BCLog;

import app.stats.StatsController;


import app.auth.LoginController;

import app.util.CurrencyFormatter;

import services.AppServices;

// Convenience view that handles the correct app stats, and sometimes shows a dialog to choose between buying a track or its album
public class BuyButton extends Button {

  public static final BCLog LOG = BCLog.uiLog;

  public FanApp app;
  public Purchasable purchasable;
  public String defaultFrom;
  public String fromScreen;
  /**
   * Read from the first attribute of R.styleable.buyButton, defaulting to 1 (MODE_PROMOTE). Must
   * be one of the MODE_ constants below.
   */
  public int mode; // Controls the button's presentation

  public String extraClickEvent; // Extra event to send with click
  public View.OnClickListener alsoOnClickListener; // Extra onClickListener fired before the button's own click handling

  // Parent of the purchasable (e.g. the album of a track), passed along to the purchase flow
  public Purchasable parentPurchasable;

  // Track the pressed event when calling the purchase activity so we can set `previous_pressed_event` stats
  public String previousPressedEvent;

  public static final int MODE_PROMOTE = 1;
  public static final int MODE_TRACKLIST = 2;
  public static final int MODE_COLLECTION = 3;
  public static final int MODE_NAG_DIALOG = 4;
  public static final int MODE_TALREVIA_ACTIVITY_COLLECTION = 5;

  public BuyButton(Context context, AttributeSet attrs) {
    super(context, attrs);
    readAttributes(attrs);
  }

  public void setPurchasable(Purchasable purchasable, String from) {
    // The presented stat is recorded only when a different object is bound, by reference.
    // Rebinding the same instance does not count twice, and collection-on-talrevia mode never
    // records it.
    if ((this.purchasable != purchasable) && (mode != MODE_TALREVIA_ACTIVITY_COLLECTION)) {
      String purchaseEvent = getPresentedEvent(purchasable, mode);
      StatsController.getInstance().recordEvent(purchaseEvent);
    }

    this.purchasable = purchasable;
    this.defaultFrom = from;
    // Reset on every bind. A hosting BaseActivity's referrer takes priority over defaultFrom when
    // the purchase starts.
    this.fromScreen = null;

    if (getContext() instanceof BaseActivity) {
      fromScreen = ((BaseActivity) getContext()).getTrackedReferrer();
    }

    updateText();
  }

  public Purchasable getPurchasable() {
    return purchasable;
  }

  public void setAlsoDoThisOnClickListener(View.OnClickListener alsoDoThisOnClickListener) {
    alsoOnClickListener = alsoDoThisOnClickListener;
  }

  public void setExtraClickEvent(String extraClickEvent) {
    this.extraClickEvent = extraClickEvent;
  }

  public int getMode() {
    return mode;
  }

  public void setMode(int mode) {
    this.mode = mode;
    updateText();
  }

  public void setParentPurchasable(Purchasable parentPurchasable) {
    this.parentPurchasable = parentPurchasable;
  }

  public void setPreviousPressedEvent(String previousPressedEvent) {
    this.previousPressedEvent = previousPressedEvent;
  }

  public OnClickListener clickListener = new View.OnClickListener() {
    @Override public void onClick(final View v) {
      final Context context = v.getContext();

      // Runs before anything else, even when no purchasable is bound.
      if (alsoOnClickListener != null) {
        alsoOnClickListener.onClick(v);
      }

      if (purchasable == null) {
        LOG.error("mDeets is null", context);
        return;
      }

      // Record the extra click event, if necessary
      if (extraClickEvent != null) {
        StatsController.getInstance().recordEvent(extraClickEvent);
      }

      // The track-or-album dialog is shown only in tracklist mode with a parent set. Every other
      // case goes straight to a purchase.
      if (mode == MODE_TRACKLIST && parentPurchasable != null) {
        // If this purchasable is a track, we need to decide if they purchase the track or the bundle
        StatsController.getInstance().recordEvent("tracklist_buy_track_pressed");

        // If the parent can't be bought, go straight to the purchase flow with the track
        if (!parentPurchasable.getPurchasableMetadata().isPurchasable()) {
          startPurchaseWithParent(context, purchasable, parentPurchasable);
          return;
        }

        // Show the dialog to let them decide what to buy
        String albumOption;
        // The album label defaults to the parent's price. Preorder replaces it first, then
        // packages without name-your-price, then name-your-price; packages with name-your-price
        // fall to the last branch.
        CharSequence price = CurrencyFormatter.getBuyButtonText(context.getResources(), parentPurchasable);
        albumOption = context.getString(R.string.buy_button_dialog_option_album, price);
        if (parentPurchasable.getPurchasableMetadata().isPreorder()) {
          albumOption = context.getString(R.string.buy_button_dialog_option_album_preorder);
        } else if (parentPurchasable.getPurchasableMetadata().hasAdditionalPackages()
                   && !parentPurchasable.getPurchaseInfo().isNameYourPrice()) {
          albumOption = context.getString(R.string.buy_button_dialog_option_album_with_packages,
                                          CurrencyFormatter.formatCurrency(parentPurchasable.getPurchaseInfo().getCurrency(), parentPurchasable.getPurchaseInfo().getPrice()));
        } else if (parentPurchasable.getPurchaseInfo().isNameYourPrice()) {
          albumOption = context.getString(R.string.buy_button_dialog_option_album, context.getString(R.string.collection_control_buy_text_nyp));
        }

        // The order matters: the handler treats index 0 as the track and any other index as the
        // album.
        CharSequence[] options = new CharSequence[]{
          context.getString(R.string.buy_button_dialog_option_track, CurrencyFormatter.getBuyButtonText(context.getResources(), purchasable)),
          albumOption
        };
        ContextThemeWrapper themedContext = new ContextThemeWrapper(context, R.style.TrackAlbumDialogTheme);
        new AlertDialog.Builder(themedContext).setItems(options, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
              if (which == 0) {
                StatsController.getInstance().recordEvent("tracklist_buy_track_confirmed");
                startPurchaseWithParent(context, purchasable, parentPurchasable);
              } else {
                StatsController.getInstance().recordEvent("tracklist_buy_album_instead");
                // Buying the album instead passes no parent.
                startPurchase(context, parentPurchasable);
              }
              dialog.dismiss();
            }
          })
          .setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override public void onCancel(DialogInterface dialog) {
              StatsController.getInstance().recordEvent("tracklist_dismiss_dialog");
            }
          })
          .show();

      } else {

        // Let the purchase flow handle sub packages, and merch

        // Record the appropriate purchase flow initiated event (e.g. "fixed_price_button_pressed_album")
        String purchaseEvent = getPressedEvent(purchasable, mode);
        // Null for tracks and collection-on-talrevia mode, so no page view is recorded then.
        if (purchaseEvent != null) {
          StatsController.getInstance().recordUnownedPageView(purchaseEvent, null);
        }
        if (mode == MODE_NAG_DIALOG) {
          StatsController.getInstance().recordEvent(getNagDialogBuyNowEvent());
        }
        startPurchaseWithParent(context, purchasable, parentPurchasable);
      }
    }
  };

  public final void readAttributes(AttributeSet attrs) {

    // Layout previews have no FanApp, so attributes, mode and the click listener are all left
    // unset.
    if (isInEditMode()) {
      return;
    }

    app = (FanApp) getContext().getApplicationContext();

    TypedArray attributes = getContext().obtainStyledAttributes(attrs, R.styleable.buyButton);
    try {
      // Recycled in finally so the TypedArray is returned even if reading fails.
      mode = attributes.getInt(0, MODE_PROMOTE);
    } finally {
      attributes.recycle();
    }

    setOnClickListener(clickListener);
  }

  /**
   * The config override wins over the stock check. An override therefore shows even on
   * out-of-stock merch and leaves the enabled state as it was. MODE_NAG_DIALOG sets no text and
   * keeps whatever the layout gave.
   */
  public final void updateText() {
    if (purchasable == null) {
      return;
    }

    Resources res = getContext().getResources();

    // Check if there's a text override
    if (AppServices.getConfig().hasKey("buy_button_override")
        && AppServices.getConfig().getString("buy_button_override") != null) {
      String justSetText = AppServices.getConfig().getString("buy_button_override");
      setText(justSetText);
      return;
    }

    // Disable out-of-stock merch
    if (purchasable instanceof PackageDetails && !((PackageDetails) purchasable).isInStock()) {
      setEnabled(false);
      setText(R.string.merch_out_of_stock);
      return;
    }

    // Needed because an out-of-stock package bound earlier leaves the button disabled.
    setEnabled(true);

    if (mode == MODE_PROMOTE) {
      CharSequence buyButtonText = CurrencyFormatter.getBuyButtonText(res, purchasable);
      setText(buyButtonText);
    } else if (mode == MODE_TRACKLIST) {
      CharSequence buyButtonText = CurrencyFormatter.getTrackListText(res, purchasable);
      setText(buyButtonText);
    } else if (mode == MODE_COLLECTION || mode == MODE_TALREVIA_ACTIVITY_COLLECTION) {
      CharSequence priceText = CurrencyFormatter.getPriceText(res, purchasable);
      setText(priceText);
    }
  }

  private String getNagDialogBuyNowEvent() {

    // Note the differentiation between the user not logged in, and there just being no art.
    if (!LoginController.isLoggedIn()) {
      return "limited_talrevia_nag_buy_logged_out";
    } else if (AppServices.getFanInfo().getImageId() <= 0) {
      return "limited_talrevia_nag_buy_sans_image";
    } else {
      return "limited_talrevia_nag_buy";
    }
  }

  public final void startPurchase(Context context, Purchasable correctPurchasableForPriceData) {
    startPurchaseWithParent(context, correctPurchasableForPriceData, null);
  }

  public final void startPurchaseWithParent(Context context, Purchasable correctPurchasableForPriceData, Purchasable parentPurchasable) {

    // The referrer is preferred, and defaultFrom is used only when none was found.
    String from = fromScreen;
    if (from == null) {
      from = defaultFrom;
    }

    Intent intent;

    // Packages go to the info screen, except in both collection modes. That path passes no parent
    // and ignores any previousPressedEvent override.
    if (correctPurchasableForPriceData.getPurchasableMetadata().hasAdditionalPackages() && mode != MODE_COLLECTION && mode != MODE_TALREVIA_ACTIVITY_COLLECTION) {
      intent = new Intent(context, PurchaseInfoActivity.class);
      intent.putExtra("purchasable", correctPurchasableForPriceData);
      intent.putExtra("from", from);
      intent.putExtra("previous_pressed_event", getPressedEvent(correctPurchasableForPriceData, mode));
    } else {
      intent = new Intent(context, PurchaseFlowActivity.class);
      intent.putExtra("purchasable", correctPurchasableForPriceData);
      intent.putExtra("parent", parentPurchasable);
      intent.putExtra("from", from);
      String previousPressedEvent = this.previousPressedEvent != null ? this.previousPressedEvent
          : getPressedEvent(correctPurchasableForPriceData, mode);
      intent.putExtra("previous_pressed_event", previousPressedEvent);
    }

    if (context instanceof Activity) {
      ((Activity) context).startActivityForResult(intent, 1);
    } else {
      context.startActivity(intent);
    }
  }


  /**********************************************/
  /*  Stats                                     */
  /**********************************************/

  /**
   * Returns the `presented` stat for a purchasable shown in the given mode
   */
  public static String getPresentedEvent(Purchasable deets, int mode) {
    // Null for a null purchasable, tracks, and collection-on-talrevia mode. Preorder is checked
    // before packages, and packages before album pricing. The merch branch runs whenever no type
    // is set yet. Name-your-price merch has no event and returns null.
    if (deets == null || deets.getPurchasableMetadata().isTrack() || mode == MODE_TALREVIA_ACTIVITY_COLLECTION) {
      return null;
    }

    PurchaseInfo purchaseInfo = deets.getPurchaseInfo();
    String type = null;
    if (deets.getPurchasableMetadata().isPreorder()) {
      type = "preorder_button_presented";
    } else if (deets.getPurchasableMetadata().hasAdditionalPackages()) {
      type = "purchase_info_button_presented";
    } else if (deets.getPurchasableMetadata().isAlbum()) {
      if (purchaseInfo.isFixedPrice()) {
        type = "fixed_price_button_presented_album";
      } else if (purchaseInfo.isNameYourPrice()) {
        type = "nyp_button_presented_album";
      } else if (purchaseInfo.isFlexiblePrice()) {
        type = "nyp_with_min_button_presented_album";
      }
    }
    if (type == null && deets.getPurchasableMetadata().isPackage()) {
      if (purchaseInfo.isFixedPrice()) {
        type = "fixed_price_button_presented_merch";
      } else if (purchaseInfo.isFlexiblePrice()) {
        type = "nyp_with_min_button_presented_merch";
      }
    }
    return type;
  }

  /**
   * Returns the `pressed` stat; also used for `previous_pressed_event` in the purchase flow
   */
  public static String getPressedEvent(Purchasable deets, int mode) {
    // Same order as getPresentedEvent, but the merch branch runs only for non-albums.
    // Name-your-price merch returns null.
    if (deets == null || deets.getPurchasableMetadata().isTrack() || mode == MODE_TALREVIA_ACTIVITY_COLLECTION) {
      return null;
    }

    PurchaseInfo purchaseInfo = deets.getPurchaseInfo();
    String type = null;
    if (deets.getPurchasableMetadata().isPreorder()) {
      type = "preorder_button_pressed";
    } else if (deets.getPurchasableMetadata().hasAdditionalPackages()) {
      type = "purchase_info_button_pressed";
    } else if (deets.getPurchasableMetadata().isAlbum()) {
      if (purchaseInfo.isFixedPrice()) {
        type = "fixed_price_button_pressed_album";
      } else if (purchaseInfo.isNameYourPrice()) {
        type = "nyp_button_pressed_album";
      } else if (purchaseInfo.isFlexiblePrice()) {
        type = "nyp_with_min_button_pressed_album";
      }
    } else if (deets.getPurchasableMetadata().isPackage()) {
      if (purchaseInfo.isFixedPrice()) {
        type = "fixed_price_button_pressed_merch";
      } else if (purchaseInfo.isFlexiblePrice()) {
        type = "nyp_with_min_button_pressed_merch";
      }
    }
    return type;
  }

  /**
   * Returns `thank_you` stat for `pressedEvent`
   */
  public static String getThankYouEvent(String pressedEvent) {
    // Case-insensitive map from the seven pressed events to thank-you events, e.g.
    // "nyp_button_pressed_album" gives "nyp_thank_you_album". Any other value gives null.
    if (pressedEvent == null) {
      return null;
    }

    String event = null;

    if (pressedEvent.equalsIgnoreCase("fixed_price_button_pressed_album")) {
      event = "fixed_price_thank_you_album";
    } else if (pressedEvent.equalsIgnoreCase("nyp_button_pressed_album")) {
      event = "nyp_thank_you_album";
    } else if (pressedEvent.equalsIgnoreCase("nyp_with_min_button_pressed_album")) {
      event = "nyp_with_min_thank_you_album";
    } else if (pressedEvent.equalsIgnoreCase("purchase_info_button_pressed")) {
      event = "purchase_info_thank_you";
    } else if (pressedEvent.equalsIgnoreCase("preorder_button_pressed")) {
      event = "preorder_thank_you";
    } else if (pressedEvent.equalsIgnoreCase("nyp_with_min_button_pressed_merch")) {
      event = "nyp_with_min_thank_you_merch";
    } else if (pressedEvent.equalsIgnoreCase("fixed_price_button_pressed_merch")) {
      event = "fixed_price_thank_you_merch";
    }

    return event;
  }

  /**
   * Returns `check_out` stat for `pressedEvent`
   */
  public static String getCheckOutEvent(String pressedEvent) {
    // Same keys as getThankYouEvent, e.g. "preorder_button_pressed" gives "preorder_check_out".
    // Any other value gives null.
    if (pressedEvent == null) {
      return null;
    }

    String event = null;

    // This is a map from `pressedAction` to `checkoutAction`
    if (pressedEvent.equalsIgnoreCase("fixed_price_button_pressed_album")) {
      event = "fixed_price_check_out_album";
    } else if (pressedEvent.equalsIgnoreCase("nyp_button_pressed_album")) {
      event = "nyp_check_out_album";
    } else if (pressedEvent.equalsIgnoreCase("nyp_with_min_button_pressed_album")) {
      event = "nyp_with_min_check_out_album";
    } else if (pressedEvent.equalsIgnoreCase("purchase_info_button_pressed")) {
      event = "purchase_info_check_out";
    } else if (pressedEvent.equalsIgnoreCase("preorder_button_pressed")) {
      event = "preorder_check_out";
    } else if (pressedEvent.equalsIgnoreCase("nyp_with_min_button_pressed_merch")) {
      event = "nyp_with_min_check_out_merch";
    } else if (pressedEvent.equalsIgnoreCase("fixed_price_button_pressed_merch")) {
      event = "fixed_price_check_out_merch";
    }

    return event;
  }
}
