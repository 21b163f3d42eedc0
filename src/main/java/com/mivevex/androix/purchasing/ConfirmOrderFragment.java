/*
 * Shows an order confirmation as a vertical list whose adapter is a ConfirmOrderPresenter, and
 * passes the presenter's view callbacks on to the hosting activity. onAttach keeps a weak
 * reference to the host if it implements ConfirmOrderListener. onCreate reads the serialized
 * OrderInfo from the arguments, and onCreateView then builds the presenter around it. Each public
 * action (saving a card or address, submitting, starting PayPal) first shows a spinner overlay and
 * then hands off to the presenter. finishRegrouping hides the overlay again and reports the
 * request as finished.
 */
package com.mivevex.androix.purchasing;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.commerce.CurrencyCallback;
import app.commerce.CvvCallback;
import services.AppServices;
import app.ui.BaseActivity;
import app.ui.BaseScreen;

import com.mivevex.androix.R;
import com.mivevex.shared.checkout.data.Buyer;
import com.mivevex.shared.checkout.data.BuyerInfo;
import com.mivevex.shared.checkout.data.ClientPrefs;
import com.mivevex.shared.checkout.data.CreditCard;
import com.mivevex.shared.checkout.data.NotificationPrefs;
import com.mivevex.shared.checkout.data.PayPalPaymentDetail;
import com.mivevex.shared.checkout.data.SaleItem;
import com.mivevex.shared.checkout.data.ShippingAddress;
import com.mivevex.shared.checkout.data.StartPaypalResponse;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.Currency;

public class ConfirmOrderFragment extends BaseScreen implements ConfirmOrderPresenter.ConfirmOrderView {
    /**
     * Created once in onCreateView and kept across view recreation, so the presenter's state
     * outlives the view; every action method reaches it, so they need onCreateView to have run
     * first.
     */
    public ConfirmOrderPresenter adapter;
    /**
     * Set only when the attached context implements ConfirmOrderListener; each forwarding method
     * reads it and skips the call if the host has been collected.
     */
    public WeakReference<ConfirmOrderListener> listenerRef;
    /**
     * Comes from the fragment arguments in onCreate; stays null when the arguments lack
     * ORDER_INFO_KEY, and is then passed to the presenter as null.
     */
    public OrderInfo orderInfo;

    /**
     * Overlay shown by showProgress and hidden by hideProgress; it is null before onCreateView,
     * which those methods check for.
     */
    public ViewGroup spinnerView;
    /**
     * Bundle key under which callers put the OrderInfo that onCreate reads back.
     */
    public static String ORDER_INFO_KEY = "com.mivevex.confirmOrder.orderInfo";
    public RecyclerView recyclerView;

    /**
     * Callbacks the hosting activity gets; it also inherits CurrencyCallback, so the host must
     * implement that too.
     */
    public interface ConfirmOrderListener extends CurrencyCallback {
        void onRequestFinished();
        void onCancelled();
        void onOrderComplete(Long orderId, String orderNumber);
        void onPaymentMethodSelected(CvvCallback callback);
        void onError(Throwable t);
        void onRetry();
        void onPaypalStarted(StartPaypalResponse response);
        void onCardSaved(CreditCard card, boolean stored);
        void onEditPayment();
        void onDismissed();
        void onShippingAddressChanged(ShippingAddress shippingAddress);
    }

    /**
     * Serializable so it can travel inside the fragment's argument Bundle; every field is a plain
     * value with a matching getter and setter.
     */
    public static class OrderInfo implements Serializable {
        public BuyerInfo buyerInfo;
        public Currency currency;
        public String email;
        public SaleItem saleItem;
        public NotificationPrefs notificationPrefs;
        public ClientPrefs clientPrefs;
        public String paymentMethod;

        public Currency payCurrency;
        public String orderNumber;
        public String billingCountry;

        public Currency getPayCurrency() {
            return payCurrency;
        }

        public BuyerInfo getBuyerInfo() {
            return buyerInfo;
        }

        public String getEmail() {
            return email;
        }

        public String getBillingCountry() {
            return billingCountry;
        }

        public Currency getCurrency() {
            return currency;
        }

        public NotificationPrefs getNotificationPrefs() {
            return notificationPrefs;
        }

        public String getOrderNumber() {
            return orderNumber;
        }

        public String getPaymentMethod() {
            return paymentMethod;
        }

        public SaleItem getSaleItem() {
            return saleItem;
        }

        public ClientPrefs getClientPrefs() {
            return clientPrefs;
        }

        public void setPayCurrency(Currency payCurrency) {
            this.payCurrency = payCurrency;
        }

        public void setBuyerInfo(BuyerInfo buyerInfo) {
            this.buyerInfo = buyerInfo;
        }

        public void setEmail(String email) {
            this.email = email;
        }

        public void setBillingCountry(String billingCountry) {
            this.billingCountry = billingCountry;
        }

        public void setCurrency(Currency currency) {
            this.currency = currency;
        }

        public void setNotificationPrefs(NotificationPrefs notificationPrefs) {
            this.notificationPrefs = notificationPrefs;
        }

        public void setOrderNumber(String orderNumber) {
            this.orderNumber = orderNumber;
        }

        public void setPaymentMethod(String paymentMethod) {
            this.paymentMethod = paymentMethod;
        }

        public void setSaleItem(SaleItem saleItem) {
            this.saleItem = saleItem;
        }

