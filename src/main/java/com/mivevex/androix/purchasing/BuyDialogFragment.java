/*
 * Runs the purchase screen for one item and hands a finished order to the hosting activity. The
 * item is a digital album or track, or a package that may bundle a download. onAttach, onCreate
 * and onCreateView prepare the country, host, item, discount and views. onStart then loads extras,
 * pre-order info, trader details and follow state, and the screen is redrawn as each result
 * arrives. refreshView redraws the sections from shared fields, updates the price line and
 * requests shipping and tax, while the price, option, quantity, country and checkbox handlers
 * write those fields and redraw. A zero name-your-price amount leads to a free-download form
 * instead of BuyDialogHost.startCheckout.
 */
package com.mivevex.androix.purchasing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.mivevex.androix.FanApp;
import com.mivevex.androix.R;
import com.mivevex.androix.imager.model.Artwork;
import com.mivevex.androix.imager.model.Image;
import com.mivevex.shared.data.Country;
import com.mivevex.androix.purchasing.model.Purchasable;
import com.mivevex.androix.purchasing.model.PurchasableMetaData;
import com.mivevex.androix.purchasing.model.PurchaseInfo;
import com.mivevex.androix.purchasing.widget.CheckoutButtonContainer;
import com.mivevex.androix.purchasing.widget.EditPrice;
import com.mivevex.androix.purchasing.widget.PackageOptionSelector;
import com.mivevex.androix.purchasing.widget.PurchaseNoteEditor;
import com.mivevex.androix.shared.util.Utils;
import com.mivevex.androix.talrevia.model.PackageDetails;
import com.mivevex.androix.talrevia.model.PackageOption;
import com.mivevex.androix.talrevia.model.TalreviaInfo;
import com.mivevex.androix.util.Promise;
import com.mivevex.androix.widget.ArtView;
import com.mivevex.androix.widget.OfflineMessageView;
import com.mivevex.fanapp.purchasing.data.Discount;
import com.mivevex.fanapp.purchasing.data.ExtrasResponse;
import com.mivevex.fanapp.purchasing.data.ShippingAndTaxResponse;
import com.mivevex.fanapp.purchasing.data.TraderDetails;
import com.mivevex.shared.checkout.data.BuyerInfo;
import com.mivevex.shared.checkout.data.ClientPrefs;
import com.mivevex.shared.checkout.data.DiscountType;
import com.mivevex.shared.checkout.data.DownloadType;
import com.mivevex.shared.checkout.data.NotificationPrefs;
import com.mivevex.shared.checkout.data.PackageInfo;
import com.mivevex.shared.checkout.data.SaleItem;
import com.mivevex.shared.checkout.data.SaleItemDisplay;
import com.mivevex.shared.checkout.data.SaleItemType;
import com.mivevex.shared.data.Money;
import com.mivevex.shared.network.Login;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.BCLog;

import app.checkout.PurchaseApi;
import app.auth.LoginController;
import app.commerce.ClientPreferences;
import app.commerce.CurrencyCallback;
import app.commerce.ReturnPolicyDialog;
import app.commerce.TraderDetailsDialog;
import androidx.core.content.ContextCompat;
import app.util.CurrencyFormatter;
import app.util.FulfillmentText;
import app.navigation.AppGlobals;
import app.navigation.AppPlatform.NetworkMonitor;
import services.AppServices;
import app.ui2.TextLinkSpan;
import app.stats.StatsController;
import textformat.TextFormatter;
import app.ui.BaseActivity;
import app.ui.BaseScreen;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Observes network changes while resumed and receives the three PurchaseApi loads. The
 * trader-details and shipping callbacks store their result and refresh the affected section, while
 * the extras callback continues the load chain toward loadPurchaseData.
 */
public class BuyDialogFragment extends BaseScreen implements Observer, PurchaseApi.ShippingAndTaxCallback, PurchaseApi.ExtrasCallback, PurchaseApi.TraderDetailsCallback {
    /**
     * Bundle keys read in onCreate. The two purchasable values are stored as Serializable, and the
     * referrer string later becomes the order's payment method at checkout.
     */
    public static String PURCHASABLE_ARG = "com.mivevex.buyDialog.args.purchasable";
    public static String PARENT_PURCHASABLE_ARG = "com.mivevex.buyDialog.args.parentPurchasable";
    public static String REFERRER_ARG = "com.mivevex.buyDialog.args.referrer";

    /**
     * Email, country and postal code collected by the free-download form. showNypZeroForm and its
     * text watchers fill it, and nypZeroClickListener passes the values on as intent extras.
     */
    public static class PurchaserInfo {
        public String email;
        public Country country;
        public String postalCode;

        /**
         * Complete only when the email matches Patterns.EMAIL_ADDRESS, the postal code is
         * non-empty and a country is set. For example, a valid email with an empty postal code
         * returns false, which keeps the checkout container in STATE_INCOMPLETE.
         */
        public boolean isComplete() {
            return (email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches()
                    && !TextUtils.isEmpty(postalCode)
                    && country != null);
        }
    }

    /**
     * Country list for both single-choice pickers, filled from the currency service, with each row
     * drawn from country_selector_item. getPosition finds the current country so the picker can
     * pre-select it.
     */
    public static class CountryAdapter extends ArrayAdapter<Country> {
        public CountryAdapter(Context context) {
            super(context, R.layout.country_selector_item);
            addAll(AppServices.getCurrencyService().getCountries());
        }
    }

    /**
     * Item being bought. It must be present in the arguments because onCreate dereferences it at
     * once, and loadTalreviaInfo may replace it with a TalreviaInfo for album pre-orders.
     */
    public Purchasable purchasable;
    /**
     * Enclosing item, or null. It supplies the fallback artist, image and URL, the download
     * wording for packages, and the buy-full-album button for tracks. loadTalreviaInfo can replace
     * it with a TalreviaInfo.
     */
    public Purchasable parentPurchasable;
    /**
     * Package option picked in the selector. It stays null until the user picks one, and while
     * null it blocks checkout for packages that have options.
     */
    public PackageOption selectedOption;
    /**
     * Item count from the selector. It multiplies the unit price in every displayed total and is
     * copied into the sale item.
     */
    public int quantity = 1;
    /**
     * Checkbox states for band and label notifications. loadPurchaseData sets them from follow
     * state, the toggles change them, and checkout sends them as NotificationPrefs.
     */
    public boolean notifyMe;
    public boolean notifyMeLabel;
    /**
     * True only while refreshView writes the checkbox states, so the change callbacks those writes
     * trigger are ignored instead of running refreshView again.
     */
    public boolean suppressUpdates;
    public TraderDetails traderDetails;
    public ExtrasResponse extras;
    public ShippingAndTaxResponse shippingAndTax;
    /**
     * Free-download form details. Null until showNypZeroForm runs for an item that requires an
     * email.
     */
    public PurchaserInfo buyerInfo;
    /**
     * Country and currency used for price conversion and shipping. onAttach sets it from
     * preferences, and it changes only through setCountry.
     */
    public Country country;
    /**
     * Last total converted into the chosen country's currency. Both price-text builders write it.
     */
    public double convertedPrice;

    /**
     * Unit price sent at checkout. For fixed-price items onCreate sets it to the list price;
     * otherwise it holds the parsed price field, or 0.0 when the text does not parse.
     */
    public double customPrice;
    /**
     * Text from the note editor. refreshView passes it back to bind, so typed text survives
     * redraws, and checkout sends it as the order number.
     */
    public String note;

    /**
     * Host held weakly, so get() returns null once the activity is collected. checkout and the
     * notify methods check for that before using it.
     */
    public WeakReference<BuyDialogHost> hostRef;

    public View rootView;
    public TextView priceInfo;
    public EditPrice priceEdit;
    public TextView convertButton;
    public TextView currencyConversionInfo;
    public TextView vatWarning;
    public View priceInfoContainer;
    public TextView subtitle;
    public TextView details;
    public TextView titleText;
    public ArtView itemImage;
    public ScrollView scroller;
    public View notifyMeOverallContainer;
    public View notifyMeContainer;
    public View notifyMeLabelContainer;
    public CheckBox notifyMeCheckBox;
    public CheckBox notifyMeLabelCheckBox;
    public TextView notifyMeText;
    public TextView notifyMeLabelText;
    public View nypZeroHide;
    public TextView nypDescription;
    public View nypZeroShow;
    public View nypExtraDetails;
    public EditText nypEmail;
    public TextView nypCountry;
    public EditText nypZip;
    public TextView nypEmailExplanation;
    public TextView description;
    public TextView fixedPrice;
    public TextView priceHeader;
    public TextView purchaseParentButton;
    public PurchaseNoteEditor purchaseNoteEditor;
    public CheckoutButtonContainer checkoutContainer;
    public View purchaseHeader;
    public PackageOptionSelector optionSelector;
    public TextView merchDescription;
    public TextView merchFulfillment;
    public TextView soldBy;
    public TextView returnPolicy;
    public TextView discountHeader;
    public TextView discountInfo;
    public TextView purchaseBanner;
    /**
     * Image ids chosen by refreshView. The art id goes into the order's item display and the merch
     * id into its package info.
     */
    public Long imageArtId;
    public Long imageMerchId;
    public View offlineMessageHolder;
    public TextView offlineReloadPrompt;
    /**
     * Taken in onCreateView and refreshed on connectivity events. The free-download, checkout,
     * reload and loadPurchaseData paths read it.
     */
    public boolean isOnline = true;

    /**
     * Seller id used for the trader-details request: the label id when positive, otherwise the
     * band id. The error log also names it.
     */
    public long labelOrBandId;
    /**
     * Set from the second follow result in loadPurchaseData; while it is false and a label exists,
     * logged-in users see the label checkbox.
     */
    public boolean labelSubscribed; // has the user subscribed to this band's label?
    /**
     * Result of the discount builder in onCreate, null when the item has no discount. It feeds the
     * base price, the discount note and the sale item's discount fields.
     */
    public Discount.DiscountedResult discountResult;
    public String referrer;
    /**
     * Limits the gift-card banner stats event to one recording per fragment instance.
     */
    public boolean giftCardBannerShown;

