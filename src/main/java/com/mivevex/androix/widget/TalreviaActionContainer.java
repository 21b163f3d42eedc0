/*
 * Shows one item's wishlist, buy, share and view-album buttons and keeps them in step with
 * wishlist and collection state. Inflation runs setupButtons, which finds the child buttons by id,
 * wires their clicks and fetches the wishlist controller and analytics tracker. setTalrevia then
 * supplies the item and calls updateButtons, which sets each button's mode and visibility from
 * those two services. Changes reported by their observables reach update, which posts
 * updateButtons to the UI thread, and the observers are removed while the window is hidden and
 * added again when it is shown. updateButtons reads the services that setupButtons stores, so
 * setupButtons must run first.
 */
package com.mivevex.androix.widget;

import app.collection.AnalyticsTracker;
import app.collection.WishlistController;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import app.stats.StatsController;
import app.ui.BaseActivity;

import com.mivevex.androix.FanApp;
import com.mivevex.androix.R;
import com.mivevex.androix.purchasing.model.Purchasable;
import com.mivevex.androix.purchasing.model.PurchasableMetaData;
import com.mivevex.androix.purchasing.model.PurchaseInfo;
import com.mivevex.androix.purchasing.widget.BuyButton;
import com.mivevex.androix.util.Promise;
import com.mivevex.fanapp.player.data.TrackMetadata;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.BCLog;

import java.util.Observable;
import java.util.Observer;

import services.AppServices;

import app.events.EventBus;
import app.events.ItemHolder;

/**
 * Shows the wishlist, buy, share and view-album buttons for one talrevia. It refreshes them
 * whenever the wishlist controller's or the analytics tracker's observables report a change.
 */
public class TalreviaActionContainer extends LinearLayout implements Observer, ItemHolder {
  public static final BCLog LOG = BCLog.uiLog;

  /**
   * Set to true while setupButtons or setTalrevia runs. Wishlist clicks are ignored while it is
   * set.
   */
  public boolean isUpdating;

  /**
   * Item the buttons act on; it stays null until setTalrevia, and the click handlers read it.
   */
  public TalreviaInfo2 talrevia;
  /**
   * Passed as the origin when the view-album button opens a talrevia or a preview.
   */
  public TrackMetadata metadata;
  public WishlistController wishlistManager;
  public AnalyticsTracker collection;
  /**
   * Stats event recorded when an item is added to the wishlist; set through setTrackingInfo or
   * setShareInfo.
   */
  public String wishlistTrackingId = null;
  /**
   * Forwarded to the buy button by setTrackingInfo.
   */
  public String extraClickEvent;
  public String shareText;
  /**
   * Stats event recorded on view-album clicks, but only when it is non-null.
   */
  public String viewAlbumTrackingId;
  public WishlistButton2 wishlistButton;
  public BuyButton buyButton;
  public View viewAlbumButton;
  /**
   * For a purchasable item not in the collection, makes updateButtons show the view-album button
   * even when the item is not a track with an album.
   */
  public boolean alwaysShowViewAlbumButton;

