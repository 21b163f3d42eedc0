/*
 * Hosts the card-entry fragment in a full-screen form and returns the entered card to the caller,
 * showing an offline message instead of the form when the network is down. onCreate reads three
 * boolean flags from the intent extras and passes them only to a newly created fragment. It then
 * picks whether the form or the offline holder is visible from the current network state. The
 * submitting flag makes showCardForm start at most one reload at a time; onFormLoaded clears it,
 * and onCancelled clears it after switching to the offline view. onCardStored packs the card,
 * buyer and save flag into a result intent and finishes.
 */
package com.mivevex.androix.purchasing;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import services.AppServices;
import app.ui.BaseActivity;
import com.mivevex.androix.R;
import com.mivevex.androix.widget.OfflineMessageView;
import com.mivevex.shared.checkout.data.Buyer;
import com.mivevex.shared.checkout.data.CreditCard;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.BCLog;

import app.stats.StatsController;

public class CreditCardFormActivity extends BaseActivity implements CreditCardFragment.CreditCardListener {
	public FragmentManager fragmentManager;
	public CreditCardFragment creditCardFormFragment;
	public boolean online = true;
	/**
	 * True from the moment showCardForm asks the fragment to reload until onFormLoaded or
	 * onCancelled runs; while it is true, further taps on the reload prompt do nothing.
	 */
	public boolean submitting = false;
	public boolean offlineShown = false;

	public View formContainer;
	public View offlineMessageHolder;
	public TextView offlineReloadPrompt;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.credit_card_form_activity);
		setupToolbar(R.id.toolbar, true);

		boolean showSaveCard = false;
		boolean alwaysStoreCard = false;
		boolean fromSettings = false;

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			showSaveCard = bundle.getBoolean("com.mivevex.androix.purchasing.showSaveCard", false);
			alwaysStoreCard = bundle.getBoolean("com.mivevex.androix.purchasing.alwaysStoreCard", false);
			fromSettings = bundle.getBoolean("com.mivevex.androix.purchasing.cardFromSettings", false);
		}

		fragmentManager = getSupportFragmentManager();
		formContainer = findViewById(R.id.credit_card_form_container);

		Bundle args = new Bundle();
		args.putBoolean(CreditCardFragment.SHOW_SAVE_CARD_KEY, showSaveCard);
		args.putBoolean(CreditCardFragment.ALWAYS_STORE_CARD_KEY, alwaysStoreCard);
		args.putBoolean(CreditCardFragment.FROM_SETTINGS_KEY, fromSettings);

		// Looking the fragment up first reuses one the fragment manager has restored, so a second
		// copy is not added; the args built above only reach a fragment created here.
		creditCardFormFragment = (CreditCardFragment)fragmentManager.findFragmentById(R.id.credit_card_form_container);
		if (creditCardFormFragment == null) {
			creditCardFormFragment = new CreditCardFragment();
			creditCardFormFragment.setArguments(args);
			// commitAllowingStateLoss lets the add proceed even if the activity state has already
			// been saved.
			fragmentManager.beginTransaction().add(R.id.credit_card_form_container, creditCardFormFragment).commitAllowingStateLoss();
		}

		offlineMessageHolder = findViewById(R.id.offline_message_holder);
		offlineReloadPrompt = (TextView)findViewById(R.id.offline_message_reload_prompt);
		offlineReloadPrompt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				retry(CreditCardFormActivity.this);
				OfflineMessageView.showOfflineDialog();
			}
		});

		online = Platform.getNetwork().isOnline();
		// The two views are always opposite: when offline the message holder shows and the form is
		// hidden, and when online the reverse.
		offlineMessageHolder.setVisibility(online ? View.GONE : View.VISIBLE);
		formContainer.setVisibility(online ? View.VISIBLE : View.GONE);

		StatsController.getInstance().recordEvent(fromSettings ? "settings_open_cc_form" : "purchase_flow_open_cc_form");
	}

	public static void retry(CreditCardFormActivity aActivity) {
		aActivity.showCardForm();
	}

	public final void showCardForm() {
		if (!submitting) {
			submitting = true;
			online = true;
			offlineShown = false;
			formContainer.setVisibility(View.VISIBLE);
			creditCardFormFragment.loadForm();
			offlineMessageHolder.setVisibility(View.GONE);
		}
	}

	@Override
	public void onCardStored(CreditCard aCreditCard, Buyer aBuyer, boolean aWasSaved) {
		BCLog.uiLog.debug("CreditCardFormActivity onCardEstablished");

		Intent intent = new Intent();
		intent.putExtra("com.mivevex.androix.purchasing.creditCard", aCreditCard);
		intent.putExtra("com.mivevex.androix.purchasing.buyer", aBuyer);
		intent.putExtra("com.mivevex.androix.purchasing.ccWasSaved", aWasSaved);
		// Result code 1 is the success value that PurchaseFlowActivity checks for request code
		// 200; any other code leaves its order unchanged.
		setResult(1, intent);

		finish();
		overridePendingTransition(0, R.anim.fullscreen_dialog_out);
	}

	@Override
	public void onCancelled() {
		online = false;

		offlineMessageHolder.setVisibility(View.VISIBLE);
		formContainer.setVisibility(View.GONE);
		// The offline alert appears only when the failure ends a reload started by showCardForm; a
		// failure on the first load just switches to the offline view.
		if (submitting) {
			AppServices.getActivityNotifier().showOfflineAlert(this);
		}

		submitting = false;
		offlineShown = true;
	}

	@Override
	public void onFormLoaded(CreditCardFragment aFormFragment) {
		submitting = false;
		online = true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(0, R.anim.fullscreen_dialog_out);
		AppServices.getActivityNotifier().hideKeyboard(this);
	}
}
