/*
 * Presents a checkout confirmation screen as a grouped list of four groups: order, loading,
 * shipping and payment. Each group's rows come from its own list of row enums, and those rows are
 * mapped to view holders. The constructor seeds the order summary and a spinner row, then asks
 * CheckoutTasks to group the order. The grouping callback fills the shipping and payment rows and
 * picks a default payment detail, whose class later decides the checkout path. Row clicks pass
 * through the shared checkoutInProgress guard. The complete button first checks for unfinished
 * items, then starts PayPal, a CVV prompt or a direct submit, and results return through
 * CheckoutCallback to the weakly held ConfirmOrderView.
 */
package com.mivevex.androix.purchasing;

import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.androix.R;

import com.mivevex.shared.checkout.data.Buyer;
import com.mivevex.shared.checkout.data.BuyerInfo;
import com.mivevex.shared.checkout.data.CheckoutConstants;
import com.mivevex.shared.checkout.data.ClientPrefs;
import com.mivevex.shared.checkout.data.CreditCard;
import com.mivevex.shared.checkout.data.CreditCardPaymentDetail;
import com.mivevex.shared.checkout.data.GroupOrdersResponse;
import com.mivevex.shared.checkout.data.NotificationPrefs;
import com.mivevex.shared.checkout.data.Order;
import com.mivevex.shared.checkout.data.PayPalPaymentDetail;
import com.mivevex.shared.checkout.data.PaymentDetail;
import com.mivevex.shared.checkout.data.PaymentMethod;
import com.mivevex.shared.checkout.data.PaymentPreference;
import com.mivevex.shared.checkout.data.SaleItem;
import com.mivevex.shared.checkout.data.SavedCardPaymentDetail;
import com.mivevex.shared.checkout.data.ShippingAddress;
import com.mivevex.shared.checkout.data.StartPaypalResponse;
import com.mivevex.shared.checkout.data.SubmitOrderResponse;
import com.mivevex.shared.checkout.data.UserInfo;
import com.mivevex.shared.network.Login;
import com.mivevex.shared.util.BCLog;

import app.navigation.GroupedAdapter;
import app.checkout.CheckoutTasks;
import app.stats.PaymentMethods;
import app.stats.StatsController;
import services.AppServices;
import app.commerce.CvvCallback;

import checkout.ui.BaseHolder;
import checkout.ui.BlankHolder;
import checkout.ui.SpacerHolder;
import checkout.ui.SaleItemHolder;
import checkout.ui.ShippingAddressHolder;
import checkout.ui.OfflineHolder;
import checkout.ui.PaymentHeaderHolder;
import checkout.ui.CreditCardHolder;
import checkout.ui.PayPalHolder;
import checkout.ui.TotalHolder;
import checkout.ui.CompleteHolder;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.List;

/**
 * Updates a list of checkout information for completing an order.
 */
public class ConfirmOrderPresenter extends GroupedAdapter<BaseHolder> implements CheckoutTasks.CheckoutCallback {

    /**
     * Group positions follow this declaration order through the groups list: ORDER is 0, LOADING
     * 1, SHIPPING 2 and PAYMENT 3.
     */
    public enum OrderGroupType {ORDER, LOADING, SHIPPING, PAYMENT}

    public enum OrderItemType {HEADER, ITEM}

    public enum LoadingState {SPINNY, OFFLINE}

    public enum ShippingRowType {ADDRESS}

    /**
     * Payment rows are kept in the order HEADER, then the card or PayPal rows, then TOTAL and
     * COMPLETE. Several methods rely on index 1 being the slot right after the header.
     */
    public enum PaymentRowType {HEADER, CREDITCARD, PAYPAL, TOTAL, COMPLETE}

    /**
     * Screen-side callbacks the presenter drives. Every call goes through viewRef, so a collected
     * view simply receives nothing.
     */
    public interface ConfirmOrderView {

        void showShippingAddress(ShippingAddress address);

        void showCreditCard(CreditCard creditCard, boolean isSelected);

        void resetPaymentView();

        void openPayPalCheckout(StartPaypalResponse response);

        void showOrderComplete(Long orderId, String signature);

        void showCvvVerification(CvvCallback listener);

        void showProcessing();

        void showPayPalLoading();

        void showPayPalError();

        void finishRegrouping();

        void showSubmitError(Throwable error);

        void showError(Throwable t);

    }

    /**
     * Only read in the shown code, so getGroupCount stays at four. A group with nothing to show
     * reports zero children instead of being removed.
     */
    private final List<OrderGroupType> groups = new ArrayList<>(Arrays.asList(OrderGroupType.values()));

    /**
     * Row lists for each group, indexed by child position. SHIPPING and PAYMENT start empty, so
     * those groups render nothing until a grouping succeeds.
     */
    private final List<OrderItemType> orderRows = new ArrayList<>();
    private final List<LoadingState> loadingRows = new ArrayList<>();
    private final List<ShippingRowType> shippingRows = new ArrayList<>();
    private final List<PaymentRowType> paymentRows = new ArrayList<>();

    /**
     * Held weakly so that pending async callbacks do not keep a closed screen alive. Callbacks
     * check these references before acting.
     */
    private final WeakReference<RecyclerView> recyclerViewRef;
    private final WeakReference<ConfirmOrderView> viewRef;

    /**
     * currency formats the item and the total. localCurrency is passed to TotalHolder only, as its
     * second currency.
     */
    private final Currency currency;
    private final Currency localCurrency;

