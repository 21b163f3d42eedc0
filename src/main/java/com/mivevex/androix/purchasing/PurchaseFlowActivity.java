/*
 * Drives checkout by swapping fragments in and out of the main container: the purchase screen,
 * then confirm-order, then either a PayPal web view in a separate container or a CVV dialog for
 * cards, and finally a receipt, with an offline fragment on failures. currentFragment records
 * which screen is showing, and onBackPressed uses it to decide whether to step back one screen or
 * leave the activity. Address and card entry run as separate activities started for result with
 * request codes 100 and 200. A single progressDialog is shared across callbacks:
 * showProgressDialog creates at most one, and dismissProgress clears it.
 */
package com.mivevex.androix.purchasing;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.commerce.CvvCallback;
import app.commerce.CvvDialog;
import app.commerce.OfflineFragment;
import app.dialog.ProgressDialog;
import services.AppServices;
import app.stats.StatsController;
import app.ui.BaseActivity;
import com.mivevex.androix.R;
import com.mivevex.androix.purchasing.model.Purchasable;
import com.mivevex.androix.purchasing.view.ConfirmOrderEditPaymentView;
import com.mivevex.androix.purchasing.widget.BuyButton;
import com.mivevex.shared.checkout.CheckoutClientException;
import com.mivevex.shared.checkout.data.Buyer;
import com.mivevex.shared.checkout.data.CreditCard;
import com.mivevex.shared.checkout.data.PayPalPaymentDetail;
import com.mivevex.shared.checkout.data.ShippingAddress;
import com.mivevex.shared.checkout.data.StartPaypalResponse;
import com.mivevex.shared.network.Login;
import com.mivevex.shared.util.BCLog;

/**
 * A PurchaseFlowActivity hosts the purchase, confirm-order, PayPal and receipt fragments and forwards checkout
 * callbacks to them.
 */