    /**
     * Builds the free-download description. Tracks use their template with a small minimum price,
     * and other items use theirs with a medium one. The template must contain "[[" before "]]",
     * since a missing marker makes substring throw. Returns null when detached.
     */
    public final CharSequence buildNypZeroText(int color, View.OnClickListener clickListener) {
        Context context = getContext();
        if (context == null) {
            return null;
        }
        Resources res = getResources();
        String nypZeroDescription;
        if (purchasable.getPurchasableMetadata().isTrack()) {
            nypZeroDescription = res.getString(R.string.purchase_flow_nyp0_description_track,
                    purchasable.getPurchasableMetadata().getArtist(),
                    CurrencyFormatter.formatSmallMinPrice(purchasable.getPurchaseInfo().getCurrency()));
        } else {
            nypZeroDescription = res.getString(R.string.purchase_flow_nyp0_description,
                    purchasable.getPurchasableMetadata().getArtist(),
                    CurrencyFormatter.formatMediumMinPrice(purchasable.getPurchaseInfo().getCurrency()));
        }

        SpannableStringBuilder spannable = new SpannableStringBuilder();
        // For "Pay [[more]] now", start is 4 and end is 10, so the builder holds "Pay more now"
        // and the link covers characters 4 to 8.
        int start = nypZeroDescription.indexOf("[[");
        int end = nypZeroDescription.indexOf("]]");
        spannable.append(nypZeroDescription.substring(0, start));
        int linkStart = spannable.length();
        spannable.append(nypZeroDescription.substring(start + 2, end));
        int linkEnd = spannable.length();
        spannable.append(nypZeroDescription.substring(end + 2));
        // The colour is a resource id resolved here. The click listener may be null, which
        // showNypZeroForm passes for a plain description.
        spannable.setSpan(new TextLinkSpan(ContextCompat.getColor(context, color), true, clickListener),
                linkStart, linkEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }

    /**
     * Binds views and listeners. The scroller stays hidden until loadPurchaseData finds the device
     * online, and the closing refreshView fills the sections from whatever the fields hold so far.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        rootView = inflater.inflate(R.layout.purchase_flow_fragment_buy_dialog, container, false);

        // The title is set only when the activity is a BaseActivity. getPurchaseTitle relies on
        // onCreate having already read the item.
        if (getActivity() instanceof BaseActivity) {
            AppServices.getNavigation().setupActionBar((BaseActivity) getActivity(), R.layout.action_bar_text, getPurchaseTitle());
        }

        priceInfo = (TextView) rootView.findViewById(R.id.price_info);
        priceEdit = (EditPrice) rootView.findViewById(R.id.price_edit);
        convertButton = (TextView) rootView.findViewById(R.id.price_convert_button);
        currencyConversionInfo = (TextView) rootView.findViewById(R.id.currency_conversion_info);
        vatWarning = (TextView) rootView.findViewById(R.id.vat_warning);
        priceInfoContainer = rootView.findViewById(R.id.price_info_container);
        subtitle = (TextView) rootView.findViewById(R.id.subtitle);
        details = (TextView) rootView.findViewById(R.id.details);
        titleText = (TextView) rootView.findViewById(R.id.title);
        itemImage = (ArtView) rootView.findViewById(R.id.item_image);
        scroller = (ScrollView) rootView.findViewById(R.id.scroller);
        notifyMeOverallContainer = rootView.findViewById(R.id.notify_me_overall_container);
        notifyMeContainer = rootView.findViewById(R.id.notify_me_container);
        notifyMeLabelContainer = rootView.findViewById(R.id.notify_me_label_container);
        notifyMeCheckBox = (CheckBox) rootView.findViewById(R.id.notify_me);
        notifyMeLabelCheckBox = (CheckBox) rootView.findViewById(R.id.notify_me_label);
        notifyMeText = (TextView) rootView.findViewById(R.id.notify_me_text);
        notifyMeLabelText = (TextView) rootView.findViewById(R.id.notify_me_label_text);
        nypZeroHide = rootView.findViewById(R.id.nyp_0_toHide);
        nypDescription = (TextView) rootView.findViewById(R.id.nyp_0_description);
        nypZeroShow = rootView.findViewById(R.id.nyp_0_toShow);
        nypExtraDetails = rootView.findViewById(R.id.nyp_0_extra_details);
        nypEmail = (EditText) rootView.findViewById(R.id.nyp_0_email);
        nypCountry = (TextView) rootView.findViewById(R.id.nyp_0_country);
        nypZip = (EditText) rootView.findViewById(R.id.nyp_0_zip);
        nypEmailExplanation = (TextView) rootView.findViewById(R.id.nyp_0_email_explanation);
        description = (TextView) rootView.findViewById(R.id.description);
        fixedPrice = (TextView) rootView.findViewById(R.id.price_fixed);
        priceHeader = (TextView) rootView.findViewById(R.id.price_header);
        purchaseParentButton = (TextView) rootView.findViewById(R.id.purchase_parent_button);
        purchaseNoteEditor = (PurchaseNoteEditor) rootView.findViewById(R.id.purchase_note_editor);
        checkoutContainer = (CheckoutButtonContainer) rootView.findViewById(R.id.checkout_container);
        purchaseHeader = rootView.findViewById(R.id.purchase_header);
        optionSelector = (PackageOptionSelector) rootView.findViewById(R.id.options);
        merchDescription = (TextView) rootView.findViewById(R.id.merch_description);
        merchFulfillment = (TextView) rootView.findViewById(R.id.merch_fulfillment);
        soldBy = (TextView) rootView.findViewById(R.id.sold_by);
        returnPolicy = (TextView) rootView.findViewById(R.id.return_policy);
        discountHeader = (TextView) rootView.findViewById(R.id.discount_header);
        discountInfo = (TextView) rootView.findViewById(R.id.discount_info);
        purchaseBanner = (TextView) rootView.findViewById(R.id.purchase_banner);
        offlineMessageHolder = rootView.findViewById(R.id.offline_message_holder);
        offlineReloadPrompt = (TextView) rootView.findViewById(R.id.offline_message_reload_prompt);

        // Tapping a notify text toggles its checkbox, the header opens the item's page, and the
        // reload prompt runs reload.
        notifyMeText.setOnClickListener(this::onNotifyMeClicked);
        notifyMeLabelText.setOnClickListener(this::onNotifyMeLabelClicked);
        purchaseHeader.setOnClickListener(this::onPurchaseHeaderClicked);
        offlineReloadPrompt.setOnClickListener(this::onOfflineReloadClicked);

        // Price views
        convertButton.setOnClickListener(this::onPriceConvertClicked);
        currencyConversionInfo.setOnClickListener(this::onPriceConvertClicked);
        // Each edit runs onPriceTextChanged, which parses the amount into customPrice and chooses
        // between the normal price section and the zero-price prompt.
        priceEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void afterTextChanged(Editable editable) {
                onPriceTextChanged(editable);
            }
        });

        // These fire for user taps and for the toggle calls. refreshView's own setChecked calls
        // are filtered out by suppressUpdates.
        notifyMeCheckBox.setOnCheckedChangeListener(this::onNotifyMeChecked);
        notifyMeLabelCheckBox.setOnCheckedChangeListener(this::onNotifyMeLabelChecked);

        // Additional views
        purchaseNoteEditor.setOnMessageFocusChangeListener(this::onMessageFocusChanged);
        purchaseNoteEditor.setOnMessageClickListener(this::onMessageClicked);
        // Only stores the text; note edits trigger no redraw.
        purchaseNoteEditor.setOnMessageTextChangeListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            public void afterTextChanged(Editable editable) {
                note = editable.toString();
            }
        });

        // Other interactions
        checkoutContainer.setOnCheckoutClicked(checkoutClickListener);
        checkoutContainer.setOnNYPZeroClicked(nypZeroClickListener);
        // A new option recomputes the checkout state before redrawing. A new quantity redraws and
        // updates the price line, so totals use the new count.
        optionSelector.setListener(new PackageOptionSelector.OptionListener() {
            @Override
            public void onOptionChanged(PackageOption option) {
                selectedOption = option;
                updateCheckoutState();
                refreshView();
            }

            @Override
            public void onQuantityChanged(int quantity) {
                BuyDialogFragment.this.quantity = quantity;
                refreshView();
                updatePriceViews();
            }
        });

        // Set screen initial state
        scroller.setVisibility(View.GONE);
        // These panels stay hidden until a zero price is entered or the form is opened.
        nypZeroShow.setVisibility(View.GONE);
        nypExtraDetails.setVisibility(View.GONE);
        offlineMessageHolder.setVisibility(View.GONE);

        // Network state is read once here; later changes arrive through update while the fragment
        // is resumed.
        isOnline = Platform.getNetwork().isOnline();
        refreshView();
        return rootView;
    }

    /**
     * Runs before onCreate, so country is ready for every price method. hostRef stays null when
     * the context does not implement BuyDialogHost.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        country = new Country(AppServices.getPreferences().getCountry(), AppServices.getPreferences().getCurrency());

        if (context instanceof BuyDialogHost) {
            hostRef = new WeakReference<>((BuyDialogHost) context);
        }
    }

    /**
     * Reads the arguments and prepares the price. Currency loading starts before anything else
     * reads the currency service.
     */
    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        AppServices.getCurrencyService().loadCurrencies();

        Bundle args = getArguments();
        if (args != null) {
            purchasable = (Purchasable) args.getSerializable(PURCHASABLE_ARG);
            parentPurchasable = (Purchasable) args.getSerializable(PARENT_PURCHASABLE_ARG);
            referrer = args.getString(REFERRER_ARG);
        }

        // Fixed-price items skip the price watcher's parsing, so the list price is stored here as
        // the checkout unit price.
        if (purchasable.getPurchaseInfo().isFixedPrice()) {
            customPrice = purchasable.getPurchaseInfo().getPrice();
        }

        if (purchasable.getPurchasableMetadata().hasDiscount()) {
            PurchasableMetaData metadata = purchasable.getPurchasableMetadata();
            Discount bandDiscount = metadata.getBandDiscount();
            Discount labelDiscount = metadata.getSellingBandDiscount();
            // The selling-band discount is keyed by the label id when positive, otherwise the band
            // id; with label id 0 and band id 42, both discounts use 42.
            long sellerId = metadata.getLabelId() > 0L ? metadata.getLabelId() : metadata.getBandId();
            // The final price and applied discount come from Discount's builder. getBasePrice uses
            // the final price only when isDiscounted is true.
            discountResult = Discount.apply(purchasable.getPurchaseInfo().getPrice())
                    .bandSubscriptionDiscount(metadata.getBandId(), bandDiscount)
                    .sellingBandSubscriptionDiscount(sellerId, labelDiscount)
                    .subscribedBandIds(AppServices.getSubscriptions().getSubscribedBandIds())
                    .finish();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Registration is paired with onPause, so connectivity events update isOnline only while the
     * fragment is resumed.
     */
    @Override
    public void onResume() {
        super.onResume();
        Platform.getNetwork().getObservable().addObserver(this);
        refreshView();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Logged-in users load extras first, and onExtrasLoaded then calls loadTalreviaInfo.
        // Logged-out users skip straight to it. Both paths end in loadPurchaseData.
        if (Login.getInstance().isLoggedIn()) {
            PurchaseApi.getInstance().loadExtras(this);
        } else {
            loadTalreviaInfo();
        }
    }

    @Override
    public void onPause() {
        Platform.getNetwork().getObservable().deleteObserver(this);
        super.onPause();
    }

    /**
     * Only connectivity events matter. isOnline is re-read but nothing is redrawn, so the new
     * state takes effect at the next checkout, reload or load step.
     */
    @Override
    public void update(Observable o, Object arg) {
        if (arg instanceof NetworkMonitor.ConnectivityEvent) {
            isOnline = Platform.getNetwork().isOnline();
        }
    }

    /**
     * A detached fragment drops the result. Errors are logged with the seller id and leave the
     * trader section hidden. The value is posted to the main looper so the views are touched on
     * the UI thread.
     */
    @Override
    public void onTraderDetailsLoaded(TraderDetails deets, Throwable reason) {
        if (getContext() == null) {
            return;
        }

        if (reason != null) {
            AppGlobals.LOG.error(reason, "Error fetching trader details for " + labelOrBandId);
            return;
        }

        new Handler(Looper.getMainLooper()).post(() -> setTraderDetails(deets));
    }

    @Override
    public void onExtrasLoaded(ExtrasResponse res, Throwable reason) {
        if (reason == null) {
            extras = res;
        } else {
            BCLog.apiLog.error("Error fetching purchase view extras... continuing without.");
        }

        // Talrevia loading continues whether or not extras loaded. A failed extras call only hides
        // the gift-card banner.
        loadTalreviaInfo();
    }

    /**
     * Errors are only logged and leave the earlier shipping text in place. A result that arrives
     * after the fragment is removed, or a null result, is dropped.
     */
    @Override
    public void onShippingAndTaxLoaded(ShippingAndTaxResponse res, Throwable reason) {
        if (reason != null) {
            AppGlobals.LOG.error(reason);
            return;
        }

        if (isAdded() && (res != null)) {
            shippingAndTax = res;
            updateShippingPriceText();
        }
    }

    /**
     * Returns -1 for empty or unparsable text: "4.5" gives 4.5, while "" or "." gives -1. Callers
     * treat a negative value as no entry.
     */
    public final double getEnteredPrice() {
        try {
            return TextUtils.isEmpty(priceEdit.getText())
                    ? -1.0 : Double.parseDouble(priceEdit.getText().toString());
        } catch (NumberFormatException ex) {
            AppGlobals.LOG.warn(ex, "Invalid format:", priceEdit.getText().toString());
            return -1;
        }
    }

    /**
     * Per-unit price the buyer must at least pay: the discounted final price when a discount
     * applied, otherwise the list price.
     */
    public final double getBasePrice() {
        if (discountResult != null && discountResult.isDiscounted()) {
            return discountResult.getFinalPrice();
        }
        return purchasable.getPurchaseInfo().getPrice();
    }

    /**
     * Per-unit charge: the entered amount floored at 0, then raised to the base price. With base
     * 7, an entry of 10 gives 10, 5 gives 7, and empty text (-1) gives 7.
     */
    public final double getTotalPrice() {
        final double base = Math.max(getEnteredPrice(), 0.0);
        return Math.max(base, getBasePrice());
    }

    /**
     * Redraws the sections from the fields and returns early before attach, before the views
     * exist, or without an item. It finishes by updating the trader section and price line and
     * requesting shipping and tax, so each package redraw sends a new request.
     */
    public final void refreshView() {
        if (getContext() == null || purchasable == null || priceInfo == null) {
            return;
        }
        final Resources res = getResources();

        priceInfo.setText(CurrencyFormatter.getPriceInfo(getContext(), purchasable, discountResult));
        discountHeader.setVisibility(View.GONE);
        discountInfo.setVisibility(View.GONE);

        // The discount note appears only for an applied discount whose type is "a". Its template
        // depends on whether the user subscribes to the band, and it receives the discount
        // percent.
        if (discountResult != null && discountResult.isDiscounted()) {
            Discount discount = discountResult.getAppliedDiscount();
            if (discount != null && "a".equals(discount.getType())) {
                discountHeader.setVisibility(View.VISIBLE);
                discountInfo.setVisibility(View.VISIBLE);
                boolean isSubscribed = AppServices.getSubscriptions().isSubscribedToBand(purchasable.getPurchasableMetadata().getBandId());
                int templateRes = isSubscribed ? R.string.purchase_flow_discount_text_subscribers : R.string.purchase_flow_discount_text_supporters;
                discountInfo.setText(getString(templateRes, Integer.valueOf(discount.getPercent())));
            }
        }

        // A fixed price shows the per-unit base times quantity, so 12.00 with quantity 3 shows
        // 36.00. Name-your-price shows the editor instead, with a per-item header for packages.
        if (purchasable.getPurchaseInfo().isFixedPrice()) {
            priceHeader.setText(R.string.purchase_flow_price);
            priceEdit.setVisibility(View.GONE);
            fixedPrice.setVisibility(View.VISIBLE);
            double price = getBasePrice();
            fixedPrice.setText(CurrencyFormatter.formatCurrency(purchasable.getPurchaseInfo().getCurrency(), price * quantity));
        } else {
            int headerResId = purchasable.getPurchasableMetadata().isPackage() ? R.string.purchase_flow_name_your_price_per_item : R.string.purchase_flow_name_your_price;
            priceHeader.setText(headerResId);
            fixedPrice.setVisibility(View.GONE);
            priceEdit.setVisibility(View.VISIBLE);
            priceEdit.setCurrency(purchasable.getPurchaseInfo().getCurrency());
        }

        optionSelector.setPurchasable(purchasable);

        final PurchasableMetaData data = purchasable.getPurchasableMetadata();
        final PurchasableMetaData parentData = parentPurchasable == null ? null : parentPurchasable.getPurchasableMetadata();
        // Pre-order data exists only after loadTalreviaInfo has put in a TalreviaInfo. The item
        // itself is preferred over the parent.
        final TalreviaInfo info = purchasable instanceof TalreviaInfo ? (TalreviaInfo) purchasable : parentPurchasable instanceof TalreviaInfo ? (TalreviaInfo) parentPurchasable : null;
        merchDescription.setVisibility(View.GONE);
        merchFulfillment.setVisibility(View.GONE);

        // Packages show their description and fulfilment text. The download wording depends on
        // whether the parent has a title, whether it is a pre-order, and whether the user is
        // logged in.
        if (data.isPackage()) {
            PackageDetails details = (PackageDetails) purchasable;
            if (!TextUtils.isEmpty(details.getDescription())) {
                merchDescription.setVisibility(View.VISIBLE);
                merchDescription.setText(details.getDescription());
            }
            merchFulfillment.setVisibility(View.VISIBLE);
            merchFulfillment.setText(FulfillmentText.getText(getActivity(), details));
            if (details.hasDownload()) {
                String desc;
                if (parentData != null && !TextUtils.isEmpty(parentData.getTitle())) {
                    if (parentData.isPreorder()) {
                        int descResId = Login.getInstance().isLoggedIn()
                                ? R.string.merch_purchase_description_with_preorder_download
                                : R.string.merch_purchase_description_with_preorder_download_loggedout;
                        desc = getResources().getString(descResId, parentData.getTitle());
                    } else {
                        int descResId = Login.getInstance().isLoggedIn()
                                ? R.string.merch_purchase_description_with_download
                                : R.string.merch_purchase_description_with_download_loggedout;
                        desc = getString(descResId, parentData.getTitle());
                    }
                } else {
                    int descResId = Login.getInstance().isLoggedIn()
                            ? R.string.digital_purchase_description
                            : R.string.digital_purchase_description_loggedout;
                    desc = getString(descResId);
                }

                // "[[...]]" marks an italic part, and text with missing or out-of-order markers is
                // shown as is. For "Get [[Album]] now", start 4 and end 11 give "Get Album now"
                // with italics over 4 to 9.
                SpannableStringBuilder descSpan = new SpannableStringBuilder();
                int start = desc.indexOf("[[");
                int end = desc.indexOf("]]");
                if ((start < 0) || (end <= start)) {
                    descSpan.append(desc);
                } else {
                    descSpan.append(desc.substring(0, start));
                    descSpan.append(desc.substring(start + 2, end));
                    descSpan.append(desc.substring(end + 2));
                    descSpan.setSpan(new StyleSpan(Typeface.ITALIC),
                            start, end - 2, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                }
                description.setText(descSpan);
            } else {
                // Packages without a download hide the description.
                description.setVisibility(View.GONE);
            }
        } else if (data.isPreorder() && (info != null)) {
            // The release date is in seconds and is multiplied by 1000 for the millisecond API.
            final String formattedDate = DateUtils.formatDateTime(getActivity(),
                    info.getReleaseDate() * 1000L, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);

            // The plural form follows the downloadable track count. A count of zero replaces it
            // with a dedicated no-tracks message.
            String desc = res.getQuantityString(R.plurals.price_fragment_preorder_download_description_digital,
                    info.getNumDownloadableTracks(), info.getTitle(), info.getNumDownloadableTracks(), formattedDate);
            if (info.getNumDownloadableTracks() == 0) {
                desc = getResources().getString(R.string.price_fragment_preorder_download_description_digital_no_tracks,
                        info.getTitle(), formattedDate);
            }

            SpannableStringBuilder descSpan = new SpannableStringBuilder();
            int start = desc.indexOf("[[");
            int end = desc.indexOf("]]");
            if (start < 0 || end <= start) {
                descSpan.append(desc);
            } else {
                descSpan.append(desc.substring(0, start));
                descSpan.append(desc.substring(start + 2, end));
                descSpan.append(desc.substring(end + 2));
                descSpan.setSpan(new StyleSpan(Typeface.ITALIC),
                        start, end - 2, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            }
            description.setText(descSpan);
        } else {
            description.setText(Login.getInstance().isLoggedIn()
                    ? R.string.digital_purchase_description
                    : R.string.digital_purchase_description_loggedout);
        }

        itemImage.setVisibility(View.VISIBLE);
        // The item's first image is used when its id is positive, otherwise the parent's first
        // image, otherwise the view is hidden. Art and merch ids use separate loaders and fields.
        if ((data.getImageIds().length > 0) && (data.getImageIds()[0] > 0)) {
            if (data.imagesAreArt()) {
                imageArtId = data.getImageIds()[0];
                Artwork.loadIntoPurchasingImage(itemImage, imageArtId);
            } else {
                imageMerchId = data.getImageIds()[0];
                Image.loadMerchIntoPurchasingImage(itemImage, imageMerchId);
            }
        } else if ((parentData != null) && (parentData.getImageIds().length > 0)) {
            if (parentData.imagesAreArt()) {
                imageArtId = parentData.getImageIds()[0];
                Artwork.loadIntoPurchasingImage(itemImage, imageArtId);
            } else {
                imageMerchId = parentData.getImageIds()[0];
                Image.loadMerchIntoPurchasingImage(itemImage, imageMerchId);
            }
        } else {
            itemImage.setVisibility(View.GONE);
        }

        // Passing note back keeps the typed text when the editor is rebound.
        purchaseNoteEditor.bind(purchasable, parentPurchasable, note);

        titleText.setText(data.getTitle());
        String artist = data.getArtist();
        // The artist falls back to the parent's when the item has none.
        if ((artist == null) && (parentData != null)) {
            artist = parentData.getArtist();
        }
        subtitle.setText(res.getString(R.string.purchase_flow_by_artist, artist));
        // Packages show their type name, with a digital track or album suffix when a download is
        // included.
        if (purchasable instanceof PackageDetails) {
            PackageDetails details = (PackageDetails) purchasable;
            if (details.hasDownload()) {
                int resId = details.isDownloadATrack() ? R.string.package_details_type_name_and_digital_track : R.string.package_details_type_name_and_digital_album;
                this.details.setText(getContext().getString(resId, details.getTypeName()));
            } else {
                this.details.setText(details.getTypeName());
            }
        } else {
            this.details.setText(data.isTrack() ? R.string.digital_track : R.string.digital_album);
        }

        // Fixed prices make the button ready at once; name-your-price states come from
        // updateCheckoutState.
        checkoutContainer.bind(purchasable.getPurchaseInfo(), data.getType(), discountResult);
        if (purchasable.getPurchaseInfo().isFixedPrice()) {
            checkoutContainer.setState(CheckoutButtonContainer.STATE_READY);
        }

        notifyMeText.setText(res.getString(R.string.purchase_flow_notify_me_band, data.getArtist()));
        if (data.getLabelName() != null) {
            notifyMeLabelText.setText(res.getString(R.string.purchase_flow_notify_me_label, Utils.toDisplayName(data.getLabelName())));
        }

        // Logged-out users see the band box, plus the label box when a label exists. Logged-in
        // users see only the label box, and only while they do not yet follow that label.
        notifyMeOverallContainer.setVisibility(View.GONE);

        if (!Login.getInstance().isLoggedIn()) {
            notifyMeOverallContainer.setVisibility(View.VISIBLE);
            notifyMeContainer.setVisibility(View.VISIBLE);
            if (data.getLabelName() != null) {
                notifyMeLabelContainer.setVisibility(View.VISIBLE);
            } else {
                notifyMeLabelContainer.setVisibility(View.GONE);
            }
        } else if (data.getLabelName() != null && !labelSubscribed) {
            notifyMeOverallContainer.setVisibility(View.VISIBLE);
            notifyMeLabelContainer.setVisibility(View.VISIBLE);
            notifyMeContainer.setVisibility(View.GONE);
        } else {
            notifyMeOverallContainer.setVisibility(View.GONE);
        }

        // The flag is raised around setChecked so onNotifyMeToggled ignores these programmatic
        // changes.
        suppressUpdates = true;
        notifyMeCheckBox.setChecked(notifyMe);
        notifyMeLabelCheckBox.setChecked(notifyMeLabel);
        suppressUpdates = false;

        // Track purchases offer the whole parent when it can be bought. The button invites
        // browsing options when the parent has additional packages, and otherwise shows the
        // parent's price.
        if (parentPurchasable != null && purchasable.getPurchasableMetadata().isTrack() && parentPurchasable.getPurchasableMetadata().isPurchasable()) {
            purchaseParentButton.setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.purchase_parent_border).setVisibility(View.VISIBLE);

            if (parentPurchasable.getPurchasableMetadata().hasAdditionalPackages()) {
                purchaseParentButton.setText(getString(R.string.purchase_flow_purchase_full_album_options));
            } else {
                purchaseParentButton.setText(getString(R.string.purchase_flow_purchase_full_album, CurrencyFormatter.getBuyButtonText(getResources(), parentPurchasable)));
            }

            purchaseParentButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showParentPurchasable();
                }
            });
        } else {
            purchaseParentButton.setVisibility(View.GONE);
            rootView.findViewById(R.id.purchase_parent_border).setVisibility(View.GONE);
        }

        // The gift-card banner needs extras with a balance and a URL from the item or its parent,
        // and the link gets a from=app_gc_wishlist query parameter. LinkMovementMethod lets its
        // link spans take taps.
        purchaseBanner.setVisibility(View.GONE);
        if (extras != null) {
            if (extras.hasGiftCardBalance()) {
                int resId;
                if (purchasable.getPurchasableMetadata().isTrack()) {
                    resId = R.string.purchase_flow_price_gift_card_balance_track;
                } else if (purchasable.getPurchasableMetadata().isPackage()) {
                    resId = R.string.purchase_flow_price_gift_card_balance_merch;
                } else {
                    resId = R.string.purchase_flow_price_gift_card_balance_album;
                }
                String itemUrl = purchasable.getPurchasableMetadata().getURL();
                if (TextUtils.isEmpty(itemUrl) && (parentPurchasable != null)) {
                    itemUrl = parentPurchasable.getPurchasableMetadata().getURL();
                }
                if (!TextUtils.isEmpty(itemUrl)) {
                    Uri uri = Uri.parse(itemUrl);
                    uri = uri.buildUpon()
                            .appendQueryParameter("from", "app_gc_wishlist")
                            .build();
                    purchaseBanner.setText(TextFormatter.getFormattedText(getContext(), resId, uri.toString()));
                    purchaseBanner.setMovementMethod(LinkMovementMethod.getInstance());
                    // The banner was hidden just above, so the visibility test passes on every
                    // redraw; giftCardBannerShown alone limits the event to one recording.
                    if (!giftCardBannerShown && (purchaseBanner.getVisibility() != View.VISIBLE)) {
                        giftCardBannerShown = true;
                        StatsController.getInstance().recordEvent("purchase_gift_card_banner_presented");
                    }
                    purchaseBanner.setVisibility(View.VISIBLE);
                }
            } else {
                purchaseBanner.setVisibility(View.GONE);
            }
        }

        updateTraderSection();
        updatePriceViews();
        loadShippingAndTax();
    }