    private final BuyerInfo buyerInfo;
    private final ClientPrefs clientPrefs;

    /**
     * These request values are passed unchanged to CheckoutTasks calls. The two event keys also
     * gate stats reporting, which happens only when they are non-null.
     */
    private final String checkoutSessionId;
    private final NotificationPrefs notificationPrefs;
    private final String referrerId;
    private final String checkoutEventKey;
    private final String submitEventKey;

    /**
     * Selected row as group and child position, with -1 meaning nothing is selected.
     * onBindChildViewHolder compares these positions to highlight a row.
     */
    private int selectedGroup = -1;
    private int selectedChild = -1;

    /**
     * Stays null until the first successful grouping. Until then groupOrders sends a single-item
     * list built from saleItem.
     */
    private Order order;
    private SaleItem saleItem;

    /**
     * The stored card from the user info, or the card last entered through onCreditCardUpdated.
     * The CREDITCARD row shows this card.
     */
    private CreditCard creditCard;

    /**
     * paymentDetail is the current choice, and its class (card, saved card or PayPal) selects the
     * checkout path. cardPaymentDetail remembers the last card detail, so selectCreditCard can
     * switch back after PayPal was chosen.
     */
    private PaymentDetail paymentDetail;
    private PaymentDetail cardPaymentDetail;
    private Buyer buyer;

    /**
     * Messages shown by the shipping and payment header rows. Each is cleared when the user
     * changes that section.
     */
    private String shippingError;
    private String paymentError;

    /**
     * shouldVerifyCard comes from the user info, and cvvVerified records a passed or skipped CVV
     * check. payPalOnly is set when card payment is unavailable. hasStoredCard switches the
     * payment rows to a single method row that toggles between card and PayPal.
     */
    private boolean shouldVerifyCard = false;
    private boolean cvvVerified = false;
    private boolean payPalOnly = false;
    private boolean hasStoredCard = false;

    /**
     * Every click handler returns early while this is set. It is set by the complete button and
     * again once the CVV is verified, and it is
     * cleared on each failure path, on unfinished business, on the CVV prompt and on
     * clearCheckoutInProgress.
     */
    private boolean checkoutInProgress = false;

    /**
     * Constructor for initializing the adapter view.
     *
     * @param recyclerView the recycler view that this adapter is used with
     * @param infoHolder   wrapper view model containing the required checkout data
     * @param view         the view that receives the checkout events
     */
    public ConfirmOrderPresenter(RecyclerView recyclerView,
                                 ConfirmOrderFragment.OrderInfo infoHolder,
                                 ConfirmOrderView view) {

        // Both references are captured before groupOrders runs, because its callback reads them.
        recyclerViewRef = new WeakReference<>(recyclerView);
        viewRef = new WeakReference<>(view);

        // collect variables used with checkout requests
        saleItem = infoHolder.getSaleItem();
        clientPrefs = infoHolder.getClientPrefs();
        currency = infoHolder.getCurrency();
        localCurrency = infoHolder.getPayCurrency();
        buyerInfo = infoHolder.getBuyerInfo();
        checkoutSessionId = infoHolder.getOrderNumber();
        notificationPrefs = infoHolder.getNotificationPrefs();
        referrerId = infoHolder.getPaymentMethod();
        checkoutEventKey = infoHolder.getBillingCountry();
        submitEventKey = infoHolder.getEmail();

        // while we wait for order grouping
        orderRows.add(OrderItemType.HEADER);
        // Placeholder rows while grouping is pending: a summary header and the item, plus a
        // spinner in the loading group.
        orderRows.add(OrderItemType.ITEM);
        loadingRows.add(LoadingState.SPINNY);

        // get the order started
        groupOrders();
    }

    /**
     * Callback from CheckoutTasks when the order grouping returns.
     */
    @Override
    public void onGroupOrders(final GroupOrdersResponse response, final Throwable error) {

        // update the orders on the main thread
        Handler handler = new Handler(Looper.getMainLooper());
        // Posted to the main looper because the row lists and notifyDataSetChanged belong to the
        // UI thread.
        handler.post(new Runnable() {
            @Override
            public void run() {

                // A collected RecyclerView means the screen is gone, so the result is dropped
                // without touching state.
                if (recyclerViewRef.get() == null) {
                    return;
                }

                // On success the order, the rows and the payment defaults are rebuilt. On failure
                // the spinner becomes an offline row, or the error is shown.
                if (error == null) {
                    BCLog.uiLog.debug("Newly grouped orders received, updating view.");

                    applyGroupedOrders(response);
                }
                else {
                    BCLog.uiLog.debug("Grouping orders failed: " + error.getMessage());

                    handleGroupingError(error);
                }

                // whether or not re-grouping the orders succeeded, we still want
                // to refresh here.
                notifyDataSetChanged();

                // Lets the screen end any refresh indicator, on success and on failure alike.
                ConfirmOrderView view = viewRef.get();
                if (view != null) {
                    BCLog.uiLog.debug("Finished re-grouping orders.");
                    view.finishRegrouping();
                }
            }
        });
    }

    @Override
    public void onStartPaypal(final StartPaypalResponse response, final Throwable error) {

        ConfirmOrderView view = viewRef.get();

        // The lock is released so the user can try again, and the screen shows both its PayPal
        // error and a generic error message.
        if (error != null) {
            BCLog.dataLog.error("There was an error starting paypal checkout");

            checkoutInProgress = false;

            if (view != null) {
                view.showPayPalError();
            }

            reportError(new Throwable("There was an error processing your order."));
            return;
        }

        // Success hands the PayPal start data to the screen. The lock stays set while the user is
        // in the PayPal flow.
        if (view != null) {
            view.openPayPalCheckout(response);
        }
    }