  public TalreviaActionContainer(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * Clicks the view-album button on the caller's behalf, only when it exists and is visible, so
   * the same rules as a user tap apply.
   */
  @Override
  public void onEvent(EventBus bus) {
    if (viewAlbumButton != null && viewAlbumButton.getVisibility() == View.VISIBLE) {
      viewAlbumButton.performClick();
    }
  }

  /**
   * Item description handed to the buy button as a Purchasable; title and artist are copied from
   * the metadata, or left null when the metadata is null.
   */
  public static class TalreviaInfo2 implements Purchasable {

    public final String itemType;
    public final long itemId;
    public final String title;
    public final String artist;
    public final long bandId;
    public final String itemUrl;
    public final String shareUrl;
    public final Long albumId;

    public final PurchaseInfo purchaseInfo;
    public final PurchasableMetaData purchasableMetaData;

    /**
     * Takes albumId as given; null means the item has no album to open.
     */
    public TalreviaInfo2(String type, long id, long band, Long album, String shareUrl, String url,
                        PurchaseInfo purchaseInfo, PurchasableMetaData purchasableMetaData) {
      this.itemType = type;
      this.itemId = id;
      this.title = (purchasableMetaData != null) ? purchasableMetaData.getTitle() : null;
      this.artist = (purchasableMetaData != null) ? purchasableMetaData.getArtist() : null;
      this.bandId = band;
      this.itemUrl = url;
      this.albumId = album;

      this.shareUrl = shareUrl;
      this.purchaseInfo = purchaseInfo;
      this.purchasableMetaData = purchasableMetaData;
    }

    /**
     * Derives albumId from the type: an "a" item is its own album and any other type gets none.
     * For example type "a", id 42 gives albumId 42, while type "t", id 42 gives null. type must
     * not be null, since equals is called on it.
     */
    public TalreviaInfo2(String type, long id, long band, String shareUrl, String url,
                        PurchaseInfo purchaseInfo, PurchasableMetaData purchasableMetaData) {
      this.itemType = type;
      this.itemId = id;
      this.title = (purchasableMetaData != null) ? purchasableMetaData.getTitle() : null;
      this.artist = (purchasableMetaData != null) ? purchasableMetaData.getArtist() : null;
      this.bandId = band;
      this.itemUrl = url;
      this.shareUrl = shareUrl;

      this.purchaseInfo = purchaseInfo;
      this.purchasableMetaData = purchasableMetaData;

      if (type.equals("a")) {
        this.albumId = id;
      }
      else {
        this.albumId = null;
      }
    }

    @Override
    public PurchaseInfo getPurchaseInfo() {
      return purchaseInfo;
    }

    @Override
    public PurchasableMetaData getPurchasableMetadata() {
      return purchasableMetaData;
    }
  }

  /**
   * Each child is optional: a missing id, or for the wishlist and buy buttons a view of another
   * class, leaves that button unwired and its field unchanged. In the layout editor the method
   * returns before touching any service.
   */
  public final void setupButtons() {
    final Context context = getContext();

    if (isInEditMode()) {
      return;
    }

    wishlistManager = AppServices.getWishlistController();
    // Only wishlist changes are observed here; collection changes are first observed when
    // onWindowVisibilityChanged reports VISIBLE. Observable skips an observer that is already
    // registered, so the later re-add does not duplicate it.
    wishlistManager.wishlistChanges.addObserver(this);

    collection = AppServices.getAnalyticsTracker();

    View button = findViewById(R.id.wishlist_button);
    if (button != null && button instanceof WishlistButton2) {
      wishlistButton = (WishlistButton2)button;
      wishlistButton.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          // Clicks are ignored while the buttons are being refreshed from state.
          if (isUpdating) {
            return;
          }

          if (!Platform.getNetwork().isOnline()) {
            AppServices.getAppUtils().showOfflineAlert(context);
            return;
          }

          // The mode picks the action: not wishlisted adds, wishlisted removes, and owned opens
          // the item's full talrevia view.
          int mode = wishlistButton.getMode();
          if (mode == WishlistButton2.MODE_WISHLIST) {
            StatsController.getInstance().recordEvent(wishlistTrackingId);

            // Referrer is the item URL when non-empty, otherwise the hosting activity's tracked
            // referrer, otherwise null.
            String ref;
            if (talrevia.itemUrl != null && !talrevia.itemUrl.isEmpty()) {
              ref = talrevia.itemUrl;
            }
            else if (getContext() instanceof BaseActivity) {
              BaseActivity a = (BaseActivity)getContext();
              ref = a.getTrackedReferrer();
            }
            else {
              ref = null;
            }

            // The mode flips before the request so the button reacts at once; the error callback
            // runs on the main thread and restores the previous mode.
            wishlistButton.setMode(WishlistButton2.MODE_IN_WISHLIST);
            wishlistManager.addToWishlist(talrevia.itemType, talrevia.itemId, talrevia.bandId, ref)
                                .onError(new Promise.MainThreadErrorCallback() {
                                  @Override
                                  public void rejectOnMain(String reason, Throwable t) {
                                    wishlistButton.setMode(WishlistButton2.MODE_WISHLIST);
                                  }
                                });
          }
          else if (mode == WishlistButton2.MODE_IN_WISHLIST) {
            // Same optimistic flip in reverse: shown as removed at once and put back to
            // MODE_IN_WISHLIST if the removal fails.
            wishlistButton.setMode(WishlistButton2.MODE_WISHLIST);
            wishlistManager.removeFromWishlist(talrevia.itemType, talrevia.itemId, talrevia.bandId)
                                .onError(new Promise.MainThreadErrorCallback() {
                                  @Override
                                  public void rejectOnMain(String reason, Throwable t) {
                                    wishlistButton.setMode(WishlistButton2.MODE_IN_WISHLIST);
                                  }
                                });
          }
          else if (mode == WishlistButton2.MODE_OWNED) {
            FanApp.getInstance().newTalreviaBuilder(talrevia.itemType, talrevia.itemId).launch();
          }
        }});
    }

    button = findViewById(R.id.buy_now_button);
    if (button != null && button instanceof BuyButton) {
      buyButton = (BuyButton)button;
    }

    button = findViewById(R.id.share_button);
    if (button != null) {
      button.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          // shareUrl fills both URL arguments; shareText is whatever setTrackingInfo or
          // setShareInfo last stored.
          AppServices.getAppUtils().
            shareViaChooser(v.getContext(),
                            talrevia.shareUrl, talrevia.shareUrl, shareText);
        }
      });
    }

    button = findViewById(R.id.view_album_button);
    if (button != null) {
      viewAlbumButton = button;
      viewAlbumButton.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          String type = talrevia.itemType;
          long id = talrevia.itemId;

          // a track that belongs to an album opens the album instead
          if (alwaysShowViewAlbumButton ||
              (type.equals("t") && talrevia.albumId != null)) {
            // The flag alone changes nothing here: type and id switch only for a track with an
            // albumId. For example type "t", id 7, albumId 3 opens album 3, while an "a" item
            // keeps its own id.
            if (type.equals("t")) {
              if (talrevia.albumId != null) {
                type = "a";
                id = talrevia.albumId;
              }
            }
          }

          if (viewAlbumTrackingId != null) {
            StatsController.getInstance().recordEvent(viewAlbumTrackingId);
          }

          // Items in the collection open the full talrevia view. Anything else opens a preview
          // seeded with title, artist and URL.
          if (AppServices.getAnalyticsTracker().isInCollection(type, id)) {
            FanApp.getInstance().newTalreviaBuilder(type, id)
                                .setOrigin(metadata).launch();
          }
          else {
            // The preview keeps the original item's title, artist and URL even when type and id
            // were switched to the album.
            FanApp.getInstance().newPreviewBuilder(type, id, talrevia.bandId)
                                .setTitle(talrevia.title).setArtist(talrevia.artist).setOrigin(metadata)
                                .setReferrer(talrevia.itemUrl).launch();
          }
        }});
    }

    // Applies the current state at once; a no-op until a talrevia is set.
    updateButtons();
  }

  /**
   * Shorthand that also resets the view-album stats id and the extra click event to null.
   */
  public void setShareInfo(String wishlistId, String text) {
    setTrackingInfo(wishlistId, text, null, null);
  }

  public void setTrackingInfo(String wishlistId, String text, String albumStatsId, String extraEvent) {
    this.wishlistTrackingId = wishlistId;
    this.shareText = text;
    this.viewAlbumTrackingId = albumStatsId;
    this.extraClickEvent = extraEvent;

    // Only reaches the buy button if setupButtons already found it; otherwise the value is stored
    // here and not forwarded later.
    if (buyButton != null) {
      buyButton.setExtraClickEvent(extraClickEvent);
    }
  }

  public void setTalrevia(TalreviaInfo2 talrevia, TrackMetadata metadata) {
    this.talrevia = talrevia;
    this.metadata = metadata;
    // isUpdating makes wishlist clicks no-ops for the duration of the refresh.
    this.isUpdating = true;
    updateButtons();
    this.isUpdating = false;
  }

  public final void updateButtons() {
    // A no-op until setTalrevia has been called.
    if (talrevia == null) {
      LOG.info("CollectionControlsContainer.update() - talrevia not specified.. nothing to do here.");
      return;
    }

    // Ownership takes precedence: an item that is both owned and wishlisted shows MODE_OWNED.
    boolean inWishlist = wishlistManager.contains(talrevia.itemType, talrevia.itemId);
    boolean isInCollection = collection.isInCollection(talrevia.itemType, talrevia.itemId);
    if (wishlistButton != null) {
      if (isInCollection) {
        wishlistButton.setMode(WishlistButton2.MODE_OWNED);
      }
      else if (inWishlist) {
        wishlistButton.setMode(WishlistButton2.MODE_IN_WISHLIST);
      }
      else {
        wishlistButton.setMode(WishlistButton2.MODE_WISHLIST);
      }
    }

    // buy button works regardless of the above
    if (buyButton != null) {
      // Made visible and given the item first, then hidden below unless the item is purchasable
      // and not in the collection.
      buyButton.setVisibility(VISIBLE);
      buyButton.setPurchasable(talrevia, talrevia.itemUrl);
    }

    // purchasableMetaData must be non-null here. Not owned and purchasable gives a visible buy
    // button; owned gives a gone buy button, with view-album visibility left as it was.
    if (!isInCollection && talrevia.purchasableMetaData.isPurchasable()) {
      if (buyButton != null) {
        buyButton.setVisibility(View.VISIBLE);
      }

      // View-album visibility changes only in this branch.
      if (viewAlbumButton != null) {
        if (alwaysShowViewAlbumButton ||
          (talrevia.itemType.equals("t") && talrevia.albumId != null)) {
          viewAlbumButton.setVisibility(View.VISIBLE);
        }
        else {
          viewAlbumButton.setVisibility(View.GONE);
        }
      }
    }
    else {
      if (buyButton != null) {
        buyButton.setVisibility(View.GONE);
      }
    }
  }

  @Override
  public void onAttachedToWindow() {
    super.onAttachedToWindow();
    // Refreshes because state may have changed while the view was detached.
    updateButtons();
  }

  @Override
  public void onFinishInflate() {
    super.onFinishInflate();
    // Marks the initial updateButtons inside setupButtons as a refresh.
    isUpdating = true;
    setupButtons();
    isUpdating = false;
  }

  @Override
  public void onWindowVisibilityChanged(int visibility) {
    super.onWindowVisibilityChanged(visibility);

    // Hidden windows drop both observers so they stop refreshing on every change; visible ones add
    // them back. Removing an absent observer or adding a present one is harmless.
    switch (visibility) {
    case View.GONE:
    case View.INVISIBLE:
      if (wishlistManager != null) {
        wishlistManager.wishlistChanges.deleteObserver(this);
      }
      if (collection != null) {
        collection.changes.deleteObserver(this);
      }
      break;
    case View.VISIBLE:
      if (wishlistManager != null) {
        wishlistManager.wishlistChanges.addObserver(this);
      }
      if (collection != null) {
        collection.changes.addObserver(this);
      }
      break;
    }

    // Refreshes in every case, which also picks up changes missed while hidden.
    updateButtons();
  }

  public void setAlwaysShowViewAlbumButton(boolean alwaysShowViewAlbumButton) {
    this.alwaysShowViewAlbumButton = alwaysShowViewAlbumButton;
    // Only requests a layout; the view-album button follows the new flag at the next
    // updateButtons.
    requestLayout();
  }

  @Override
  public void update(Observable observable, Object data) {
    // post runs updateButtons on the UI thread whatever thread the observable notified on; the
    // arguments are ignored and a full refresh follows.
    post(new Runnable() {
      @Override
      public void run() {
        updateButtons();
      }
    });
  }
}