    /**
     * Only packages need shipping and tax. The request carries the per-unit base price as a float,
     * the quantity, the selected currency, and the saved country and US zip.
     */
    public final void loadShippingAndTax() {
        if (!purchasable.getPurchasableMetadata().isPackage()) {
            return;
        }

        long packageId = purchasable.getPurchasableMetadata().getId();
        final float itemAmount = (float) getBasePrice();
        final String currency = country.getCurrencyCode();
        // This local shadows the field. The currency line above still reads the field, while the
        // country code comes from preferences.
        final String country = AppServices.getPreferences().getCountry();
        final String usZip = AppServices.getPreferences().getUsZip();

        PurchaseApi.getInstance().loadShippingAndTax(packageId, itemAmount, quantity, currency, country, usZip, this);
    }

    /**
     * On gaining focus, waits 300 ms and then scrolls so the editor's parent sits at the top of
     * the scroller.
     */
    private void onMessageFocusChanged(View view, boolean entered) {
        if (!entered) {
            return;
        }
        view.postDelayed(() -> {
            View current = (View) view.getParent();
            int scrollToY = 0;
            // Sums the tops of each ancestor, from the view's parent up to the scroller's direct
            // child, to get an offset in the scroller's content. The view must be inside the
            // scroller. For example, a parent at top 40 inside a child at top 300 gives 340.
            do {
                scrollToY += current.getTop();
                current = (View) current.getParent();
            } while (current != scroller);

            scroller.scrollTo(0, scrollToY);
        }, 300);
    }