    /**
     * Unlike the grouping callback, this one runs on whatever thread CheckoutTasks calls it on.
     */
    @Override
    public void onSubmitOrder(final SubmitOrderResponse response, final Throwable error) {
        BCLog.uiLog.debug("Order submit complete.");

        ConfirmOrderView view = viewRef.get();
        // With no view nothing is reported, and checkoutInProgress is left as it is.
        if (view == null) {
            return;
        }

        if (error == null) {
            // The lock is not released on success, so the rows stay unclickable after the order
            // completes.
            view.showOrderComplete(response.getCartId(), response.getSignature());

            // if we have an event key to report on to the stats controller
            if (submitEventKey != null) {
                // The payment type is derived from the detail actually submitted. For example, a
                // PayPalPaymentDetail set through setPayPalDetail is reported as PayPal.
                String paymentType = PaymentMethods.typeFor(paymentDetail);
                StatsController.getInstance().recordCheckout(submitEventKey, paymentType);
            }
        }
        else {
            // Releasing the lock re-enables the complete button for a retry.
            BCLog.uiLog.debug("There was an error submitting the order: " + error.getMessage());

            checkoutInProgress = false;

            view.showSubmitError(error);
        }
    }

    /**
     * Three outcomes, checked in order: a request error, a clean check while checkout is still in
     * progress, and everything else. An empty list that arrives after the lock was cleared falls
     * into the last branch, which only refreshes.
     */
    @Override
    public void onUnfinishedItems(final List<CheckoutConstants> problems, final Throwable error) {
        if (error != null) {
            BCLog.uiLog.debug("There was an error attempting to check unfinished business");

            // Treated like a grouping failure, so an IOException turns the screen into the offline
            // row.
            checkoutInProgress = false;

            handleGroupingError(error);

            notifyDataSetChanged();
        }
        else if (checkoutInProgress && problems.isEmpty()) {
            BCLog.uiLog.debug("No unfinished business found, proceeding with checkout");

            // Runs only when the complete button set the lock and no problems came back.
            startCheckout();
        }
        else {
            BCLog.uiLog.debug("There was unfinished business with the order");

            handleUnfinishedBusiness(problems);
        }
    }

    /**
     * Binds by looking up the row enum for each position. The holder casts match the view types
     * chosen in getChildViewType for the same positions.
     */
    @Override
    public void onBindChildViewHolder(BaseHolder holder, int groupPosition, int childPosition) {

        // mark the selected row as feedback
        boolean isSelected = ((selectedGroup == groupPosition) && (selectedChild == childPosition));
        // Selection is matched on both indices. For example, with selectedGroup 3 and
        // selectedChild 2, only the third payment row is highlighted.
        holder.itemView.setSelected(isSelected);

        // configure each type of row
        OrderGroupType groupType = groups.get(groupPosition);
        switch (groupType) {
            case ORDER:
                OrderItemType orderItemType = orderRows.get(childPosition);
                // The HEADER row is a spacer holder with nothing to bind.
                if (OrderItemType.ITEM == orderItemType) {
                    SaleItemHolder itemHolder = (SaleItemHolder) holder;
                    itemHolder.bind(saleItem, currency);
                }
                break;
            case LOADING:
                LoadingState loadingState = loadingRows.get(childPosition);
                // The SPINNY row has no content, and only the offline row gets a reload action.
                if (LoadingState.OFFLINE == loadingState) {
                    OfflineHolder offlineHolder = (OfflineHolder) holder;
                    offlineHolder.bind(view -> onReloadClicked(view));
                }
                break;
            case SHIPPING:
                ShippingAddressHolder shippingHolder = (ShippingAddressHolder) holder;
                // Receives the inner edit button's handler, while the row click below covers the
                // rest of the row. Both open the same editor.
                shippingHolder.bind(saleItem.getShippingAddress(), isSelected, shippingError, view -> onShippingClicked(view));

                // Listeners are reset on every bind because holders are recycled between rows.
                holder.itemView.setOnClickListener(view -> onShippingAddressClicked(view));
                break;
            case PAYMENT:
                PaymentRowType paymentType = paymentRows.get(childPosition);
                switch (paymentType) {
                    case HEADER:
                        PaymentHeaderHolder paymentHeaderHolder = (PaymentHeaderHolder) holder;
                        // The header shows paymentError, such as the expired-card or
                        // choose-a-payment-method message.
                        paymentHeaderHolder.bind(payPalOnly, hasStoredCard, paymentError);

                        holder.itemView.setOnClickListener(view -> onPaymentHeaderClicked(view));
                        break;
                    case CREDITCARD:
                        CreditCardHolder creditCardHolder = (CreditCardHolder) holder;
                        creditCardHolder.bind(creditCard, isSelected);

                        // The captured positions are those at bind time. Every change to the row
                        // lists is followed by notifyDataSetChanged, which rebinds with current
                        // positions.
                        holder.itemView.setOnClickListener(view -> onCardRowClicked(groupPosition, childPosition, view));
                        break;
                    case PAYPAL:
                        PayPalHolder payPalHolder = (PayPalHolder) holder;
                        payPalHolder.bind(isSelected, hasStoredCard);

                        holder.itemView.setOnClickListener(view -> onPayPalRowClicked(groupPosition, childPosition, view));
                        break;
                    case TOTAL:
                        TotalHolder totalHolder = (TotalHolder) holder;
                        // The total needs the order, so it is bound only after grouping. TOTAL
                        // rows exist only once grouping has succeeded.
                        totalHolder.bind(order, payPalOnly, hasStoredCard, currency, localCurrency);
                        break;
                    case COMPLETE:
                        // PayPal-only orders always show PayPal, and no selection falls back to
                        // showing credit card. Otherwise the detail's own method is used, so a
                        // SavedCardPaymentDetail yields SAVED_CARD.
                        PaymentMethod paymentMethod;
                        if (payPalOnly) {
                            paymentMethod = PaymentMethod.PAYPAL;
                        }
                        else if (paymentDetail == null) {
                            paymentMethod = PaymentMethod.CREDIT_CARD;
                        }
                        else {
                            paymentMethod = paymentDetail.getMethod();
                        }

                        // The button asks for a CVV only for a saved card that must be verified
                        // and has not been. For example, a card saved through onCreditCardUpdated
                        // sets cvvVerified, so this is false.
                        boolean needsCvv = (paymentMethod == PaymentMethod.SAVED_CARD) && !cvvVerified && shouldVerifyCard;

                        CompleteHolder completeHolder = (CompleteHolder) holder;
                        completeHolder.bind(paymentMethod, needsCvv,
                                view -> onCompleteClicked(view),
                                AppServices.getInstance().getCheckoutState());
                        break;
                }
                break;
            default:
                // Unreachable for the four enum values, and reaching it means the groups list no
                // longer matches the switch.
                throw new AssertionError("Invalid groupIndex " + groupPosition + ", childIndex " + childPosition);
        }
    }