        public void setClientPrefs(ClientPrefs clientPrefs) {
            this.clientPrefs = clientPrefs;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A host that does not implement the interface leaves listenerRef unset.
        if (context instanceof ConfirmOrderListener) {
            listenerRef = new WeakReference<>((ConfirmOrderListener) context);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // The key is checked for null before the cast, so missing or absent arguments leave
        // orderInfo untouched.
        if (args != null && args.getSerializable(ORDER_INFO_KEY) != null) {
            orderInfo = (OrderInfo) args.getSerializable(ORDER_INFO_KEY);
        }
    }

    @Override
    public void showProcessing() {
        ConfirmOrderListener listener = listenerRef.get();
        if (listener != null) {
            listener.onCancelled();
        }
    }

    @Override
    public void showError(Throwable throwable) {
        final Context context = getContext();
        if (context != null) {
            // Shows nothing if the fragment is no longer attached to a context, since getContext
            // is then null.
            final AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DialogTheme);
            builder.setTitle("Error").setMessage(throwable.getLocalizedMessage())
                    .setPositiveButton(R.string.shared_ok_capital, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    })
                    .create()
                    .show();
        }
    }

    /**
     * Lets the host clear the presenter's in-progress checkout flag so the order can be worked on
     * again.
     */
    public void reloadOrder() {
        adapter.clearCheckoutInProgress();
    }

    @Override
    public void showShippingAddress(ShippingAddress shippingAddress) {
        ConfirmOrderListener listener = listenerRef.get();
        if (listener != null) {
            listener.onShippingAddressChanged(shippingAddress);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Casts the activity to BaseActivity, so this fragment must be hosted by one.
        AppServices.getViewUtils().setupActionBar((BaseActivity) getActivity(), R.layout.action_bar_text,
                getString(R.string.purchase_flow_confirm_order_title));
        final View view = inflater.inflate(R.layout.purchase_flow_fragment_confirm_order, container, false);

        recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));

        // create a single adapter
        if (adapter == null) {
            // Runs only on the first view creation; later views reuse the same presenter, which
            // was built with this first RecyclerView and the orderInfo loaded in onCreate.
            adapter = new ConfirmOrderPresenter(recyclerView, orderInfo, this);
        }

        recyclerView.setAdapter(adapter);

        // Looked up after the adapter is set; until this runs, showProgress and hideProgress
        // return without effect.
        spinnerView = view.findViewById(R.id.spinny);

        return view;
    }

    @Override
    public void showCreditCard(CreditCard creditCard, boolean stored) {
        ConfirmOrderListener listener = listenerRef.get();
        if (listener != null) {
            listener.onCardSaved(creditCard, stored);
        }
    }

    @Override
    public void showCvvVerification(CvvCallback callback) {
        ConfirmOrderListener listener = listenerRef.get();
        if (listener != null) {
            listener.onPaymentMethodSelected(callback);
        }
    }

    @Override
    public void showSubmitError(Throwable throwable) {
        ConfirmOrderListener listener = listenerRef.get();
        if (listener != null) {
            listener.onError(throwable);
        }
    }

    @Override
    public void resetPaymentView() {
        ConfirmOrderListener listener = listenerRef.get();
        if (listener != null) {
            listener.onDismissed();
        }
    }

    @Override
    public void openPayPalCheckout(StartPaypalResponse startPaypalResponse) {
        ConfirmOrderListener listener = listenerRef.get();
        if (listener != null) {
            listener.onPaypalStarted(startPaypalResponse);
        }
    }

    public void applyPayPalDetail(PayPalPaymentDetail payPalDetail) {
        adapter.setPayPalDetail(payPalDetail);
    }

    @Override
    public void showPayPalError() {
        ConfirmOrderListener listener = listenerRef.get();
        if (listener != null) {
            listener.onEditPayment();
        }
    }

    @Override
    public void showPayPalLoading() {
        ConfirmOrderListener listener = listenerRef.get();
        if (listener != null) {
            listener.onRetry();
        }
    }

    public final void showProgress() {
        // Returns quietly when called before onCreateView, when neither view exists yet.
        if (recyclerView == null || spinnerView == null) {
            return;
        }
        // The visibility check makes repeated calls harmless; the list is dimmed to half opacity
        // while the spinner shows.
        if (spinnerView.getVisibility() != View.VISIBLE) {
            spinnerView.setVisibility(View.VISIBLE);
            recyclerView.setAlpha(0.5f);
        }
    }

    public final void hideProgress() {
        if (recyclerView == null || spinnerView == null) {
            return;
        }

        // Undoes showProgress, making the list fully opaque again; this has no effect if the
        // spinner is already gone.
        if (spinnerView.getVisibility() != View.GONE) {
            spinnerView.setVisibility(View.GONE);
            recyclerView.setAlpha(1f);
        }
    }

    @Override
    public void finishRegrouping() {
        // Ends the overlay started by the action methods before the host is told the request is
        // done.
        hideProgress();

        ConfirmOrderListener listener = listenerRef.get();
        if (listener != null) {
            listener.onRequestFinished();
        }
    }

    @Override
    public void showOrderComplete(Long orderId, String orderNumber) {
        ConfirmOrderListener listener = listenerRef.get();
        if (listener != null) {
            listener.onOrderComplete(orderId, orderNumber);
        }
    }

    public void saveCreditCard(CreditCard card, Buyer buyer, boolean store) {
        // Every action below shows the overlay before calling the presenter, and relies on
        // finishRegrouping to hide it.
        showProgress();
        adapter.onCreditCardUpdated(card, buyer, store);
    }

    public void saveShippingAddress(ShippingAddress info) {
        showProgress();
        adapter.onShippingAddressChanged(info);
    }

    public void submitOrder() {
        showProgress();
        adapter.selectCreditCard();
    }

    public void startPayPalCheckout() {
        showProgress();
        adapter.selectPayPal();
    }
}