public class PurchaseFlowActivity extends BaseActivity implements BuyDialogFragment.BuyDialogHost,
		ConfirmOrderFragment.ConfirmOrderListener, PaypalFragment.PaypalListener,
		PostPurchaseFragment.ReceiptListener, ConfirmOrderEditPaymentView.PaymentListener {
	public final static BCLog LOG2 = BCLog.checkoutLog;

    public String fromSource;
	public FragmentManager fragmentManager;
	/**
	 * The screen currently in the main container, or the PayPal fragment once its page has loaded;
	 * each swap removes this one before adding the next, so it must be reassigned after every
	 * transaction.
	 */
	public Fragment currentFragment;
	public BuyDialogFragment purchaseFragment;
	public ConfirmOrderFragment confirmOrderFragment;
	public PaypalFragment paypalFragment;
	public PostPurchaseFragment receiptFragment;
	public OfflineFragment offlineFragment;
	/**
	 * A single CVV dialog reused for the whole flow; onOrderComplete and onError dismiss it only
	 * while it is visible.
	 */
	public CvvDialog checkout;
	/**
	 * Set once a PayPal page finishes loading; onLoadError passes it to the offline fragment to
	 * choose whether that fragment's secondary control is visible.
	 */
	public boolean paypalLoaded;
	/**
	 * Set by the error paths so that pressing back on the PayPal screen finishes the activity
	 * instead of returning to confirm-order.
	 */
	public boolean closeOnBack = false;
	/**
	 * Set in onDestroy so that PayPal callbacks arriving late can return early instead of touching
	 * the fragments and views of a dead activity.
	 */
	public boolean destroyed = false;
	/**
	 * Null whenever no progress dialog is up; onBackPressed also reads it to ignore back presses
	 * while work is in progress.
	 */
	public ProgressDialog progressDialog = null;
	public Toolbar toolbar;
	public String previousPressedEvent;

	@Override
	@SuppressLint("SourceLockedOrientationActivity")
	public void onCreate(final Bundle aSavedInstanceState) {
		super.onCreate(aSavedInstanceState);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.purchase_flow_activity);
        toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		// The result defaults to OK. The error and back paths switch it to RESULT_CANCELED, and
		// only leaving from the receipt sets it back to OK.
		setResult(Activity.RESULT_OK);
		Intent intent = getIntent();
        fromSource = intent.hasExtra("from") ?
                intent.getStringExtra("from") : null;
		Purchasable thisPurchasable = (Purchasable) intent.getSerializableExtra("purchasable");
		Purchasable parentPurchasable = (Purchasable)
				intent.getSerializableExtra("parent");
		previousPressedEvent = intent.hasExtra("previous_pressed_event") ?
				intent.getStringExtra("previous_pressed_event") : null;

		/* Only set up the first fragment when the layout has the main fragment container */
		fragmentManager = getSupportFragmentManager();
		// Without this container, purchaseFragment and currentFragment stay null, so onBackPressed
		// takes its first branch and leaves the activity.
		if (findViewById(R.id.main_fragment) != null) {
			Bundle args = new Bundle();
			args.putSerializable(BuyDialogFragment.PURCHASABLE_ARG, thisPurchasable);
			args.putSerializable(BuyDialogFragment.PARENT_PURCHASABLE_ARG, parentPurchasable);
			args.putString(BuyDialogFragment.REFERRER_ARG, fromSource);

			purchaseFragment = new BuyDialogFragment();
			purchaseFragment.setArguments(args);

			currentFragment = purchaseFragment;
			fragmentManager.beginTransaction()
					.add(R.id.main_fragment, currentFragment)
					.commit();
		}
		checkout = new CvvDialog();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		destroyed = true;
	}

	@Override
	public void onPause() {
		super.onPause();
		hideKeyboard();
	}

	@Override
	public void showPurchasable(Purchasable purchasable) {
		StatsController.getInstance().recordEvent("checkout_cancelled");
		Intent intent;
		// Items with additional packages open the info screen; all others start a fresh copy of
		// this flow, carrying the same source value.
		if (purchasable.getPurchasableMetadata().hasAdditionalPackages()) {
			intent = new Intent(this, PurchaseInfoActivity.class);
		} else {
			intent = new Intent(this, PurchaseFlowActivity.class);
		}
		intent.setAction(Intent.ACTION_VIEW);
		intent.putExtra("purchasable", purchasable);
        intent.putExtra("from", fromSource);
		startActivity(intent);
	}

	@Override
	public void onChangeCardClicked() {
		// onDismissed is the method that opens the card form for result.
		resetEditPaymentView();
		onDismissed();
	}

	@Override
	public void onCardSaved(CreditCard aCreditCard, boolean aCCWasSaved) {
		showCardInEditView(aCreditCard, aCCWasSaved);
	}

	@Override
	public void onPaypalSelected() {
		resetEditPaymentView();
		confirmOrderFragment.startPayPalCheckout();
	}

	@Override
	public void onCardSelected() {
		resetEditPaymentView();
		confirmOrderFragment.submitOrder();
	}

	@Override
	public void startCheckout(ConfirmOrderFragment.OrderInfo aOrderInfo) {
		hideKeyboard();
		LOG2.debug("Price entry is done, onward to confirm order");

		// previousPressedEvent is null when the intent had no such extra; both lookups receive it
		// unchanged.
		aOrderInfo.setBillingCountry(BuyButton.getCheckOutEvent(previousPressedEvent));
		aOrderInfo.setEmail(BuyButton.getThankYouEvent(previousPressedEvent));

		Bundle args = new Bundle();
		args.putSerializable(ConfirmOrderFragment.ORDER_INFO_KEY, aOrderInfo);

		confirmOrderFragment = new ConfirmOrderFragment();
		confirmOrderFragment.setArguments(args);

		// purchaseFragment is removed from the container but kept in its field, so back from
		// confirm-order can add it again.
		fragmentManager.beginTransaction()
				.remove(purchaseFragment)
				.add(R.id.main_fragment, confirmOrderFragment)
				.commit();

		currentFragment = confirmOrderFragment;
		StatsController.getInstance().recordEvent("confirm_order_view_presented");
	}

	@Override
	public void onShippingAddressChanged(ShippingAddress aShippingAddress) {
		LOG2.debug("Shipping address was tapped, showing the address form");
		// Saving is offered only to logged-in users whose account settings allow saving payment
		// details.
		boolean showSaveAddress = Login.getInstance().isLoggedIn() && AppServices.getAccountSettings().canSavePaymentDetails();

		Intent intent = new Intent(getApplicationContext(), ShippingAddressFormActivity.class);
		// A null address opens an empty form; otherwise its id and signature seed the form.
		if (aShippingAddress != null) {
			intent.putExtra("com.mivevex.androix.purchasing.seedAddressID", aShippingAddress.getAddressID());
			intent.putExtra("com.mivevex.androix.purchasing.seedAddressSig", aShippingAddress.getSignature());
		}
		intent.putExtra("com.mivevex.androix.purchasing.showSaveAddress", showSaveAddress);
		startActivityForResult(intent, 100);
		overridePendingTransition(R.anim.fullscreen_dialog_in, 0);
	}

	@Override
	public void onDismissed() {
		LOG2.debug("Add-credit-card was tapped, showing the new card form");
		boolean showSaveCard = Login.getInstance().isLoggedIn() && AppServices.getAccountSettings().canSavePaymentDetails();

		Intent intent = new Intent(getApplicationContext(), CreditCardFormActivity.class);
		intent.putExtra("com.mivevex.androix.purchasing.showSaveCard", showSaveCard);
		startActivityForResult(intent, 200);
		overridePendingTransition(R.anim.fullscreen_dialog_in, 0);
	}

	@Override
	public void onPaypalStarted(StartPaypalResponse aStartPaypalResponse) {
		LOG2.debug("Paypal url ready, preload the webview");
		Bundle args = new Bundle();
		args.putSerializable(PaypalFragment.ARG_START_PAYPAL_RESPONSE, aStartPaypalResponse);
		paypalFragment = new PaypalFragment();
		paypalFragment.setArguments(args);
		// The PayPal fragment goes into its own container while confirm-order stays visible;
		// onPageLoaded swaps which container is shown once the page is ready.
		fragmentManager.beginTransaction()
				.add(R.id.paypal_fragment, paypalFragment)
				.commitAllowingStateLoss();
	}

	@Override
	public void onLoaded() {
		hideKeyboard();
	}

	public final void dismissProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		// The field is cleared even when it was already null, which lets showProgressDialog create
		// a fresh dialog next time.
		progressDialog = null;
	}

	public final boolean hasBeenDestroyed() {
		return destroyed;
	}

	public final void resetEditPaymentView() {
		ConfirmOrderEditPaymentView paymentView = findViewById(R.id.edit_payment_view);
		if (paymentView != null) {
			paymentView.hideModal();
		}
	}

	public final void showCardInEditView(CreditCard aCreditCard, boolean aCCWasSaved) {
		ConfirmOrderEditPaymentView paymentView = findViewById(R.id.edit_payment_view);;
		if (paymentView != null) {
			paymentView.bindCard(aCreditCard, aCCWasSaved, this);
			paymentView.showModal();
		}
	}

	@Override
	public void onLoadError() {
		// Returning early avoids fragment transactions and view lookups once onDestroy has run.
		if (hasBeenDestroyed()) {
			return;
		}
		LOG2.debug("Paypal failed to load while offline, showing the offline message");

		closeOnBack = true;
		setResult(Activity.RESULT_CANCELED);

		offlineFragment = new OfflineFragment();
		offlineFragment.setSecondaryVisible(paypalLoaded);

		// Assumes paypalFragment was added earlier by onPaypalStarted.
		fragmentManager.beginTransaction()
				.remove(paypalFragment)
				.add(R.id.main_fragment, offlineFragment)
				.commit();
		currentFragment = offlineFragment;
		findViewById(R.id.paypal_fragment).setVisibility(View.GONE);
		findViewById(R.id.main_fragment).setVisibility(View.VISIBLE);
		// Dismissal waits 500 ms, so the spinner stays up briefly while the offline fragment takes
		// over.
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				dismissProgress();
			}
		}, 500);
	}

	@Override
	public void onReceiptFinished() {
		LOG2.debug("The receipt finished loading, show the receipt view");
		findViewById(R.id.paypal_fragment).setVisibility(View.GONE);
		findViewById(R.id.main_fragment).setVisibility(View.VISIBLE);
		dismissProgress();
	}

	@Override
	public void onActivityResult(int aRequestCode, int aResultCode, Intent aData) {
		super.onActivityResult(aRequestCode, aResultCode, aData);

		switch (aRequestCode) {
			case 100: { // new shipping address
				// 1 is the success code the form activities set; a back press from those forms
				// yields another code and leaves confirm-order untouched.
				if (aResultCode == 1) {
					LOG2.debug("New shipping address established, reloading the confirm order view");
					final ShippingAddress shippingAddress =
							(ShippingAddress)aData.getSerializableExtra("com.mivevex.androix.purchasing.shippingAddress");
					confirmOrderFragment.saveShippingAddress(shippingAddress);
					StatsController.getInstance().recordEvent("purchase_flow_save_address");
				}
				break;
			}
			case 200: { // new credit card
				if (aResultCode == 1) {
					LOG2.debug("New credit card established, reloading the confirm order view");
					final CreditCard creditCard =
							(CreditCard)aData.getSerializableExtra("com.mivevex.androix.purchasing.creditCard");
					final Buyer buyer = (Buyer)aData.getSerializableExtra("com.mivevex.androix.purchasing.buyer");
					// The flag was stored as a boolean extra, so reading it as Serializable
					// returns a boxed Boolean, which is then unboxed.
					final boolean storeCard = (Boolean)aData.getSerializableExtra("com.mivevex.androix.purchasing.ccWasSaved");

					confirmOrderFragment.saveCreditCard(creditCard, buyer, storeCard);
					StatsController.getInstance().recordEvent("purchase_flow_save_cc");
				}
				break;
			}
		}
	}

	@Override
	public void onOrderComplete(Long aOrderId, String aOrderSig) {
		LOG2.debug("Checkout completed, preloading the receipt");
		if (checkout.isVisible()) {
			checkout.dismissAllowingStateLoss();
		}

		hideKeyboard();

		Bundle args = new Bundle();
		args.putLong(PostPurchaseFragment.ARG_CART_ID, aOrderId);
		args.putString(PostPurchaseFragment.ARG_SIGNATURE, aOrderSig);

		receiptFragment = new PostPurchaseFragment();
		receiptFragment.setArguments(args);

		// commitAllowingStateLoss lets the receipt replace the current screen even if state has
		// already been saved.
		fragmentManager.beginTransaction()
				.remove(currentFragment)
				.add(R.id.main_fragment, receiptFragment)
				.commitAllowingStateLoss();
		currentFragment = receiptFragment;

		if (toolbar != null) {
			// With the navigation icon gone, back is the only way out of the receipt, and
			// onBackPressed handles that by finishing with RESULT_OK.
			toolbar.setNavigationIcon(null);
		}
	}

	@Override
	public void onRequestFinished() {
		LOG2.debug("Confirm-order is done re-grouping orders.");
		// Swaps only when confirm-order exists and another screen is showing; otherwise nothing
		// changes.
		if (confirmOrderFragment != null && currentFragment != confirmOrderFragment) {
			fragmentManager.beginTransaction()
					.remove(currentFragment)
					.add(R.id.main_fragment, confirmOrderFragment)
					.commitAllowingStateLoss();
			currentFragment = confirmOrderFragment;
		}
	}

	@Override
	public void onRetry() {
		showProgressDialog();
	}

	@Override
	public void onCancelled() {
		LOG2.debug("Starting checkout.");
		showProgressDialog();
	}

	public final void showProgressDialog() {
		// Repeated retries reuse the dialog that is already showing instead of stacking new ones.
		if (progressDialog != null) {
			return;
		}

		progressDialog = new ProgressDialog(this);
		progressDialog.setHost(this);
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	@Override
	public void onError() {
		dismissProgress();
		hideKeyboard();

		closeOnBack = true;
		setResult(Activity.RESULT_CANCELED);

		offlineFragment = new OfflineFragment();
		// Here the offline fragment is added without removing currentFragment, and its secondary
		// control is always hidden.
		offlineFragment.setSecondaryVisible(false);

		fragmentManager.beginTransaction()
				.add(R.id.main_fragment, offlineFragment)
				.commit();

		currentFragment = offlineFragment;
	}

	@Override
	public void onEditPayment() {
		LOG2.debug("Error trying to start paypal checkout.");
		dismissProgress();
	}

	@Override
	public void onPageLoaded() {
		if (hasBeenDestroyed()) {
			return;
		}
		LOG2.debug("Paypal loading complete, show the view");
		dismissProgress();
		// Setting this before any later failure lets onLoadError show the offline fragment's
		// secondary control.
		paypalLoaded = true;
		findViewById(R.id.main_fragment).setVisibility(View.GONE);
		findViewById(R.id.paypal_fragment).setVisibility(View.VISIBLE);
		if (confirmOrderFragment != null) {
			// Confirm-order is removed but kept in its field, so a back press or an error can add
			// it again.
			fragmentManager.beginTransaction().remove(confirmOrderFragment).commitAllowingStateLoss();
		}
		currentFragment = paypalFragment;
	}

	@Override
	public void onPaymentDetail(PayPalPaymentDetail aPayPalPaymentDetail) {
		LOG2.debug("Paypal checkout complete, wrapping up the order.");
		confirmOrderFragment.applyPayPalDetail(aPayPalPaymentDetail);
	}

	@Override
	public void onError(Throwable aCause) {
		LOG2.error("There was an error during checkout, showing the error via confirm-order");
		if (checkout.isVisible()) {
			// On a security-code mismatch the error is shown inside the open CVV dialog, which
			// stays up for another try; any other error closes the dialog first.
			if (CheckoutClientException.isSecurityCodeMismatch(aCause)) {
				showCheckoutError(aCause.getLocalizedMessage());
				return;
			}
			checkout.dismissAllowingStateLoss();
		}

		// If another screen such as PayPal is showing, confirm-order is put back into the main
		// container and made visible before the alert appears.
		if (currentFragment != confirmOrderFragment) {
			fragmentManager.beginTransaction()
					.remove(currentFragment)
					.add(R.id.main_fragment, confirmOrderFragment)
					.commit();
			findViewById(R.id.paypal_fragment).setVisibility(View.GONE);
			findViewById(R.id.main_fragment).setVisibility(View.VISIBLE);
		}
		dismissProgress();
		AlertDialog.Builder alert = new AlertDialog.Builder(this)
				.setTitle("Error")
				.setMessage(aCause.getLocalizedMessage())
				.setPositiveButton(R.string.shared_ok_capital, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		alert.create().show();
	}

	@Override
	public void onPaymentMethodSelected(CvvCallback callback) {
		checkout.setCallback(callback);
		// The same dialog instance is shown each time, carrying the latest callback.
		checkout.show(getSupportFragmentManager(), null);
	}

	public void showCheckoutError(String aMessage) {
		checkout.onCvvError(aMessage);
	}

	@Override
	public void onBackPressed() {
		hideKeyboard();
		setResult(Activity.RESULT_CANCELED);

		if (currentFragment == null) {
			StatsController.getInstance().recordEvent("checkout_cancelled");
			super.onBackPressed();
			return;
		}
		if (currentFragment == confirmOrderFragment) {
			// While a progress dialog is up, back presses on confirm-order are ignored.
			if (progressDialog != null) {
				return;
			}
			ConfirmOrderEditPaymentView paymentView = findViewById(R.id.edit_payment_view);
			// An open payment modal is closed first; only the next back press returns to the
			// purchase screen.
			if (paymentView != null && paymentView.isModalShowing()) {
				paymentView.hideModal();
			} else {
				fragmentManager.beginTransaction()
						.remove(currentFragment)
						.add(R.id.main_fragment, purchaseFragment)
						.commit();
				currentFragment = purchaseFragment;
				StatsController.getInstance().recordEvent("checkout_cancelled");
			}
		} else if (currentFragment == paypalFragment) {
			// closeOnBack is true only after onLoadError or onError, and then back simply finishes
			// the activity.
			if (closeOnBack) {
				finish();
			} else {
				if (progressDialog != null) {
					return;
				}
				// The order is reloaded before confirm-order goes back into the main container in
				// place of the PayPal fragment.
				confirmOrderFragment.reloadOrder();
				findViewById(R.id.paypal_fragment).setVisibility(View.GONE);
				findViewById(R.id.main_fragment).setVisibility(View.VISIBLE);
				fragmentManager.beginTransaction()
						.remove(currentFragment).add(R.id.main_fragment, confirmOrderFragment)
						.commit();
				currentFragment = confirmOrderFragment;
			}
		} else if (currentFragment == receiptFragment) {
			// Back from the receipt follows a completed order, so the result reverts to OK after
			// being set to canceled above.
			setResult(Activity.RESULT_OK);
			finish();
		} else {
			StatsController.getInstance().recordEvent("checkout_cancelled");
			super.onBackPressed();
		}
	}
}