    /**
     * Each group's count is the size of its row list, so an emptied list hides the group.
     */
    @Override
    public int getChildCount(int groupIndex) {
        OrderGroupType groupType = groups.get(groupIndex);
        switch (groupType) {
            case ORDER:
                return orderRows.size();
            case SHIPPING:
                return shippingRows.size();
            case PAYMENT:
                return paymentRows.size();
            case LOADING:
                return loadingRows.size();
        }
        // Reached only if a group type is missing from the switch.
        return 0;
    }

    /**
     * viewType values are the resource ids returned by getChildViewType, and each id maps to one
     * holder class and layout.
     */
    @Override
    public BaseHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        switch (viewType) {
            case R.id.confirm_order_summary_header:
                return new SpacerHolder(inflater.inflate(R.layout.confirm_order_summary_header, parent, false));
            case R.id.confirm_order_summary_item:
                return new SaleItemHolder(inflater.inflate(R.layout.confirm_order_summary_item, parent, false));
            case R.id.confirm_order_shipping_address:
                return new ShippingAddressHolder(inflater.inflate(R.layout.confirm_order_shipping_address, parent, false));
            case R.id.confirm_order_payment_type_header:
                return new PaymentHeaderHolder(inflater.inflate(R.layout.confirm_order_payment_type_header, parent, false));
            case R.id.confirm_order_payment_type_card:
                return new CreditCardHolder(inflater.inflate(R.layout.confirm_order_payment_type_card, parent, false));
            case R.id.confirm_order_payment_type_paypal:
                return new PayPalHolder(inflater.inflate(R.layout.confirm_order_payment_type_paypal, parent, false));
            case R.id.confirm_order_payment_total:
                return new TotalHolder(inflater.inflate(R.layout.confirm_order_payment_total, parent, false));
            case R.id.confirm_order_loading_spinny:
                return new BlankHolder(inflater.inflate(R.layout.confirm_order_loading_spinny, parent, false));
            case R.id.confirm_order_complete_button:
                return new CompleteHolder(inflater.inflate(R.layout.confirm_order_complete_button, parent, false));
            case R.id.offline_message_holder:
                return new OfflineHolder(inflater.inflate(R.layout.offline_message_holder, parent, false));
        }
        // Unknown view types fall back to the complete button holder instead of failing.
        return new CompleteHolder(inflater.inflate(R.layout.confirm_order_complete_button, parent, false));
    }

    /**
     * Turns a row into its view type id. The id fixes which holder onCreateViewHolder builds and
     * which cast onBindChildViewHolder makes.
     */
    @Override
    public int getChildViewType(int groupIndex, int childIndex) {
        OrderGroupType groupType = groups.get(groupIndex);
        switch (groupType) {
            case ORDER:
                OrderItemType orderItemType = orderRows.get(childIndex);
                switch (orderItemType) {
                    case HEADER:
                        return R.id.confirm_order_summary_header;
                    case ITEM:
                        return R.id.confirm_order_summary_item;
                }
            case LOADING:
                LoadingState loadingState = loadingRows.get(childIndex);
                switch (loadingState) {
                    case SPINNY:
                        return R.id.confirm_order_loading_spinny;
                    case OFFLINE:
                        return R.id.offline_message_holder;
                }
                // Fallback for the loading group if its state matches no case.
                return R.id.confirm_order_shipping_address;
            case SHIPPING:
                return R.id.confirm_order_shipping_address;
            case PAYMENT:
                PaymentRowType paymentRowType = paymentRows.get(childIndex);
                switch (paymentRowType) {
                    case HEADER:
                        return R.id.confirm_order_payment_type_header;
                    case CREDITCARD:
                        return R.id.confirm_order_payment_type_card;
                    case PAYPAL:
                        return R.id.confirm_order_payment_type_paypal;
                    case TOTAL:
                        return R.id.confirm_order_payment_total;
                    case COMPLETE:
                        return R.id.confirm_order_complete_button;
                }
                break;
        }
        // Reached when a payment row type is unmatched, or for a group the switch does not handle.
        throw new AssertionError("Invalid groupIndex " + groupIndex + ", childIndex " + childIndex);
    }

    @Override
    public int getGroupCount() {
        // Always the full group list, even when some groups have no rows.
        return groups.size();
    }

    /**
     * Updates groupings with a new credit card.
     *
     * @param card    the new credit card
     * @param buyer   the buyer entered with the card
     * @param isSaved whether the card is used as a saved card
     */
    public void onCreditCardUpdated(CreditCard card, Buyer buyer, boolean isSaved) {
        // Called by the screen after card entry. The card becomes the selected payment method, and
        // the order is regrouped because the billing country can change the totals.
        BCLog.uiLog.debug("Updating order view with new credit card, regrouping the order");

        // Clears the highlight, except when there is no stored card and PayPal is currently
        // chosen.
        clearSelection();

        paymentError = null;

        creditCard = card;
        this.buyer = buyer;

        // update our buyer info payment country
        buyerInfo.setBillingCountry(card.getCountry());

        // If we're using the new card as a saved card
        if (isSaved) {
            // A saved card is referenced by id and country, while a new card is sent by token
            // together with the buyer.
            cardPaymentDetail = new SavedCardPaymentDetail(card.getId(), card.getCountry());
        }
        else {
            cardPaymentDetail = new CreditCardPaymentDetail(card.getToken(), card.getCountry(), isSaved, buyer);
        }

        // The card is selected straight away and also remembered for switching back from PayPal.
        paymentDetail = cardPaymentDetail;

        // A card flagged as saved is treated as already verified, so no CVV prompt follows. A new
        // card leaves cvvVerified false, but it takes the non-saved path, which never prompts.
        cvvVerified = isSaved;

        // go ahead and update the view
        notifyDataSetChanged();

        // regroup the order with the new card
        groupOrders();
    }

    /**
     * Updates the order grouping with a new shipping address.
     *
     * @param address the new shipping address
     */
    public void onShippingAddressChanged(ShippingAddress address) {
        // The same regroup as for a card change, because the shipping address can change the
        // order.
        clearSelection();

        shippingError = null;

        saleItem.setShippingAddress(address);

        notifyDataSetChanged();
        groupOrders();
    }

    /**
     * Submits the order with the given paypal detail.
     *
     * @param detail the paypal payment detail
     */
    public void setPayPalDetail(PayPalPaymentDetail detail) {
        // Shows loading while the PayPal-authorised order is submitted, and onSubmitOrder reports
        // the result.
        ConfirmOrderView view = viewRef.get();
        if (view != null) {
            view.showPayPalLoading();
        }

        paymentDetail = detail;

        // Submits with the current order, so grouping must have succeeded before PayPal returns
        // here.
        CheckoutTasks.getInstance().loadSubmitOrder(order, paymentDetail, checkoutSessionId, notificationPrefs, referrerId, this);
    }

    /**
     * Handles the completed CVV verification.
     */
    CvvCallback cvvListener = new CvvCallback() {

        // Dismissing the prompt only unlocks the rows. cvvVerified stays false, so the next
        // complete press prompts again.
        @Override
        public void onCancel() {
            checkoutInProgress = false;
        }

        // startCheckout cleared the lock before showing the prompt, so it is set again here while
        // the submit runs.
        @Override
        public void onVerified() {
            cvvVerified = true;
            checkoutInProgress = true;

            // go ahead and start the checkout
            CheckoutTasks.getInstance().loadSubmitOrder(order, paymentDetail, checkoutSessionId, notificationPrefs, referrerId, ConfirmOrderPresenter.this);
        }
    };

    /**
     * This allows the presenter to be reset to not block user interactions.
     */
    public void clearCheckoutInProgress() {
        // Lets the screen unlock the rows, for example after it leaves a PayPal flow without a
        // callback result.
        checkoutInProgress = false;
    }

    /*
     * Complete Button Clicked
     */

    private void onCompleteClicked(View view) {
        // Blocks double taps: only one unfinished-items check or submit runs at a time.
        if (checkoutInProgress) {
            return;
        }

        BCLog.uiLog.debug("Complete purchase!");

        // Set before the async check, and onUnfinishedItems continues to checkout only while it is
        // still set.
        checkoutInProgress = true;

        // important to verify order items before proceeding.
        CheckoutTasks.getInstance().loadUnfinishedItems(order, paymentDetail, this);
    }

    /*
     * Shipping Buttons
     */

    private void onShippingClicked(View view) {
        // Opens the address editor, and the screen reports back through onShippingAddressChanged.
        if (checkoutInProgress) {
            return;
        }

        showShippingEditor();
    }

    private void onShippingAddressClicked(View view) {
        if (checkoutInProgress) {
            return;
        }

        // there is a click on the entire shipping row, as well as a click on the inner button.
        showShippingEditor();
    }

    /**
     * Passes the current item's address so the editor starts pre-filled.
     */
    private void showShippingEditor() {
        ConfirmOrderView view = viewRef.get();
        if (view != null) {
            view.showShippingAddress(saleItem.getShippingAddress());
        }
    }

    /*
     * Payment Buttons
     */

    private void onPaymentHeaderClicked(View view) {
        // The header only acts when a stored card exists and cards are allowed. It then opens the
        // card screen.
        if (checkoutInProgress) {
            return;
        }

        // With a stored card, method switching is handled by the screen, which calls
        // selectCreditCard or selectPayPal.
        if (hasStoredCard && !payPalOnly) {
            showCreditCard();
        }
    }

    /**
     * With a stored card, a tap opens the card screen unless the card is expired, in which case
     * the payment choice is cleared. Without one, the row is highlighted and the choice cleared so
     * a card can be entered.
     */
    private void onCardRowClicked(int groupIndex, int childIndex, View view) {
        if (checkoutInProgress) {
            return;
        }

        if (hasStoredCard) {
            // if the stored card is expired, un-select it
            if (creditCard.isExpired()) {
                // No payment method is chosen afterwards, so the complete button shows credit card
                // and an unfinished-payment error can follow.
                clearPaymentDetail();
            }
            else {
                showCreditCard();
            }
        }
        else {
            // Without a stored card, picking the card row clears any PayPal detail.
            // onCreditCardUpdated later supplies the card.
            setSelection(groupIndex, childIndex);
            clearPaymentDetail();
        }
    }

    private void onPayPalRowClicked(int groupIndex, int childIndex, View view) {
        if (checkoutInProgress) {
            return;
        }

        // With a stored card, the PayPal row also opens the card screen, where the method is
        // chosen.
        if (hasStoredCard) {
            showCreditCard();
        }
        else {
            // Without a stored card, tapping PayPal selects it at once.
            setSelection(groupIndex, childIndex);
            usePayPalDetail();
        }
    }

    /**
     * Bound only to the offline row, so it runs after a grouping failure.
     */
    private void onReloadClicked(View view) {
        reloadOrderAfterFailure();
    }

    /*
     * Internals
     */

    private void setSelection(int groupIndex, int childIndex) {
        selectedGroup = groupIndex;
        selectedChild = childIndex;
    }

    /**
     * When there is no stored card and PayPal is chosen, the PayPal highlight is kept, because
     * that row is the current selection.
     */
    private void clearSelection() {
        if (hasStoredCard || !isPayPalSelected()) {
            setSelection(-1, -1);
        }
    }

    /**
     * Resets the selection data and tells the screen to reset its payment UI. Selection indices
     * are left to the caller.
     */
    private void clearPaymentDetail() {
        paymentDetail = null;

        ConfirmOrderView view = viewRef.get();
        if (view != null) {
            view.resetPaymentView();
        }

        notifyDataSetChanged();
    }

    /**
     * This is called when a user selects an additional card method.
     */
    public void selectCreditCard() {
        // Toggles: if a card is already chosen it only clears the highlight. Otherwise the PayPal
        // row is swapped for the card row at index 1 and the remembered card detail is restored.
        if (isCreditCardSelected()) {
            clearSelection();
        }
        else {
            // make sure the card row follows the header
            paymentRows.remove(PaymentRowType.PAYPAL);
            // Assumes the HEADER row sits at index 0 and that at least one more row exists, which
            // holds once grouping has built the payment rows.
            if (paymentRows.get(1) != PaymentRowType.CREDITCARD) {
                paymentRows.add(1, PaymentRowType.CREDITCARD);
            }

            // Restores the last card detail, which is null if no card was ever set. creditCard
            // must be non-null for the next line.
            paymentDetail = cardPaymentDetail;
            buyerInfo.setBillingCountry(creditCard.getCountry());
        }

        notifyDataSetChanged();

        groupOrders();
    }

    /**
     * This is called when a user selects an additional paypal method.
     */
    public void selectPayPal() {
        // Mirrors selectCreditCard, swapping the card row for the PayPal row at index 1.
        if (isPayPalSelected()) {
            clearSelection();
        }
        else {
            // clear the 'card has expired' error when switching to paypal
            if ("Your card has expired. Please update your card details.".equals(paymentError)) {
                // Only the expired-card message is cleared, and any other payment error remains.
                paymentError = null;
            }

            paymentRows.remove(PaymentRowType.CREDITCARD);
            if (paymentRows.get(1) != PaymentRowType.PAYPAL) {
                paymentRows.add(1, PaymentRowType.PAYPAL);
            }

            // A fresh PayPal detail is created, and the billing country is cleared because no card
            // supplies it.
            paymentDetail = new PayPalPaymentDetail();
            buyerInfo.setBillingCountry(null);
        }

        notifyDataSetChanged();

        groupOrders();
    }

    /**
     * The screen is told whether a card is the current choice, so it can offer switching.
     */
    private void showCreditCard() {
        ConfirmOrderView view = viewRef.get();
        if (view != null) {
            view.showCreditCard(creditCard, isCreditCardSelected());
        }
    }

    /**
     * Selects PayPal without regrouping, unlike selectPayPal.
     */
    private void usePayPalDetail() {
        paymentDetail = new PayPalPaymentDetail();
        notifyDataSetChanged();
    }

    /**
     * Errors are dropped silently when the view is gone.
     */
    private void reportError(Throwable t) {
        ConfirmOrderView view = viewRef.get();
        if (view != null) {
            view.showError(t);
        }
    }

    /**
     * Posted to the main thread so that resetting the rows and regrouping run on the UI thread.
     */
    private void reloadOrderAfterFailure() {
        BCLog.uiLog.debug("Last group-orders failed, reloading order.");

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // clear loading items and show spinny
                loadingRows.clear();
                // Swaps the offline row back to the spinner before the new request starts.
                loadingRows.add(LoadingState.SPINNY);

                notifyDataSetChanged();

                groupOrders();
            }
        });
    }

    /**
     * Starts the async grouping, whose result arrives in onGroupOrders.
     */
    private void groupOrders() {
        BCLog.uiLog.debug("Grouping orders.");

        ArrayList<SaleItem> items = null;

        // Before the first grouping only the initial sale item is sent. After that the items of
        // the grouped order are sent.
        if (order == null) {
            items = new ArrayList<>();
            items.add(saleItem);
        }
        else {
            items = order.getItems();
        }

        // buyerInfo carries the billing country set by the card or PayPal selection, so each
        // regroup reflects the current payment choice.
        CheckoutTasks.getInstance().loadGroupOrders(items, buyerInfo, clientPrefs, this);
    }

    /**
     * An IOException is treated as offline: shipping and payment rows are removed and the offline
     * row is shown. Other errors keep the rows and are shown to the user.
     */
    private void handleGroupingError(Throwable error) {
        loadingRows.clear();

        if (error instanceof IOException) {
            shippingRows.clear();
            // Clearing paymentRows means the next successful grouping rebuilds the payment section
            // from scratch, including the stored-card defaults.
            paymentRows.clear();
            loadingRows.add(LoadingState.OFFLINE);
        }
        else {
            reportError(error);
        }
    }

    /**
     * Uses only the first order and its first item. Missing data reports an error and leaves every
     * row list unchanged, including the loading row.
     */
    private void applyGroupedOrders(GroupOrdersResponse response) {
        Order newOrder = null;

        // Guards against a null response, a null order list and an empty order list in turn.
        if ((response != null) && (response.getOrders() != null) && (response.getOrders().size() != 0)) {
            newOrder = response.getOrders().get(0);
        }

        SaleItem newItem = null;

        if ((newOrder != null) && (newOrder.getItems().size() != 0)) {
            newItem = newOrder.getItems().get(0);
        }

        // For example, an order whose item list is empty is logged as a missing item.
        if ((newOrder == null) || (newItem == null)) {
            BCLog.dataLog.error("Error grouping orders, the " + ((newOrder == null) ? "order" : "item") + " was missing.");
            reportError(new Throwable("There was an error processing your order."));
            return;
        }

        order = newOrder;
        saleItem = newItem;

        // Removes the spinner or offline row, because real content follows.
        loadingRows.clear();

        // config shipping
        if (saleItem.isPackage() && order.hasShipping() && !shippingRows.contains(ShippingRowType.ADDRESS)) {
            // The address row is added only for a shipped package, and only once.
            shippingRows.add(ShippingRowType.ADDRESS);
        }

        // config payment
        if (paymentRows.isEmpty()) {
            // First build, also reached after an offline failure. Later groupings fall to the else
            // branch and only swap the method row.
            paymentRows.add(PaymentRowType.HEADER);

            // card payment needs a logged-in user and an order that accepts cards
            if (Login.getInstance().isLoggedIn() && order.checkPaymentMethods(PaymentMethod.CREDIT_CARD)) {
                // Card payment requires both a logged-in user and an order that accepts credit
                // cards. Otherwise the order is PayPal-only.
                payPalOnly = false;

                UserInfo userInfo = response.getUserInfo();
                if (userInfo != null) {
                    // Without user info the flags keep their defaults, and both method rows are
                    // shown.
                    shouldVerifyCard = userInfo.shouldVerifyCard();
                    creditCard = userInfo.getStoredCard();

                    // does the user have a stored card?
                    if (creditCard != null) {
                        // A stored card, even an expired one, is preselected as a saved-card
                        // detail. Only the header error warns about expiry.
                        hasStoredCard = true;
                        if (creditCard.isExpired()) {
                            paymentError = "Your card has expired. Please update your card details.";
                        }
                        paymentDetail = cardPaymentDetail = new SavedCardPaymentDetail(creditCard.getId(), creditCard.getCountry());
                        // With a stored card, only the card row is shown here, and PayPal replaces
                        // it through selectPayPal.
                        paymentRows.add(PaymentRowType.CREDITCARD);
                    }
                    else {
                        // add both card and paypal rows
                        paymentRows.add(PaymentRowType.CREDITCARD);
                        paymentRows.add(PaymentRowType.PAYPAL);

                        // preselect paypal if it is the user's preferred payment method
                        if (PaymentPreference.PAYPAL == userInfo.getPaymentPreference()) {
                            // Preselection sets both the detail and the highlight so the PayPal
                            // row renders as chosen.
                            paymentDetail = new PayPalPaymentDetail();
                            // Here the PAYMENT group is index 3 and the rows so far are HEADER,
                            // CREDITCARD and PAYPAL, so the selection is (3, 2).
                            setSelection(groups.indexOf(OrderGroupType.PAYMENT), paymentRows.indexOf(PaymentRowType.PAYPAL));
                        }
                    }
                }
                else {
                    // add both card and paypal rows
                    paymentRows.add(PaymentRowType.CREDITCARD);
                    // No user info: both methods are offered and nothing is preselected.
                    paymentRows.add(PaymentRowType.PAYPAL);
                }
            }
            else {
                // No method rows are added, so the section is HEADER, TOTAL and COMPLETE, with
                // PayPal already chosen.
                payPalOnly = true;
                paymentDetail = new PayPalPaymentDetail();
            }

            // Always last, after the method rows, because the total and the button close the
            // section.
            paymentRows.add(PaymentRowType.TOTAL);
            paymentRows.add(PaymentRowType.COMPLETE);
        }
        else {
            // if the user has a stored card, we show the card or paypal option when updated
            if (hasStoredCard) {
                // Keeps the single method row in line with the current choice. For example, when
                // PayPal is chosen, CREDITCARD is removed and PAYPAL is placed at index 1.
                boolean showingCreditCard = isCreditCardSelected();

                PaymentRowType removeType = (showingCreditCard ? PaymentRowType.PAYPAL : PaymentRowType.CREDITCARD);
                PaymentRowType insertType = (showingCreditCard ? PaymentRowType.CREDITCARD : PaymentRowType.PAYPAL);

                paymentRows.remove(removeType);
                if (paymentRows.get(1) != insertType) {
                    paymentRows.add(1, insertType);
                }
            }
            else {
                // if the user has added a card, ensure paypal is removed
                if (!payPalOnly && isCreditCardSelected()) {
                    // A newly entered card makes the list behave as if a card were stored, so
                    // later updates take the single-row branch above.
                    hasStoredCard = true;
                    paymentRows.remove(PaymentRowType.PAYPAL);
                }
            }
        }
    }

    /**
     * Releases the lock and turns each problem into a message on its section. An unfinished-items
     * problem shows a general error and stops before the refresh.
     */
    private void handleUnfinishedBusiness(List<CheckoutConstants> problems) {
        checkoutInProgress = false;

        for (CheckoutConstants problem : problems) {
            BCLog.uiLog.debug("Unfinished business: " + problem);

            switch (problem) {
                case UNFINISHED_ITEMS:
                    reportError(new Throwable("There was an error processing your order."));
                    // Returns before notifyDataSetChanged, so any messages set by earlier problems
                    // in the loop are not redrawn yet.
                    return;
                case UNFINISHED_PAYMENT_INFO:
                    paymentError = "choose a payment method";
                    break;
                case UNFINISHED_SHIPPING_ADDRESS:
                    shippingError = "shipping address is required";
                    break;
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Chooses the checkout path from the class of paymentDetail. PayPal opens an external flow, a
     * saved card may first need CVV, and a new card submits directly.
     */
    private void startCheckout() {
        ConfirmOrderView view = viewRef.get();
        if (view == null) {
            return;
        }

        // paypal start!
        if (isPayPalSelected()) {
            view.showProcessing();

            BCLog.uiLog.info("Starting paypal checkout");

            // PayPal results come back through onStartPaypal. The fixed string literal is passed
            // as given.
            CheckoutTasks.getInstance().loadStartPaypal(order, clientPrefs, "applewebkit; bandcamp mobile app; android 3.2.2; 220428", checkoutSessionId,
                    notificationPrefs, referrerId, this);
        }
        else if (isCreditCardSelected()) {
            BCLog.uiLog.info("Starting credit card checkout");

            if (isSavedCardSelected()) {
                // The CVV prompt replaces the submit, and cvvListener submits once the CVV is
                // verified.
                if (shouldVerifyCard && !cvvVerified) {
                    BCLog.uiLog.info("Saved card need reverification, showing CVV verification");

                    view.showCvvVerification(cvvListener);
                    // Unlocked while the prompt is open, and onVerified locks again.
                    checkoutInProgress = false;
                }
                else {
                    view.showProcessing();

                    BCLog.uiLog.info("Saved card checkout, skipping additional CVV verification");

                    // The saved-card submit goes straight to onSubmitOrder.
                    CheckoutTasks.getInstance().loadSubmitOrder(order, paymentDetail, checkoutSessionId, notificationPrefs, referrerId, this);
                }
            }
            else {
                view.showProcessing();

                BCLog.uiLog.info("New card checkout, skipping additional CVV verification");

                // A new card is sent as a token detail, and no CVV step is offered.
                CheckoutTasks.getInstance().loadSubmitOrder(order, paymentDetail, checkoutSessionId, notificationPrefs, referrerId, this);
            }
        }
        else {
            // Reached when no payment method is selected.
            throw new RuntimeException("Error starting checkout, unknown payment detail type: " + paymentDetail.toString());
        }

        // if we have a checkout event key, report it to the stats controller
        if (checkoutEventKey != null) {
            // Reported when checkout starts, even for the CVV branch that has not submitted yet.
            String paymentType = PaymentMethods.typeFor(paymentDetail);
            StatsController.getInstance().recordCheckout(checkoutEventKey, paymentType);
        }
    }

    /**
     * Both new and saved cards count as card payment.
     */
    private boolean isCreditCardSelected() {
        return (paymentDetail instanceof CreditCardPaymentDetail) || (paymentDetail instanceof SavedCardPaymentDetail);
    }

    /**
     * Only saved cards can require CVV reverification.
     */
    private boolean isSavedCardSelected() {
        return paymentDetail instanceof SavedCardPaymentDetail;
    }

    /**
     * True for details set by selectPayPal, usePayPalDetail, the PayPal preference, PayPal-only
     * orders and setPayPalDetail.
     */
    private boolean isPayPalSelected() {
        return paymentDetail instanceof PayPalPaymentDetail;
    }
}
