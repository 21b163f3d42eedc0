/*
 * Shows a thank-you screen that summarizes a just-completed purchase and offers next steps.
 * onCreate reads a cart id and signature from the arguments. onCreateView inflates and caches the
 * views, then asks ReceiptApi for the receipt, with this fragment as the callback.
 * onReceiptResponse either fills the views through populateReceipt or shows an error dialog, and
 * in all three of its branches it notifies the host's ReceiptListener, which onAttach keeps as a
 * weak reference. populateReceipt uses only the first receipt item and picks the digital and merch
 * sections, the button labels and the click targets from the login state and whether the buyer
 * already has an account. Most click handlers start another screen and then finish the host
 * activity.
 */
package com.mivevex.androix.purchasing;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.mivevex.androix.FanApp;
import com.mivevex.androix.R;
import com.mivevex.androix.auth.AuthActivity;
import com.mivevex.androix.imager.model.Artwork;
import com.mivevex.androix.imager.model.Image;
import com.mivevex.shared.data.Country;
import com.mivevex.androix.shared.util.Utils;
import com.mivevex.fanapp.player.PlayerController;
import com.mivevex.fanapp.purchasing.data.MobileReceipt;
import com.mivevex.fanapp.purchasing.data.MobileReceiptItem;
import com.mivevex.fanapp.purchasing.data.MobileReceiptResponse;
import com.mivevex.shared.util.BCLog;

import java.lang.ref.WeakReference;

import app.api.collection.BandCache;
import app.auth.LoginController;
import app.commerce.CurrencyCallback;
import app.navigation.AppGlobals;
import app.ui.BaseScreen;
import app.checkout.ReceiptApi;
import app.core.UrlBuilder;
import services.AppServices;
import app.collection.CollectionKeys;

/**
 * Displays the post purchase screen with a summary of the purchase in the context of the purchases respective item.
 */