    /**
     * The same scroll as on focus, run on every tap.
     */
    private void onMessageClicked(View view) {
        view.postDelayed(() -> {
            View current = (View) view.getParent();
            int scrollToY = 0;
            do {
                scrollToY += current.getTop();
                current = (View) current.getParent();
            } while (current != scroller);

            scroller.scrollTo(0, scrollToY);
        }, 300);
    }

    /**
     * Hides the seller and policy rows until trader details arrive. The policy row shows only for
     * packages whose trader has a policy URL.
     */
    public final void updateTraderSection() {
        if ((soldBy == null) || (returnPolicy == null)) {
            // Layout: not created yet
            return;
        }

        if (traderDetails == null) {
            soldBy.setVisibility(View.GONE);
            returnPolicy.setVisibility(View.GONE);
            return;
        }

        soldBy.setVisibility(View.VISIBLE);
        soldBy.setText(buildSoldByText());
        soldBy.setOnClickListener(this::onSoldByClicked);

        boolean isPackage = purchasable.getPurchasableMetadata().isPackage();
        boolean hasPolicy = !TextUtils.isEmpty(traderDetails.getPolicyURL());
        returnPolicy.setVisibility(isPackage && hasPolicy ? View.VISIBLE : View.GONE);
        returnPolicy.setOnClickListener(this::onReturnPolicyClicked);
    }