@SuppressWarnings("PMD.GodClass")
public class PostPurchaseFragment
        extends BaseScreen
        implements ReceiptApi.ReceiptResponseListener {

    /** Arguments */
    public static String ARG_CART_ID = "com.mivevex.postPurchase.args.cartID";
    /**
     * Both argument keys are read in onCreate. A missing cart id becomes 0 through Bundle.getLong,
     * and a missing signature becomes null.
     */
    public static String ARG_SIGNATURE = "com.mivevex.postPurchase.args.signature";
    /**
     * Assigned in onCreateView. populateReceipt does nothing while this is still null.
     */
    public View rootView;
    /**
     * Made visible only as the very last step of populateReceipt, after every section has been
     * configured.
     */
    public View containerView;
    /**
     * Shown only to logged-out users. Both logged-in paths hide it.
     */
    public LinearLayout loggedOutSection;
    public TextView emailMessage;

    public TextView loginSignupMessage;
    public ImageView digitalItemImage;
    public TextView digitalTitle;
    public TextView digitalSubtitle;
    public TextView digitalDetails;
    /**
     * Shares digitalItemClickListener with digitalItem. For logged-in users it starts disabled and
     * is enabled when the collection sync completes.
     */
    public Button listenNowButton;
    public TextView downloadNote;

    public TextView shippingNote;
    public Button createAccountButton;

    /**
     * Whether this view is clickable depends on the branch: it is cleared for logged-in users
     * until sync completes, and cleared for logged-out users without an account.
     */
    public View digitalItem;
    public View merchItem;
    public ImageView merchItemImage;
    public TextView merchTitle;
    public TextView merchSubtitle;
    public TextView merchDetails;
    public TextView loginButton;
    public TextView purchaseHistoryNote;
    /**
     * Gets a click handler only on the logged-in path with a positive download id. Every other
     * path hides it.
     */
    public LinearLayout viewCollectionOuter;
    public LinearLayout continueBrowsingOuter;

    /** Below fields are all for querying for receipt when this page first loads */

    public Long cartId;
    /**
     * Receives the argument values from onCreate and is passed unchanged to
     * ReceiptApi.fetchReceipt.
     */
    public String signature;
    /**
     * Set only when the attaching context implements ReceiptListener.
     */
    public WeakReference<ReceiptListener> listenerRef;

    /**
     * Both fields are set by populateReceipt, and the click handlers read them later. That means
     * the handlers assume a receipt has already been populated.
     */
    public MobileReceipt loadedReceipt;
    public MobileReceiptItem purchasedItem;

    /** Interface so that the purchase flow activity can be notified when the receipt is loaded. */

    public interface ReceiptListener
            extends CurrencyCallback {
        /**
         * Called once per receipt response, on success and on both error paths.
         */
        void onReceiptFinished();
    }

    /** Implementation for digital item and listen now callback. */

    public View.OnClickListener digitalItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // When logged in, this opens the download screen only if the item has a download,
            // passing the item's download type and id with the fixed values -1L and false. When
            // logged out, it starts the receipt login flow with the options flag true. In every
            // case the host activity is finished afterward, including a logged-in click on an item
            // with no download.
            if (LoginController.isLoggedIn()) {
                // assumes the receipt item has already been loaded
                if (purchasedItem.isHasDownload()) {
                    Intent intent = (AppServices.getNavigator()).createTalreviaIntent(v.getContext(),
                                                               purchasedItem.getDownloadType(),
                                                               purchasedItem.getDownloadId(),
                                                               -1L,
                                                               false);
                    // Tags the launched screen with the collection switcher id as its root stack.
                    intent.putExtra("RootActivityStackID", R.id.switcher_collection);
                    startActivity(intent);
                }
            } else {
                // logged out, go to the login flow
                AuthActivity.startForReceiptWithOptions(v.getContext(), loadedReceipt, true);
            }
            // finish this activity
            requireActivity().finish();
        }
    };

    @Override
    public void onReceiptResponse(MobileReceiptResponse response, Throwable err) {
        // On error the listener is notified before the dialog appears. On success it is notified
        // after the views are populated, so the host sees the callback once the screen content is
        // ready.
        if (err != null) {
            AppGlobals.LOG.error("There was an error loading the receipt: " + err.getLocalizedMessage());
            notifyListener();
            showErrorDialog(err);
        } else if (response != null && response.getReceipt() != null) {
            // A response counts as successful only when both the response and its receipt are
            // non-null. Otherwise control falls through to the generic error below.
            AppGlobals.LOG.debug("Receipt loaded successfully.");
            populateReceipt(response.getReceipt());
            notifyListener();
        } else {
            AppGlobals.LOG.error("There was a problem loading the receipt, the response or receipt was empty");
            notifyListener();
            // A Throwable is built here only so that showErrorDialog, which displays
            // getLocalizedMessage, shows this user-facing text.
            showErrorDialog(new Throwable("There was an error loading your receipt. To check the status of your order or to get help, please check your receipt email."));
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Keep a weak reference to the host if it wants to hear about receipt loads.
        if (context instanceof ReceiptListener) {
            // A weak reference, so the fragment does not keep the host activity alive.
            listenerRef = new WeakReference<>((ReceiptListener)context);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            // getLong returns 0 for an absent key, so cartId becomes 0 rather than null when the
            // key is missing.
            cartId = args.getLong(ARG_CART_ID);
            signature = args.getString(ARG_SIGNATURE);
        }
    }

    /**
     * Does nothing when the fragment has no context. The message is the throwable's localized
     * message, and the single OK button only dismisses the dialog.
     */
    public void showErrorDialog(Throwable err) {
        if (getContext() != null) {
            (new AlertDialog.Builder(getContext()))
                    .setTitle("Error").setMessage(err.getLocalizedMessage())
                    .setPositiveButton(R.string.shared_ok_capital,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                    })
                    .create()
                    .show();
        }
    }

    /**
     * Does nothing if the fragment is detached or its view has not been created. In that case the
     * receipt is not even stored.
     */
    public final void populateReceipt(MobileReceipt receipt) {
        if (getContext() != null && rootView != null) {
            loadedReceipt = receipt;
            // Only the first item drives the screen. Any further items in the receipt are ignored
            // here.
            MobileReceiptItem receiptItem = receipt.getItems().get(0);
            purchasedItem = receiptItem;

            // The artist string is reused in both the digital subtitle ("by") and the merch
            // subtitle ("from") templates.
            String vanityText = receiptItem.getArtist();

            // The digital section is shown only for a positive download id. The image prefers
            // artwork by art id and falls back to the package image. If neither id is positive,
            // the image view is left untouched.
            if (receiptItem.getDownloadId() != null && receiptItem.getDownloadId() > 0) {
                Long artId = receiptItem.getArtId();
                if (artId != null && artId > 0) {
                    Artwork.loadIntoPurchasingImage(digitalItemImage, artId);
                } else {
                    Long imageId = receiptItem.getPackageImageId();
                    if (imageId != null && imageId > 0) {
                        Image.loadMerchIntoPurchasingImage(digitalItemImage, imageId);
                    }
                }
                // getTitle2 is preferred whenever it is non-null, even if getTitle is also set.
                String title = receiptItem.getTitle2() == null ? receiptItem.getTitle() : receiptItem.getTitle2();
                digitalTitle.setText(title);
                digitalSubtitle.setText(getString(R.string.purchase_flow_by_artist, vanityText));
                // The label is chosen by CollectionKeys.isAlbumType on the download type: album if
                // true, otherwise track.
                digitalDetails.setText(CollectionKeys.isAlbumType(receiptItem.getDownloadType()) ? R.string.digital_album : R.string.digital_track);
            } else {
                // With no positive download id, the digital card, the view-collection link and the
                // download note are all hidden.
                digitalItem.setVisibility(View.GONE);
                viewCollectionOuter.setVisibility(View.GONE);
                downloadNote.setVisibility(View.GONE);
            }

            // Item type "p" enables the merch section. Its image prefers the package image, then
            // artwork. With neither, it becomes INVISIBLE, not GONE, so the card keeps its image
            // space.
            if (receiptItem.getItemType().equals("p")) {
                Long imageId = receiptItem.getPackageImageId();
                if (imageId != null && imageId > 0) {
                    Image.loadMerchIntoPurchasingImage(merchItemImage, imageId);
                } else {
                    Long artId = receiptItem.getArtId();
                    if (artId != null && artId > 0) {
                        Artwork.loadIntoPurchasingImage(merchItemImage, artId);
                    } else {
                        merchItemImage.setVisibility(View.INVISIBLE);
                    }
                }
                merchTitle.setText(receiptItem.getTitle());
                merchSubtitle.setText(getString(R.string.util_talrevia_from_tpl, vanityText));
                merchDetails.setText(receiptItem.getMerchType());
                Integer oFulfillmentDays = receiptItem.getFulfillmentDays();
                // null hides the note, 1 uses the singular string, and any other value uses the
                // plural template. For example, 5 formats the plural string with 5. Later steps
                // can still replace this text with a preorder date or hide the note when there is
                // no shipping.
                if (oFulfillmentDays == null) {
                    shippingNote.setVisibility(View.GONE);
                } else if (oFulfillmentDays == 1) {
                    shippingNote.setText(R.string.ppp_shipping_estimate_singular);
                } else {
                    shippingNote.setText(getString(R.string.ppp_shipping_estimate_plural, oFulfillmentDays));
                }
            } else {
                merchItem.setVisibility(View.GONE);
            }

            // set items for listener logic, then acocount logic
            digitalItem.setOnClickListener(digitalItemClickListener);
            // These listeners are provisional. Each login branch below overrides digitalItem's
            // listener or hides the button.
            listenNowButton.setOnClickListener(digitalItemClickListener);

            // The logged-in path shows the receipt-email note and the listen/view controls, and
            // hides the logged-out section, the account button and the login link.
            if (LoginController.isLoggedIn()) {
                // logged-in, show receipt-email note and JUST listen/view button(s)
                emailMessage.setText(getString(R.string.ppp_email_note, loadedReceipt.getPaypalEmail()));
                loggedOutSection.setVisibility(View.GONE);
                createAccountButton.setVisibility(View.GONE);
                // The label switches to "view" when the player is already playing or the item has
                // no audio. Download type "a" gives the album label, and any other non-null type
                // gives the track label. If the download type is null, the layout's default label
                // stays.
                if (PlayerController.getInstance().isPlaying() || !purchasedItem.hasAudio()) {
                    // show 'view' when there's no audio or already playing audio
                    if (purchasedItem.getDownloadType() != null) {
                        listenNowButton.setText(purchasedItem.getDownloadType().equals("a") ? R.string.view_album : R.string.view_track);
                    }
                }
                listenNowButton.setVisibility(View.VISIBLE);
                // The button is disabled and the card unclickable here. Both are re-enabled in the
                // sync callback, whether or not that callback reports an error.
                listenNowButton.setEnabled(false);
                digitalItem.setOnClickListener(null);
                loginButton.setVisibility(View.GONE);

                // Syncs the collection first only when there is a positive download id, since the
                // listen/view action opens that item from the collection.
                if (purchasedItem.getDownloadId() != null && purchasedItem.getDownloadId() > 0) {
                    // wait until API is fully synced before enabling the view/listen button
                    // since this button launches the collection, we have to finish the activity
                    BandCache.getInstance().sync(new BandCache.SyncCompletionListener() {
                        @Override
                        public void onComplete(Throwable err) {
                            BCLog.dataLog.debug("PPPFragment: collection sync finished");
                            listenNowButton.setEnabled(true);
                            digitalItem.setOnClickListener(digitalItemClickListener);
                        }
                    });
                    // Finishes the host before asking the app to open the collection.
                    viewCollectionOuter.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            PostPurchaseFragment.this.requireActivity().finish();
                            FanApp.getInstance().openCollection();
                        }
                    });
                } else {
                    // With no download id, sync is never started, so digitalItem stays unclickable
                    // for this user.
                    listenNowButton.setVisibility(View.GONE);
                }
            } else {
                // Logged-out users with a fan account see a login prompt. The account button is
                // relabeled as login and tagged, and tapping the digital card leads to login
                // through digitalItemClickListener.
                if (loadedReceipt.getHasFanAccount()) {
                    // logged-out users with account
                    emailMessage.setText(getString(R.string.ppp_email_note, loadedReceipt.getPaypalEmail()));
                    loginSignupMessage.setText(Utils.fromHtml(getString(R.string.ppp_login)));
                    loggedOutSection.setVisibility(View.VISIBLE);
                    createAccountButton.setVisibility(View.VISIBLE);
                    createAccountButton.setText(R.string.login);
                    // The tag value is what the createAccountButton click handler checks to choose
                    // login over signup.
                    createAccountButton.setTag(R.id.post_purchase_segue_login, true); // give our view some context about this click
                    loginButton.setVisibility(View.GONE);
                    listenNowButton.setVisibility(View.GONE);
                    digitalItem.setOnClickListener(digitalItemClickListener);
                    viewCollectionOuter.setVisibility(View.GONE);
                } else {
                    // Logged-out users without an account see the signup prompt. The tag is
                    // cleared so the account button leads to signup, and a separate colored login
                    // link is shown for existing users.
                    emailMessage.setText(Utils.fromHtml(getString(R.string.ppp_email_note_link, loadedReceipt.getPaypalEmail())));
                    loginSignupMessage.setText(Utils.fromHtml(getString(R.string.ppp_signup)));
                    loggedOutSection.setVisibility(View.VISIBLE);
                    createAccountButton.setVisibility(View.VISIBLE);
                    createAccountButton.setTag(R.id.post_purchase_segue_login, null);
                    loginButton.setText(Utils.colorizeLinks(getString(R.string.purchase_flow_receipt_log_in), null, ContextCompat.getColor(getContext(), R.color.bcLink)));
                    loginButton.setVisibility(View.VISIBLE);
                    listenNowButton.setVisibility(View.GONE); // hide download button as this will lead users to account creation when they are logged out
                    // The card has no click target here, so the only ways forward are signup,
                    // login or browsing.
                    digitalItem.setOnClickListener(null);
                    viewCollectionOuter.setVisibility(View.GONE);
                }
            }

            // For preorders the download note switches to the preorder text. For "p" items with a
            // release time, the shipping note shows that date. The seconds are converted to
            // milliseconds with 1000L so the product is computed as a long, and the date is
            // formatted in UTC with date and year.
            if (purchasedItem.isPreorder()) {
                downloadNote.setText(R.string.ppp_preorder_note);
                if (purchasedItem.getItemType().equals("p") && purchasedItem.getPreorderReleaseSeconds() != null) {
                    Object [] arg = { DateUtils.formatDateTime(getActivity(), purchasedItem.getPreorderReleaseSeconds() * 1000L, DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_UTC | DateUtils.FORMAT_SHOW_DATE)};
                    shippingNote.setText(getString(R.string.ppp_shipping_estimate_preorder, arg));
                }
            } else {
                downloadNote.setText(R.string.ppp_download_note);
            }

            // Looked up here rather than cached in onCreateView, because they are used only for
            // this section.
            View receiptDataContainer = rootView.findViewById(R.id.receipt_data_container);
            TextView shippingAddressText = rootView.findViewById(R.id.shipping_address);
            // The address is shown only when the item ships and the receipt has an address.
            // Otherwise both the address block and shippingNote are hidden, overriding any
            // estimate or preorder text set above.
            if (purchasedItem.getHasShipping() && loadedReceipt.getShippingAddress() != null) {
                // construct address, display
                shippingAddressText.setText(Country.constructAddress(getResources(), loadedReceipt.getShippingAddress()));
            } else {
                // otherwise, hide shipping address section
                receiptDataContainer.setVisibility(View.GONE);
                shippingNote.setVisibility(View.GONE);
            }

            // check default host
            String host = AppServices.getSettings().getSiteDomain();
            // A link to purchase history is offered only for a non-null, non-empty site domain.
            // Otherwise a plain help note is shown.
            if (host != null && !host.equals("")) {
                // has host, link to purchase history
                purchaseHistoryNote.setText(Utils.colorizeLinks(getString(R.string.ppp_purchase_history_link), null, ContextCompat.getColor(getContext(), R.color.bcLink)));
                purchaseHistoryNote.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The URL is built at click time by appending "/purchases" to the captured
                        // host and passing the result through UrlBuilder.
                        String fullUrl = host + "/purchases";
                        String resolvedUrl = UrlBuilder.getInstance().buildUrl(fullUrl, null).toString();
                        AppGlobals.LOG.debug(resolvedUrl);
                        AppServices.getNavigator().openUrl(v.getContext(), resolvedUrl);
                    }
                });
            } else {
                // nullable, don't show link/url
                purchaseHistoryNote.setText(R.string.ppp_status_help_note);
            }

            // Finishes the host before asking the app to open browse.
            continueBrowsingOuter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PostPurchaseFragment.this.requireActivity().finish();
                    FanApp.getInstance().openBrowse();
                }
            });

            // A non-null tag means the button was set up as "login" for an existing account. A
            // null tag means signup. Either way the host is finished after the auth screen starts.
            createAccountButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.getTag(R.id.post_purchase_segue_login) != null) {
                        // 'login' clicked
                        AuthActivity.startForReceipt(v.getContext(), loadedReceipt);
                    } else {
                        // 'create account' clicked
                        AuthActivity.startForReceiptSignup(v.getContext(), loadedReceipt);
                    }
                    getActivity().finish();
                }
            });

            // This link always starts the receipt login flow, never signup.
            loginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AuthActivity.startForReceipt(v.getContext(), loadedReceipt);
                    getActivity().finish();
                }
            });

            // Revealed only after every section above has been configured.
            containerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Skips the callback if the host listener has been garbage collected.
     */
    public final void notifyListener() {
        // get weak reference to listener and notify
        ReceiptListener listener = listenerRef.get();
        if (listener != null) {
            listener.onReceiptFinished();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Sets the thank-you title in a text action bar on the host activity.
        AppServices.getNavigator().setupActionBarById(getAppCompatActivity(), R.layout.action_bar_text, R.string.purchase_flow_title_thank_you);

        // save most components for easy access/use
        rootView = inflater.inflate(R.layout.purchase_flow_fragment_post_purchase, container, false);
        // Every view field below must be assigned before populateReceipt runs, because it writes
        // to all of them.
        containerView = rootView.findViewById(R.id.container);
        emailMessage = rootView.findViewById(R.id.email_message);
        loginSignupMessage = rootView.findViewById(R.id.login_signup_message);
        loggedOutSection = rootView.findViewById(R.id.ppp_logged_out_section);

        digitalItem = rootView.findViewById(R.id.digital_item);
        digitalItemImage = rootView.findViewById(R.id.digital_item_image);
        digitalTitle = rootView.findViewById(R.id.digital_title);
        digitalSubtitle = rootView.findViewById(R.id.digital_subtitle);
        digitalDetails = rootView.findViewById(R.id.digital_details);

        downloadNote = rootView.findViewById(R.id.talrevia_download_note);
        shippingNote = rootView.findViewById(R.id.shipping_note);

        merchItem = rootView.findViewById(R.id.merch_item);
        merchItemImage = rootView.findViewById(R.id.merch_item_image);
        merchTitle = rootView.findViewById(R.id.merch_title);
        merchSubtitle = rootView.findViewById(R.id.merch_subtitle);
        merchDetails = rootView.findViewById(R.id.merch_details);

        listenNowButton = rootView.findViewById(R.id.listen_now_button);
        createAccountButton = rootView.findViewById(R.id.create_account_button);
        loginButton = rootView.findViewById(R.id.login_button);
        purchaseHistoryNote = rootView.findViewById(R.id.purchase_history_note);
        viewCollectionOuter = rootView.findViewById(R.id.ppp_view_collection_outer);
        continueBrowsingOuter = rootView.findViewById(R.id.ppp_continue_browsing_outer);

        // wait on response
        ReceiptApi.getInstance().fetchReceipt(cartId, signature, this);

        // rootView and all cached views are assigned before the receipt fetch is issued. The fetch
        // uses the cartId and signature read in onCreate.
        return rootView;
    }
}