    /**
     * Appends the trader name after the localized prefix and colours only the name; with an
     * 8-character prefix the span runs from 8 to the end. Returns null when detached or before the
     * details load.
     */
    public final SpannableStringBuilder buildSoldByText() {
        Context context = getContext();
        if ((context == null) || (traderDetails == null)) {
            return null;
        }
        String soldByTexts = context.getString(R.string.purchase_flow_buy_dialog_sold_by);
        SpannableStringBuilder soldByText = new SpannableStringBuilder();
        soldByText.append(soldByTexts);
        soldByText.append(traderDetails.getName());

        int start = soldByTexts.length();
        int end = soldByText.length();
        soldByText.setSpan(new ForegroundColorSpan(
                ContextCompat.getColor(context, R.color.bcLink)),
                start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        return soldByText;
    }

    /**
     * Chooses the price line. A non-package priced in the buyer's currency shows the convert
     * button and possibly a VAT note, a non-package in another currency shows the converted
     * amount, and a package shows the shipping text once that data is loaded.
     */
    public final void updatePriceViews() {
        convertButton.setVisibility(View.GONE);
        vatWarning.setVisibility(View.GONE);
        currencyConversionInfo.setVisibility(View.VISIBLE);

        // True for any non-package, tracks included.
        boolean isAlbum = !purchasable.getPurchasableMetadata().isPackage();
        if (isAlbum && country.getCurrencyCode().equalsIgnoreCase(purchasable.getPurchaseInfo().getCurrency())) {
            currencyConversionInfo.setVisibility(View.GONE);
            convertButton.setVisibility(View.VISIBLE);
            if (AppServices.getCurrencyService().isVatRequired(country)) {
                vatWarning.setVisibility(View.VISIBLE);
            }
        } else if (isAlbum) {
            updateConvertedPriceText();
        } else {
            updateShippingPriceText();
        }
    }

    /**
     * Builds the conversion line for digital items; userCountry holds a currency code. Totals are
     * per-unit amounts times quantity in the item's currency, and only the charged total is
     * converted.
     */
    public final void updateConvertedPriceText() {
        final PurchaseInfo info = purchasable.getPurchaseInfo();
        final double basePriceCurrency = getBasePrice() * quantity;
        final double enteredPriceCurrencyUnconverted = getTotalPrice() * quantity;

        String userCountry = country.getCurrencyCode();
        convertedPrice = AppServices.getCurrencyService().convertPrice(enteredPriceCurrencyUnconverted,
                info.getCurrency(), userCountry);
        final CharSequence convertedPriceText = CurrencyFormatter.formatPrice(convertedPrice, userCountry);

        Resources res = getResources();
        String messageTemplate;

        boolean forceFlat = info.isFixedPrice();
        boolean includeVat = AppServices.getCurrencyService().isVatRequired(country);
        // Fixed prices always use the plain converted wording. For name-your-price, an entry at or
        // above base shows a tip when the total exceeds base; base 5 with an entry of 8 converts a
        // tip of 3. An entry below base, empty text included, uses the flexible wording.
        if (forceFlat) {
            messageTemplate = includeVat
                    ? res.getString(R.string.purchase_flow_converted_price_unspecified_with_vat, convertedPriceText, userCountry)
                    : res.getString(R.string.purchase_flow_converted_price_unspecified, convertedPriceText, userCountry);
        } else if (getEnteredPrice() >= getBasePrice()) {
            if (enteredPriceCurrencyUnconverted > basePriceCurrency) {
                final double tipAmount = enteredPriceCurrencyUnconverted - basePriceCurrency;
                final CharSequence tipAmountText = CurrencyFormatter.formatPrice(AppServices.getCurrencyService().convertPrice(
                        tipAmount, info.getCurrency(), userCountry), userCountry);

                messageTemplate = includeVat
                        ? res.getString(R.string.purchase_flow_converted_price_with_tip_total_tax, tipAmountText, userCountry, convertedPriceText)
                        : res.getString(R.string.purchase_flow_converted_price_with_tip_total, tipAmountText, userCountry, convertedPriceText);
            } else {
                messageTemplate = includeVat
                        ? res.getString(R.string.purchase_flow_converted_price_unspecified_with_vat, convertedPriceText, userCountry)
                        : res.getString(R.string.purchase_flow_converted_price_unspecified, convertedPriceText, userCountry);
            }
        } else {
            messageTemplate = includeVat
                    ? res.getString(R.string.purchase_flow_converted_price_specified_flexible_with_vat, convertedPriceText, userCountry)
                    : res.getString(R.string.purchase_flow_converted_price_specified_flexible, convertedPriceText, userCountry);
        }

        // Colours the bracketed amount and the currency code.
        currencyConversionInfo.setText(styleLinkedText(messageTemplate, userCountry));
    }

    /**
     * Builds the package price line and does nothing until shipping and tax have loaded. Shipping
     * and tax are summed and converted from the item's currency, like the price.
     */
    public final void updateShippingPriceText() {
        if (shippingAndTax == null) {
            return;
        }

        Resources res = getResources();
        final PurchaseInfo info = purchasable.getPurchaseInfo();
        final double basePriceCurrency = getBasePrice() * quantity;
        final double enteredPriceCurrencyUnconverted = getTotalPrice() * quantity;

        String userCountry = country.getCurrencyCode();
        final boolean hasUsZip = !TextUtils.isEmpty(AppServices.getPreferences().getUsZip());
        // Tax counts when it is non-zero; shipping counts only when it is positive.
        final boolean hasTaxInfo = shippingAndTax.getTax() != null && shippingAndTax.getTax().getAmt() != 0;
        final boolean hasShippingInfo = shippingAndTax.getShipping() != null && shippingAndTax.getShipping().getAmt() > 0;
        final double shippingAndTaxAmount = (shippingAndTax.getShipping() != null ? shippingAndTax.getShipping().getAmt() : 0.0)
                + (shippingAndTax.getTax() != null ? shippingAndTax.getTax().getAmt() : 0.0);
        final boolean hasMultipleItems = quantity > 1;
        // The location counts as set when the country needs no postal code or a US zip is saved.
        final boolean isLocationSet = !country.isZipCodeRequired() || hasUsZip;
        boolean forceFlat = info.isFixedPrice();
        // A contribution is any name-your-price total above base. For example, base 10, entry 12
        // and quantity 2 compare 24 against 20.
        boolean contributionsDone = !forceFlat && enteredPriceCurrencyUnconverted > basePriceCurrency;

        // The place name is the country's common name, or a longer form with the US state and
        // saved zip when a zip exists.
        String country = AppServices.getCurrencyService().getCountryByCode(this.country.getCode()).getCommonName();
        if (hasUsZip) {
            country = res.getString(R.string.purchase_flow_us_country_pref,
                    AppServices.getCurrencyService().getCountryByCode(this.country.getCode()).getCommonName(),
                    shippingAndTax.getUsState(),
                    AppServices.getPreferences().getUsZip());
        }
        this.convertedPrice = AppServices.getCurrencyService().convertPrice(
                enteredPriceCurrencyUnconverted, info.getCurrency(), this.country.getCurrencyCode());
        CharSequence convertedPrice = CurrencyFormatter.formatPrice(this.convertedPrice, userCountry);
        CharSequence shippingTaxAmount = CurrencyFormatter.formatPrice(AppServices.getCurrencyService().convertPrice(
                shippingAndTaxAmount, info.getCurrency(), this.country.getCurrencyCode()), userCountry);
        String messageTemplate;
        // Fixed prices in the buyer's own currency describe only shipping and tax, using the
        // unset-location forms when no location is set. Fixed prices in another currency take the
        // other branch, where contributionsDone is false.
        if (forceFlat && userCountry.equals(info.getCurrency())) {
            if (isLocationSet) {
                if (hasTaxInfo && hasShippingInfo) {
                    messageTemplate = res.getString(R.string.purchase_flow_converted_price_fixed_shipping_and_tax, shippingTaxAmount, country);
                } else if (hasShippingInfo) {
                    messageTemplate = res.getString(R.string.purchase_flow_converted_price_fixed_shipping, shippingTaxAmount, country);
                } else if (hasTaxInfo) {
                    messageTemplate = res.getString(R.string.purchase_flow_converted_price_fixed_tax, shippingTaxAmount, country);
                } else {
                    messageTemplate = res.getString(R.string.purchase_flow_converted_price_fixed, country);
                }
            } else {
                if (hasShippingInfo) {
                    messageTemplate = res.getString(R.string.purchase_flow_converted_price_fixed_shipping_unset_location, shippingTaxAmount, country);
                } else {
                    messageTemplate = res.getString(R.string.purchase_flow_converted_price_fixed_unset_location, country);
                }
            }
        } else {
            // Change the amount description based on contribution amount
            if (contributionsDone) {
                // Tip wording takes priority over the quantity-based wording and is chosen by
                // which of tax and shipping apply.
                final double tipAmount = enteredPriceCurrencyUnconverted - basePriceCurrency;
                final CharSequence tipAmountText = CurrencyFormatter.formatPrice(AppServices.getCurrencyService().convertPrice(
                        tipAmount, info.getCurrency(), this.country.getCurrencyCode()), userCountry);

                if (hasTaxInfo && hasShippingInfo) {
                    messageTemplate = res.getString(R.string.purchase_flow_converted_price_with_tip_total_shipping_and_tax, tipAmountText, userCountry, convertedPrice);
                } else if (hasTaxInfo) {
                    messageTemplate = res.getString(R.string.purchase_flow_converted_price_with_tip_total_tax, tipAmountText, userCountry, convertedPrice);
                } else if (hasShippingInfo) {
                    messageTemplate = res.getString(R.string.purchase_flow_converted_price_with_tip_total_shipping, tipAmountText, userCountry, convertedPrice);
                } else {
                    messageTemplate = res.getString(R.string.purchase_flow_converted_price_with_tip_total, tipAmountText, userCountry, convertedPrice);
                }
            } else if (hasMultipleItems) {
                // Several items use the merch_total templates and a single item uses the plain
                // merch templates; both are split by location and by tax and shipping.
                if (isLocationSet) {
                    if (hasTaxInfo && hasShippingInfo) {
                        messageTemplate = res.getString(R.string.purchase_flow_converted_price_merch_total_shipping_and_tax, convertedPrice, userCountry, shippingTaxAmount, country);
                    } else if (hasTaxInfo) {
                        messageTemplate = res.getString(R.string.purchase_flow_converted_price_merch_total_tax, convertedPrice, userCountry, shippingTaxAmount, country);
                    } else if (hasShippingInfo) {
                        messageTemplate = res.getString(R.string.purchase_flow_converted_price_merch_total_shipping, convertedPrice, userCountry, shippingTaxAmount, country);
                    } else {
                        messageTemplate = res.getString(R.string.purchase_flow_converted_price_merch_total, convertedPrice, userCountry, country);
                    }
                } else {
                    if (hasShippingInfo) {
                        messageTemplate = res.getString(R.string.purchase_flow_converted_price_merch_total_shipping_unset_location, convertedPrice, userCountry, shippingTaxAmount, country);
                    } else {
                        messageTemplate = res.getString(R.string.purchase_flow_converted_price_merch_total_unset_location, convertedPrice, userCountry, country);
                    }
                }
            } else {
                if (isLocationSet) {
                    if (hasTaxInfo && hasShippingInfo) {
                        messageTemplate = res.getString(R.string.purchase_flow_converted_price_merch_shipping_and_tax, convertedPrice, userCountry, shippingTaxAmount, country);
                    } else if (hasTaxInfo) {
                        messageTemplate = res.getString(R.string.purchase_flow_converted_price_merch_tax, convertedPrice, userCountry, shippingTaxAmount, country);
                    } else if (hasShippingInfo) {
                        messageTemplate = res.getString(R.string.purchase_flow_converted_price_merch_shipping, convertedPrice, userCountry, shippingTaxAmount, country);
                    } else {
                        messageTemplate = res.getString(R.string.purchase_flow_converted_price_merch, convertedPrice, userCountry, country);
                    }
                } else {
                    if (hasShippingInfo) {
                        messageTemplate = res.getString(R.string.purchase_flow_converted_price_merch_shipping_unset_location, convertedPrice, userCountry, shippingTaxAmount, country);
                    } else {
                        messageTemplate = res.getString(R.string.purchase_flow_converted_price_merch_unset_location, convertedPrice, userCountry, country);
                    }
                }
            }
        }

        currencyConversionInfo.setText(styleLinkedText(messageTemplate, userCountry));
    }

    /**
     * Strips one "[[" "]]" pair, colouring the enclosed text and the first place the code appears
     * in the result. The markers are required, since substring with -1 throws. Returns null when
     * detached.
     */
    public final SpannableStringBuilder styleLinkedText(String text, String countryCode) {
        final Context context = getContext();
        if (context == null) {
            return null;
        }
        SpannableStringBuilder m = new SpannableStringBuilder();

        int start = text.indexOf("[[");
        int end = text.indexOf("]]");
        m.append(text.substring(0, start));
        m.append(text.substring(start + 2, end));
        m.append(text.substring(end + 2));
        // "About [[$5.00]] (USD)" with "USD" becomes "About $5.00 (USD)", coloured from 6 to 11
        // and from 13 to 16.
        int offset = m.toString().indexOf(countryCode);

        m.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.bcLink)),
                start, end - 2, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        if (offset > -1) {
            m.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.bcLink)),
                    offset, offset + countryCode.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        }

        return m;
    }

    /**
     * Runs on the main thread through the post in onTraderDetailsLoaded.
     */
    private void setTraderDetails(TraderDetails deets) {
        this.traderDetails = deets;
        updateTraderSection();
    }

    /**
     * Sets the checkout state for name-your-price. Empty text is incomplete. An amount below base
     * or the item's minimum by more than 0.001 is below minimum, so 6.9995 passes a base of 7. A
     * package with options and none chosen needs an option; anything else is ready.
     */
    public final void updateCheckoutState() {
        double base = getBasePrice();
        if (TextUtils.isEmpty(priceEdit.getText())) {
            checkoutContainer.setState(CheckoutButtonContainer.STATE_INCOMPLETE);
        } else if ((getEnteredPrice() < base - 0.001) || (getEnteredPrice() < CurrencyFormatter.getMinPrice(purchasable) - 0.001)) {
            checkoutContainer.setState(CheckoutButtonContainer.STATE_BELOW_MINIMUM);
        } else if (selectedOption == null && purchasable.getPurchasableMetadata().isPackage() && ((PackageDetails) purchasable).hasOptions()) {
            checkoutContainer.setState(CheckoutButtonContainer.STATE_NEEDS_OPTION);
        } else {
            checkoutContainer.setState(CheckoutButtonContainer.STATE_READY);
        }
    }

    private void onOfflineReloadClicked(View view) {
        reload();
    }

    // Launch Activity to view item
    private void onPurchaseHeaderClicked(View view) {
        openBandPage();
    }

    private void onNotifyMeLabelChecked(CompoundButton btn, boolean isChecked) {
        onNotifyMeLabelToggled(isChecked);
    }

    private void onNotifyMeChecked(CompoundButton btn, boolean isChecked) {
        onNotifyMeToggled(isChecked);
    }

    private void onNotifyMeLabelClicked(View view) {
        toggleNotifyMeLabel();
    }

    private void onNotifyMeClicked(View view) {
        toggleNotifyMe();
    }

    private void onReturnPolicyClicked(View view) {
        openPolicy();
    }

    private void onSoldByClicked(View view) {
        openTraderDetails();
    }

    /**
     * Tells the host through onLoaded, then opens the email form.
     */
    private void onNypZeroLinkClicked(View view) {
        notifyHostDismiss();
        showNypZeroForm();
    }

    /**
     * Fixed prices ignore edits. The text is parsed into customPrice with a fallback of 0.0. For
     * name-your-price items, any non-empty text other than "." that parses to zero, or fails to
     * parse, opens the zero-price prompt: "0.00" prompts, while "5" keeps normal entry.
     */
    public void onPriceTextChanged(Editable editable) {
        if (purchasable == null || purchasable.getPurchaseInfo().isFixedPrice()) return;

        double enteredPrice = 0.0;
        try {
            enteredPrice = Double.parseDouble(editable.toString());
        } catch (Exception ex) {
        }
        customPrice = enteredPrice;
        refreshView();

        // A lone "." is excluded, so typing a decimal point first does not open the prompt.
        if (editable.length() > 0 && !editable.toString().equalsIgnoreCase(".") && enteredPrice == 0.0 && purchasable.getPurchaseInfo().isNameYourPrice()) {
            showNypZeroPrompt();
        } else {
            showPriceEntry();
        }

        updatePriceViews();
    }

    // View click listeners
    public final View.OnClickListener nypZeroClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Starts the free download with the form's details, so buyerInfo must already exist
            // from showNypZeroForm. Offline, the host receives onError instead.
            if (isOnline) {
                if (purchasable.getPurchasableMetadata().isAlbum()) {
                    StatsController.getInstance().recordEvent("nyp_zero_download_album");
                }
                Intent intent = new Intent(v.getContext(), ThanksForNothingActivity.class);
                intent.putExtra("email", buyerInfo.email);
                intent.putExtra("country", buyerInfo.country.getCode());
                intent.putExtra("postal_code", buyerInfo.postalCode);
                intent.putExtra("purchasable", purchasable);
                startActivity(intent);
            } else {
                notifyHostCancel();
            }
        }
    };

    /**
     * Country picker of the free-download form. It changes only buyerInfo and the shown name,
     * leaving saved preferences and price conversion untouched, unlike onPriceConvertClicked.
     */
    public final View.OnClickListener countryClickListener = new View.OnClickListener() {
        private void selectCountry(CountryAdapter countryAdapter, DialogInterface dialogInterface, int i) {
            Country selectedCountry = countryAdapter.getItem(i);
            if (selectedCountry != null) {
                buyerInfo.country = selectedCountry;
                nypCountry.setText(selectedCountry.getCommonName());
            }
            dialogInterface.dismiss();
        }

        @Override
        public void onClick(View v) {
            AlertDialog.Builder selector = new AlertDialog.Builder(v.getContext());
            CountryAdapter countryAdapter = new CountryAdapter(getContext());

            selector.setSingleChoiceItems(countryAdapter, countryAdapter.getPosition(buyerInfo.country),
                    (dialogInterface, i) -> selectCountry(countryAdapter, dialogInterface, i));
            selector.show();
        }
    };

    public final View.OnClickListener checkoutClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Re-checks the stored customPrice against base with a 0.00001 tolerance, then the
            // option requirement, before building the order. Offline, the host gets onError.
            if (isOnline) {
                final double base = getBasePrice();
                if (customPrice < (base - 0.00001)) {
                    checkoutContainer.setState(CheckoutButtonContainer.STATE_BELOW_MINIMUM);
                } else if (selectedOption == null && purchasable.getPurchasableMetadata().isPackage() && ((PackageDetails) purchasable).hasOptions()) {
                    checkoutContainer.setState(CheckoutButtonContainer.STATE_NEEDS_OPTION);
                } else {
                    checkout();
                }
            } else {
                notifyHostCancel();
            }
        }
    };

    /**
     * An album pre-order, whether the item or its parent, is fetched as TalreviaInfo, and the
     * completion callback then runs loadPurchaseData. Other items go straight to loadPurchaseData.
     */
    public final void loadTalreviaInfo() {
        if (purchasable == null) {
            return;
        }

        final PurchasableMetaData purchasableData = purchasable.getPurchasableMetadata();
        final PurchasableMetaData parentData = parentPurchasable == null ? null : parentPurchasable.getPurchasableMetadata();
        if (purchasableData.isAlbum() && purchasableData.isPreorder()) {
            AppServices.getTalreviaApi().fetch(purchasableData.getBandId(), purchasableData.getType(),
                    purchasableData.getId()).onValue(new Promise.MainThreadValueCallback<TalreviaInfo>() {
                        @Override
                        public void acceptOnMain(TalreviaInfo talreviaInfo) {
                            // The fetched info replaces the item on the main thread, so
                            // refreshView's instanceof test finds the release data.
                            purchasable = talreviaInfo;
                        }
                    }).onCompletion(new Promise.MainThreadCompletionCallback() {
                        @Override
                        public void runOnMain() {
                            loadPurchaseData();
                        }
                    });
        } else if ((parentData != null) && parentData.isAlbum() && parentData.isPreorder()) {
            AppServices.getTalreviaApi().fetch(parentData.getBandId(), parentData.getType(),
                    parentData.getId()).onValue(new Promise.MainThreadValueCallback<TalreviaInfo>() {
                        @Override
                        public void acceptOnMain(TalreviaInfo talreviaInfo) {
                            parentPurchasable = talreviaInfo;
                        }
                    }).onCompletion(new Promise.MainThreadCompletionCallback() {
                        @Override
                        public void runOnMain() {
                            loadPurchaseData();
                        }
                    });
        } else {
            loadPurchaseData();
        }
    }

    /**
     * Offline, the checkout area gives way to the reload message and loading stops with the
     * content still hidden. Online, the content is shown and trader details are requested.
     */
    public final void loadPurchaseData() {
        if (purchasable == null) {
            return;
        }

        if (!isOnline) {
            checkoutContainer.setVisibility(View.GONE);
            offlineMessageHolder.setVisibility(View.VISIBLE);
            return;
        }

        if (scroller != null) {
            scroller.setVisibility(View.VISIBLE);
        }

        long artistId = purchasable.getPurchasableMetadata().getBandId();
        long labelId = purchasable.getPurchasableMetadata().getLabelId();
        // Label id when positive, otherwise band id; label 0 with band 42 requests 42.
        labelOrBandId = labelId > 0L ? labelId : artistId;
        PurchaseApi.getInstance().loadTraderDetails(labelOrBandId, this);

        // Builds two follow promises, band then label. When there is no label, a pre-resolved
        // false is added, so the label result sits at index 1 in every case.
        if (Login.getInstance().isLoggedIn()) {
            List<Promise<Boolean>> promises = new ArrayList<Promise<Boolean>>();
            promises.add(AppServices.getBandFollowController().isBandFollowed(purchasable.getPurchasableMetadata().getBandId()));
            if (purchasable.getPurchasableMetadata().getLabelId() > 0L) {
                promises.add(AppServices.getBandFollowController().isBandFollowed(purchasable.getPurchasableMetadata().getLabelId()));
            } else {
                promises.add(new Promise<Boolean>().resolve(false));
            }
            new Promise.AllOf<>(promises).onValue(new Promise.MainThreadValueCallback<List<Boolean>>() {
                @Override
                public void acceptOnMain(List<Boolean> following) {
                    // Results can arrive after the fragment is removed; they are then dropped.
                    if (!isAdded()) {
                        return;
                    }
                    labelSubscribed = following.get(1);

                    // Band notification defaults to on, and label notification matches whether the
                    // label is already followed.
                    notifyMe = true;
                    notifyMeLabel = labelSubscribed;

                    refreshView();
                }
            }).onError(new Promise.MainThreadErrorCallback() {
                @Override
                public void rejectOnMain(String reason, Throwable error) {
                    if (!isAdded()) {
                        return;
                    }
                    // On failure, the label counts as unfollowed and band notification follows the
                    // current login state.
                    labelSubscribed = false;
                    notifyMe = Login.getInstance().isLoggedIn();
                    notifyMeLabel = false;

                    refreshView();
                }
            });
        } else {
            // Logged-out users start with both notifications off.
            notifyMe = false;
            notifyMeLabel = false;
            refreshView();
        }
    }

    /**
     * Returns from the zero-price prompt to the normal price section.
     */
    public final void showPriceEntry() {
        nypZeroHide.setVisibility(View.VISIBLE);
        nypZeroShow.setVisibility(View.GONE);
        updateCheckoutState();
    }

    public final void updateEmailState() {
        // The free-download state is set once a valid email, a non-empty postal code and a country
        // are all present. The posted scroll runs after layout, so the checkout button comes into
        // view.
        if (buyerInfo.isComplete()) {
            checkoutContainer.setState(CheckoutButtonContainer.STATE_FREE_DOWNLOAD);
            scroller.post(new Runnable() {
                @Override
                public void run() {
                    scroller.fullScroll(View.FOCUS_DOWN);
                }
            });
        } else {
            checkoutContainer.setState(CheckoutButtonContainer.STATE_INCOMPLETE);
        }
    }

    /**
     * Opens the free-download form. Items needing an email get a fresh PurchaserInfo that defaults
     * to the current country and, for logged-in users, is prefilled from the account and
     * preferences. The watchers are added after the prefill, so the closing updateEmailState
     * judges the prefilled values. Other items start the free download at once when online;
     * otherwise the host gets onError.
     */
    public final void showNypZeroForm() {
        // Plain text colour with no link, since the form is already open.
        nypDescription.setText(buildNypZeroText(R.color.bcText, null));
        if (purchasable.getPurchaseInfo().requiresEmail()) {
            buyerInfo = new PurchaserInfo();
            buyerInfo.country = country;
            nypExtraDetails.setVisibility(View.VISIBLE);
            if (LoginController.isLoggedIn()) {
                buyerInfo.email = AppServices.getAccount().getEmail();
                buyerInfo.country = AppServices.getCurrencyService().getCountryByCode(AppServices.getPreferences().getCountry());
                buyerInfo.postalCode = AppServices.getPreferences().getUsZip();
                nypEmail.setText(AppServices.getAccount().getEmail());
                nypCountry.setText(AppServices.getCurrencyService().getCountryByCode(AppServices.getPreferences().getCountry()).getCommonName());
                nypZip.setText(AppServices.getPreferences().getUsZip() == null ? "" : AppServices.getPreferences().getUsZip());
            }
            nypEmailExplanation.setText(getResources().getString(R.string.purchase_flow_nyp0_email_description, purchasable.getPurchasableMetadata().getArtist()));

            nypCountry.setOnClickListener(countryClickListener);
            nypEmail.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    buyerInfo.email = s.toString();
                    updateEmailState();
                }
            });
            nypZip.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    buyerInfo.postalCode = s.toString();
                    updateEmailState();
                }
            });

            // Starts as incomplete; the call below moves it to free download when the prefilled
            // details already pass isComplete.
            checkoutContainer.setState(CheckoutButtonContainer.STATE_INCOMPLETE);
            updateEmailState();
        } else {
            if (isOnline) {
                if (purchasable.getPurchasableMetadata().isAlbum()) {
                    StatsController.getInstance().recordEvent("nyp_zero_download_album");
                }
                Intent intent = new Intent(getActivity(), ThanksForNothingActivity.class);
                intent.putExtra("purchasable", purchasable);
                startActivity(intent);
            } else {
                notifyHostCancel();
            }
        }
    }

    /**
     * Hides the price section, shows the zero-price panel and blocks checkout. Its link calls
     * onNypZeroLinkClicked, and LinkMovementMethod lets the span take taps.
     */
    public final void showNypZeroPrompt() {
        nypZeroHide.setVisibility(View.GONE);
        nypZeroShow.setVisibility(View.VISIBLE);
        nypExtraDetails.setVisibility(View.GONE);
        checkoutContainer.setState(CheckoutButtonContainer.STATE_INCOMPLETE);
        if (purchasable.getPurchasableMetadata().isAlbum()) {
            StatsController.getInstance().recordEvent("nyp_zero_entered_album");
        }
        nypDescription.setText(buildNypZeroText(R.color.bcLink, this::onNypZeroLinkClicked));
        nypDescription.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Asks the host to show the parent. Nothing happens when the host is gone or there is no
     * parent.
     */
    public final void showParentPurchasable() {
        BuyDialogHost host = hostRef.get();
        if (host != null && parentPurchasable != null) {
            host.showPurchasable(parentPurchasable);
        }
    }

    /**
     * Stores the new state and redraws. Ignored while refreshView writes the checkboxes or when no
     * item is set.
     */
    public void onNotifyMeToggled(boolean checked) {
        if (suppressUpdates || purchasable == null) {
            return;
        }

        if (checked) {
            notifyMe = true;
        } else {
            notifyMe = false;
        }

        refreshView();
    }

    public void onNotifyMeLabelToggled(boolean checked) {
        if (suppressUpdates || purchasable == null) {
            return;
        }

        if (checked) {
            notifyMeLabel = true;
        } else {
            notifyMeLabel = false;
        }

        refreshView();
    }

    /**
     * Toggling the checkbox fires its change listener, which runs the matching toggled method.
     */
    public void toggleNotifyMeLabel() {
        notifyMeLabelCheckBox.toggle();
    }

    public void toggleNotifyMe() {
        notifyMeCheckBox.toggle();
    }

    /**
     * Online, detaching and attaching the fragment re-runs its view creation and start, rebuilding
     * the views and the load chain. Offline, it shows the snackbar and the offline dialog.
     */
    public void reload() {
        if (isOnline) {
            getParentFragmentManager().beginTransaction().detach(this).attach(this).commit();
        } else {
            AppServices.getNavigation().showOfflineSnackbar(requireActivity());
            OfflineMessageView.showOfflineDialog();
        }
    }

    /**
     * Builds the order and hands it to the host, or does nothing when the host is gone. The unit
     * price is customPrice in the item's currency, while the pay currency comes from preferences.
     */
    public final void checkout() {
        BuyDialogHost host = hostRef.get();
        if (host != null) {
            PurchasableMetaData data = purchasable.getPurchasableMetadata();
            ClientPreferences prefs = AppServices.getPreferences();

            // Currency.getInstance throws for a code it does not know.
            Currency currency = Currency.getInstance(purchasable.getPurchaseInfo().getCurrency());
            Currency payCurrency = Currency.getInstance(prefs.getCurrency());

            SaleItem saleItem = new SaleItem();
            // Item and download types pass their metadata type strings to the fromString parsers.
            saleItem.setItemType(SaleItemType.fromString(String.valueOf(data.getType())));
            saleItem.setItemId(data.getId());
            saleItem.setQuantity(quantity);
            saleItem.setUnitPrice(new Money(customPrice, currency));
            // The discount id and type are attached only when a discount applied.
            if (discountResult != null && discountResult.getAppliedDiscount() != null) {
                saleItem.setDiscountId(discountResult.getAppliedDiscount().getId());
                saleItem.setDiscountType(DiscountType.fromString(discountResult.getAppliedDiscount().getType()));
            }

            // Packages add the bundled download, the chosen option, and package display info that
            // carries the merch image id.
            if (data.isPackage()) {
                PackageDetails packageDetails = (PackageDetails) purchasable;
                if (packageDetails.hasDownload()) {
                    PurchasableMetaData downloadMetadata = packageDetails.getDownloadMetaData();
                    saleItem.setDownloadId(downloadMetadata.getId());
                    saleItem.setDownloadType(DownloadType.fromString(String.valueOf(downloadMetadata.getType())));
                }

                PackageOption selectedOption = this.selectedOption;
                if (selectedOption != null) {
                    saleItem.setOptionId(selectedOption.getId());
                }

                PackageInfo packageInfo = new PackageInfo();
                packageInfo.setPackageId(packageDetails.getId());
                packageInfo.setImageId(imageMerchId);
                packageInfo.setTypeId(packageDetails.getTypeID());
                packageInfo.setTypeDisplay(packageDetails.getTypeName().toString());
                packageInfo.setOptionDisplay(selectedOption == null ? null : selectedOption.getTitle());
                packageInfo.setOptionTitle(packageDetails.getOptionTitle());
                saleItem.setTransientPackageInfo(packageInfo);
            }

            // Display data for the order screen, using the art image id chosen in refreshView.
            SaleItemDisplay itemDisplay = new SaleItemDisplay();
            itemDisplay.setItemID(data.getId());
            itemDisplay.setImageID(imageArtId);
            itemDisplay.setItemTitle(data.getTitle());
            itemDisplay.setArtistName(data.getArtist());
            itemDisplay.setPreorder(data.isPreorder());
            saleItem.setTransientItemDisplay(itemDisplay);

            // Empty strings replace a null note and a null referrer. The note becomes the order
            // number and the referrer the payment method.
            String orderNumber = note == null ? "" : note;
            BuyerInfo buyer = new BuyerInfo(prefs.getCurrency(), null);
            ClientPrefs clientPrefs = new ClientPrefs(prefs.getCountry(), prefs.getUsZip());
            // The checkbox states as they stand at checkout.
            NotificationPrefs notificationPrefs = new NotificationPrefs(notifyMe, notifyMeLabel);
            String paymentMethod = referrer == null ? "" : referrer;
            ConfirmOrderFragment.OrderInfo order = new ConfirmOrderFragment.OrderInfo();
            order.setSaleItem(saleItem);
            order.setCurrency(currency);
            order.setPayCurrency(payCurrency);
            order.setBuyerInfo(buyer);
            order.setOrderNumber(orderNumber);
            order.setClientPrefs(clientPrefs);
            order.setNotificationPrefs(notificationPrefs);
            order.setPaymentMethod(paymentMethod);

            host.startCheckout(order);
        }
    }

    /**
     * Dismiss maps to the host's onLoaded and cancel to onError.
     */
    public final void notifyHostDismiss() {
        CurrencyCallback host = hostRef.get();
        if (host != null) {
            host.onLoaded();
        }
    }

    public final void notifyHostCancel() {
        CurrencyCallback host = hostRef.get();
        if (host != null) {
            host.onError();
        }
    }

    /**
     * Picks the title by type code: "a", "t" and "p" select the album, track and merch strings,
     * each with a pre-order form. An unknown type falls back to album wording, and a null item to
     * the buy-album title.
     */
    public CharSequence getPurchaseTitle() {
        if (purchasable == null) {
            return getString(R.string.purchase_flow_title_buy_album);
        }
        switch (purchasable.getPurchasableMetadata().getType()) {
            case "a":
                return getString(purchasable.getPurchasableMetadata().isPreorder() ? R.string.purchase_flow_title_preorder_album : R.string.purchase_flow_title_buy_album);
            case "t":
                return getString(purchasable.getPurchasableMetadata().isPreorder() ? R.string.purchase_flow_title_preorder_track : R.string.purchase_flow_title_buy_track);
            case "p":
                return getString(purchasable.getPurchasableMetadata().isPreorder() ? R.string.purchase_flow_title_preorder_merch : R.string.purchase_flow_title_buy_merch);
        }
        return getString(purchasable.getPurchasableMetadata().isPreorder() ? R.string.purchase_flow_title_preorder_album : R.string.purchase_flow_title_buy_album);
    }

    /**
     * Does nothing until trader details have loaded.
     */
    public final void openPolicy() {
        if (traderDetails == null) {
            return;
        }

        new ReturnPolicyDialog(traderDetails.getPolicyURL()).show(requireActivity().getSupportFragmentManager(), null);
    }

    public final void openTraderDetails() {
        if (traderDetails == null) {
            return;
        }

        new TraderDetailsDialog(traderDetails).show(requireActivity().getSupportFragmentManager(), null);
    }

    /**
     * A package opens its parent item when one exists. The current activity is finished before the
     * preview launches.
     */
    public void openBandPage() {
        PurchasableMetaData data = purchasable.getPurchasableMetadata();
        if (data.isPackage()) {
            data = parentPurchasable == null ? data : parentPurchasable.getPurchasableMetadata();
        }
        long bandId = data.getBandId();
        long itemId = data.getId();
        String itemType = data.getType();
        String itemName = data.getTitle();
        String bandName = data.getArtist();

        Activity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
        FanApp.getInstance()
                .newPreviewBuilder(itemType, itemId, bandId)
                .setTitle(itemName)
                .setArtist(bandName)
                .launch();
    }

    /**
     * Returns "" to reject an insertion once the field already holds 5 characters, and null to
     * accept it, so "1234" takes a fifth digit but "12345" refuses a sixth.
     */
    public static CharSequence zipLengthFilter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        return dest.length() >= 5 ? "" : null;
    }

    /**
     * When shown, lets the custom view's parent shrink, focuses the field, and disables confirm
     * until the watcher sees 5 characters.
     */
    public static void onZipDialogShown(AlertDialog dialog, EditText zip, DialogInterface dialogInterface) {
        if (dialog.getWindow() != null) {
            ((View) dialog.getWindow().findViewById(android.R.id.custom).getParent()).setMinimumHeight(0);
            zip.requestFocus();
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
        }
    }

    /**
     * Asks for the soft keyboard with SHOW_IMPLICIT while attached to an activity.
     */
    private void showKeyboard(EditText view) {
        Activity activity = getActivity();
        if (activity != null) {
            ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Posted to run on a later message-loop pass; it also runs when focus is lost.
     */
    private void onZipFocusChanged(EditText zip, View view, boolean hasFocus) {
        view.post(() -> showKeyboard(zip));
    }

    /**
     * Price-section country picker, pre-selecting the current country. A choice goes to
     * onCountryChosen.
     */
    public void onPriceConvertClicked(View view) {
        AlertDialog.Builder selector = new AlertDialog.Builder(view.getContext());
        CountryAdapter countryAdapter = new CountryAdapter(getContext());

        selector.setSingleChoiceItems(countryAdapter, countryAdapter.getPosition(country),
                (dialogInterface, i) -> this.onCountryPicked(countryAdapter, dialogInterface, i));
        selector.show();
    }

    /**
     * Null entries are ignored, and the picker closes either way.
     */
    private void onCountryPicked(CountryAdapter countryAdapter, DialogInterface dialogInterface, int i) {
        Country selectedCountry = countryAdapter.getItem(i);
        if (selectedCountry != null) {
            onCountryChosen(selectedCountry);
        }
        dialogInterface.dismiss();
    }

    /**
     * Dismiss, cancel and negative all tell the host through onLoaded.
     */
    private void onZipDialogDismissed(DialogInterface dialogInterface) {
        notifyHostDismiss();
    }

    private void onZipDialogCancelled(DialogInterface dialogInterface) {
        notifyHostDismiss();
    }

    private void onZipDialogNegative(DialogInterface dialogInterface, int i) {
        notifyHostDismiss();
        dialogInterface.dismiss();
    }

    /**
     * Saves the country with the typed zip, then closes. Closing also fires the dismiss listener,
     * which calls notifyHostDismiss again.
     */
    private void onZipDialogConfirmed(EditText zip, Country selectedCountry, DialogInterface dialogInterface, int i) {
        saveCountry(selectedCountry, zip.getText().toString());
        notifyHostDismiss();
        dialogInterface.dismiss();
    }

    /**
     * Builds the zip dialog: a numeric field limited by zipLengthFilter, confirm enabled only at
     * exactly 5 characters, and listeners for focus, show, dismiss and cancel.
     */
    public final void showZipDialog(final Country selectedCountry) {
        AlertDialog.Builder zipPicker = new AlertDialog.Builder(getActivity());
        zipPicker.setTitle(R.string.purchase_flow_zip_dialog_title);
        final EditText zip = new EditText(getActivity());
        // -1 is MATCH_PARENT for both width and height.
        LinearLayout.LayoutParams zipLayout = new LinearLayout.LayoutParams(-1, -1);
        zipLayout.gravity = Gravity.BOTTOM;
        zip.setGravity(Gravity.START | Gravity.BOTTOM);
        zip.setLayoutParams(zipLayout);
        zipPicker.setView(zip);
        zipPicker.setPositiveButton(R.string.purchase_flow_zip_dialog_positive,
                (dialogInterface, i) -> onZipDialogConfirmed(zip, selectedCountry, dialogInterface, i));
        zipPicker.setNegativeButton(R.string.purchase_flow_zip_dialog_negative,
                (dialogInterface, i) -> onZipDialogNegative(dialogInterface, i));
        final AlertDialog zipDialog = zipPicker.create();
        zip.setInputType(InputType.TYPE_CLASS_NUMBER);
        zip.setFilters(new InputFilter[]{
                (charSequence, i, i1, spanned, i2, i3) -> zipLengthFilter(charSequence, i, i1, spanned, i2, i3)
        });
        zip.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                zipDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(charSequence.length() == 5);
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        zip.setOnFocusChangeListener((view, hasFocus) -> onZipFocusChanged(zip, view, hasFocus));
        zipDialog.setOnShowListener(dialogInterface -> onZipDialogShown(zipDialog, zip, dialogInterface));
        zipDialog.setOnDismissListener(dialogInterface -> onZipDialogDismissed(dialogInterface));
        zipDialog.setOnCancelListener(dialogInterface -> onZipDialogCancelled(dialogInterface));
        zipDialog.show();
    }

    /**
     * Countries needing a postal code go through the zip dialog. Others are saved at once with a
     * null zip, which replaces any saved zip.
     */
    public final void onCountryChosen(final Country selectedCountry) {
        if (selectedCountry.isZipCodeRequired()) {
            showZipDialog(selectedCountry);
        } else {
            saveCountry(selectedCountry, null);
        }
    }

    /**
     * Writes country, currency and zip to preferences before updating the screen, so
     * loadShippingAndTax reads the new country code and zip.
     */
    public final void saveCountry(Country selectedCountry, String zipCode) {
        AppServices.getPreferences()
                .setCountry(selectedCountry.getCode())
                .setCurrency(selectedCountry.getCurrencyCode())
                .setUsZip(zipCode)
                .save();
        this.setCountry(selectedCountry);
    }

    /**
     * Recomputes the price line and requests new shipping and tax for packages.
     */
    public final void setCountry(Country newCountry) {
        country = newCountry;

        updatePriceViews();
        loadShippingAndTax();
    }

    /**
     * Contract the hosting activity implements to start checkout or show another item. Its
     * CurrencyCallback methods receive the dismiss and cancel notices.
     */
    public interface BuyDialogHost extends CurrencyCallback {
        void startCheckout(ConfirmOrderFragment.OrderInfo orderInfo);

        void showPurchasable(Purchasable purchasable);
    }
}
